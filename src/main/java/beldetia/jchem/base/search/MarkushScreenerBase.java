/*
 * Shared base for Markush screeners. It decides whether Markush screening applies to a search,
 * provides the fingerprint containment test, and creates descriptors from the parameters given at
 * construction. Subclasses implement putMarkushScreenedToQueue and call acceptMarkushTarget and
 * createMarkushDescriptor from it. putScreenedToQueue0 is the entry that dispatches to them.
 */
package beldetia.jchem.base.search;

import beldetia.common.util.IntVector;
import beldetia.descriptors.MarkushDescriptor;
import beldetia.descriptors.MarkushDescriptorParameters;
import beldetia.jchem.base.persist.search.MarkushScreener;
import beldetia.jchem.base.search.context.SContext;
import beldetia.jchem.db.DatabaseSearchException;
import beldetia.jchem.db.cache.JChemCache;
import beldetia.jchem.db.index.IMolIndexEntry;
import beldetia.jchem.db.model.Fingerprint;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.struc.Molecule;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class MarkushScreenerBase extends ScreenerBase<byte[][]> 
    implements MarkushScreener {
    private static final Logger logger = Logger.getLogger(MarkushScreenerBase.class.getName());

    /**
     * One parameter set per descriptor index; its length fixes how many descriptors subclasses
     * build.
     */
    private MarkushDescriptorParameters[] markushDescriptorParameters;

    public MarkushScreenerBase(JChemCache<byte[][]> cache, int initialCapacity,
            MarkushDescriptorParameters[] markushDescriptorParameters) {
        super(cache, initialCapacity);
        this.markushDescriptorParameters = markushDescriptorParameters;
    }

    protected final void putScreenedToQueue0(int[] fp, int[] fp_noRing,
            Molecule query, JChemSearchOptions searchOptions, boolean forFullSearch,
            ScreenedQueueHandler sqh, List<SContext> ctxs) throws DatabaseSearchException,
            InterruptedException {
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("Cache " + getName() + " start screening Markush structures");
        }

        // Screening runs only when it is enabled and the search type is neither 8 nor 3; otherwise
        // every candidate is accepted unscreened.
        if (searchOptions.isMarkushScreeningEnabled() &&
                searchOptions.getSearchType() != 8 &&
                searchOptions.getSearchType() != 3) {
            putMarkushScreenedToQueue(fp, fp_noRing, query, searchOptions, sqh, ctxs);
            if (logger.isLoggable(Level.FINER)) {
                logger.finer("Cache " + getName() + " finished screening Markush structures");
                logger.finer("Cache " + getName() + " " + sqh.getScreenedCount() +
                        " structures passed the screening process");
            }
        } else {
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Markush screening disabled");
            }
            acceptAllScreenCandidates(null, true, sqh, false, ctxs);
        }
    }

    protected final boolean acceptMarkushTarget(IMolIndexEntry tSdm,
        Fingerprint fpBB, Fingerprint fpNoRingBB, boolean isSuperstructure) {
        boolean match = true;
        // Targets flagged as having no ring info in their fingerprint are compared against the
        // ring-free query fingerprint, so both sides are built the same way.
        final boolean noRingInfo = tSdm.getFlags().isNoRingInfoInFp();
        final Fingerprint queryFp = noRingInfo ? fpNoRingBB : fpBB;
        final Fingerprint targetFp = tSdm.getFingerprint();

        // isSuperstructure reverses which fingerprint must contain the other: the query must
        // contain the target's, instead of the target containing the query's.
        if (isSuperstructure) {
            match = queryFp.contains(targetFp);
        } else {
            match = targetFp.contains(queryFp);
        }
        return match;
    }

    protected abstract void putMarkushScreenedToQueue(int[] fp, int[] fp_noRing,
            Molecule query, JChemSearchOptions searchOptions,
            ScreenedQueueHandler sqh, List<SContext> ctxs)
        throws DatabaseSearchException, InterruptedException;

    public IntVector getBeforeEnumScreened(int[] fp, int[] fpNoRing,
            byte[] queryDescr, JChemSearchOptions searchOptions,
            IntVector candidates, boolean isIndices, IntVector nonHits) {
        // Always returns null; no pre-enumeration screening is done at this level.
        return null;
    }

    /**
     * Returns a new descriptor on each call, so callers own it; descIndex must be within the
     * parameter array.
     */
    protected MarkushDescriptor createMarkushDescriptor(int descIndex) {
        return new MarkushDescriptor(markushDescriptorParameters[descIndex]);
    }

    protected MarkushDescriptorParameters[] getMarkushDescriptorParameters() {
        return markushDescriptorParameters;
    }
}
