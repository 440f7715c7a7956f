/*
 * Forwards each stored insert, update or delete to the CacheDirectUpdater of the cache registered
 * in CachePool under this table's key, so the change reaches the in-memory queues at once. flush
 * and close have nothing to do. When no cache is registered under the key, the calls are ignored.
 */
package beldetia.jchem.base.persist.cache.impl;

import beldetia.jchem.base.persist.PersistenceException;
import beldetia.jchem.base.persist.cache.CacheUpdateRecordHolder;
import beldetia.jchem.base.persist.update.StructureRecord;
import beldetia.jchem.db.cache.CachePool;
import beldetia.jchem.db.cache.JChemCache;

import java.util.List;

public class CacheUpdateRecordHolderDirectUpdater implements CacheUpdateRecordHolder {
    
    private final String cacheHashKey;

    public CacheUpdateRecordHolderDirectUpdater(String tableName, String repoUUID) {
        // The key is computed once, but the cache is looked up again on every call, so a cache
        // registered later still receives changes.
        cacheHashKey = CachePool.getCacheHashKey(repoUUID, tableName);
    }

    /**
     * Returns null when no cache is registered under the key; then no cache needs the change.
     */
    private CacheDirectUpdater getCacheUpdater() {
        JChemCache<?> cache = CachePool.getInstance().getCache(cacheHashKey);
        if (cache != null) {
            // Throws ClassCastException if the registered cache was built with a non-direct
            // updater type.
            return (CacheDirectUpdater) cache.getCacheUpdater();
        }
        return null;
    }

    @Override
    public void storeDelete(long id, List<String> cacheId) throws PersistenceException {
        CacheDirectUpdater cacheDirectUpdater = getCacheUpdater();
        if (cacheDirectUpdater != null) {
            cacheDirectUpdater.deleteRecord(id);
        }
    }

    @Override
    public void storeMultipleDeletes(List<String> cacheId) throws PersistenceException {
        // Bulk deletes by cache id are rejected; only single deletes by id are forwarded.
        throw new UnsupportedOperationException();
    }

    @Override
    public void close() throws PersistenceException {
    }

    @Override
    public void storeInsert(StructureRecord struct, CacheProvider dbGetter) throws PersistenceException {
        CacheDirectUpdater cacheDirectUpdater = getCacheUpdater();
        if (cacheDirectUpdater != null) {
            cacheDirectUpdater.insertRecord(struct);
        }
    }

    @Override
    public void storeUpdate(StructureRecord struct, CacheProvider dbGetter) throws PersistenceException {
        CacheDirectUpdater cacheDirectUpdater = getCacheUpdater();
        if (cacheDirectUpdater != null) {
            cacheDirectUpdater.updateRecord(struct);
        }
    }

    @Override
    public void flush(CacheProvider dbGetter) throws PersistenceException {
    }

    @Override
    public boolean needsReturnIdOnInsert() {
        // True because storeInsert keys the record by its id, so that id must already be set.
        return true;
    }
}
