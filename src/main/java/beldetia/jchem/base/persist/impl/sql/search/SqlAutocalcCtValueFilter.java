/*
 * Reads a fixed list of column values for one row of a structure table, matched by cd_id. The
 * SELECT text is built from the column names, prepared on the first getCtValues call and reused
 * after that. close releases only that statement and leaves the passed-in connection open.
 */
package beldetia.jchem.base.persist.impl.sql.search;

import beldetia.jchem.base.persist.PersistenceException;
import beldetia.jchem.base.persist.search.AutocalcCtValueFilter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SqlAutocalcCtValueFilter implements  AutocalcCtValueFilter {

    private static Logger logger = Logger.getLogger(SqlAutocalcCtValueFilter.class.getName());

    private Connection connection;
    private String structureTable;


    private String[] substitutedCtColumns;

    private PreparedStatement _rowReaderPreparedStatement = null;

    public SqlAutocalcCtValueFilter(Connection connection, String structureTable, String[] substitutedCtColumns) {
        this.connection = connection;
        this.structureTable = structureTable;
        this.substitutedCtColumns = substitutedCtColumns;
    }

    /**
     * Joins the column names with commas; for columns {"a","b"} and table T the result is SELECT
     * a,b FROM T WHERE cd_id=?, whose single parameter getCtValues binds.
     */
    private String getRowReaderSQL() {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT ");
        if (substitutedCtColumns != null) {
            for (int x = 0; x < substitutedCtColumns.length; ++x) {
                if (x > 0) sql.append(",");
                sql.append(substitutedCtColumns[x]);
            }
        }

        sql.append(" FROM ");
        sql.append(structureTable);

        sql.append(" WHERE cd_id=?");
        String rowReaderSQL = sql.toString();
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("rowReaderSQL at init: " + rowReaderSQL);
        }
        return rowReaderSQL;
    }

    private PreparedStatement getReaderPstmt() throws SQLException {
        if (_rowReaderPreparedStatement == null) {
            _rowReaderPreparedStatement = connection.prepareStatement(getRowReaderSQL());
        }
        return _rowReaderPreparedStatement;
    }

    public List<Object> getCtValues(int cdId) throws PersistenceException {
        try {
            List<Object> l = new ArrayList<Object>();

            PreparedStatement pstmt = getReaderPstmt();
            // The id fills the only placeholder, so the reused statement just gets a new value on
            // each call.
            pstmt.setInt(1, cdId);
            ResultSet rs = pstmt.executeQuery();
            try {
                // Only the first row is read; when no row has that cd_id the list comes back
                // empty, otherwise it holds one value per column in substitutedCtColumns order.
                boolean found = rs.next();
                if (found) {
                    for (int x = 0; x < substitutedCtColumns.length; ++x) {
                        // JDBC columns are numbered from 1, hence x+1.
                        l.add(rs.getObject(x+1));
                    }
                }
                return l;
            } finally {
                // Closing the result set in finally keeps it from staying open when getObject
                // throws; the statement itself is kept for the next lookup.
                rs.close();
            }

        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    public void close() throws PersistenceException {
        try {
            // the statement is only prepared on the first lookup
            if (_rowReaderPreparedStatement != null) {
                _rowReaderPreparedStatement.close();
            }
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }
}
