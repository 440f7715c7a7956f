/*
 * Exposes the metadata of one SQL structure table by delegating each call to a DatabaseProperties
 * object and turning every SQLException into a PersistenceException. Most per-table lookups go
 * through getQualifiedCollectionName, which resolves the schema-qualified name once and caches it
 * for later calls. Some table-property reads and writes key on the unqualified table name instead.
 * Version checks use RegenerationChecker, and fingerprint and chemical-term data are read again
 * from the database on each request rather than held.
 */
package beldetia.jchem.base.persist.impl.sql;

import beldetia.jchem.base.persist.PersistenceException;
import beldetia.jchem.base.persist.StructureCollectionMdMetaData;
import beldetia.jchem.base.persist.StructureCollectionMetaData;
import beldetia.jchem.base.persist.StructureCollectionType;
import beldetia.jchem.base.persist.StructureRepositoryMetaData;
import beldetia.jchem.base.persist.cache.CacheUpdaterType;
import beldetia.jchem.db.DatabaseOptions;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.FingerprintHandler;
import beldetia.jchem.db.RegenerationChecker;
import beldetia.util.ConnectionHandler;

import java.sql.SQLException;
import java.sql.Timestamp;

public class SqlStructureCollectionMetaData implements StructureCollectionMetaData {

    /**
     * Source of every property read and write. This object only wraps it and shares it with the
     * repository and descriptor metadata objects it creates.
     */
    private DatabaseProperties delegate;
    /**
     * Table name as given to the constructor, possibly without a schema. Callers needing the
     * qualified form go through getQualifiedCollectionName.
     */
    private String tableName;
    private boolean indexTable;
    /**
     * Null until the first getQualifiedCollectionName call succeeds; then it holds the resolved
     * name for the rest of this object's life.
     */
    private String cachedTableNameWithSchema;
    /**
     * Holds the array built by the most recent getAutoCalculatedChemicalTerms call.
     */
    private String[] autoCalculatedChemicalTerms;
    /**
     * Set only by the connection-based constructor; the other constructor leaves it at the default
     * false.
     */
    private boolean compressedStructureFieldSupported;


