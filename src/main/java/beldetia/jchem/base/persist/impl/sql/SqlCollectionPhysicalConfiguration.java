/*
 * Describes the SQL table behind a collection through a live JDBC connection.
 * getCollectionFieldMetaData runs a query only to read its result set metadata, turning each
 * column into a SqlCollectionFieldType. getNameWithSchema qualifies an unqualified table name with
 * a schema chosen by DBMS type code. It keeps the qualified form only when the table exists there,
 * if asked to check, and then matches the database's identifier case. getPgSchemaName and
 * getDb2SchemaName each read a schema name from a one-value query. Statements and result sets are
 * closed in finally blocks, and SQLException is rethrown as PersistenceException.
 */
package beldetia.jchem.base.persist.impl.sql;

import beldetia.jchem.base.persist.PersistenceException;
import beldetia.jchem.base.persist.impl.CollectionFieldMetaData;
import beldetia.jchem.base.persist.impl.CollectionFieldMetaDataImpl;
import beldetia.jchem.base.persist.impl.CollectionPhysicalConfiguration;
import beldetia.jchem.base.persist.impl.sql.modification.SqlCollectionFieldType;
import beldetia.jchem.db.DatabaseOptions;
import beldetia.jchem.db.TableInfo;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

public class SqlCollectionPhysicalConfiguration implements CollectionPhysicalConfiguration {
    private Connection connection;

    private String tableName;

    public SqlCollectionPhysicalConfiguration(Connection connection, String tableName) {
        this.connection = connection;
        this.tableName = tableName;
    }

    @Override
    public CollectionFieldMetaData getCollectionFieldMetaData() throws PersistenceException {
        CollectionFieldMetaData cfmd = new CollectionFieldMetaDataImpl();

        try {
            Statement stmt = connection.createStatement();
            try {
                // Rows are never read; the query only yields column metadata, so it needs the
                // table to have a cd_id column or it fails with PersistenceException.
                ResultSet rs = stmt.executeQuery("SELECT * FROM " + tableName + " WHERE cd_id=0");
                try {
                    ResultSetMetaData rmd = rs.getMetaData();
                    int cols = rmd.getColumnCount();
                    // JDBC column positions are 1-based, hence i+1 throughout the loop.
                    for (int i = 0; i < cols; i++) {
                        SqlCollectionFieldType cft = new SqlCollectionFieldType();
                        cft.setName(rmd.getColumnName(i+1).toUpperCase());
                        cft.setStoreType(rmd.getColumnType(i+1));
                        if (rmd.getColumnType(i+1) != Types.BLOB && rmd.getColumnType(i+1) != Types.CLOB) {
                            cft.setMaxSize(rmd.getColumnDisplaySize(i+1));
                        } // else maxlength is not set in these cases
                        cft.setAutoIncrement(rmd.isAutoIncrement(i+1));
                        cfmd.addField(cft);
                    }
                } finally {
                    rs.close();
                }
            } finally {
                stmt.close();
            }
            return cfmd;
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public String getNameWithSchema() throws PersistenceException {
        try {
            // The interface form always checks that the qualified table exists before using it.
            return getNameWithSchema(true);
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    /**
     * Returns the trimmed name, qualified only when it has no dot and the database supports
     * schemas in data manipulation; for example "structures" with prefix "public" and the table
     * present becomes "public.structures", then "PUBLIC.STRUCTURES" if identifiers are stored
     * upper-case.
     */
    public String getNameWithSchema(boolean testIfExists) throws SQLException, PersistenceException {
        String tName = tableName.trim();
        DatabaseMetaData dbmd = connection.getMetaData();
        if (tName.indexOf('.') == -1 && dbmd.supportsSchemasInDataManipulation()) {
            String schemaPrefix = null;

            // Code 7 takes its prefix from getPgSchemaName and fails if that gives null, codes 6
            // and 2 get no prefix, and any other code uses the connection catalog, falling back to
            // the trimmed user name.
            if (DatabaseOptions.getDBMSType(dbmd) == 7) {
                schemaPrefix = getPgSchemaName();
                if (schemaPrefix == null)
                    throw new SQLException("No schema name found. Please, contact support@vendor.example");
            } else if (DatabaseOptions.getDBMSType(dbmd) == 6) {
                schemaPrefix = null;
            } else if (DatabaseOptions.getDBMSType(dbmd) == 2) {
                schemaPrefix = null;
            } else {
                // Any exception here leaves schemaPrefix as set so far, so the name may stay
                // unqualified.
                try { schemaPrefix = connection.getCatalog(); if (schemaPrefix == null) schemaPrefix = dbmd.getUserName().trim(); } catch(Exception e) { ; }
            }

            String fullName = tName;
            if (schemaPrefix != null) {
                fullName = schemaPrefix + "." + fullName;
            }

            // With testIfExists false the prefix is always applied; otherwise a qualified name
            // that does not exist leaves the bare name in place.
            if (!testIfExists || TableInfo.isTableExists(connection, fullName)) {
                tName = fullName;
            }
        }

        // Case folding covers the whole name including the prefix; a database storing mixed case
        // leaves it unchanged.
        if (dbmd.storesUpperCaseIdentifiers())
            tName = tName.toUpperCase();
        else if (dbmd.storesLowerCaseIdentifiers())
            tName = tName.toLowerCase();

        return tName;
    }

    @Override
    public String getPgSchemaName() throws PersistenceException {
        try {
            // single quotes are doubled so the table name stays inside the string literal
            String sql =
                    "SELECT nspname" +
                    " FROM pg_class c, pg_namespace n" +
                    " WHERE relnamespace = n.oid" +
                    " AND c.oid = (select '" + tableName.replace("'", "''") + "'::regclass::oid)";

            Statement stmt = connection.createStatement();
            try {
                ResultSet rs;
                try {
                    rs = stmt.executeQuery(sql);
                } catch(SQLException e) {
                    // After a failed statement PostgreSQL rejects further commands in the open
                    // transaction, so it is rolled back before the current_schema() fallback runs.
                    if (!connection.getAutoCommit())
                        connection.rollback();
                    sql = "select current_schema()";
                    rs = stmt.executeQuery(sql);
                }
                try {
                    // No row yields null, which getNameWithSchema turns into an SQLException.
                    if (!rs.next())
                        return null;

                    String schemaPrefix = rs.getString(1).trim();
                    // More than one matching schema row is treated as an error.
                    if (rs.next())
                        throw new SQLException("Too many schema names returned. Please, contact support@vendor.example");
                    return schemaPrefix;
                } finally {
                    rs.close();
                }
            } finally {
                stmt.close();
            }
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    public String getDb2SchemaName() throws PersistenceException {
        try {
            String sql = "SELECT current_schema FROM sysibm.sysdummy1";
            Statement stmt = connection.createStatement();
            try {
                ResultSet rs = stmt.executeQuery(sql);
                try {
                    // sysibm.sysdummy1 is a one-row catalog table, so its first row gives the
                    // current schema, which is trimmed.
                    rs.next();
                    return rs.getString(1).trim();
                } finally {
                    rs.close();
                }
            } finally {
                stmt.close();
            }
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

}
