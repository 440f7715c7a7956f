/*
 * Screens Markush target structures for a query using descriptor bytes stored on each index entry
 * rather than in this object. A query descriptor is built once per call. Each candidate context is
 * then looked up by cache index and tested by fingerprint containment and, optionally, by
 * descriptor acceptance. It is then routed to the hit or non-hit side of the queue handler.
 * addStructure copies the first descriptor's bytes onto the index entry, so the capacity and size
 * methods report nothing of their own.
 */
package beldetia.jchem.base.search;

import beldetia.descriptors.MarkushDescriptor;
import beldetia.descriptors.MarkushDescriptorParameters;
import beldetia.jchem.base.search.context.SContext;
import beldetia.jchem.db.DatabaseSearchException;
import beldetia.jchem.db.cache.JChemCache;
import beldetia.jchem.db.index.IMolIndexEntry;
import beldetia.jchem.db.model.Fingerprint;
import beldetia.sss.screen.DefaultMarkushScreenOptions;
import beldetia.sss.screen.MarkushScreenOptions;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.sss.search.options.HomologyTranslationOption;
import beldetia.sss.search.options.MarkushScreeningType;
import beldetia.struc.Molecule;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MarkushFPDataScreener extends MarkushScreenerBase {
    private static final Logger logger = Logger.getLogger(MarkushFPDataScreener.class.getName());

    public MarkushFPDataScreener(JChemCache<byte[][]> cache, int initialCapacity,
            MarkushDescriptorParameters[] markushDescriptorParameters) {
        super(cache, initialCapacity, markushDescriptorParameters);
    }

    @Override
    protected void putMarkushScreenedToQueue(int[] fp, int[] fp_noRing,
            Molecule query, JChemSearchOptions searchOptions, ScreenedQueueHandler sqh,
            List<SContext> ctxs) throws DatabaseSearchException, InterruptedException {
        final int descLength = getMarkushDescriptorParameters().length;
        final MarkushDescriptor[] queryDesc = new MarkushDescriptor[descLength];
        final MarkushDescriptor[] targetDescriptors = new MarkushDescriptor[descLength];
        // Only descriptor 0 is ever compared with targets below, so at most one configured
        // descriptor is expected.
        assert(descLength < 2);
        for (int descIndex = 0; descIndex < descLength; descIndex++) {

            try {
                queryDesc[descIndex] = createMarkushDescriptor(descIndex);
                MarkushScreenOptions screenOptions = new DefaultMarkushScreenOptions(
                        searchOptions);
                queryDesc[descIndex].generateQueryDescriptor(query, screenOptions);
                targetDescriptors[descIndex] = createMarkushDescriptor(descIndex);
            } catch (Exception e) {
                if (logger.isLoggable(Level.SEVERE)) {
                    logger.severe("Error in first phase of Markush screening: " + e.getMessage());
                }
                acceptAllScreenCandidates(null, true, sqh, false, ctxs);
                if (logger.isLoggable(Level.SEVERE)) {
                    logger.severe("Markush screening finished");
                }
                throw new DatabaseSearchException(e);
            }
        }

        // Fingerprint screening runs only when neither homology translation is in use and the
        // FINGERPRINT screening type is set; descriptor screening depends only on ATOMSTAT.
        boolean useFingerprints = (searchOptions.getHomologyBroadTranslation() == HomologyTranslationOption.NONE) &&
                (searchOptions.getHomologyNarrowTranslation() == HomologyTranslationOption.NONE);
        useFingerprints &= searchOptions.getMarkushScreeningType(MarkushScreeningType.FINGERPRINT);
        final boolean useAtomstat = searchOptions.getMarkushScreeningType(MarkushScreeningType.ATOMSTAT);

        // Both query fingerprint variants are built once per call, and acceptMarkushTarget picks
        // one per target from that target's ring-info flag.
        final Fingerprint fpNoRingBB = Fingerprint.fromIntArray(fp_noRing);
        final Fingerprint fpBB = Fingerprint.fromIntArray(fp);
        for (SContext ctx : ctxs) {
            final int index = ctx.getCacheIndex();
            final IMolIndexEntry mie = getScreenDataModel(index);
            boolean match = true;

            if (useFingerprints) {
                // Search type 6 reverses the containment test, so the query fingerprint must
                // contain the target's instead of the other way round.
                match = acceptMarkushTarget(mie, fpBB, fpNoRingBB,
                        searchOptions.getSearchType() == 6);
            }
            if (match && useAtomstat) {
                final byte[] descriptor = mie.getMDData();

                if (match && (descriptor != null)) {
                    // The single target descriptor object is reused for every row, each fromData
                    // call overwriting the previous row's state; a row without descriptor bytes
                    // keeps its fingerprint result.
                    targetDescriptors[0].fromData(descriptor);
                    match = queryDesc[0].acceptTarget(targetDescriptors[0]);
                }
            }

            if (!match) {
                sqh.addNonHit(ctx);
                continue;
            }
            
            // Accepted contexts are queued under the entry's cd_id.
            sqh.put(mie.getCDID(), ctx, false);
        }
    }

    public void addStructure(int itemCount, int cd_id, byte[][] markushDescriptorData,
            IMolIndexEntry sdm) {
        // Null or empty input leaves the entry's descriptor data unchanged; only the first array
        // is stored.
        if ((markushDescriptorData != null) && (markushDescriptorData.length > 0)) {
            sdm.setMDData(markushDescriptorData[0]);
        }
    }

    /**
     * Nothing is held in this object, so growth always succeeds and capacity and size stay zero.
     */
    public boolean growCapacity(int newCapacity) {
        return true;
    }

    public int getCapacity() {
        return 0;
    }

    public void resetCache() {
    }

    public long getSize() {
        return 0;
    }
}
