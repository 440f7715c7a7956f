/*
 * Screens Markush targets by fingerprint and descriptor, but keeps decoded descriptor objects in
 * memory, one array per cache index. resetCache must run before addStructure, since it allocates
 * the outer array at the initial capacity; addStructure then decodes each row's descriptor bytes
 * into its slot. During screening, each candidate's cache index selects its stored descriptors.
 * These are compared against query descriptors built fresh on every call, after an optional
 * fingerprint containment test. getSize estimates the memory this array holds.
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

public class MarkushFPObjectScreener extends MarkushScreenerBase {
    private static final Logger logger = Logger.getLogger(MarkushFPDataScreener.class.getName());

    /**
     * Indexed by cache index, then by descriptor index; a null inner entry marks a row that had no
     * data for that descriptor.
     */
    private MarkushDescriptor[][] markushDescriptors;

    public MarkushFPObjectScreener(JChemCache<byte[][]> cache, int initialCapacity,
            MarkushDescriptorParameters[] markushDescriptorParameters) {
        super(cache, initialCapacity, markushDescriptorParameters);
    }

    @Override
    public void putMarkushScreenedToQueue(int[] fp, int[] fp_noRing,
            Molecule query, JChemSearchOptions searchOptions, ScreenedQueueHandler sqh,
            List<SContext> ctxs) throws DatabaseSearchException, InterruptedException {
        final int descLength = getMarkushDescriptorParameters().length;
        final MarkushDescriptor[] queryDesc = new MarkushDescriptor[descLength];
        // Every configured descriptor gets its own query descriptor, and all of them take part in
        // the acceptance loop below.
        for (int descIndex = 0; descIndex < descLength; descIndex++) {

            try {
                queryDesc[descIndex] = createMarkushDescriptor(descIndex);
                MarkushScreenOptions screenOptions = new DefaultMarkushScreenOptions(
                        searchOptions);
                queryDesc[descIndex].generateQueryDescriptor(query, screenOptions);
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
        
        boolean useFingerprints = (searchOptions.getHomologyBroadTranslation() == HomologyTranslationOption.NONE) &&
                (searchOptions.getHomologyNarrowTranslation() == HomologyTranslationOption.NONE);
        useFingerprints &= searchOptions.getMarkushScreeningType(MarkushScreeningType.FINGERPRINT);
        final boolean useAtomstat = searchOptions.getMarkushScreeningType(MarkushScreeningType.ATOMSTAT);

        final Fingerprint fpNoRingBB = Fingerprint.fromIntArray(fp_noRing);
        final Fingerprint fpBB = Fingerprint.fromIntArray(fp);
        for (SContext ctx : ctxs) {
            final int index = ctx.getCacheIndex();
            boolean match = true;
            
            final IMolIndexEntry mie = getScreenDataModel(index);
            if (useFingerprints) {
                // When search type is 6 the query fingerprint must contain the target's; otherwise
                // the target's must contain the query's.
                match = acceptMarkushTarget(mie, fpBB, fpNoRingBB,
                        searchOptions.getSearchType() == 6);
            }
            if (useAtomstat) {
                // The loop stops at the first rejecting descriptor and does not run at all once
                // the fingerprint test has rejected; a null stored descriptor is skipped and does
                // not reject.
                for (int descIndex = 0; descIndex < descLength && match; descIndex++) {
                    if (markushDescriptors[index][descIndex] != null) {
                        match = queryDesc[descIndex].acceptTarget(markushDescriptors[index][descIndex]);
                    }
                }
            }

            // Rejected contexts go to the non-hit list; accepted ones are queued under the entry's
            // cd_id.
            if (!match) {
                sqh.addNonHit(ctx);
                continue;
            }

            sqh.put(mie.getCDID(), ctx, false);
        }
    }

    public void addStructure(int itemCount, int cd_id, byte[][] markushDescriptorData,
            IMolIndexEntry sdm) {
        // Each non-null byte array is decoded into a fresh descriptor; a null array yields a null
        // slot, which screening treats as accepting.
        final int descLength = markushDescriptorData.length;
        final MarkushDescriptor[] markushDescriptors = new MarkushDescriptor[descLength];
        for (int descIndex = 0; descIndex < descLength; descIndex++) {
            if (markushDescriptorData[descIndex] != null) {
                final MarkushDescriptor descr = createMarkushDescriptor(descIndex);
                descr.fromData(markushDescriptorData[descIndex]);
                markushDescriptors[descIndex] = descr;
            } else {
                markushDescriptors[descIndex] = null;
            }
        }
        // itemCount must be below the capacity set by resetCache, as this array is never enlarged.
        this.markushDescriptors[itemCount] = markushDescriptors;
    }

    public boolean growCapacity(int newCapacity) {
        // Always throws, so capacity stays at what resetCache allocated.
        throw new RuntimeException("i don't really like this...");
    }

    public int getCapacity() {
        return markushDescriptors.length;
    }

    public void resetCache() {
        markushDescriptors = new MarkushDescriptor[getInitialCapacity()][];
    }

    public long getSize() {
        long result = 0;
        if (markushDescriptors != null) {
            // Estimate: 4 bytes per reference plus 16 per array, and each descriptor's data size
            // plus 100. For 10 rows each holding one 50-byte descriptor: outer 10*4+16=56, each
            // row 1*4+16+50+100=170, total 56+1700=1756.
            result += markushDescriptors.length * 4L + 16L;
            for (int i = 0; i < markushDescriptors.length; i++) {
                if (markushDescriptors[i] != null) {
                    result += markushDescriptors[i].length * 4 + 16;
                    for (int j = 0; j < markushDescriptors[i].length; j++) {
                        if (markushDescriptors[i][j] != null) {
                            result += markushDescriptors[i][j].getDataSize() + 100;
                        }
                    }
                }
            }
        }
        return result;
    }
}
