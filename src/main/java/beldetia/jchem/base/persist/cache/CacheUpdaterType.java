/*
 * Picks, for each cache update strategy, the updater, the record holder and the helper-table
 * handling that a cache uses. Every method switches on the constant. UPDATE_LOG_TABLE and
 * ON_COMMIT_UPDATER delegate to static helpers of their own classes. The two direct variants keep
 * changes in memory, so they create no table, report no invalid structure or column size, and skip
 * drops and changes. CacheUpdateRecordHolderDirectUpdater casts the pool's updater to
 * CacheDirectUpdater, so a direct holder works only with caches built with a direct updater type.
 */
package beldetia.jchem.base.persist.cache;

import beldetia.jchem.base.persist.PersistenceException;
import beldetia.jchem.base.persist.cache.impl.CacheDirectUpdater;
import beldetia.jchem.base.persist.cache.impl.CacheFakeUpdateRecordHolder;
import beldetia.jchem.base.persist.cache.impl.CacheUpdateRecordHolderDirectUpdater;
import beldetia.jchem.base.persist.cache.impl.CacheUpdateRecordHolderLogTable;
import beldetia.jchem.base.persist.cache.impl.CacheUpdaterLogTable;
import beldetia.jchem.base.persist.cache.impl.CacheUpdaterOnCommit;
import beldetia.jchem.base.persist.impl.sql.search.ObserverInsteadOfTestableCodeAntipattern;
import beldetia.jchem.db.DatabaseOptions;
import beldetia.util.ConnectionHandler;

import java.sql.Connection;

public enum CacheUpdaterType {

    UPDATE_LOG_TABLE,
    DIRECT_UPDATER,
    DIRECT_UPDATER_UNSTORED,
    ON_COMMIT_UPDATER;
    
    public static CacheUpdaterType getDefaultType() {
        return UPDATE_LOG_TABLE;
    }

    /**
     * Builds the updater for one cache. DIRECT_UPDATER and DIRECT_UPDATER_UNSTORED differ only in
     * storedInDB: the first can reload a whole cache from tableName, the second throws
     * UnsupportedOperationException on a full reload. ch and observer reach only the log-table and
     * on-commit updaters. The direct constructor takes tableName before cacheID.
     */
    public CacheUpdater createCacheUpdater(ConnectionHandler ch,
            String cacheID,
            String tableName,
            ObserverInsteadOfTestableCodeAntipattern observer) throws PersistenceException {
        switch (this) {
            case UPDATE_LOG_TABLE:
                return new CacheUpdaterLogTable(ch, cacheID, tableName, observer);
            case DIRECT_UPDATER:
                return new CacheDirectUpdater(tableName, cacheID, true);
            case DIRECT_UPDATER_UNSTORED:
                return new CacheDirectUpdater(tableName, cacheID, false);
            case ON_COMMIT_UPDATER:
                return new CacheUpdaterOnCommit(ch, cacheID, tableName, observer);
            // Reached only if a constant is added without a case here; the same holds for every
            // default branch below.
            default:
                throw new UnsupportedOperationException("Cache updater type not supported");
        }
    }

    /**
     * Builds the object that records data changes for caches of tableName. Only the direct
     * variants use repoUUID, which together with tableName forms their cache pool key.
     * ON_COMMIT_UPDATER gets a holder that ignores every call.
     */
    public CacheUpdateRecordHolder createCacheUpdateRecordHolder(ConnectionHandler ch, String tableName, String repoUUID) throws PersistenceException {
        switch (this) {
            case UPDATE_LOG_TABLE:
                return new CacheUpdateRecordHolderLogTable(ch, tableName);
            case DIRECT_UPDATER:
            case DIRECT_UPDATER_UNSTORED:
                return new CacheUpdateRecordHolderDirectUpdater(tableName, repoUUID);
            case ON_COMMIT_UPDATER:
                return new CacheFakeUpdateRecordHolder();
            default:
                throw new UnsupportedOperationException("Cache updater type not supported");
        }
    }

