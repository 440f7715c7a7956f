package beldetia.jchem.base.persist;

import beldetia.jchem.base.persist.impl.CollectionPhysicalConfiguration;
import beldetia.jchem.db.StructureTableOptions;
import beldetia.license.LicenseException;

/**
 * Service to manage a structure repository.
 */
public interface StructureRepository {

	public StructureRepositoryMetaData getRepositoryMetaData();

	/**
	 * Both createCollection forms can fail on licensing (LicenseException) as well as on
	 * persistence (PersistenceException).
	 */
	public StructureCollection createCollection(final String collectionName,
			final CollectionPhysicalConfiguration physicalConfiguration,
			final StructureCollectionMetaData metaData) throws LicenseException, PersistenceException;

	public StructureCollection createCollection(final StructureTableOptions options) throws LicenseException,
			PersistenceException;

	/**
	 * Looks up an existing collection by name, and isCollectionExist checks for one.
	 * dropCollection removes it.
	 */
	public StructureCollection getCollection(final String collectionName) throws PersistenceException;

	/**
	 * Returns all collection names in the Repository.
	 */
	public String[] getAllCollectionNames() throws PersistenceException;

	/**
	 * Checks if the collection exists in the Repository.
	 * 
	 * @param collectionName
	 *            Collection name to check
	 */
	public boolean isCollectionExist(final String collectionName) throws PersistenceException;

	/**
	 * Drops a collection from the Repository.
	 * 
	 * @param collectionName
	 *            Collection name to drop
	 */
	public void dropCollection(final String collectionName) throws PersistenceException;

}
