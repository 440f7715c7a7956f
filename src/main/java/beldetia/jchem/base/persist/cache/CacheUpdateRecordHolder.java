/*
 * Sets out how data changes to structures are recorded for the caches that hold them. Inserts and
 * updates pass the StructureRecord together with a CacheProvider, which names the newly created
 * caches and all registered ones. Deletes pass a numeric id or a list of cache ids.
 * needsReturnIdOnInsert tells callers whether an inserted record must already carry its id.
 */
package beldetia.jchem.base.persist.cache;

import beldetia.jchem.base.persist.PersistenceException;
import beldetia.jchem.base.persist.update.StructureRecord;

import java.util.List;

public interface CacheUpdateRecordHolder {

    /**
     * Provides the cache IDs that records are stored for: newly created ones and
     * all registered ones.
     */
    public static interface CacheProvider {
        public List<String> getNewCaches() throws PersistenceException;
        public List<String> getAllRegisteredCaches();
    }
    
    void storeUpdate(StructureRecord struct, CacheProvider dbGetter) throws PersistenceException;

    void storeMultipleDeletes(List<String> cacheId) throws PersistenceException;

    void storeInsert(StructureRecord struct, CacheProvider dbGetter) throws PersistenceException;

    void storeDelete(long id, List<String> cacheId) throws PersistenceException;
    
    boolean needsReturnIdOnInsert();

    void flush(CacheProvider dbGetter) throws PersistenceException;

    void close() throws PersistenceException;
}
