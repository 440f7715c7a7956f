/*
 * Builds and runs parameterized INSERT or UPDATE statements for one table row, binding values
 * differently for each database. A static factory writes the SQL from the field list. It leaves
 * out unchanged and descriptor columns and puts the database timestamp expression into the date
 * column. setValues then binds values in that same column order, and execute runs the statement.
 * On Oracle, LOB values over 2000 characters or bytes are first bound as placeholders.
 * updateBigLOBs writes them afterwards through a row lock, so it must follow execute.
 * getGeneratedId reads the key an insert produced, and close releases the statement.
 */
package beldetia.jchem.base.persist.impl.sql.modification;

import beldetia.jchem.base.persist.impl.CollectionFieldType;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oracle.jdbc.OracleResultSet;
import oracle.sql.BLOB;
import oracle.sql.CLOB;

/**
 * Each instance wraps one prepared statement, and each setValues call rebuilds the lists of
 * deferred LOB fields before binding.
 */
public class SqlModificationStatement
{
    /**
     * Prepared once in the constructor. For inserts the id column is requested as a generated key,
     * which getGeneratedId reads.
     */
    private final PreparedStatement pstmt;

    private final SqlModificationDbParameters dbParameters;

    private final SqlModificationFields fields;

    private final String tableName;

    /**
     * True when an insert lists an auto-increment column, so execute must allow explicit identity
     * values on SQL Server.
     */
    private final boolean autoIncrementChange;

    /**
     * Chooses UPDATE binding: the id column is skipped among the SET values and bound last, for
     * the WHERE clause.
     */
    private final boolean isUpdate;

    /**
     * Oracle LOB fields whose values setValues replaced by placeholders, to be written by
     * updateBigLOBs.
     */
    private List bigLobFields;

    /**
     * The real values for bigLobFields at the same index, written once the row exists.
     */
    private List bigLobValues;
    
    private SqlModificationStatement(
            SqlModificationDbParameters dbParameters,
            SqlModificationFields fields,
            String tableName,
            boolean isUpdate,
            String pstmtString,
            boolean autoIncrementChange
    ) throws SQLException
    {
        this.dbParameters = dbParameters;
        this.fields = fields;
        this.tableName = tableName;
        this.isUpdate = isUpdate;
        // Updates need no generated keys; inserts name the id column so the driver returns its
        // value from getGeneratedKeys.
        this.pstmt = isUpdate ? dbParameters.getConnection().prepareStatement(pstmtString)
                : dbParameters.getConnection().prepareStatement(pstmtString, new String[] {fields.getIdFieldName()});
        this.autoIncrementChange = autoIncrementChange;
    }
    
    /**
     * Runs the prepared statement once, issuing the IDENTITY_INSERT switches on the statement's
     * own connection so they apply to the same session.
     */
    public void execute() throws SQLException
    {
        if (autoIncrementChange && dbParameters.isDbMsSqlServer()) {  // allow explicit values for identity columns on MS SQL Server
            try (Statement st = pstmt.getConnection().createStatement()) {
                st.execute("SET IDENTITY_INSERT " + tableName + " ON");
            }
        }

        // The finally block turns IDENTITY_INSERT off again even when the insert fails, so the
        // connection does not stay in explicit identity mode.
        try {
            pstmt.executeUpdate();
        } finally {
            if (autoIncrementChange && dbParameters.isDbMsSqlServer()) {
                try (Statement st = pstmt.getConnection().createStatement()) {
                    st.execute("SET IDENTITY_INSERT " + tableName + " OFF");
                }
            }
        }
    }
    
