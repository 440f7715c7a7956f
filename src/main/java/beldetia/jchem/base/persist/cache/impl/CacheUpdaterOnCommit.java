/*
 * Tracks changes of one structure table for a cache. Each instance method except isStoredInDB
 * hands its call to a CacheUpdaterLogTable built for the same connection, cache ID and table. The
 * static helpers maintain the database side. createTableScript and reCreateTableScript set up the
 * log table first, then the refresh-on-commit materialized view and its row trigger, because the
 * trigger body inserts into that log table and draws from its sequence. dropTableScript removes
 * the log table, then the trigger, then the view.
 */
package beldetia.jchem.base.persist.cache.impl;

import beldetia.jchem.base.persist.PersistenceException;
import beldetia.jchem.base.persist.StructureRecordRetriever;
import beldetia.jchem.base.persist.cache.CacheChanges;
import beldetia.jchem.base.persist.cache.CacheUpdater;
import beldetia.jchem.base.persist.impl.sql.search.ObserverInsteadOfTestableCodeAntipattern;
import beldetia.jchem.db.DatabaseOptions;
import beldetia.jchem.db.TableInfo;
import beldetia.jchem.db.cache.PrivateCacheRegistrationUtil;
import beldetia.util.ConnectionHandler;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

/**
 * Implements change tracking with a change log table, filled by a trigger on a
 * materialized view that is refreshed on commit.
 */
public class CacheUpdaterOnCommit implements CacheUpdater {

    /**
     * Receives the instance calls, except isStoredInDB. It was constructed from the cache ID and
     * table name given to this object, so all reads and deletions of change rows are scoped the
     * way that helper decides.
     */
    private final CacheUpdaterLogTable cacheUpdaterUpdateLogTable;

    public CacheUpdaterOnCommit(
            ConnectionHandler ch, String cacheID, String rpoTableName,
            ObserverInsteadOfTestableCodeAntipattern observer) throws PersistenceException {
        cacheUpdaterUpdateLogTable = new CacheUpdaterLogTable(ch, cacheID, rpoTableName, observer);
    }

    /**
     * Derives the view name by suffix, e.g. table T gives T_MV. Creation, dropping and the
     * existence check in reCreateTableScript all go through this method, so they always agree on
     * the name.
     */
    private static String getMatViewName(String tableName) {
        return tableName + "_MV";
    }

    /**
     * Derives the trigger name the same way, e.g. table T gives T_MT. Both creation and dropping
     * use it.
     */
    private static String getMatTriggerName(String tableName) {
        return tableName + "_MT";
    }

    @Override
    public boolean isValid(ConnectionHandler ch) throws PersistenceException {
        return cacheUpdaterUpdateLogTable.isValid(ch);
    }

    @Override
    public CacheChanges getChanges(ConnectionHandler ch) throws PersistenceException {
        return cacheUpdaterUpdateLogTable.getChanges(ch);
    }

    @Override
    public void markChanges(ConnectionHandler ch) throws PersistenceException {
        cacheUpdaterUpdateLogTable.markChanges(ch);
    }

    @Override
    public void deleteMarkedChanges(ConnectionHandler ch) throws PersistenceException {
        cacheUpdaterUpdateLogTable.deleteMarkedChanges(ch);
    }

    @Override
    public StructureRecordRetriever getStructureRecordRetriever(ConnectionHandler ch) {
        return cacheUpdaterUpdateLogTable.getStructureRecordRetriever(ch);
    }

    @Override
    public boolean isFullReloadNeeded(int invalidItemCount, int itemCount) {
        return cacheUpdaterUpdateLogTable.isFullReloadNeeded(invalidItemCount, itemCount);
    }

    /**
     * The change log lives in a database table, so the answer is fixed.
     */
    @Override
    public boolean isStoredInDB() {
        return true;
    }

    @Override
    public void removeLogsForExpiredCacheids(
            ConnectionHandler ch, List<String> expiredCacheIds) throws PersistenceException {
        cacheUpdaterUpdateLogTable.removeLogsForExpiredCacheids(ch, expiredCacheIds);
    }

    /**
     * Builds one PL/SQL INSERT for the trigger body. The row holds the next sequence value, the
     * label joined to the row's CD_ID, and the cache ID as a literal. Example: table T, label
     * "Deleted:", cache c1, isNew false gives " INSERT INTO <log table> VALUES (<sequence>.NEXTVAL
     * , 'Deleted:'||:OLD.CD_ID,'c1' );" plus a newline. The log table and sequence names come from
     * CacheUpdaterLogTable.
     */
    private static String insertIntoLogTable(String tableName, String modificationString, String cacheId, boolean isNew) {
        String logTableName = CacheUpdaterLogTable.getHelperTableName(tableName);
        String seqName = CacheUpdaterLogTable.getHelperSeqName(tableName);
        String sql = " INSERT INTO "
                + logTableName + " VALUES " +
                "("
                + seqName + ".NEXTVAL , '"
                + modificationString + "'||"
                + (isNew ? ":NEW." : ":OLD." )+ "cd_id".toUpperCase() + ",'"
                + cacheId
                + "' );\n";

        return sql;

    }

