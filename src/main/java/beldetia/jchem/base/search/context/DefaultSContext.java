/*
 * Search context that holds a target entry directly and reads query entry and filtering options
 * from an InputContext that may be shared by many contexts. Two comparators are provided for
 * ordering contexts.
 */
package beldetia.jchem.base.search.context;

import beldetia.agent.NoSize;
import beldetia.jchem.base.search.FilteringOptions;
import beldetia.jchem.db.index.IMolIndexEntry;
import beldetia.jchem.db.index.MolIndexEntry;

import java.util.Comparator;

/**
 * This class collects Context fields for search components.
 */
public class DefaultSContext implements SContext {

    @NoSize
    private final InputContext inputContext;
    private IMolIndexEntry tIndexEntry;
    private float dissim;

    DefaultSContext(InputContext inputContext, float dissim) {
        this.inputContext = inputContext;
        this.dissim = dissim;
    }

    @Override
    public float getDissimiliraty() {
        return dissim;
    }

    public void setTargetIndexEntry(IMolIndexEntry indexEntry) {
        this.tIndexEntry = indexEntry;
    }

    @Override
    public IMolIndexEntry getTargetIndexEntry() {
        return tIndexEntry;
    }

    @Override
    public IMolIndexEntry getQueryIndexEntry() {
        return inputContext.getQueryIndexEntry();
    }

    @Override
    public int getCacheIndex() {
        // Both this and getCDID dereference the target entry, so setTargetIndexEntry must have
        // been called first.
        return tIndexEntry.getCacheIndex();
    }

    @Override
    public int getCDID() {
        return tIndexEntry.getCDID();
    }

    @Override
    public FilteringOptions getFilteringOptions() {
        return inputContext.getFilteringOptions();
    }

    public void setFilteringOptions(FilteringOptions filteringOptions) {
        // Writes to the shared InputContext, so every context built on it sees the new options.
        inputContext.setFilteringOptions(filteringOptions);
    }

    public static class CDIDComparator implements Comparator<SContext> {

        @Override
        public int compare(SContext lctx, SContext rctx) {
            int l = lctx.getCDID();
            int r = rctx.getCDID();
            if (l == r) {
                return 0;
            }
            // Ascending CDID: 5 against 9 gives -1, 9 against 5 gives 1, equal CDIDs give 0.
            return l < r ? -1 : 1;
        }
    }

    public static class SimilarityComparator extends CDIDComparator implements Comparator<SContext> {

        @Override
        public int compare(SContext o1, SContext o2) {
            float l = o1.getDissimiliraty();
            float r = o2.getDissimiliraty();
            // Ascending dissimilarity, ties broken by CDID: 0.2 with CDID 7 against 0.2 with CDID
            // 3 falls through to the CDID comparison and gives 1.
            if (l == r) {
                return super.compare(o1, o2);
            }
            return l < r ? -1 : 1;
        }
    }

    @Override
    public String toString() {
        return "SC#" + getCDID();
    }

    public void setQueryIndexEntry(MolIndexEntry qIE) {
        // Like setFilteringOptions, this changes the query entry for all contexts sharing the
        // InputContext.
        this.inputContext.setQueryIndexEntry(qIE);
    }
}