    /**
     * If we update or insert a new record, then some fields could be too long.
     * Oracle doesn't allow to use simple update or insert statement for long fields.
     * We have to write the long string or byte array with Blob or Clob writer.
     * That's why we use a select ... for update statement, which locks the selected
     * row until commit/rollback.
     * 
     * @throws SQLException may occur
     * @throws IOException may occur
     */
    public void updateBigLOBs(Object id) throws SQLException, IOException
    {
        // bigLobFields is filled by setValues, so this must run after setValues, and after execute
        // because it locks the existing row; an empty list means nothing was deferred.
        if (bigLobFields.size() == 0) return;
        
        Connection con = dbParameters.getConnection();
        
        // temporarily switch off autocommit
        final boolean prevAutoCommit = con.getAutoCommit();
        con.setAutoCommit(false);

        boolean success = true;
        try {

            // Builds, for example, "select A,B from T where ID=? for update" for deferred fields A
            // and B, so result column x+1 belongs to list index x.
            String sql = "select ";
            int count = 0;
            for (int x=0; x<bigLobFields.size(); x++) {
                SqlCollectionFieldType field = (SqlCollectionFieldType)bigLobFields.get(x);
                if (count++ != 0) sql += ",";
                 sql  += field.getName();
            }
            sql += " from " + tableName +
                   " where " + fields.getIdFieldName() + "=?"
         
                +" for update";

            PreparedStatement pstmt = con.prepareStatement(sql);
            try {
                // Numeric ids bind as long and any other id by its string form, the same way
                // setValues binds the id of an update.
                if (id instanceof Number)
                    pstmt.setLong(1 ,((Number)id).longValue());
                else
                    pstmt.setString(1, id.toString());

                final ResultSet rs = pstmt.executeQuery();
                try {
                    // write the LOB values through the selected locators
                    if (rs.next()) {
                        // bigLobFields and bigLobValues are filled together, so index x names the
                        // same field in both lists.
                        for (int x=0; x<bigLobValues.size(); x++) {
                            SqlCollectionFieldType field = (SqlCollectionFieldType)bigLobFields.get(x);
                            Object value = bigLobValues.get(x);
                            OutputStream outstream = null;
                            if (field.getSqlType() == Types.CLOB) {
                                Writer writer;
                                // Oracle result sets give the driver's CLOB writer directly; other
                                // drivers use the JDBC setCharacterStream from position 1.
                                if (rs instanceof OracleResultSet) {
                                    final CLOB clob    = ((oracle.jdbc.OracleResultSet)rs).getCLOB(x+1);
                                    writer    = clob.getCharacterOutputStream();
                                } else {
                                    final Clob clob      = rs.getClob(x+1);
                                    writer    = clob.setCharacterStream(1);
                                }
                                String str = null;
                                if (value instanceof byte[]) {             //blob
                                    // Bytes become characters by ASCII decoding; a value that is
                                    // not byte[], String or Clob writes nothing into the CLOB.
                                    str = new String((byte[])value, "ASCII");
                                    writer.write(str, 0, str.length());                 //writing 1 string
                                } else if (value instanceof String) {      //clob
                                    str = (String)value;
                                    writer.write(str, 0, str.length());
                                } else if (value instanceof Clob) {      //clob
                                    Clob clobVal = (Clob)value;
                                    Reader reader = clobVal.getCharacterStream();
                                    int read = 0;
                                    char[] buffer = new char[4096];
                                    // Copies the source Clob in 4096-character chunks until read
                                    // returns -1.
                                    while((read = reader.read(buffer)) != -1) {
                                        writer.write(buffer, 0, read);
                                    }
                                    reader.close();
                                }
                                
                                writer.flush();
                                writer.close();
                            }
                            else {
                                if (rs instanceof OracleResultSet) {
                                    final BLOB blob = ((oracle.jdbc.OracleResultSet)rs).getBLOB(x+1);
                                    outstream = blob.getBinaryOutputStream();
                                } else {
                                    final Blob blob     = rs.getBlob(x+1);
                                    outstream = blob.setBinaryStream(1);
                                }
                                byte[] bytes = null;
                                if (value instanceof String)
                                    bytes = ((String)value).getBytes("ASCII");
                                else
                                    bytes = (byte[]) value;
                                outstream.write(bytes);
                                outstream.flush();
                                outstream.close();
                            }
                        }
                    } else
                        success = false;
                } finally {
                    rs.close();
                }
            } finally {
                pstmt.close();
            }
        } finally {
            // Turning autocommit back on commits the LOB writes, also after a failed one. If
            // autocommit was already off, committing is left to the caller.
            if (prevAutoCommit)
                con.setAutoCommit(true);
        }

        // Raised only after autocommit is restored, when the locking select found no row with this
        // id, so no LOB was written.
        if (!success) {
            throw new SQLException("ERROR: JChem could not set LOB values in table " + tableName + " " + fields.getIdFieldName() + "=" + id.toString());
        }
    }

    /**
     * The id that the executed INSERT generated, or null when it gave none.
     */
    public Long getGeneratedId() throws SQLException
    {
        // Reads the first generated key column, which for inserts is the id column named in the
        // constructor.
        final ResultSet rs = pstmt.getGeneratedKeys();
        try {
            return rs.next() ? rs.getLong(1) : null;
        } finally {
            rs.close();
        }
    }