    public SqlStructureCollectionMetaData(ConnectionHandler ch, boolean indexTable, String tableName) throws PersistenceException {
        try {
            // The connection is checked before anything else, so a disconnected handler fails with
            // IllegalArgumentException and no DatabaseProperties is built.
            if (ch.getConnection() == null) {
                throw new IllegalArgumentException("ConnectionHandler must be connected");
            }
            this.indexTable = indexTable;
            this.delegate = new DatabaseProperties(ch, indexTable);
            DatabaseOptions dbOptions = DatabaseOptions.getFromDatabase(ch);
            // The database option is phrased negatively, so it is inverted here:
            // doNotCompressStructureField true gives false.
            compressedStructureFieldSupported = !dbOptions.doNotCompressStructureField;
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
        this.tableName = tableName;
    }

    /**
     * Reuses existing properties and does not read DatabaseOptions, so indexTable and
     * compressedStructureFieldSupported stay false.
     */
    public SqlStructureCollectionMetaData(DatabaseProperties dbProps, String tableName) throws PersistenceException {
        this.delegate = dbProps;
        this.tableName = tableName;
    }

    // regeneration check result: 1 = obsolete data, 2 = data newer than this program
    @Override
    public void checkCollectionVersion(boolean inserting) throws PersistenceException {
        try {
            // The SQLException thrown below is caught by this method's own catch, so callers only
            // ever see it wrapped in a PersistenceException.
            int error = RegenerationChecker.isRegenerationNeeded(getQualifiedCollectionName(), delegate);
            // Obsolete data blocks only inserts, so reading an old table still passes; data newer
            // than this program blocks every caller.
            if ((error == 1) && inserting) {
                throw new SQLException("The structure table contains obsolete data. Please recalculate the table.");
            } else if (error == 2) {
                throw new SQLException("The structure table contains newer data version that this program version can handle. Please use a later version.");
            }
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public void checkVersion() throws PersistenceException {
        try {
            // Unlike checkCollectionVersion, result 1 is rejected whatever the caller intends to
            // do, and any result other than 1 or 2 passes.
            int error = RegenerationChecker.isRegenerationNeeded(getQualifiedCollectionName(), delegate);
            if (error == 1) {
                throw new PersistenceException("The structure table contains obsolete data. Please recalculate the table.");
            } else if (error == 2) {
                throw new PersistenceException("The structure table contains newer data version that this program version can handle. Please use a later version.");
            }
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public StructureRepositoryMetaData getRepositoryMetaData() {
        // Builds a fresh wrapper on each call, all sharing the same delegate.
        return new SqlStructureRepositoryMetaData(delegate);
    }

    @Override
    public String getProperty(String name) throws PersistenceException {
        try {
            return delegate.getProperty(name);
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public void setProperty(String name, String value) throws PersistenceException {
        try {
            delegate.setProperty(name, value);
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }

    }

    @Override
    public void setDuplicateFilteringOption(boolean value)  throws PersistenceException {
        try {
            delegate.setDuplicateFilteringOption(getQualifiedCollectionName(), value);
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public void setAbsoluteStereoOption(boolean value)  throws PersistenceException {
        try {
            delegate.setAbsoluteStereoOption(getQualifiedCollectionName(), value);
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public void setTautomerDuplicateFilteringOption(boolean value) throws PersistenceException {
        try {
            delegate.setTautomerDuplicateFilteringOption(getQualifiedCollectionName(), value);
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public void setStandardizerConfigOption(String value) throws PersistenceException {
        try {
            delegate.setStandardizerConfigOption(getQualifiedCollectionName(), value);
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public String[] getMDConfigs(String descriptorName) throws PersistenceException {
        try {
            // The descriptor's configurations are looked up for this table only, through its
            // qualified name.
            return delegate.getMDConfigs(getQualifiedCollectionName(), descriptorName);
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public boolean isUsePreparedStatement() {
        return delegate.isUsePreparedStatement();
    }

    @Override
    public String[] getChemTermColumns() throws PersistenceException {
        try {
            return delegate.getChemTermColumns(getQualifiedCollectionName());
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public void setChemTermForColumn(String columnName, String expression) throws PersistenceException {
        try {
            delegate.setChemTermForColumn(getQualifiedCollectionName(), columnName, expression);
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public String getChemTermForColumn(String columnName) throws PersistenceException {
        try {
            return delegate.getChemTermForColumn(getQualifiedCollectionName(), columnName);
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public String[] getAutoCalculatedChemicalTerms() throws PersistenceException {
        // isOutDated always returns true, so every call rebuilds the array and overwrites the
        // field; the field never serves a stale copy.
        if (isOutDated()) {
            autoCalculatedChemicalTerms = _getAutoCalculatedChemicalTerms();
        }
        return autoCalculatedChemicalTerms;
    }

    private String[] _getAutoCalculatedChemicalTerms() throws PersistenceException {
        // Costs one query for the column list plus one per column: three term columns mean four
        // delegate calls. An empty column list gives an empty array.
        String[] ctColumns = getChemTermColumns();
        String[] chemicalTerms = new String[ctColumns.length];
        for (int i = 0; i < ctColumns.length; i++) {
            chemicalTerms[i] = getChemTermForColumn(ctColumns[i]);
        }
        // chemicalTerms[i] is the term of ctColumns[i]: substitution indexes name the columns.
        return chemicalTerms;
    }

    // the terms are always reloaded
    private boolean isOutDated() {
        return true;
    }

    @Override
    public void deleteChemTermForColumn(String columnName) throws PersistenceException {
        try {
            delegate.deleteChemTermForColumn(getQualifiedCollectionName(), columnName);
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public StructureCollectionType getCollectionType() throws PersistenceException {
        try {
            // Integer codes 0 to 4 map to the five collection types; any other code throws
            // IllegalArgumentException, which is not wrapped because only SQLException is caught.
            int tableType = delegate.getTableType(getQualifiedCollectionName());
            switch (tableType) {
            case 0:
                return StructureCollectionType.MOLECULES;
            case 1:
                return StructureCollectionType.REACTIONS;
            case 2:
                return StructureCollectionType.ANY_STRUCTURES;
            case 3:
                return StructureCollectionType.MARKUSH_LIBRARIES;
            case 4:
                return StructureCollectionType.QUERY_STRUCTURES;
            default:
                throw new IllegalArgumentException("Unexpected table type:" + tableType);
            }
        } catch (SQLException ex) {
            throw new PersistenceException(ex);
        }
    }

    @Override
    public boolean isTautomerDuplicateFilteringEnabled() throws PersistenceException {
        try {
            return delegate.isTautomerDuplicateFilteringEnabled(getQualifiedCollectionName());
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }

    }

    @Override
    public int[] getFingerprintParams() throws PersistenceException {
        try {
            String[] strings = delegate.getFingerprintParams(getQualifiedCollectionName());
            // A null first entry means the fingerprint size is unknown, either because the table
            // is missing or its property is unset. The message names the repository registry table
            // so the user knows where to look.
            if (strings[0] == null) {
                throw new SQLException("The table \"" +
                        tableName + "\" doesn't exist or size of fingerprint is not properly set in property table \"" +
                        getRepositoryMetaData().getRepositoryRegistry() + "\".");
            }
            // Each entry is parsed as a decimal integer, so ["512", "2", "6"] becomes [512, 2, 6].
            // A non-numeric or null later entry throws NumberFormatException, which passes through
            // unwrapped.
            int[] fingerPrintParams = new int[strings.length];
            for (int i = 0; i < strings.length; i++) {
                fingerPrintParams[i] = Integer.parseInt(strings[i]);
            }
            return fingerPrintParams;
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public boolean isDuplicateFiltering() throws PersistenceException {
        try {
            return delegate.isDuplicateFilteringOption(getQualifiedCollectionName());
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public int getNumberOfStructuralFPColumns() throws PersistenceException {
        try {
            return FingerprintHandler.getNumberOfStructuralFPColumns(delegate, getQualifiedCollectionName());
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public int getNumberOfCombinedFPColumns() throws PersistenceException {
        try {
            return FingerprintHandler.getNumberOfCombinedFPColumns(delegate, getQualifiedCollectionName());
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public String getQualifiedCollectionName() throws PersistenceException {
        // A null result from the delegate is not cached, so the next call queries again.
        if(cachedTableNameWithSchema == null) {
            try {
                cachedTableNameWithSchema = delegate.getTableNameWithSchema(tableName);
            } catch (SQLException e) {
                throw new PersistenceException(e);
            }
        }
        return cachedTableNameWithSchema;
    }

    @Override
    public String getCacheValidityTimestamp() throws PersistenceException {
        try {
            // Reads a repository-wide property, not one stored for this table.
            return delegate.getProperty("cache.validity_timestamp");
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public boolean isAbsoluteStereo() throws PersistenceException {
        try {
            String as = delegate.getTableProperty(getQualifiedCollectionName(), "absoluteStereo");
            // A missing property counts as absolute stereo. Otherwise only a case-insensitive
            // "true" gives true, so "TRUE" is true and "yes" is false.
            return (as == null)?true:as.equalsIgnoreCase("true");
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public int getNumberOfBits() throws PersistenceException {
        // Each of the three fingerprint getters runs getFingerprintParams again, so reading bits,
        // ones and edges costs three lookups. Index 0 is the size checked for null there.
        return getFingerprintParams()[0];
    }

    @Override
    public int getNumberOfOnes() throws PersistenceException {
        // Second fingerprint parameter; the array must have at least two entries or this throws
        // ArrayIndexOutOfBoundsException.
        return getFingerprintParams()[1];
    }

    @Override
    public int getNumberOfEdges() throws PersistenceException {
        // Third fingerprint parameter; needs at least three entries for the same reason.
        return getFingerprintParams()[2];
    }

    @Override
    public String getStandardizerConfig() throws PersistenceException {
        try {
            // Keyed by the table name as given to the constructor, not by the schema-qualified
            // name.
            return delegate.getTableProperty(tableName, "standardizerConfig");
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public String getStructuralKeys() throws PersistenceException {
        try {
            // Also keyed by the unqualified table name.
            return delegate.getTableProperty(tableName, "fingerprint.structuralKeys");
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public String getValidityTimestamp() throws PersistenceException {
        try {
            return delegate.getTableProperty(tableName, "validityTimestamp");
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public void updateValidityTimestamp() throws PersistenceException {
        try {
            // Timestamp.toString yields JDBC escape format, yyyy-mm-dd hh:mm:ss.fffffffff, in the
            // JVM's default time zone, and getValidityTimestamp returns that same string.
            String timestamp = new Timestamp(System.currentTimeMillis()).toString();
            delegate.setTableProperty(tableName, "validityTimestamp", timestamp);
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public StructureCollectionMdMetaData getMdMetaData(String descriptorName) throws PersistenceException {
        // The descriptor metadata shares this delegate and receives the qualified name, so it
        // resolves the schema the same way as this object.
        return new SqlStructureCollectionMdMetaData(delegate, getQualifiedCollectionName(), descriptorName);
    }

    @Override
    public boolean isCompressedStructureFieldSupported() throws PersistenceException {
        // No database access happens here; the value was fixed when the object was constructed.
        return compressedStructureFieldSupported;
    }

    @Override
    public boolean isIndexTable() {
        return indexTable;
    }

    @Override
    public String[] getMolecularDescriptorNames() throws PersistenceException {
        try {
            // Looked up by the unqualified table name.
            return delegate.getMolecularDescriptorNames(tableName);
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }

    @Override
    public CacheUpdaterType getCacheUpdaterType() throws PersistenceException {
        try {
            // Looked up by the unqualified table name; conversion to CacheUpdaterType happens in
            // the delegate.
            return delegate.getCacheUpdaterType(tableName);
        } catch (SQLException e) {
            throw new PersistenceException(e);
        }
    }
}
