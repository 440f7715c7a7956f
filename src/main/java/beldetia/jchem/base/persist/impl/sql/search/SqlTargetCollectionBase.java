/*
 * Holds the state shared by SQL-backed TargetCollection implementations: metadata, a
 * ConnectionHandler, a PreparedStatementCache and settings read once at construction. Subclasses
 * reach this state through protected getters and turn their queries into HitIterators with the
 * createScreenHitIterator overloads, which adapt a ResultSet, a LookAheadIterator or a
 * CloseableExIterator of StructureRecord into an iterator of int IDs. getAllIDsAsVector builds on
 * the subclass's getAllIDs, and close empties the statement cache.
 */
package beldetia.jchem.base.persist.impl.sql.search;

import beldetia.common.util.IntVector;
import beldetia.jchem.base.persist.PersistenceException;
import beldetia.jchem.base.persist.StructureCollectionType;
import beldetia.jchem.base.persist.search.TargetCollection;
import beldetia.jchem.base.persist.search.TargetCollectionMetaData;
import beldetia.jchem.base.persist.update.StructureRecord;
import beldetia.jchem.base.persist.util.Closeable;
import beldetia.jchem.base.persist.util.CloseableExIterator;
import beldetia.jchem.base.persist.util.LookAheadIterator;
import beldetia.jchem.base.persist.util.PreparedStatementCache;
import beldetia.jchem.db.DatabaseOptions;
import beldetia.util.ConnectionHandler;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Base class for other TargetCollection implementations.
 */
public abstract class SqlTargetCollectionBase implements TargetCollection {


    /**
     * Row fetch size offered to subclasses through getFetchSize; nothing in this class applies it
     * to a statement.
     */
    private static final int FETCH_SIZE = 2000;

    private TargetCollectionMetaData metaData;

    private PreparedStatementCache preparedStatementCache = new PreparedStatementCache();

    private String structureTable;

    private boolean cartridgeMode;
    private String cartridgeIndexedTable;
    private String cartridgeIndexedColumn;
    private ConnectionHandler connectionHandler;
    private int rdbms;

    /**
     * Takes the table name from the qualified collection name and cartridge mode from
     * isIndexTable, and asks DatabaseOptions for the DBMS type over the handler's connection,
     * which is why the constructor declares SQLException.
     */
    public SqlTargetCollectionBase(ConnectionHandler connectionHandler, TargetCollectionMetaData metaData, String cartridgeIndexedTable, String cartridgeIndexedColumn) throws SQLException {
        this.metaData = metaData;
        this.structureTable = metaData.getQualifiedCollectionName();

        this.cartridgeMode = metaData.isIndexTable();
        this.cartridgeIndexedTable = cartridgeIndexedTable;
        this.cartridgeIndexedColumn = cartridgeIndexedColumn;
        this.connectionHandler = connectionHandler;
        rdbms = DatabaseOptions.getDBMSType(connectionHandler.getConnection());
    }


    protected PreparedStatementCache getPreparedStatementCache() {
        return preparedStatementCache;
    }

    public void close() throws PersistenceException {
       preparedStatementCache.clear();
    }

    protected String getCartridgeIndexedColumn() {
        return cartridgeIndexedColumn;
    }

    protected String getCartridgeIndexedTable() {
        return cartridgeIndexedTable;
    }

    protected boolean isCartridgeMode() {
        return cartridgeMode;
    }

    protected int getFetchSize() {
        return FETCH_SIZE;
    }

    /**
     * Asks the handler on every call, so a handler swapped in by setConnectionHandler takes effect
     * at once.
     */
    protected Connection getConnection() {
        return connectionHandler.getConnection();
    }

    protected ConnectionHandler getConnectionHandler() {
        return connectionHandler;
    }

    /**
     * Replaces only the handler; rdbms keeps the type read from the constructor's connection.
     */
    public void setConnectionHandler(ConnectionHandler connectionHandler) {
		this.connectionHandler = connectionHandler;
    }


    protected int getRdbms() {
        return rdbms;
    }

    protected String getStructureTable() {
        return structureTable;
    }



    protected HitIterator createScreenHitIterator(final ResultSet rs, final Closeable closeable) {
        return new HitIterator() {

            // Pulls one row per lookAhead, taking the ID from column 1, and reports the end
            // through setExhausted once rs.next() returns false.
            private LookAheadIterator<Integer> slave = new LookAheadIterator<Integer>() {
                @Override
                protected Integer lookAhead() throws SQLException {
                    if (rs.next()) {
                        return new Integer(rs.getInt(1));
                    } else {
                        return setExhausted();
                    }
                }

                // Closes the result set first, then the optional closeable, which may be null; an
                // SQLException from either becomes a PersistenceException.
                public void close() throws PersistenceException {
                    try {
                        rs.close();
                        if (closeable != null) {
                            closeable.close();
                        }
                    } catch (SQLException e) {
                        throw new PersistenceException(e);
                    }
                }
            };

            public int next() throws PersistenceException {
                return slave.next();
            }

            public boolean hasNext() throws PersistenceException {
                return slave.hasNext();
            }

            public void close() throws PersistenceException {
                slave.close();
            }
        };
    }


    /**
     * Maps each StructureRecord to the int value of its ID, passing hasNext and close straight
     * through to the wrapped iterator.
     */
    protected HitIterator createScreenHitIterator(final LookAheadIterator<StructureRecord> laIterator) {
        return new HitIterator() {


            public int next() throws PersistenceException {
                StructureRecord sr = laIterator.next();
                return sr.getId().intValue();
            }

            public boolean hasNext() throws PersistenceException {
                return laIterator.hasNext();
            }

            public void close() throws PersistenceException {
                laIterator.close();
            }
        };
    }

    /**
     * Same mapping as the LookAheadIterator overload, for a CloseableExIterator that throws
     * PersistenceException.
     */
    protected HitIterator createScreenHitIterator(final CloseableExIterator<StructureRecord,PersistenceException> laIterator) {
        return new HitIterator() {


            public int next() throws PersistenceException {
                StructureRecord sr = laIterator.next();
                return sr.getId().intValue();
            }

            public boolean hasNext() throws PersistenceException {
                return laIterator.hasNext();
            }

            public void close() throws PersistenceException {
                laIterator.close();
            }
        };
    }

     public TargetCollectionMetaData getMetaData() throws PersistenceException {
        return metaData;
    }

    public String getName() {
        return getStructureTable();
    }

      public StructureCollectionType getCollectionType() throws PersistenceException {
          return getMetaData().getCollectionType();
      }

    /**
     * Drains getAllIDs into a vector in iteration order, closing the iterator in finally even when
     * hasNext or next throws.
     */
    public IntVector getAllIDsAsVector() throws PersistenceException {
        IntVector ivector = new IntVector();
        HitIterator hiter = getAllIDs();
        try {
            while(hiter.hasNext()) {
                ivector.add(hiter.next());
            }
        } finally {
            hiter.close();
        }

        return ivector;
    }

    /**
     * Yields the qualified collection name and repository UUID joined by @, for example T@u; a
     * PersistenceException from getMetaData is rethrown unchecked because toString cannot declare
     * it.
     */
    public String toString() {
        try {
            return getMetaData().getQualifiedCollectionName()+ "@" + getMetaData().getRepositoryMetaData().getRepositoryUUID();
        } catch (PersistenceException e) {
            throw new RuntimeException(e);
        }
    }
}