    /**
     * Closes only the main statement; updateBigLOBs closes its own select statement itself.
     */
    public void close() throws SQLException
    {
        pstmt.close();
    }
    
    /**
     * Binds one row's values to the placeholders in the order the factory wrote them, so it must
     * skip exactly the columns the factory left out. isUnchanged has to agree with the
     * unChangedColumnList given to the factory, or every later placeholder shifts.
     */
    public void setValues(SqlModificationValues modificationValues) throws SQLException
    {
        // pos counts bound placeholders only; the date column is filled by the timestamp
        // expression in the SQL and has no placeholder.
        int pos = 0;
        bigLobFields = new ArrayList();
        bigLobValues = new ArrayList();
        
        // check fields (to be inserted into the table) are OK
        // (are present in modificationValues)
        List missingRequiredFieldList = modificationValues.getRequiredFieldNameList();
        for (Iterator iterator = fields.getFieldList().iterator(); iterator.hasNext();) {
            SqlCollectionFieldType field = (SqlCollectionFieldType)iterator.next();
            String name = field.getName();
            // Every listed field is removed from the required list, bound or not, so names left
            // over at the end have no column and raise an error after the loop.
            missingRequiredFieldList.remove(name);
            final boolean unChanged =
                    modificationValues.isUnchanged(name);
            
            // Skips unchanged columns, the date column, an update's id (bound later in WHERE) and
            // names ending in "." plus the descriptor name, matching the factory's column choice.
            if (unChanged ||
                    name.equals(fields.getDateFieldName()) ||
                    (name.equals(fields.getIdFieldName()) && isUpdate) ||
                    name.endsWith("." + fields.getDescriptorFieldName())  /*avoid one-many related table's description*/)
                continue;

            pos++;
            Object value = modificationValues.getValue(field.getName());
            int sqlFieldType = field.getSqlType();
            int forcedType = 0;

            try {
                // A non-zero type from the values object overrides the field's SQL type; its text
                // must parse as an integer, for example "2005" forces Types.CLOB.
                Object structureRecordType = modificationValues.getType(field.getName());
                if (structureRecordType != null) {
                    Integer intRecordType = Integer.valueOf(structureRecordType.toString());
                    if (intRecordType != null && intRecordType != 0)
                        forcedType = intRecordType;
                }

                // override
                if (forcedType != 0) {
                    sqlFieldType = forcedType;
                }

                // ACCESS: NULL and INTEGER types are handled as LONGVARCHAR
                if (dbParameters.isDbAccess()) {
                    if (sqlFieldType == Types.NULL || sqlFieldType == Types.INTEGER) {
                        sqlFieldType = Types.LONGVARCHAR;
                        forcedType = sqlFieldType;
                    }
                    if (sqlFieldType == Types.LONGVARBINARY) {
                        sqlFieldType = Types.LONGVARBINARY;
                    }
                }


                // Strings headed for binary columns are turned into ASCII bytes so the later
                // byte[] casts hold.
                if (sqlFieldType == Types.LONGVARBINARY || sqlFieldType == Types.BLOB) {
                    if (value instanceof String) {
                        try {
                            value = ((String)value).getBytes("ASCII");
                        } catch (UnsupportedEncodingException e) {}
                    }
                }

                // character types get String values instead of byte[]
                if ( (sqlFieldType == Types.CLOB || sqlFieldType == Types.VARCHAR ||
                        (dbParameters.isDbMsSqlServer() && sqlFieldType == Types.LONGVARCHAR) )
                        && value instanceof byte[])
                {
                    try {
                        value = new String((byte[])value, "ASCII");
                    } catch (UnsupportedEncodingException e) {}
                }

                // set null if String is empty after trimming
                if (value instanceof String) {
                    // Only non-character types are trimmed: for a numeric column "  42 " becomes
                    // "42" and "   " becomes null, while character columns keep their whitespace.
                    if (!isStringType(sqlFieldType)) {
                        value = ((String)value).trim();

                        if (((String)value).length() == 0)
                            value = null;
                    }
                }

                // A NaN double is stored as SQL NULL, the same as a null value.
                final boolean valueIsNaN = value instanceof Double && ((Double)value).isNaN();

                if (value == null || valueIsNaN) {
                    pstmt.setNull(pos, sqlFieldType);
                } else if (sqlFieldType == Types.BLOB) {
                    // A BLOB value must be byte[] here, since Strings were converted above.
                    byte[] bytes = (byte[]) value;
                    
                    // Large Oracle BLOBs get a one-byte placeholder now, and updateBigLOBs writes
                    // the real bytes after the row exists.
                    if (isBigLob(dbParameters, field, modificationValues)) {
                        bytes = new byte[1];
                        bigLobFields.add(field);
                        bigLobValues.add(value);
                    }

                    pstmt.setBytes(pos, bytes);
                } else if (sqlFieldType == Types.CLOB && dbParameters.isDbOracle()) {
                    // Large Oracle CLOBs are bound as the text empty_clob() and recorded, so that
                    // updateBigLOBs overwrites the column through the locked locator.
                    if (isBigLob(dbParameters, field, modificationValues)) {
                        pstmt.setString(pos, "empty_clob()");
                        bigLobFields.add(field);
                        bigLobValues.add(value);
                    } else {
                        if (value instanceof String) {
                            pstmt.setString(pos, (String) value);
                        } else {
                            pstmt.setClob(pos, (Clob) value);
                        }
                    }
                } else if (sqlFieldType == Types.LONGVARBINARY || sqlFieldType == Types.BINARY) {
                    // convert String and byte[] to bytestream for binary types
                    byte[] data = null;
                    if (value instanceof String) {
                        try {
                            data = ((String)value).getBytes("ASCII");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace(); //this should not happen
                        }
                    } else {
                        data = (byte[])value;
                    }
                    
                    // postgreSQL gets the bytes directly
                    if (dbParameters.isDbPostGreSQL()) {
                        pstmt.setBytes(pos, data);
                    } else {
                        // Other databases get a stream with its exact length, for example 3 bytes
                        // gives setBinaryStream(pos, stream, 3).
                        pstmt.setBinaryStream(pos,
                            new ByteArrayInputStream(data),
                            data.length);
                    }
                    
                } else if (forcedType != 0) {
                    // A forced type, including one set by the Access rule above, is passed to the
                    // driver as the target SQL type.
                    pstmt.setObject(pos, value, forcedType);
                } else {
                    // With no forced type the driver maps the value by its Java type.
                    pstmt.setObject(pos, value);
                }
            } catch (SQLException sqlE) {
                // The field, value and types are chained onto the binding error, which is rethrown.
                sqlE.setNextException(new SQLException("field:" + field.getName() + ", value:" + value + ", sqlFieldType: " + sqlFieldType + ", forcedType: " + forcedType));
                throw sqlE;
            }
        }
        
        // Checked after every field is bound, and the message names only the first missing
        // required field.
        if (!missingRequiredFieldList.isEmpty())
            throw new SQLException(missingRequiredFieldList.get(0) + " column doesn't exist");
        
        // For updates the id fills the WHERE placeholder, which the update factory puts after all
        // SET columns; numeric ids bind as long and others as strings.
        if (isUpdate) {
            final Object value = modificationValues.getValue(fields.getIdFieldName());
            if (value instanceof Number)
                pstmt.setLong(++pos, ((Number)value).longValue());
            else
                pstmt.setString(++pos, value.toString());
        }
    }
    
