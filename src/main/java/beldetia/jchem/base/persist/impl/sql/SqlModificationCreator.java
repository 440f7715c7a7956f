/*
 * Static adapters wrap a connection handler, a DBMS type code, a field list and a StructureRecord
 * in the interfaces that SqlModificationStatement consumes. Both statement factories build a
 * parameter view and a field view. They pass these to SqlModificationStatement's insert or update
 * factory along with the original table, the temporary table to write and the unchanged columns.
 * getModificationValues exposes one record through SqlModificationValues. The views hold their
 * captured arguments and consult them on each call, so the list is returned as passed and record
 * lookups happen only when asked.
 */
package beldetia.jchem.base.persist.impl.sql;

import beldetia.jchem.base.persist.PersistenceException;
import beldetia.jchem.base.persist.impl.CollectionFieldType;
import beldetia.jchem.base.persist.impl.sql.modification.SqlModificationDbParameters;
import beldetia.jchem.base.persist.impl.sql.modification.SqlModificationFields;
import beldetia.jchem.base.persist.impl.sql.modification.SqlModificationStatement;
import beldetia.jchem.base.persist.impl.sql.modification.SqlModificationValues;
import beldetia.jchem.base.persist.update.StructureRecord;
import beldetia.jchem.db.DatabaseOptions;
import beldetia.util.ConnectionHandler;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

public abstract class SqlModificationCreator {

    /**
     * Each predicate compares the code with one fixed value, so at most one is true and an
     * unmatched code makes all four false; getConnection asks the handler on every call instead of
     * fixing a connection at creation.
     */
    public static SqlModificationDbParameters getDbParameters(final int dbms, final ConnectionHandler ch) {
        return new SqlModificationDbParameters() {
            @Override
            public boolean isDbPostGreSQL() {
                return dbms == 7;
            }

            @Override
            public boolean isDbOracle() {
                return dbms == 1;
            }

            @Override
            public boolean isDbMsSqlServer() {
                return dbms == 2;
            }

            @Override
            public boolean isDbAccess() {
                return dbms == 4;
            }

            @Override
            public String getTimestamp() {
                return DatabaseOptions.getTimestamp(dbms);
            }

            @Override
            public Connection getConnection() {
                return ch.getConnection();
            }
        };
    }

    /**
     * The id, descriptor and date field names are constants, upper-cased to CD_ID, MD_DATA and
     * CD_TIMESTAMP, in line with the upper-cased column names SqlCollectionPhysicalConfiguration
     * reports.
     */
    private static SqlModificationFields getFields(final List<CollectionFieldType> fieldList) {
        return new SqlModificationFields() {
            @Override
            public String getIdFieldName() {
                return "cd_id".toUpperCase();
            }

            @Override
            public String getDescriptorFieldName() {
                return "md_data".toUpperCase();
            }

            @Override
            public String getDateFieldName() {
                return "cd_timestamp".toUpperCase();
            }

            // Returns the list passed to getFields itself, as a raw List.
            @Override
            public List getFieldList() {
                return fieldList;
            }
        };
    }

    /**
     * Checked exceptions from SqlModificationStatement pass through unchanged; only the wrapping
     * of the handler, code and field list happens here.
     */
    public static SqlModificationStatement getModificationStatementForInsert(ConnectionHandler ch,
                                                                             int dbms,
                                                                             String origTableName,
                                                                             String tempTableToWrite,
                                                                             List<CollectionFieldType> collectionFieldList,
                                                                             List<String> unChangedColumnList) throws PersistenceException, SQLException {
        return SqlModificationStatement.getModificationStatementForInsert(getDbParameters(dbms, ch),
                getFields(collectionFieldList),
                origTableName,
                tempTableToWrite,
                unChangedColumnList
        );
    }

    /**
     * Wired the same way as the insert factory, differing only in the SqlModificationStatement
     * method it calls.
     */
    public static SqlModificationStatement getModificationStatementForUpdate(final ConnectionHandler ch,
                                                                             final int dbms,
                                                                             String origTableName,
                                                                             String tempTableToWrite,
                                                                             List<CollectionFieldType> collectionFieldList,
                                                                             List<String> unChangedColumnList) throws PersistenceException, SQLException {
        return SqlModificationStatement.getModificationStatementForUpdate(getDbParameters(dbms, ch),
                getFields(collectionFieldList),
                origTableName,
                tempTableToWrite,
                unChangedColumnList
        );
    }

    /**
     * Every method forwards to the record at call time; getRequiredFieldNameList maps to the
     * record's getRequiredFieldList.
     */
    public static SqlModificationValues getModificationValues(final StructureRecord structureRecord) {
        return new SqlModificationValues() {
            @Override
            public boolean isUnchanged(String fieldName) {
                return structureRecord.isUnchanged(fieldName);
            }

            @Override
            public Object getValue(String fieldName) {
                return structureRecord.getValue(fieldName);
            }

            @Override
            public Object getType(String fieldName) {
                return structureRecord.getType(fieldName);
            }

            @Override
            public List getRequiredFieldNameList() {
                return structureRecord.getRequiredFieldList();
            }
        };
    }

}
