/*
 * Builds SQL SELECT statements over one structure table (alias "a") and returns the matching rows
 * as a lazy chain of record iterators. The SELECT can also join an indexed table and left-join
 * Markush descriptor tables. All public getRecordIterator overloads go through one private
 * dispatcher. It picks a strategy from the id list, the ordering flag, the filter column and the
 * dbms code: IN-clause chunks, one query per id, cd_id range sections, or ascending cd_id pages
 * with a row cap. Each chain runs a query each time nextLookAheadIterator is called, and returns
 * null when there are no more. Its closeChain closes the shared statement and, where needed, turns
 * auto-commit back on.
 */
package beldetia.jchem.base.persist.impl.sql;

import beldetia.common.util.IntVector;
import beldetia.jchem.base.persist.PersistenceException;
import beldetia.jchem.base.persist.StructureRecordRetriever;
import beldetia.jchem.base.persist.impl.EmptyCloseableIterator;
import beldetia.jchem.base.persist.update.StructureRecord;
import beldetia.jchem.base.persist.util.CloseableExIterator;
import beldetia.jchem.base.persist.util.LookAheadIterator;
import beldetia.jchem.base.persist.util.LookAheadIteratorChain;
import beldetia.jchem.db.DatabaseOptions;
import beldetia.jchem.db.MDTableHandler;
import beldetia.jchem.db.MarkushTableInfo;
import beldetia.util.ConnectionHandler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SqlStructureRecordRetriever implements StructureRecordRetriever {

    /**
     * Fetch size hint for the statements of the IN-chunk and single-query paths.
     */
    public static final int FETCH_SIZE = 2000;

    public static final String TABLE_ALIAS = "a";

    public static final String IDX_TABLE_ALIAS = "idx";

    /**
     * The logger takes the name of SqlStructureCollectionImpl, so that class's log level settings
     * control the SQL logged here.
     */
    private static final Logger logger = Logger.getLogger(SqlStructureCollectionImpl.class.getName());

    /**
     * An id list longer than this is split into several queries of at most this many placeholders
     * each.
     */
    private static final int MAX_IN_CLAUSE_SIZE = 1000; // IN clause max size

    /**
     * Width of each half-open cd_id range [start, start + 2000) that the sections strategy reads
     * per query.
     */
    private static final int DB_CHUNK_SIZE_SECTIONS = 2000; // cd_id range size of one section

    /**
     * Row cap and fetch size for each page of the ascending cd_id paging strategy.
     */
    private static final int DB_CHUNK_SIZE_MAXROWS = 1024; // with ORDER BY and
                                                           // setMaxRows


       private final String tableName;
       /**
        * When not null, any requested field that starts with this name plus a dot causes this
        * table to be joined on a.RID = <name>.ROWID.
        */
       private final String indexedTableName;       

       /**
        * Read once in the constructor, so the strategy choice stays fixed even after
        * setConnectionHandler swaps the handler.
        */
       private final int dbms;
       private ConnectionHandler ch;

    public SqlStructureRecordRetriever(ConnectionHandler ch, String tableName) throws PersistenceException {
        this(ch, tableName, null);
    }

   /**
    * The DBMS type is fetched through ch here, so the handler must be able to reach the database
    * at construction time.
    */
   public SqlStructureRecordRetriever(ConnectionHandler ch, String tableName, String indexedTableName) throws PersistenceException {
        this.ch = ch;
        this.tableName = tableName;
       this.indexedTableName = indexedTableName;
       dbms = DatabaseOptions.getDBMSType(ch);
    }

    @Override
    public void setConnectionHandler(ConnectionHandler ch) {
        this.ch = ch;
    }

    /**
     * Translates logical field names into SELECT columns. "col" becomes a.col.
     * "<indexedTable>.col" is kept as written. "N.col", with an integer N, adds a left join to the
     * descriptor table for index N. "table.j.col" adds a left join to "table" and selects aj.col.
     * Example: ["cd_id", "0.col"] gives "SELECT a.cd_id,a0.col AS a0_col FROM (T a LEFT OUTER JOIN
     * <table for descriptor 0> a0 ON a.cd_id = a0.cd_id)". The list must not be empty, because
     * "SELECT " is only written with the first field.
     */
    private String getSQLSelectionString(List<String> fieldNameList, String filterColumn) {
        List<String> markushTableNames = new ArrayList<String>();
        boolean indexedTableUsed = false;
        StringBuffer sb = new StringBuffer();

        for (String fieldName : fieldNameList) {
            if (sb.length() == 0) {
                sb.append("SELECT ");
            } else {
                sb.append(",");
            }
            // indexOf(...) == 0 is a prefix test, so a name that only contains the indexed table
            // name further in falls through to the other branches.
            if (indexedTableName != null && fieldName.indexOf(indexedTableName+ ".") == 0) {
                indexedTableUsed = true;
                sb.append(fieldName);
                // Double quotes are removed from the alias. With indexed table IDXT, the field
                // IDXT."mol" is selected as IDXT."mol" AS IDX_mol.
                sb.append(" AS " + IDX_TABLE_ALIAS.toUpperCase() + "_" + fieldName.substring(indexedTableName.length() + 1).replace("\"", ""));
            } else {
                int dotIndex = fieldName.indexOf(".");
                if (dotIndex != -1) {
                    // Markush table access
                    int lastDotIndex = fieldName.lastIndexOf(".");
                    // The prefix is everything before the last dot. For "2.col" it is "2", and for
                    // "tab.1.col" it is "tab.1".
                    String markushString = fieldName.substring(0, lastDotIndex);
                    try {
                        // prefix is the index of a Markush descriptor
                        int tableId = Integer.valueOf(markushString);
                        markushTableNames.add(MDTableHandler.getMDTableName(tableName,
                                        MarkushTableInfo.getMarkushDescriptorNames()[tableId]));
                        // The select column is "a" followed by the whole field name. Its alias in
                        // the joins is "a" plus the table's position in markushTableNames, so
                        // descriptor prefixes line up with join aliases only when they appear in
                        // that order.
                        sb.append(TABLE_ALIAS + fieldName);
                        sb.append(" AS " + TABLE_ALIAS + fieldName.replace(".", "_"));
                    } catch (NumberFormatException nfe) {
                        // prefix is a table name followed by its join index
                        int markushStringLastDotIndex = markushString.lastIndexOf(".");
                        // Every such field adds its own entry, so two fields naming the same table
                        // produce two joins.
                        markushTableNames.add(markushString.substring(0, markushStringLastDotIndex));
                        sb.append(TABLE_ALIAS + markushString.substring(markushStringLastDotIndex + 1) + "." + fieldName.substring(lastDotIndex + 1));
                        sb.append(" AS " + IDX_TABLE_ALIAS + "_" + fieldName.substring(lastDotIndex + 1));                        
                    }
                } else {
            sb.append(TABLE_ALIAS + ".");
            sb.append(fieldName);
        }
            }

        }
        sb.append(" FROM ");
        // One opening parenthesis per Markush join. Each join below closes one of them, so the
        // joins nest left to right.
        for (int i = 0; i < markushTableNames.size(); i++) {
            sb.append("(");
        }
        sb.append(tableName);
        sb.append(' ');
        sb.append(TABLE_ALIAS);
        if (indexedTableUsed) {
        sb.append(" JOIN ");
        sb.append(indexedTableName);
        sb.append(" ON " + TABLE_ALIAS + ".RID= " + indexedTableName + ".ROWID");
        }
        for (int i = 0; i < markushTableNames.size(); i++) {
            sb.append(" LEFT OUTER JOIN ");
            sb.append(markushTableNames.get(i));
            sb.append(" " + TABLE_ALIAS + i);
            sb.append(" ON " + TABLE_ALIAS + ".cd_id = " + TABLE_ALIAS + i);
            sb.append(".cd_id");
            sb.append(")");
        }

        // The filter value is bound later as parameter 1. The column name itself goes into the SQL
        // text as given.
        if (filterColumn != null) {
            sb.append(" WHERE " + filterColumn + "=?");
        }

        if (logger.isLoggable(Level.FINEST)) {
            logger.finest(sb.toString());
        }
        return sb.toString();
    }

    
    /**
     * The dbms codes tested by these three predicates are compared as plain numbers. The max-rows
     * paging and the one-by-one id lookup are chosen for the same code.
     */
    private boolean useEmptyIdListBySections() {
        return dbms == 3;
    }
    
    private boolean useEmptyIdListWithMaxRows() {
        return dbms == 8;
    }
    
    private boolean useIdListOneByOne() {
        return dbms == 8;
    }
    
   
    @Override
    public CloseableExIterator<StructureRecord, PersistenceException> getRecordIterator(
            IntVector idList,
            List<String> fieldNameList) throws PersistenceException {
        // Rows come back in whatever order the IN queries return them.
        return getRecordIterator(idList, fieldNameList, /*order=*/false);
    }
    
    @Override
    public CloseableExIterator<StructureRecord, PersistenceException> getRecordIterator(
            IntVector idList,
            List<String> fieldNameList,
            boolean ordered
            ) throws PersistenceException {
        return getRecordIterator(idList, fieldNameList, ordered, null, 0, 0);
    }
    
    /**
     * Dispatcher. A non-null empty id list gives an empty iterator without touching the database.
     * A null list means every row. A filter column ignores the id list and always uses a single
     * query. maxRecordCount is applied only on the chunked or single-query path below, and only
     * when positive.
     */
    private CloseableExIterator<StructureRecord, PersistenceException> getRecordIterator(
            IntVector idList,
            List<String> fieldNameList,
            boolean ordered,
            final String filterColumn,
            final int filterValue,
            int maxRecordCount) throws PersistenceException {
        // Returns before ch.getConnection() is called, so an empty id list never opens a
        // connection.
        if (idList != null && idList.size() == 0) {
            return new EmptyCloseableIterator<>();
        }
        final Connection con = ch.getConnection();
        try {
        final String sqlSelectionString = getSQLSelectionString(fieldNameList, filterColumn);
        // WARNING if filtering by a column then idlist is ignored
        if (filterColumn == null) { // record retrived by ids
            // Unless the dbms matches one of the two special predicates, control falls through to
            // the single unrestricted query below.
            if (idList == null) { // this is the general case, retrieve the full selection                
                if (useEmptyIdListBySections()) {
                    return getRecordIteratorForEmptyIdListBySections(con, sqlSelectionString, fieldNameList);
                } else if  (useEmptyIdListWithMaxRows()) {
                    return getRecordIteratorForEmptyIdListWithMaxRows(con, sqlSelectionString, fieldNameList);
                } // otherwise the full selection is returned from one select statement
            } else { // retrieving by ids
                // Ordered retrieval runs one query per id, because an IN list returns rows in no
                // guaranteed order. Running ids one at a time keeps the idList sequence.
                if (useIdListOneByOne() || ordered) {  // retrieve one by one
                    return getRecordIteratorOneByOne(con, sqlSelectionString, idList, fieldNameList);
                }
            }
        }
        final boolean isPrevAutoCommit;
        // isPrevAutoCommit records whether auto-commit was switched off here, so closeChain
        // restores it only in that case.
        if (dbms == 7) {
            isPrevAutoCommit = con.getAutoCommit();
            if (isPrevAutoCommit) { // cursor based processing is activated only if autocommit is off
                con.setAutoCommit(false);
            }
        } else {
            isPrevAutoCommit = false; // otherwise it is not relevant
        }
        // ^^ from here not any return before "return new LookAheadIteratorChain..."
         
        return new LookAheadIteratorChain<StructureRecord>() {
            // bpos is the index in idList where the next IN chunk starts. No initializers: the
            // super constructor has already run the first query when they would run.
            int bpos;
            // Set once the last id chunk (or the single unrestricted query) has been issued, so
            // the next call ends the chain by returning null.
            boolean readInEnded;
            @Override
            protected LookAheadIterator<StructureRecord> nextLookAheadIterator(
                    StructureRecord lastValue) throws PersistenceException {                
                if (readInEnded) {
                    return null;
                }
                String qstring = sqlSelectionString;
                List<Integer> statementParameters = new ArrayList<Integer>();
                // The filter overload always passes a null id list, so the public methods never
                // combine this WHERE with the filter's WHERE.
                if (idList != null) { // IN (list of ids)
                    StringBuffer sb = new StringBuffer(" WHERE " + TABLE_ALIAS + ".cd_id IN (");
                    // Example with 2500 ids: calls cover [0,1000) and [1000,2000). On the third
                    // call endPos 3000 exceeds 2499, so it becomes 2500 and readInEnded is set.
                    // With exactly 1000 ids, the first call already ends, because 1000 > 999.
                    int endPos = bpos + MAX_IN_CLAUSE_SIZE;
                    if (endPos > idList.size() - 1) {
                        endPos = idList.size();
                        readInEnded = true;
                    }
                    for (int x = bpos; x < endPos; x++) {
                        int cd_id = idList.get(x);
                        if (x != bpos) {
                            sb.append(',');
                        }
                        sb.append('?');
                        statementParameters.add(cd_id);
                    }
                    sb.append(')');
                    qstring = sqlSelectionString + sb.toString();
                    // The next call continues after the ids consumed here.
                    bpos = endPos;
                } else { // no id list
                    readInEnded = true;
                }
                PreparedStatement prepared = null;
                try {
                    // The statement is also kept in prepared so the catch block can close it if
                    // preparing or executing fails.
                    final PreparedStatement pstmt = prepared = con.prepareStatement(qstring);                    
                    DatabaseOptions.setFetchSize(pstmt, FETCH_SIZE, dbms);
                    if (maxRecordCount > 0) {                        
                        pstmt.setMaxRows(maxRecordCount);
                    }
                    if (logger.isLoggable(Level.FINER)) {
                        logger.finer("\nSQL for cache " + tableName + " loading in load() (general case): \n  " + qstring);
                   }
                    // The filter value and the IN ids both start at parameter index 1. They never
                    // meet because the public callers never supply both.
                    if (filterColumn != null) {
                        pstmt.setInt(1, filterValue);
                    }
                    for (int i = 0; i < statementParameters.size(); i++) {
                        pstmt.setInt(i + 1, statementParameters.get(i));
                    }
                    ResultSet rs = pstmt.executeQuery();
                    // Each chunk's iterator owns its own result set and statement, and closes both
                    // in close(). The chain does not close them.
                    return new ResultSetCloseableIterator(
                            rs,
                            fieldNameList) {
                        @Override
                        public void close() throws PersistenceException {
                            try {
                                rs.close();
                                pstmt.close();
                            } catch (SQLException e) {
                                throw new PersistenceException(e);
                            }
                        }
                    };
                } catch (SQLException e) {
                    // The statement of a chunk that fails is closed here, as no iterator owns it.
                    if (prepared != null) {
                        try {
                            prepared.close();
                        } catch (SQLException closeError) {
                            e.addSuppressed(closeError);
                        }
                    }
                    throw new PersistenceException("SQL failed: "  + qstring, e);
                }                
            }

            @Override
            protected void closeChain() throws PersistenceException {
                // Restores auto-commit only if the setup above turned it off.
                if (isPrevAutoCommit) {
                    try {
                        con.setAutoCommit(true);
                    } catch (SQLException e) {
                        throw new PersistenceException(e);
                    }
                }
            }
        };
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    /**
     * Re-executes one prepared statement once per id, in idList order. An id with no row
     * contributes nothing, and a repeated id yields its rows again. Each result set is closed by
     * its iterator. The shared statement is closed, and auto-commit restored, in closeChain. No
     * fetch size is set on this path.
     */
    private CloseableExIterator<StructureRecord, PersistenceException> getRecordIteratorOneByOne(
            Connection con, String sqlSelectionString, final IntVector idList, final List<String> fieldNameList)
            throws SQLException, PersistenceException {
        String sql = sqlSelectionString
                + " WHERE " + TABLE_ALIAS + "." + "cd_id" + "=?";
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("\nSQL for cache " + tableName + " loading one by one: \n  " + sql);
        }
        final int size = idList.size();
        final boolean isPrevAutoCommit;
        if (dbms == 7) {
            isPrevAutoCommit = con.getAutoCommit();
            if (isPrevAutoCommit) { // cursor based processing is activated only if autocommit is off
                con.setAutoCommit(false);
            }
        } else {
            isPrevAutoCommit = false; // otherwise it is not relevant
        }
        final PreparedStatement pstmt = con.prepareStatement(sql);
        return new LookAheadIteratorChain<StructureRecord>() {

            private boolean started;
            private int nextIndex;

            @Override
            protected LookAheadIterator<StructureRecord> nextLookAheadIterator(
                    StructureRecord lastValue) throws PersistenceException {
                // The first call starts at index 0, and later calls advance by one. With three ids
                // the calls use indices 0, 1 and 2, and the fourth call returns null.
                if (!started) {
                    nextIndex = 0;
                    started = true;
                } else {
                    nextIndex++;
                }
                if (nextIndex >= size) {
                    return null;
                }
                try {
                    int nextId = idList.get(nextIndex);
                    pstmt.setInt(1, nextId);
                    final ResultSet rsNext = pstmt.executeQuery();
                    return new ResultSetCloseableIterator(
                            rsNext,
                            fieldNameList) {
                        @Override
                        public void close() throws PersistenceException {
                            try {
                                rsNext.close();
                            } catch (SQLException e) {
                                throw new PersistenceException(e);
                            }
                        }
                    };
                } catch (SQLException e) {
                    throw new PersistenceException(e);
                }
            }

            @Override
            protected void closeChain() throws PersistenceException {
                try {
                    pstmt.close();
                    if (isPrevAutoCommit) {
                        try {
                            con.setAutoCommit(true);
                        } catch (SQLException e) {
                            throw new PersistenceException(e);
                        }
                    }
                } catch (SQLException e) {
                    throw new PersistenceException(e);
                }
            }
        };
    }

    /**
     * Pages through the table in ascending cd_id order. Each query reads at most 1024 rows with
     * cd_id >= startId, and the next page starts just after the last id read. Rows with cd_id
     * below 1 are never read, since the first page starts at 1.
     */
    private CloseableExIterator<StructureRecord, PersistenceException> getRecordIteratorForEmptyIdListWithMaxRows(Connection con, 
            String sqlSelectionString, final List<String> fieldNameList) throws SQLException, PersistenceException {
          final int blockSize = DB_CHUNK_SIZE_MAXROWS;
            String sql = sqlSelectionString
                    + " WHERE " + TABLE_ALIAS + "." + "cd_id" + ">=?"
                    + " ORDER BY " + TABLE_ALIAS + "." + "cd_id" + " ASC";
            if (logger.isLoggable(Level.FINER)) {
                logger.finer("\nSQL for cache " + tableName + " loading with max rows: \n  " + sql);
            }
          final PreparedStatement pstmt = con.prepareStatement(sql);
          DatabaseOptions.setFetchSize(pstmt, DB_CHUNK_SIZE_MAXROWS, dbms);          
          pstmt.setMaxRows(blockSize);          

          return new LookAheadIteratorChain<StructureRecord>() {

              private boolean started;
              private int startId;

              @Override
              protected LookAheadIterator<StructureRecord> nextLookAheadIterator(
                      StructureRecord lastValue) throws PersistenceException {
                  boolean hasMoreRows;
                  if (!started) {
                     hasMoreRows = true;
                     startId = 1;
                     started = true;
                  } else if (lastValue == null) {
                      hasMoreRows = false;
                  } else {
                    // Example: if the last row read had cd_id 1500, the next page asks for cd_id
                    // >= 1501. If that id were Integer.MAX_VALUE, adding one wraps to a negative
                    // value. That fails the newStartId > startId test, so paging stops instead of
                    // looping.
                    int newStartId = lastValue.getId().intValue() + 1;
                      hasMoreRows = newStartId > startId;
                    startId = newStartId;
                  }
                  if (hasMoreRows) {
                      try {
                          pstmt.setInt(1, startId);
                          final ResultSet rsNext = pstmt.executeQuery();
                          return new ResultSetCloseableIterator(
                                  rsNext,
                                  fieldNameList) {
                              @Override
                              public void close() throws PersistenceException {
                                  try {
                                      rsNext.close();
                                  } catch (SQLException e) {
                                      throw new PersistenceException(e);
                                  }
                              }
                          };
                      } catch (SQLException e) {
                          throw new PersistenceException(e);
                      }
                  } else {
                      return null;
                  }
              }

              @Override
              protected void closeChain() throws PersistenceException {
                  try {
                    pstmt.close();
                } catch (SQLException e) {
                    throw new PersistenceException(e);
                }
              }
          };
      }


    /**
     * Reads MIN and MAX of cd_id once, up front, then scans [min, max] in half-open ranges of
     * 2000. Example with min 5 and max 4100: queries cover [5,2005), [2005,4005) and [4005,6005).
     * The next call sees 6005 > 4100 and returns null. Rows added outside that range after the
     * MIN/MAX read are not visited.
     */
    private CloseableExIterator<StructureRecord, PersistenceException> getRecordIteratorForEmptyIdListBySections(Connection con,
            String statement, final List<String> fieldNameList) throws SQLException, PersistenceException {
        int minid = -1;
        int maxid = -1;
        final int blockSize = DB_CHUNK_SIZE_SECTIONS;
        Statement stmt = con.createStatement();
        try {
            ResultSet rs = stmt.executeQuery("SELECT MIN(cd_id) FROM " + tableName);
            try {
                if (rs.next()) {
                    // On an empty table MIN returns SQL NULL, which getInt reports as 0, not -1.
                    // The check below then passes, and the scan reads a single range starting at
                    // 0.
                    minid = rs.getInt(1);
                } else {
                    throw new SQLException("Can't get lowest cd_id");
                }
            } finally {
                rs.close();
            }

            rs = stmt.executeQuery("SELECT MAX(cd_id) FROM " + tableName);
            try {
                if (rs.next()) {
                    maxid = rs.getInt(1);
                } else {
                    throw new SQLException("Can't get highest cd_id");
                }
            } finally {
                rs.close();
            }
        } finally {
            stmt.close();
        }

        if (minid == -1 || maxid == -1) {
            throw new SQLException("Can't get lowest or highest CD_ID");
        }
        final String newStatement = statement + " WHERE " + TABLE_ALIAS + "." + "cd_id" + ">=? AND " + TABLE_ALIAS + "." + "cd_id" + "<?";
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("\nSQL for cache " + tableName + " loading by sections: \n  " + newStatement);
        }
        final int lastid = maxid;
        final int firstid = minid;

        final PreparedStatement pstmt = con.prepareStatement(newStatement);
        DatabaseOptions.setFetchSize(pstmt, blockSize, dbms);
        return new LookAheadIteratorChain<StructureRecord>() {

            private boolean started;
            private int current_id;

            @Override
            protected LookAheadIterator<StructureRecord> nextLookAheadIterator(
                    StructureRecord lastValue) throws PersistenceException {
                if (!started) {
                    current_id = firstid;
                    started = true;
                }
                if (current_id <= lastid) {
                    try {
                        pstmt.setInt(1, current_id);
                        pstmt.setInt(2, current_id + blockSize);
                        final ResultSet rsNext = pstmt.executeQuery();
                        // The range start moves forward only after the query succeeds, so a failed
                        // query does not skip a section.
                        current_id += blockSize;
                        return new ResultSetCloseableIterator(
                                rsNext,
                                fieldNameList) {
                            @Override
                            public void close() throws PersistenceException {
                                try {
                                    rsNext.close();
                                } catch (SQLException e) {
                                    throw new PersistenceException(e);
                                }
                            }
                        };
                    } catch (SQLException e) {
                        throw new PersistenceException(e);
                    }
                } else {
                    return null;
                }
            }

            @Override
            protected void closeChain() throws PersistenceException {
                try {
                    pstmt.close();
                } catch (SQLException e) {
                    throw new PersistenceException(e);
                }
            }
        };
    }

    /**
     * Returns the rows whose filterColumn equals filterValue, capped at maxRecordCount when it is
     * positive. This always runs as one query, whatever the dbms.
     */
    @Override
    public CloseableExIterator<StructureRecord, PersistenceException> getRecordIterator(
            List<String> fieldNameList,
            String filterColumn,
            int filterValue,
            int maxRecordCount) throws PersistenceException {
        return getRecordIterator(null, fieldNameList,/*order=*/false, filterColumn, filterValue, maxRecordCount);
    }
}
