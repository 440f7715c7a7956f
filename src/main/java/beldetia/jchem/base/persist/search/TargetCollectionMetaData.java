/*
 * Describes a structure collection: its qualified name, type, repository, fingerprint dimensions,
 * standardizer and duplicate filtering settings and cache updater type, plus a validity check
 * against a connection.
 */
package beldetia.jchem.base.persist.search;

import beldetia.jchem.base.persist.PersistenceException;
import beldetia.jchem.base.persist.StructureCollectionMdMetaData;
import beldetia.jchem.base.persist.StructureCollectionType;
import beldetia.jchem.base.persist.StructureRepositoryMetaData;
import beldetia.jchem.base.persist.cache.CacheUpdaterType;
import beldetia.util.ConnectionHandler;

public interface TargetCollectionMetaData {

    boolean isCollectionValidFor(ConnectionHandler conh, boolean validate, String jcSmiles) throws PersistenceException;

    String[] getAutoCalculatedChemicalTerms();

    StructureCollectionType getCollectionType();

    StructureRepositoryMetaData getRepositoryMetaData();

    /**
     * SqlTargetCollectionBase uses this value as its structure table name, returned from getName
     * and placed before the @ in toString.
     */
    String getQualifiedCollectionName();

    boolean isIndexTable();

    String getValidityTimestamp();

    boolean isDuplicateFiltering();

    StructureCollectionMdMetaData getMdMetaData(String mdName);

    int getNumberOfBits();

    int getNumberOfOnes();

    int getNumberOfEdges();

    int getNumberOfStructuralFPColumns();

    String getStandardizerConfig();

    boolean isTautomerDuplicateFilteringEnabled();

    String getStructuralKeys();

    boolean isAbsoluteStereo();

    CacheUpdaterType getCacheUpdaterType();

}
