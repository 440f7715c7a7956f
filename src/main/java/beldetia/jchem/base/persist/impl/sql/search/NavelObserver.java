/*
 * Implements every callback of ObserverInsteadOfTestableCodeAntipattern with an empty body, so an
 * instance accepts each lock-state notification and does nothing with the table name or connection
 * handler it is given.
 */
package beldetia.jchem.base.persist.impl.sql.search;

import beldetia.util.ConnectionHandler;

/**
 * Holds no fields, so one instance can be shared between callers and the order in which its
 * methods are called makes no difference.
 */
public class NavelObserver implements ObserverInsteadOfTestableCodeAntipattern{

    public void lockStateBeforeCacheLoad(String logTableName, ConnectionHandler conh) {
    }

    public void lockStateAfterTableRegistered(String crTable, ConnectionHandler conh) {
    }

    public void lockStateAfterCRTableDeleteMarked(String crTable, ConnectionHandler conh) {
    }

    public void lockStateAfterRegisteringCache(String registerTablename, ConnectionHandler conh) {
    }

    public void lockStateAfterUnregistring(String registerTablename, ConnectionHandler conh) {
    }

    public void lockStateAfterCacheLoad(String logTableName, ConnectionHandler conh) {
    }

    public void lockStateAfterIsCacheIDRegistered(String cacheTable, ConnectionHandler conh) {
    }

    public void lockStateAfterGettingTimestamp(String propertyTable, ConnectionHandler conh) {
    }

    public void lockStateAfterAddingTimestamp(String propertyTable, ConnectionHandler conh) {
    }

    public void lockStateAfterUpdatingTimestamp(String propertyTable, ConnectionHandler conh) {
    }

    public void lockStateAfterLogTablePurge(String logTableToPurge, ConnectionHandler conh) {
    }

    /**
     * The notification named for an exception is empty as well, so nothing is rethrown or logged
     * through this object.
     */
    public void lockStateAfterLogTablePurgeException(String logTableToPurge, ConnectionHandler conh) {
    }

    public void lockStateAfterCRTableMark(String logTableName, ConnectionHandler conh) {
    }

}
