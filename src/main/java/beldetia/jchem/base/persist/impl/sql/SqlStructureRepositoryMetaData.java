/*
 * Presents repository-level metadata by reading entries from a DatabaseProperties object given at
 * construction, turning SQLException into PersistenceException. getObsoleteRegistrationCodes is
 * the exception. It reads three optional properties and replaces a failing or absent value with 0,
 * or "0" for the text code, so it never fails on missing properties.
 */
package beldetia.jchem.base.persist.impl.sql;

import beldetia.jchem.base.persist.ObsoleteRegistrationCodes;
import beldetia.jchem.base.persist.PersistenceException;
import beldetia.jchem.base.persist.StructureRepositoryMetaData;
import beldetia.jchem.db.DatabaseProperties;

import java.sql.SQLException;

public class SqlStructureRepositoryMetaData implements StructureRepositoryMetaData {

    private DatabaseProperties delegate;
        
    public SqlStructureRepositoryMetaData(DatabaseProperties delegate) {
        this.delegate = delegate;        
    }

    @Override
    public String getRepositoryRegistry() {
        // The registry is reported as the name of the property table.
        return delegate.getPropertyTableName();
    }

    @Override
    public String getRepositoryUUID() throws PersistenceException {
        try {
            // The UUID is stored as the "propertytable.identifier" property.
            return delegate.getProperty("propertytable.identifier");
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }
    
    @Override
    public boolean isMolecularDescriptorDefined() throws PersistenceException {
        try {
            return delegate.isMolecularDescriptorDefined();
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public boolean isChemTermColumnDefined() throws PersistenceException {
        try {
            return delegate.isChemTermColumnDefined();
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    /**
     * Returns whatever name the delegate's setCacheRegistrationTableName produces.
     */
    @Override
    public String setCacheRegistrationResourceName() throws PersistenceException {
        try {
            return delegate.setCacheRegistrationTableName();
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public String getCacheRegistrationResourceName() throws PersistenceException {
        try {
            return delegate.getCacheRegistrationTableName();
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public boolean isDatabaseReadonly() throws PersistenceException {
        try {
            return delegate.isDatabaseReadonly();
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    /**
     * Package-private, and unlike the public methods it lets SQLException through unwrapped.
     */
    int getDbmsType() throws SQLException {
        return delegate.getDbmsType();
    }

    @Override
    public ObsoleteRegistrationCodes getObsoleteRegistrationCodes() throws PersistenceException {
        // Any exception while reading this property is printed to standard error, and the code
        // stays 0.
        int registrationCode = 0;
        try {
            registrationCode = delegate.getIntProperty("registration.code");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Integer.MIN_VALUE from getIntProperty is treated as "not set" and mapped to 0.
        if (registrationCode == Integer.MIN_VALUE) {
            registrationCode = 0;
        }

        int clusterRegistrationCode = 0;
        try {
            // Failures for the cluster and cartridge codes are discarded without output, so they
            // fall back silently to 0 and "0".
            clusterRegistrationCode = delegate.getIntProperty("registration.code.cluster");            
        } catch (Exception e) {
        }
        if (clusterRegistrationCode == Integer.MIN_VALUE) {
            clusterRegistrationCode = 0;
        }

        String cartridgeRegistrationCode = null;
        try {
            cartridgeRegistrationCode = delegate.getProperty("registration.code.cartridge");            
        } catch (Exception e) {
        }
        if (cartridgeRegistrationCode == null) {
            cartridgeRegistrationCode = "0";
        }

        return new ObsoleteRegistrationCodes(registrationCode, clusterRegistrationCode, cartridgeRegistrationCode);
    }

}
