package beldetia.jchem.base.search.context;

import beldetia.jchem.base.search.FilteringOptions;
import beldetia.jchem.db.index.IMolIndexEntry;

public interface SContext {

    /**
     * End-of-work marker: close() queues one per worker. Its input context and target are null, so
     * any call that reaches them throws NullPointerException.
     */
    public static final SContext POISON = new DefaultSContext(null, 0);

    IMolIndexEntry getTargetIndexEntry();
    IMolIndexEntry getQueryIndexEntry();

    int getCDID();

    /**
     * The similarity comparator sorts contexts by this value in ascending order.
     */
    float getDissimiliraty();

    FilteringOptions getFilteringOptions();

    /**
     * Index of the target in the store it was retrieved from.
     */
    int getCacheIndex();
}
