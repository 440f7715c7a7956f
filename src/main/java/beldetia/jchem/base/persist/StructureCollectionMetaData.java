package beldetia.jchem.base.persist;

import beldetia.jchem.base.persist.cache.CacheUpdaterType;

/**
 * Metadata of one structure collection. getProperty and setProperty handle values only as strings.
 */
public interface StructureCollectionMetaData {

	public StructureRepositoryMetaData getRepositoryMetaData();

	/**
	 * Get property value of collection with name in schema.
	 * 
	 * @param property
	 *            Property name.
	 * @return Value of property for collection.
	 */
	public String getProperty(final String property) throws PersistenceException;

	/**
	 * Set property value of collection with name in schema.
	 * 
	 * @param property
	 *            Property name.
	 * @param value
	 *            Property value to set.
	 */
	public void setProperty(final String property, final String value) throws PersistenceException;

	/**
	 * Typed setters, each paired with a reader below: isDuplicateFiltering, isAbsoluteStereo,
	 * isTautomerDuplicateFilteringEnabled and getStandardizerConfig.
	 */
	public void setDuplicateFilteringOption(final boolean duplicateFiltering) throws PersistenceException;

	public void setAbsoluteStereoOption(final boolean absoluteStereo) throws PersistenceException;

	public void setTautomerDuplicateFilteringOption(final boolean useTautomerDuplicateFiltering)
			throws PersistenceException;

	public void setStandardizerConfigOption(final String standardizerConfig) throws PersistenceException;

	public StructureCollectionMdMetaData getMdMetaData(final String mdTableName) throws PersistenceException;

	public String[] getMolecularDescriptorNames() throws PersistenceException;

	public String[] getMDConfigs(final String mdCode) throws PersistenceException;

	/**
	 * This method and isIndexTable declare no PersistenceException, unlike most methods here.
	 */
	public boolean isUsePreparedStatement();

	public void setChemTermForColumn(final String columnName, final String traditionalChemTermXml)
			throws PersistenceException;

	public String getChemTermForColumn(final String columnName) throws PersistenceException;

	/**
	 * @return The column names having traditional chem terms.
	 */
	public String[] getAutoCalculatedChemicalTerms() throws PersistenceException;

	public String[] getChemTermColumns() throws PersistenceException;

	public void deleteChemTermForColumn(final String columnName) throws PersistenceException;

	/**
	 * StructureCollectionType.getTableTypeConstant converts the result to the int table type code.
	 */
	public StructureCollectionType getCollectionType() throws PersistenceException;

	public boolean isTautomerDuplicateFilteringEnabled() throws PersistenceException;

	public int[] getFingerprintParams() throws PersistenceException;

	public boolean isDuplicateFiltering() throws PersistenceException;

	/**
	 * The returned name should be suitable for
	 * {@link GeneralStandardizerConfig#getStandardizerConfigFor(String)}.
	 * 
	 * @return Name of the standardizer config set on this collection.
	 */
	public String getStandardizerConfig() throws PersistenceException;

	/**
	 * Number of the structural fingerprint columns. Returns 1 if the
	 * fingerprint info is not supported in the database, otherwise the value
	 * stored there (which is expected to be greater than 1).
	 */
	public int getNumberOfStructuralFPColumns() throws PersistenceException;

	/**
	 * For fingerprint versions not supporting this info, returns
	 * STF_KEYS_SEARCH.
	 */
	public String getStructuralKeys() throws PersistenceException;

	/**
	 * This count is separate from getNumberOfStructuralFPColumns, and the two are not
	 * interchangeable.
	 */
	public int getNumberOfCombinedFPColumns() throws PersistenceException;

	/**
	 * allowEmptyTable selects whether an empty table passes the check.
	 */
	public void checkCollectionVersion(final boolean allowEmptyTable) throws PersistenceException;

	/**
	 * See MetaTable.VALIDITY_TIMESTAMP.
	 * 
	 * @return Cached timestamp of validity, if such cache is implemented. This
	 *         time may differ from validityTimestamp.
	 */
	public String getCacheValidityTimestamp() throws PersistenceException;

	/**
	 * See MetaTable.CREATION_TIME.
	 * 
	 * @return Timestamp of last data insertion or indexing.
	 */
	public String getValidityTimestamp() throws PersistenceException;

	/**
	 * Both timestamps are strings. PersistenceSupport.checkTimeStamp compares such strings and
	 * treats two nulls as equal.
	 */
	public void updateValidityTimestamp() throws PersistenceException;

	public boolean isAbsoluteStereo() throws PersistenceException;

	/**
	 * The MetaDataConstants.Table fingerprint keys document zero for each of these counts when
	 * there is no fingerprint.
	 */
	public int getNumberOfBits() throws PersistenceException;

	public int getNumberOfOnes() throws PersistenceException;

	public int getNumberOfEdges() throws PersistenceException;

	public void checkVersion() throws PersistenceException;

	public boolean isCompressedStructureFieldSupported() throws PersistenceException;

	public String getQualifiedCollectionName() throws PersistenceException;

	/**
	 * The factory passes this flag in as the indexTable constructor argument.
	 */
	public boolean isIndexTable();

	public CacheUpdaterType getCacheUpdaterType() throws PersistenceException;

}
