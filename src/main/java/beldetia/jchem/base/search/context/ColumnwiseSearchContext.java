/*
 * Context for a target held in a column-wise store: only the cache index is kept. Query entry and
 * filtering options are read live from the shared InputContext, so later changes there are seen.
 */
package beldetia.jchem.base.search.context;

import beldetia.agent.NoSize;
import beldetia.jchem.base.search.FilteringOptions;
import beldetia.jchem.db.index.IMolIndexEntry;
import beldetia.jchem.db.index.MolIndexNIOStore;

/**
 * Holds a cache index and the store that the InputContext held at construction. CDID and entry are
 * read from that store at each call.
 */
public class ColumnwiseSearchContext implements SContext {

    @NoSize
    private final InputContext configContext;
    private final int index;
    private final MolIndexNIOStore store;

    ColumnwiseSearchContext(InputContext configContext, int index) {
        this.configContext = configContext;
        this.index = index;
        // Captured now, so a later change to the InputContext's store by ContextFactory leaves
        // this context reading its original store.
        this.store = configContext.store;
    }
    
    @Override
    public int getCDID() {
        return store.getCDID(index);
    }

    @Override
    public float getDissimiliraty() {
        // No dissimilarity is carried; zero is returned.
        return 0;
    }

    @Override
    public IMolIndexEntry getTargetIndexEntry() {
        return store.get(index);
    }

    @Override
    public String toString() {
        return "CWSC#" + getCDID();
    }

    @Override
    public IMolIndexEntry getQueryIndexEntry() {
        return configContext.getQueryIndexEntry();
    }

    @Override
    public FilteringOptions getFilteringOptions() {
        return configContext.getFilteringOptions();
    }

    @Override
    public int getCacheIndex() {
        return index;
    }
    
}