    /**
     * Creates the helper table for the two strategies that have one; mySqlTableType is passed only
     * to the log-table script.
     */
    public void createTableScript(Connection conn,
            DatabaseOptions dbOptions,
            String tableName,
            int mySqlTableType) throws PersistenceException {
        switch (this) {
            case UPDATE_LOG_TABLE:
                CacheUpdaterLogTable.createTableScript(
                        conn,
                        dbOptions,
                        tableName,
                        mySqlTableType);
                break;
            case DIRECT_UPDATER:
            case DIRECT_UPDATER_UNSTORED:
                break;
            case ON_COMMIT_UPDATER:
                CacheUpdaterOnCommit.createTableScript(conn, dbOptions, tableName);
                break;
            default:
                throw new UnsupportedOperationException("Cache updater type not supported");
        }
    }

    /**
     * Same split as createTableScript but takes a ConnectionHandler; the on-commit variant again
     * gets no mySqlTableType.
     */
    public void reCreateTableScript(ConnectionHandler ch,
            DatabaseOptions dbOptions,
            String tableName,
            int mySqlTableType) throws PersistenceException {
        switch (this) {
            case UPDATE_LOG_TABLE:
                CacheUpdaterLogTable.reCreateTableScript(ch, dbOptions, tableName, mySqlTableType);
                break;
            case DIRECT_UPDATER:
            case DIRECT_UPDATER_UNSTORED:
                break;
            case ON_COMMIT_UPDATER:
                CacheUpdaterOnCommit.reCreateTableScript(ch, dbOptions, tableName);
                break;
            default:
                throw new UnsupportedOperationException("Cache updater type not supported");
        }
    }

    /**
     * The direct variants have no helper table, so a drop does nothing for them.
     */
    public void dropTableScript(ConnectionHandler ch,
            Connection conn,
            String tableName) throws PersistenceException {
        switch (this) {
            case UPDATE_LOG_TABLE:
                CacheUpdaterLogTable.dropTableScript(ch, conn, tableName);
                break;
            case DIRECT_UPDATER:
            case DIRECT_UPDATER_UNSTORED:
                break;
            case ON_COMMIT_UPDATER:
                CacheUpdaterOnCommit.dropTableScript(ch, conn, tableName);
                break;
            default:
                throw new UnsupportedOperationException("Cache updater type not supported");
        }
    }

    /**
     * The direct variants return false because they have no helper table whose structure could be
     * out of date.
     */
    public boolean isCacheStructureInvalid(ConnectionHandler conh, String tableName) throws PersistenceException {
         switch (this) {
            case UPDATE_LOG_TABLE:
                return CacheUpdaterLogTable.isCacheStructureInvalid(conh, tableName);
            case DIRECT_UPDATER:
            case DIRECT_UPDATER_UNSTORED:
                return false;
            case ON_COMMIT_UPDATER:
                return CacheUpdaterOnCommit.isCacheStructureInvalid(conh, tableName);
            default:
                throw new UnsupportedOperationException("Cache updater type not supported");
        }
    }

    /**
     * Delegates to each strategy's helper-table column-size check.
     */
    public boolean isCacheColumnSizeInvalid(ConnectionHandler conh, String tableName) throws PersistenceException {
         switch (this) {
            case UPDATE_LOG_TABLE:
                return CacheUpdaterLogTable.isHelperTableColumnSizeInvalid(conh, tableName);
            case DIRECT_UPDATER:
            case DIRECT_UPDATER_UNSTORED:
                return false;
            case ON_COMMIT_UPDATER:
                return CacheUpdaterOnCommit.isHelperTableColumnSizeInvalid(conh, tableName);
            default:
                throw new UnsupportedOperationException("Cache updater type not supported");
        }
    }

    /**
     * Alters the helper table of the two table-backed strategies and does nothing for the direct
     * ones.
     */
    public void modifyHelperTable(ConnectionHandler conh, String tableName) throws PersistenceException {
        switch (this) {
            case UPDATE_LOG_TABLE:
                CacheUpdaterLogTable.modifyHelperTable(conh, tableName);
                break;
            case DIRECT_UPDATER:
            case DIRECT_UPDATER_UNSTORED:
                break;
            case ON_COMMIT_UPDATER:
                CacheUpdaterOnCommit.modifyHelperTable(conh, tableName);
                break;
            default:
                throw new UnsupportedOperationException("Cache updater type not supported");
        }
    }
}
