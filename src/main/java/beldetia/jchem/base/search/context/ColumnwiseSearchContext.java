package beldetia.jchem.base.search.context;

import beldetia.agent.NoSize;
import beldetia.jchem.base.search.FilteringOptions;
import beldetia.jchem.db.index.IMolIndexEntry;

/**
 * Holds only a cache index. CDID and entry are read from the shared InputContext's store at each
 * call, not at construction.
 */
public class ColumnwiseSearchContext implements SContext {

    @NoSize
    private final InputContext configContext;
    private final int index;

    ColumnwiseSearchContext(InputContext configContext, int index) {
        this.configContext = configContext;
        this.index = index;
    }
    
    @Override
    public int getCDID() {
        // If ContextFactory has since switched the shared store, this reads from the new store.
        return configContext.store.getCDID(index);
    }

    @Override
    public float getDissimiliraty() {
        // Not a similarity context, so the dissimilarity is always 0.
        return 0;
    }

    @Override
    public IMolIndexEntry getTargetIndexEntry() {
        return configContext.store.get(index);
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
