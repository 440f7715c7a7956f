/*
 * Exposes the database behind a ConnectionHandler as a structure repository, in which each
 * collection is a structure table. Drop, existence check, listing and creation delegate to
 * TableInfo and DatabaseProperties, and SQLException is rewrapped as PersistenceException.
 * getCollection and createCollection(StructureTableOptions) return a new
 * SqlStructureCollectionImpl bound to the same handler and the table name.
 */
package beldetia.jchem.base.persist.impl.sql;

import beldetia.jchem.base.persist.PersistenceException;
import beldetia.jchem.base.persist.PersistenceObjectFactory;
import beldetia.jchem.base.persist.StructureCollection;
import beldetia.jchem.base.persist.StructureCollectionMetaData;
import beldetia.jchem.base.persist.StructureRepository;
import beldetia.jchem.base.persist.StructureRepositoryMetaData;
import beldetia.jchem.base.persist.impl.CollectionPhysicalConfiguration;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.StructureTableOptions;
import beldetia.jchem.db.TableInfo;
import beldetia.license.LicenseException;
import beldetia.util.ConnectionHandler;

import java.sql.SQLException;
import java.util.Vector;

public class SqlStructureRepositoryImpl implements StructureRepository {

    private ConnectionHandler ch;

    public SqlStructureRepositoryImpl(ConnectionHandler ch) {
        this.ch = ch;
    }

    @Override
    public StructureRepositoryMetaData getRepositoryMetaData() {
        try {
            return PersistenceObjectFactory.createRepositoryMetaData(ch);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public StructureCollection createCollection(String collectionName,
            CollectionPhysicalConfiguration configuration, StructureCollectionMetaData metaData) throws LicenseException, PersistenceException {
        throw new UnsupportedOperationException(); // TODO not implemented yet
    }


    @Override
    public void dropCollection(String collectionName) throws PersistenceException {
        try {
            TableInfo.deleteTable(ch, collectionName);
        } catch (SQLException sqle) {
            // The message includes this object's toString(), not the collection name. The name is
            // only recoverable from the cause.
            throw new PersistenceException("Error during dropping repository " + this, sqle);
        }
    }

    @Override
    public boolean isCollectionExist(String collectionName) throws PersistenceException {
        try {
            return TableInfo.isTableExists(ch, collectionName);
        } catch (SQLException sqle) {
            throw new PersistenceException("Error during checking repository existance " + this, sqle);
        }
    }

    private StructureCollection createCollection(String tableName,
            String firstColumn, StructureCollectionMetaData metaData, String extraColumns, int type) throws LicenseException, PersistenceException  {
        StructureTableOptions structureTableOptions = createStructureTableOptions(metaData, tableName, extraColumns, type);
        return createCollection(structureTableOptions);
    }

    private StructureTableOptions createStructureTableOptions(StructureCollectionMetaData metaData, String tableName,
            String extraColumns, int type) throws PersistenceException {
        throw new UnsupportedOperationException(); // TODO not imlpemented yet
    }

    @Override
    public StructureCollection getCollection(String collectionName) throws PersistenceException {
        // Builds a new wrapper on every call, and this method itself does not check that the table
        // exists.
        return new SqlStructureCollectionImpl(ch, collectionName);
    }

    @Override
    public String[] getAllCollectionNames() throws PersistenceException {
        try {
            // The false flag is passed as the create argument, as the inline name marks. The
            // Vector is copied into the array in the same order.
            Vector<String> tables = new DatabaseProperties(ch, /*create=*/false).getStructureTableNames();
            String[] ret = new String[tables.size()];
            for (int i = 0; i < ret.length; i++) {                
                ret[i] = tables.elementAt(i);
            }
            return ret;
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public StructureCollection createCollection(StructureTableOptions structureTableOptions)
            throws LicenseException, PersistenceException {
        try {
            // The table must be created successfully before the wrapper is returned. Its name is
            // taken from structureTableOptions.name, and null is passed as the third argument.
            TableInfo.createTable(ch, structureTableOptions, null);
        } catch (SQLException sqle) {
            throw new PersistenceException("Error during creating repository " + this, sqle);
        }
        return new SqlStructureCollectionImpl(ch, structureTableOptions.name);
    }
    
}
