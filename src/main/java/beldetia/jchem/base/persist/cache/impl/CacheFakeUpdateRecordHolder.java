/*
 * Record holder that accepts every storage call and does nothing; CacheUpdaterType hands it to
 * ON_COMMIT_UPDATER, so direct data changes leave no record for those caches.
 */
package beldetia.jchem.base.persist.cache.impl;

import beldetia.jchem.base.persist.PersistenceException;
import beldetia.jchem.base.persist.cache.CacheUpdateRecordHolder;
import beldetia.jchem.base.persist.update.StructureRecord;

import java.util.List;

public class CacheFakeUpdateRecordHolder implements CacheUpdateRecordHolder {

    @Override
    public void storeUpdate(StructureRecord struct, CacheProvider dbGetter) throws PersistenceException {        
    }

    @Override
    public void storeMultipleDeletes(List<String> cacheId) throws PersistenceException {
    }

    @Override
    public void storeInsert(StructureRecord struct, CacheProvider dbGetter) throws PersistenceException {
    }

    @Override
    public void storeDelete(long id, List<String> cacheId) throws PersistenceException {
    }
    
    @Override
    public boolean needsReturnIdOnInsert() {
        return false;
    }

    @Override
    public void flush(CacheProvider dbGetter) throws PersistenceException {
    }

    @Override
    public void close() throws PersistenceException {
    }

}
