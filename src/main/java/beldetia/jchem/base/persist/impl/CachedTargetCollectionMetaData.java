/*
 * Takes a snapshot of a collection's metadata. The constructor reads each served value from a live
 * StructureCollectionMetaData once. Repository metadata and each molecular descriptor's metadata
 * are wrapped in inner snapshot classes, so every getter afterwards returns a stored field.
 * isCollectionValidFor is the one call that goes back to the database: it loads fresh metadata and
 * compares identifying values to tell whether the snapshot still describes the collection. The
 * descriptor snapshots reject writes with UnsupportedOperationException.
 */
package beldetia.jchem.base.persist.impl;

import beldetia.jchem.base.persist.ObsoleteRegistrationCodes;
import beldetia.jchem.base.persist.PersistenceException;
import beldetia.jchem.base.persist.PersistenceObjectFactory;
import beldetia.jchem.base.persist.PersistenceSupport;
import beldetia.jchem.base.persist.StructureCollectionMdMetaData;
import beldetia.jchem.base.persist.StructureCollectionMetaData;
import beldetia.jchem.base.persist.StructureCollectionType;
import beldetia.jchem.base.persist.StructureRepositoryMetaData;
import beldetia.jchem.base.persist.cache.CacheUpdaterType;
import beldetia.jchem.base.persist.search.TargetCollectionMetaData;
import beldetia.util.ConnectionHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Creates a cached copy of a StructureCollectionMetaData instance.
 */
public class CachedTargetCollectionMetaData implements TargetCollectionMetaData {

    /**
     * Holds the inner snapshot built in the constructor, not the object passed in. Repository
     * queries are therefore answered from memory.
     */
    private StructureRepositoryMetaData repositoryMetaData;
    private String[] autoCalculatedChemicalTerms;
    private StructureCollectionType collectionType;
    private String qualifiedCollectionName;
    private boolean indexTable;
    /**
     * Compared against the live collection's timestamp in isCollectionValidFor. A change to the
     * collection that moves the timestamp makes the snapshot count as invalid.
     */
    private String validityTimestamp;
    private boolean duplicateFiltering;

    /**
     * Copies the repository values once at construction and returns them from fields. A
     * PersistenceException thrown by any base getter propagates out of the outer constructor, so
     * no half-built snapshot is produced.
     */
    private class CachedStructureRepositoryMetaData implements StructureRepositoryMetaData {
        private String repositoryRegistry;
        private String repositoryUUID;
        private ObsoleteRegistrationCodes obsoleteRegistrationCodes;
        private boolean chemTermColumnDefined;
        private boolean databaseReadonly;
        private String cacheRegistrationResourceName;
        private boolean molecularDescriptorDefined;

        public CachedStructureRepositoryMetaData(StructureRepositoryMetaData base) throws PersistenceException {
            repositoryUUID = base.getRepositoryUUID();
            obsoleteRegistrationCodes = base.getObsoleteRegistrationCodes();
            chemTermColumnDefined = base.isChemTermColumnDefined();
            databaseReadonly = base.isDatabaseReadonly();
            cacheRegistrationResourceName = base.getCacheRegistrationResourceName();
            molecularDescriptorDefined = base.isMolecularDescriptorDefined();
            repositoryRegistry = base.getRepositoryRegistry();
        }

        @Override
        public boolean isMolecularDescriptorDefined() throws PersistenceException {
            return molecularDescriptorDefined;
        }

        @Override
        public String setCacheRegistrationResourceName() throws PersistenceException {
            return cacheRegistrationResourceName;
        }

        @Override
        public String getCacheRegistrationResourceName() throws PersistenceException {
            return cacheRegistrationResourceName;
        }

        @Override
        public boolean isDatabaseReadonly() throws PersistenceException {
            return databaseReadonly;
        }

        @Override
        public boolean isChemTermColumnDefined() throws PersistenceException {
            return chemTermColumnDefined;
        }

        @Override
        public ObsoleteRegistrationCodes getObsoleteRegistrationCodes() throws PersistenceException {
            return obsoleteRegistrationCodes;
        }

        @Override
        public String getRepositoryUUID() throws PersistenceException {
            return repositoryUUID;
        }

        @Override
        public String getRepositoryRegistry() {
            return repositoryRegistry;
        }

    }

    /**
     * Copies one descriptor's settings at construction. The property set is held as the object the
     * base returned. Both mutating methods throw, so the snapshot can only be read.
     */
    private class CachedStructureCollectionMdMetaData implements StructureCollectionMdMetaData {
        private boolean mdUpdateOnInsert;
        private String mdComment;
        private String mdType;
        private String mdSettings;
        private Properties mdTableProperties;

        public CachedStructureCollectionMdMetaData(StructureCollectionMdMetaData base) throws PersistenceException {
            mdUpdateOnInsert = base.getMDUpdateOnInsert();
            mdComment = base.getMDComment();
            mdType = base.getMDType();
            mdSettings = base.getMDSettings();
            mdTableProperties = base.getMdTableProperties();
        }

        /**
         * Writes are refused with UnsupportedOperationException. A caller that needs to change a
         * descriptor property must work on live metadata instead.
         */
        @Override
        public void setMDTableProperty(String propName, String propValue) throws PersistenceException {
            throw new UnsupportedOperationException();
        }

        /**
         * Properties.getProperty returns null when the name is absent from the captured set.
         */
        @Override
        public String getMDTableProperty(String propName) throws PersistenceException {
            return mdTableProperties.getProperty(propName);
        }