    /**
     * Character SQL types, whose String values setValues keeps untrimmed.
     */
    private boolean isStringType(int type)
    {
        return (type == Types.CHAR) ||
            (type == Types.VARCHAR) ||
            (type == Types.LONGVARCHAR) ||
            (type == Types.CLOB);
    }
    
    /**
     * Only Oracle BLOB or CLOB columns count, judged by the field's declared type and not a forced
     * type. A value of 2001 bytes or characters is big, 2000 is not, and any other value type
     * counts as length 0.
     */
    private static boolean isBigLob(
            SqlModificationDbParameters dbParameters,
            SqlCollectionFieldType sqlCollectionFieldType,
            SqlModificationValues modificationValues
    ) throws SQLException
    {
        // big LOB is only important for Oracle        
        if ((dbParameters.isDbOracle() &&
             (sqlCollectionFieldType.getSqlType() == Types.BLOB || sqlCollectionFieldType.getSqlType() == Types.CLOB))) {
            final Object value = modificationValues.getValue(sqlCollectionFieldType.getName());
            long length = 0;

            if (value instanceof byte[]) {
                length = ((byte[])value).length;
            } else if (value instanceof Clob) {
                length = ((Clob)value).length();
            } else if (value instanceof String) {
                length = ((String)value).length();
            }

            return (length > 2000);
        } else
            return false;
    }
    
