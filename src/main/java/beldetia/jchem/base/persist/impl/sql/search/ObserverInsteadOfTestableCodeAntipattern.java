/*
 * Declares thirteen notification callbacks, each taking one table name and a ConnectionHandler,
 * whose names mark points around cache loading, cache registration, timestamp handling and log
 * table purging.
 */
package beldetia.jchem.base.persist.impl.sql.search;

import beldetia.util.ConnectionHandler;

public interface ObserverInsteadOfTestableCodeAntipattern {

    /**
     * Pairs by name with lockStateAfterCacheLoad; both take a log table name, as does
     * lockStateAfterCRTableMark.
     */
    void lockStateBeforeCacheLoad(String logTableName, ConnectionHandler conh);

    void lockStateAfterTableRegistered(String crTable, ConnectionHandler conh);

    void lockStateAfterCRTableDeleteMarked(String crTable, ConnectionHandler conh);

    void lockStateAfterRegisteringCache(String registerTablename, ConnectionHandler conh);

    void lockStateAfterUnregistring(String registerTablename, ConnectionHandler conh);

    void lockStateAfterCacheLoad(String logTableName, ConnectionHandler conh);

    void lockStateAfterIsCacheIDRegistered(String cacheTable, ConnectionHandler conh);

    void lockStateAfterGettingTimestamp(String propertyTable, ConnectionHandler conh);

    void lockStateAfterAddingTimestamp(String propertyTable, ConnectionHandler conh);

    void lockStateAfterUpdatingTimestamp(String propertyTable, ConnectionHandler conh);

    void lockStateAfterLogTablePurge(String logTableToPurge, ConnectionHandler conh);

    void lockStateAfterLogTablePurgeException(String logTableToPurge, ConnectionHandler conh);

    void lockStateAfterCRTableMark(String logTableName, ConnectionHandler conh);
}
