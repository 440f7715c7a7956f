package beldetia.jchem.base.persist.search;

import beldetia.jchem.base.persist.PersistenceException;
import beldetia.jchem.db.index.IMolIndexEntry;

public interface CacheChangeObserver<T> extends SortedColumnBasedCache {


    /**
     * Receives each structure with both its cdId and its internal idx, plus its index entry.
     * Failures to store it surface as PersistenceException.
     */
    void addStructure(int cdId, int idx, T structure, IMolIndexEntry indexEntry) throws PersistenceException;



    /**
     * Increases capacity of the underlying cache.
     * This is just an optimization method: caches know how to grow when new structures are added.
     * If an implementation knows that at least certain number of new structures are small enough to put into cache
     * then it should change the capacity directly by this method.
     */

    @Deprecated
    boolean growCapacity(int capacity);
}
