/*
 * Stores a descriptor byte array per row in an MD_DATA column keyed by CD_ID, in one of two modes.
 * In BLOB mode an insert writes only the id with empty_blob(). Updates then lock the row with a
 * FOR UPDATE select, write through the Oracle BLOB output stream and truncate to the new length.
 * In the other mode the bytes are bound as an ordinary parameter. The three prepared statements
 * are created on first use, reused for later calls and released by close. cdIdSelector replaces
 * the CD_ID parameter only in the update statements; inserts always bind CD_ID.
 */
package beldetia.jchem.base.persist.impl.sql.modification;

import beldetia.jchem.base.persist.StructureCollectionMdData;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.sql.BLOB;

public class SqlStructureCollectionMdData implements StructureCollectionMdData
{
    private final Connection con;
    
    private final String tableName;
    
    private final String cdIdSelector;
    
    /**
     * True selects BLOB mode, where MD_DATA is filled through an Oracle BLOB locator instead of
     * being bound directly.
     */
    private final boolean blobDescriptor;
    
    private PreparedStatement pstmtMdDataInsert;
    
    private PreparedStatement pstmtMdDataUpdate;

    private PreparedStatement pstmtMdDataUpdateEmpty;
    
    public SqlStructureCollectionMdData(Connection con, String tableName, boolean blobDescriptor)
    {
        // Passes "?" as the selector, so updates bind CD_ID as their id parameter.
        this(con, tableName, "?", blobDescriptor);
    }
    
    public SqlStructureCollectionMdData(Connection con, String tableName, String cdIdSelector, boolean blobDescriptor)
    {
        this.con = con;
        this.tableName = tableName;
        this.cdIdSelector = cdIdSelector;
        this.blobDescriptor = blobDescriptor;
    }
    
    @Override
    public void insertMdData(int id, byte[] descriptorData) throws SQLException
    {
        // Created on the first insert and reused for later ones until close.
        if (pstmtMdDataInsert == null)
            pstmtMdDataInsert = createPreparedStatementForInsert(con, tableName);
        if (blobDescriptor) {
            // In BLOB mode only the id is inserted, and the row must exist before updateMdData can
            // lock and fill its empty blob.
            pstmtMdDataInsert.setInt(1, id);
            pstmtMdDataInsert.execute();
            // write descriptor data into the empty blob
            if (descriptorData != null)
                updateMdData(new Integer(id), descriptorData);
        } else {
            pstmtMdDataInsert.setInt(1, id);
            pstmtMdDataInsert.setObject(2, descriptorData);
            pstmtMdDataInsert.execute();
        }
    }
    
    @Override
    public void updateMdData(Object id, byte[] descriptorData) throws SQLException
    {
        // In BLOB mode null data resets the column to empty_blob(); in the other mode null falls
        // through to the ordinary update below.
        if (descriptorData == null && blobDescriptor) {
            if (pstmtMdDataUpdateEmpty == null) {
                pstmtMdDataUpdateEmpty = createPreparedStatementForUpdateEmpty(con, tableName);
            }
            if (id instanceof Number)
                pstmtMdDataUpdateEmpty.setInt(1, ((Number)id).intValue());
            else
                pstmtMdDataUpdateEmpty.setString(1, id.toString());
            pstmtMdDataUpdateEmpty.execute();
        } else {
            if (pstmtMdDataUpdate == null)
                pstmtMdDataUpdate = createPreparedStatementForUpdate(con, tableName);
            if (blobDescriptor) {
                if (id instanceof Number)
                    pstmtMdDataUpdate.setInt(1, ((Number)id).intValue());
                else
                    pstmtMdDataUpdate.setString(1, id.toString());
                // The FOR UPDATE select locks the row and returns a writable locator; the cast to
                // oracle.sql.BLOB ties this mode to the Oracle driver.
                final ResultSet rs = pstmtMdDataUpdate.executeQuery();
                try {
                    rs.next();
                    final Blob blob     = rs.getBlob(1);
                    final BLOB oraBlob  = (BLOB)blob;
                    OutputStream outstream = oraBlob.getBinaryOutputStream();
                    try {
                        if (descriptorData != null)
                            outstream.write(descriptorData);
                    } finally {
                        outstream.close();
                    }
                    // Bytes of longer data stored before are cut off.
                    blob.truncate(descriptorData.length);
                } catch (IOException e) {
                    e.printStackTrace();
                    throw new SQLException("Error while writing descriptor for id: " + id.toString() + ". " + e.getMessage());
                } finally {
                    rs.close();
                }
            } else {
                // The plain mode binds the data first and the id second, matching SET MD_DATA=?
                // WHERE CD_ID=?.
                pstmtMdDataUpdate.setObject(1, descriptorData);
                if (id instanceof Number)
                    pstmtMdDataUpdate.setInt(2, ((Number)id).intValue());
                else
                    pstmtMdDataUpdate.setString(2, id.toString());
                pstmtMdDataUpdate.execute();
            }
        }
    }
    
    @Override
    public void close() throws SQLException
    {
        // Each statement is closed only if it was ever created.
        if (pstmtMdDataInsert != null)
            pstmtMdDataInsert.close();
        if (pstmtMdDataUpdate != null)
            pstmtMdDataUpdate.close();
        if (pstmtMdDataUpdateEmpty != null)
            pstmtMdDataUpdateEmpty.close();
    }
    
    private PreparedStatement createPreparedStatementForUpdateEmpty(Connection con,
            String tableName) throws SQLException {
        String sql;
        if (blobDescriptor) {
            sql = "UPDATE " + tableName + " SET MD_DATA=empty_blob() WHERE CD_ID=" + cdIdSelector;
        } else {
            sql = "UPDATE " + tableName + " SET MD_DATA=NULL WHERE CD_ID=" + cdIdSelector;
        }
        return con.prepareStatement(sql);
    }
    
    private PreparedStatement createPreparedStatementForUpdate(Connection con,
            String tableName) throws SQLException {
        String sql;
        if (blobDescriptor) {
            // FOR UPDATE keeps the row locked until the transaction ends, so the stream write and
            // truncate act on a row nobody else changes.
            sql = "SELECT MD_DATA FROM " + tableName + " WHERE CD_ID=" + cdIdSelector + " FOR UPDATE";
        } else {
            sql = "UPDATE " + tableName + " SET MD_DATA=? WHERE CD_ID=" + cdIdSelector;
        }
        return con.prepareStatement(sql);
    }
    
    private PreparedStatement createPreparedStatementForInsert(Connection con,
            String tableName) throws SQLException {
        String sql;
        if (blobDescriptor) {
            sql = "INSERT INTO " + tableName + " ( CD_ID, MD_DATA ) VALUES" + " ( ?, empty_blob() )";
        } else {
            sql = "INSERT INTO " + tableName + " ( CD_ID, MD_DATA ) VALUES" + " ( ?, ? )";
        }
        return con.prepareStatement(sql);
    }

}