    /**
     * Reads the cache ID once and writes it into the trigger text as a literal, so every log row
     * names the cache that was current at creation. The view statement has no OR REPLACE, so the
     * view must not exist yet. The trigger statement does replace an existing one.
     */
    private static void createOrReplaceMaterializedView(Connection conn, String tableName) throws PersistenceException {
        String matViewName = getMatViewName(tableName);
        String matTriggerName = getMatTriggerName(tableName);
        String cacheId = PrivateCacheRegistrationUtil.getCacheID();
        String sqlMatView = "create materialized view " + matViewName + " REFRESH ON COMMIT AS \n" +
                " SELECT " + "cd_id".toUpperCase() + "," + "cd_structure".toUpperCase() +
                " from " + tableName;

        try {
            Statement st = conn.createStatement();
            try {
                st.execute(sqlMatView);
            } finally {
               st.close();
            }

            // Fires per row as the view changes on commit. Inserts and updates log the :NEW key.
            // Deletes log the :OLD key, since a deleted row has no new values.
            String sqlMatTrigger = "create or replace trigger " + matTriggerName + " AFTER INSERT OR UPDATE OR DELETE ON\n" +
                    matViewName + " REFERENCING NEW AS NEW OLD AS OLD FOR EACH ROW\n" +
                    " BEGIN\n" +
                    "   IF INSERTING THEN\n" +
                    insertIntoLogTable(tableName, "Insert:", cacheId, true) +
                    "   ELSIF UPDATING THEN\n"+
                    insertIntoLogTable(tableName, "Update:", cacheId, true) +
                    "   ELSIF DELETING THEN "+
                    insertIntoLogTable(tableName, "Deleted:", cacheId, false) +
                    "  END IF;\n " +
                    "  END; ";
            st = conn.createStatement();
            try {
                st.execute(sqlMatTrigger);
            } finally {
                st.close();
            }
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    /**
     * The trigger is dropped before the view. If dropping the trigger throws, the view statement
     * is never run and the caller gets a PersistenceException.
     */
    private static void dropMaterializedView(Connection conn, String tableName) throws PersistenceException {
        String matViewName = getMatViewName(tableName);
        String matTriggerName = getMatTriggerName(tableName);
        String sqlMatTrigger = "drop trigger " + matTriggerName;
        String sqlMatView = "drop materialized view " + matViewName;

        try {
            Statement st = conn.createStatement();
            try {
                st.execute(sqlMatTrigger);
            } finally {
                st.close();
            }
            st = conn.createStatement();
            try {
                st.execute(sqlMatView);
            } finally {
                st.close();
            }
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    /**
     * The log table must exist before the trigger that writes into it is created. The trailing 0
     * is passed to the log table helper unchanged.
     */
    public static void createTableScript(
            Connection conn, DatabaseOptions dbOptions, String tableName) throws PersistenceException {
        CacheUpdaterLogTable.createTableScript(conn, dbOptions, tableName, 0);
        createOrReplaceMaterializedView(conn, tableName);
    }

    public static void reCreateTableScript(
            ConnectionHandler ch, DatabaseOptions dbOptions, String tableName) throws PersistenceException {
        // Same order as createTableScript: the log table first, then the view and the trigger. A
        // view left from an earlier creation is dropped with its trigger first.
        CacheUpdaterLogTable.reCreateTableScript(ch, dbOptions, tableName, 0);
        try {
            // Both the existence check and getConnection can throw SQLException. It is wrapped so
            // this method only throws PersistenceException.
            if (TableInfo.isTableExists(ch, getMatViewName(tableName))) {
                dropMaterializedView(ch.getConnection(), tableName);
            }
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
        createOrReplaceMaterializedView(ch.getConnection(), tableName);
    }

    /**
     * Order is the log table, then the trigger, then the view. The trigger and view statements run
     * on con, while conh is used only by the log table helper.
     */
    public static void dropTableScript(
            ConnectionHandler conh, Connection con, String tableName) throws PersistenceException {
        CacheUpdaterLogTable.dropTableScript(conh, con, tableName);
        dropMaterializedView(con, tableName);
    }

    /**
     * Checks the CacheUpdaterLogTable if it contains the insert,update,delete logtriggers and if they are not invalid. If so requires the
     * CacheUpdaterLogTable's structure modification.
     * @throws beldetia.jchem.base.persist.PersistenceException
     */
    public static boolean isCacheStructureInvalid(ConnectionHandler conh, String tableName) throws PersistenceException {
        return CacheUpdaterLogTable.isCacheStructureInvalid(conh, tableName);
    }

    /**
     * Checks if an other column has been added ro rpo_table so the helper table should be altered!
     * @throws beldetia.jchem.base.persist.PersistenceException
     * @return true if altering is required on the helper table
     */
    public static boolean isHelperTableColumnSizeInvalid(ConnectionHandler conh, String tableName) throws PersistenceException {
        return CacheUpdaterLogTable.isHelperTableColumnSizeInvalid(conh, tableName);
    }
    /**
     * Adds the new columns to the table. Also set's the new primary key column's type.
     * @throws beldetia.jchem.base.persist.PersistenceException
     */
    public static void modifyHelperTable(ConnectionHandler conh, String tableName) throws PersistenceException {
        CacheUpdaterLogTable.modifyHelperTable(conh, tableName);
    }

}