    /**
     * Tells a caller whether any field in the list would be deferred. Non-Oracle databases return
     * false without scanning the list.
     */
    public static boolean hasBigLobs(
            SqlModificationDbParameters dbParameters,
            List fieldList,
            SqlModificationValues modificationValues
    ) throws SQLException
    {
            // big LOB is only important for Oracle
            if (!dbParameters.isDbOracle())
                return false;

            for (Iterator iterator = fieldList.iterator(); iterator.hasNext();) {
                SqlCollectionFieldType sqlCollectionFieldType = (SqlCollectionFieldType)iterator.next();
                if (isBigLob(dbParameters, sqlCollectionFieldType, modificationValues)) {
                    return true;
                }
            }   
            return false;
    }
    
    /**
     * Writes to the temporary table when one is given, otherwise to the original table. For
     * example, fields ID, NAME and DATE with NAME unchanged give INSERT INTO T (ID, DATE) VALUES
     * (?,<timestamp>).
     */
    public static SqlModificationStatement getModificationStatementForInsert(
            SqlModificationDbParameters dbParameters,
            SqlModificationFields fields,
            String origTableName,
            String tempTableToWrite,
            List unChangedColumnList
    ) throws SQLException
    {
        boolean autoIncrementChange = false;

        final String tableName = (tempTableToWrite == null) ? origTableName : tempTableToWrite;
        
        StringBuffer sb = new StringBuffer(1000);
        sb.append("INSERT INTO ");
        sb.append(tableName);

        // prepare field list and values
        sb.append(" (\n");
        String values = "";
        int count = 0;
        for (Iterator iterator = fields.getFieldList().iterator(); iterator.hasNext();) {
            CollectionFieldType field = (CollectionFieldType)iterator.next();
            // Parsed as (unchanged and not the date column) or descriptor-suffixed, so the date
            // column stays in even when unchanged, and descriptor columns are always dropped.
            if (unChangedColumnList.contains(field.getName()) &&
                    !field.getName().equals(fields.getDateFieldName()) ||
                    field.getName().endsWith("." + fields.getDescriptorFieldName()))
                continue;

            if (count++ != 0) {
                sb.append(",\n");
                values += ",";
            }
            sb.append(field.getName());
            if (field.getName().equals(fields.getDateFieldName())) { //insert time
                values += dbParameters.getTimestamp();
            } else {
                values += "?";
            }
            
            // Any auto-increment column that stays in the list makes execute enable
            // IDENTITY_INSERT on SQL Server.
            if (field.isAutoIncrement())
                autoIncrementChange = true;
        }
        sb.append(") ");
        sb.append("VALUES (" + values + ")");

        return new SqlModificationStatement(
                dbParameters,
                fields,
                tableName,
                false,
                sb.toString(),
                autoIncrementChange);
    }
    
    /**
     * Like the insert factory, but the id column leaves the SET list and becomes the last
     * placeholder. For example, ID, NAME and DATE give UPDATE T SET NAME=?, DATE=<timestamp> WHERE
     * ID=?.
     */
    public static SqlModificationStatement getModificationStatementForUpdate(
            SqlModificationDbParameters dbParameters,
            SqlModificationFields fields,
            String origTableName,
            String tempTableToWrite,
            List unChangedColumnList
    ) throws SQLException
    {
        final String tableName = (tempTableToWrite == null) ? origTableName : tempTableToWrite;

        StringBuffer sb = new StringBuffer(1000);
        sb.append("UPDATE ");
        sb.append(tableName);
        sb.append(" SET \n");
        int count = 0;
        for (Iterator iterator = fields.getFieldList().iterator(); iterator.hasNext();) {
            CollectionFieldType field = (CollectionFieldType)iterator.next();
            if (field.getName().equals(fields.getIdFieldName()) ||
                (unChangedColumnList.contains(field.getName()) && !field.getName().equals(fields.getDateFieldName())) ||
                field.getName().endsWith("." + fields.getDescriptorFieldName()))
                continue;
            if (count++ != 0)
                sb.append(",\n");
            sb.append(field.getName());
            if (field.getName().equals(fields.getDateFieldName())) { //update time, set without parameter
                sb.append("=" + dbParameters.getTimestamp());
            } else
                sb.append("=?");
        }
        
        sb.append("\n WHERE " + fields.getIdFieldName() + "=?");

        return new SqlModificationStatement(
                dbParameters,
                fields,
                tableName,
                true,
                sb.toString(),
                false);
    }
}
