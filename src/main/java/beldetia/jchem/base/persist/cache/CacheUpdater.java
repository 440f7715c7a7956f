package beldetia.jchem.base.persist.cache;

import beldetia.jchem.base.persist.PersistenceException;
import beldetia.jchem.base.persist.StructureRecordRetriever;
import beldetia.util.ConnectionHandler;

import java.util.List;

/**
 * Provides methods for updating {@link beldetia.jchem.db.cache.JChemCache}.
 * {@code cacheID} identifies all records of a cache in the log table.
 */
public interface CacheUpdater {

    /**
     *
     * @return whether cache is up to date
     */
    boolean isValid(ConnectionHandler ch) throws PersistenceException;

    /**
     * Get information about changes needed to update the cache.
     *
     * {@link #markChanges(ConnectionHandler)} must be called before, and {@link
     * #deleteMarkedChanges(ConnectionHandler)} after the changes were applied to
     * the cache.
     *
     * @throws PersistenceException
     */
    CacheChanges getChanges(ConnectionHandler ch) throws PersistenceException;

    /**
     * To be called before {@link #getChanges(ConnectionHandler)}.
     *
     * May be a no-op.
     *
     * @throws PersistenceException
     */
    void markChanges(ConnectionHandler ch) throws PersistenceException;

    /**
     *
     * May be a no-op.
     *
     * @throws PersistenceException
     */
    void deleteMarkedChanges(ConnectionHandler ch) throws PersistenceException;

    /**
     * In the direct updater, a null id list means a full reload, and the retriever removes
     * returned ids from the pending changes.
     */
    StructureRecordRetriever getStructureRecordRetriever(ConnectionHandler ch);

    /**
     * Check if a full reload should be made, and not a partial one, based on
     * the number of invalid items and the number of all items.
     */
    boolean isFullReloadNeeded(int invalidItemCount, int itemCount);

    /**
     * False only for DIRECT_UPDATER_UNSTORED; such a cache cannot be reloaded fully from the table
     * and depends on changes held in memory.
     */
    boolean isStoredInDB();

    /**
     * Deletes log entries belonging to the given expired cache ids.
     */
   void removeLogsForExpiredCacheids(ConnectionHandler ch, List<String> expiredCacheIds) throws PersistenceException;
}