        @Override
        public void deleteMDTableProperty(String propName) throws PersistenceException {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean getMDUpdateOnInsert() throws PersistenceException {
            return mdUpdateOnInsert;
        }

        @Override
        public String getMDComment() throws PersistenceException {
            return mdComment;
        }

        @Override
        public String getMDType() throws PersistenceException {
            return mdType;
        }

        @Override
        public String getMDSettings() throws PersistenceException {
            return mdSettings;
        }

        @Override
        public Properties getMdTableProperties() throws PersistenceException {
            return mdTableProperties;
        }

    }

    /**
     * Keyed by descriptor name and filled only in the constructor. Lookups for names not reported
     * by the base at that time return null.
     */
    private Map<String,StructureCollectionMdMetaData> mdMetaDataMap = new HashMap<String, StructureCollectionMdMetaData>();
    private int numberOfBits;
    private int numberOfOnes;
    private int numberOfEdges;
    private int numberOfStructuralFPColumns;
    private String standardizerConfig;
    private boolean tautomerDuplicateFilteringEnabled;
    private String structuralKeys;
    private boolean absoluteStereo;
    private CacheUpdaterType cacheUpdaterType;

    /**
     * Every value is read from base here, in one pass. An exception from any base getter aborts
     * construction.
     */
    public CachedTargetCollectionMetaData(StructureCollectionMetaData base) throws PersistenceException {

        qualifiedCollectionName = base.getQualifiedCollectionName();
        numberOfBits = base.getNumberOfBits();
        numberOfEdges = base.getNumberOfEdges();
        numberOfOnes = base.getNumberOfOnes();
        numberOfStructuralFPColumns = base.getNumberOfStructuralFPColumns();
        // Wrapped rather than stored as is, so later repository calls never reach the base object.
        repositoryMetaData = new CachedStructureRepositoryMetaData(base.getRepositoryMetaData());
        autoCalculatedChemicalTerms = base.getAutoCalculatedChemicalTerms();
        collectionType = base.getCollectionType();
        indexTable = base.isIndexTable();
        validityTimestamp = base.getValidityTimestamp();
        duplicateFiltering = base.isDuplicateFiltering();

        // Builds one descriptor snapshot per name the base reports. If a name repeats, HashMap.put
        // keeps the last snapshot for it.
        for(String descriptorName : base.getMolecularDescriptorNames()) {
            mdMetaDataMap.put(descriptorName, new CachedStructureCollectionMdMetaData(base.getMdMetaData(descriptorName)));
        }

        standardizerConfig = base.getStandardizerConfig();
        tautomerDuplicateFilteringEnabled = base.isTautomerDuplicateFilteringEnabled();
        structuralKeys = base.getStructuralKeys();
        absoluteStereo = base.isAbsoluteStereo();
        cacheUpdaterType = base.getCacheUpdaterType();
    }


    /**
     * Each call loads fresh metadata through PersistenceObjectFactory, using the indexTable and
     * name parameters rather than the stored fields. Example: a snapshot taken with timestamp A,
     * checked after the live timestamp became B, returns false even though UUID and name still
     * match.
     */
    @Override
    public boolean isCollectionValidFor(ConnectionHandler connectionHandler, boolean indexTable, String collectionName) throws PersistenceException {
        StructureCollectionMetaData otherMeta = PersistenceObjectFactory.createStructureCollectionMetaData(connectionHandler, indexTable, collectionName);
        // Only the repository UUID, the qualified name and the validity timestamp are compared.
        // All three must match for the snapshot to count as valid; a missing UUID or timestamp
        // (a dropped table) matches only a missing one.
        return PersistenceSupport.checkTimeStamp(otherMeta.getRepositoryMetaData().getRepositoryUUID(), repositoryMetaData.getRepositoryUUID()) &&
                otherMeta.getQualifiedCollectionName().equals(qualifiedCollectionName) &&
                PersistenceSupport.checkTimeStamp(otherMeta.getValidityTimestamp(), validityTimestamp);
    }

    @Override
    public String[] getAutoCalculatedChemicalTerms() {
        return autoCalculatedChemicalTerms;
    }

    @Override
    public StructureCollectionType getCollectionType() {
        return collectionType;
    }

    @Override
    public StructureRepositoryMetaData getRepositoryMetaData() {
        return repositoryMetaData;
    }

    @Override
    public String getQualifiedCollectionName() {
        return qualifiedCollectionName;
    }

    @Override
    public boolean isIndexTable() {
        return indexTable;
    }

    @Override
    public String getValidityTimestamp() {
        return validityTimestamp;
    }

    @Override
    public boolean isDuplicateFiltering() {
        return duplicateFiltering;
    }

    /**
     * Returns null for a descriptor name that was not among the base's names at construction.
     */
    @Override
    public StructureCollectionMdMetaData getMdMetaData(String descriptorName) {
        return mdMetaDataMap.get(descriptorName);
    }

    @Override
    public int getNumberOfBits() {
        return numberOfBits;
    }

    @Override
    public int getNumberOfOnes() {
        return numberOfOnes;
    }

    @Override
    public int getNumberOfEdges() {
        return numberOfEdges;
    }

    @Override
    public int getNumberOfStructuralFPColumns() {
        return numberOfStructuralFPColumns;
    }

    @Override
    public String getStandardizerConfig() {
        return standardizerConfig;
    }

    @Override
    public boolean isTautomerDuplicateFilteringEnabled() {
        return tautomerDuplicateFilteringEnabled;
    }

    @Override
    public String getStructuralKeys() {
        return structuralKeys;
    }

    @Override
    public boolean isAbsoluteStereo() {
        return absoluteStereo;
    }

    @Override
    public CacheUpdaterType getCacheUpdaterType() {
        return cacheUpdaterType;
    }

}
