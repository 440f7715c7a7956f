/*
 * Query-side state shared by every context built from it; the contexts read the query entry and
 * filtering options through it at each call.
 */
package beldetia.jchem.base.search.context;

import beldetia.jchem.base.search.FilteringOptions;
import beldetia.jchem.db.index.IMolIndexEntry;
import beldetia.jchem.db.index.MolIndexNIOStore;

public class InputContext {

    private IMolIndexEntry qIndexEntry;
    private FilteringOptions filteringOptions;

    /**
     * Package-private; set by ContextFactory and copied by each column-wise context when it is
     * created.
     */
    MolIndexNIOStore store;

    public IMolIndexEntry getQueryIndexEntry() {
        return qIndexEntry;
    }

    public void setQueryIndexEntry(IMolIndexEntry qIndexEntry) {
        this.qIndexEntry = qIndexEntry;
    }

    public FilteringOptions getFilteringOptions() {
        return filteringOptions;
    }

    public void setFilteringOptions(FilteringOptions filteringOptions) {
        this.filteringOptions = filteringOptions;
    }
}
