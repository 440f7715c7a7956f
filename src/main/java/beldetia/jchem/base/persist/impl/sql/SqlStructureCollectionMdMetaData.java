/*
 * Binds a DatabaseProperties delegate to one table name and one descriptor name, so callers read
 * and write descriptor table properties by property name alone. Each method forwards to the
 * delegate with that fixed pair and rethrows SQLException as PersistenceException. The settings,
 * type, comment and update-on-insert getters read the fixed keys "Settings", "Type", "Comment" and
 * "UpdateOnInsert".
 */
package beldetia.jchem.base.persist.impl.sql;

import beldetia.jchem.base.persist.PersistenceException;
import beldetia.jchem.base.persist.StructureCollectionMdMetaData;
import beldetia.jchem.db.DatabaseProperties;

import java.sql.SQLException;
import java.util.Properties;

public class SqlStructureCollectionMdMetaData implements StructureCollectionMdMetaData {

    /**
     * Set once in the constructor; the table and descriptor names select which descriptor's
     * properties every call touches.
     */
    private DatabaseProperties delegate;
    private String tableName;
    private String descriptorName;

    public SqlStructureCollectionMdMetaData(DatabaseProperties delegate, String tableName, String descriptorName) {
        this.delegate = delegate;
        this.tableName = tableName;
        this.descriptorName = descriptorName;
    }

    @Override
    public void setMDTableProperty(String propName, String propValue) throws PersistenceException {
        try {
            delegate.setMDTableProperty(tableName, descriptorName, propName, propValue);
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public Properties getMdTableProperties() throws PersistenceException {
        try {
            return delegate.getMdProperties(tableName, descriptorName);
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public String getMDTableProperty(String propName) throws PersistenceException {
        // A property the delegate does not hold comes back as whatever the delegate returns for
        // it.
        try {
            return delegate.getMDTableProperty(tableName, descriptorName, propName);
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public void deleteMDTableProperty(String propName) throws PersistenceException {
        try {
            delegate.deleteMDTableProperty(tableName, descriptorName, propName);
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public String getMDSettings() throws PersistenceException {
        try {
            return delegate.getMDTableProperty(tableName, descriptorName, "Settings");
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public String getMDType() throws PersistenceException {
        try {
            return delegate.getMDTableProperty(tableName, descriptorName, "Type");
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public String getMDComment() throws PersistenceException {
        try {
            return delegate.getMDTableProperty(tableName, descriptorName, "Comment");
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public boolean getMDUpdateOnInsert() throws PersistenceException {
        try {
            // The comparison ignores case, so "TRUE" gives true, while "yes", an empty string or
            // null give false.
            String prop = delegate.getMDTableProperty(tableName, descriptorName, "UpdateOnInsert");
            return "true".equalsIgnoreCase(prop);
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }
}
