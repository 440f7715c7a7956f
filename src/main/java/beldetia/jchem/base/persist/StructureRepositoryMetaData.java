package beldetia.jchem.base.persist;

public interface StructureRepositoryMetaData {

	public boolean isMolecularDescriptorDefined() throws PersistenceException;

	/**
	 * Despite the "set" prefix, this method takes no argument and returns a String.
	 */
	public String setCacheRegistrationResourceName() throws PersistenceException;

	public String getCacheRegistrationResourceName() throws PersistenceException;

	public boolean isDatabaseReadonly() throws PersistenceException;

	public boolean isChemTermColumnDefined() throws PersistenceException;

	/**
	 * Returns the registration codes that are kept only for back compatibility.
	 */
	public ObsoleteRegistrationCodes getObsoleteRegistrationCodes() throws PersistenceException;

	public String getRepositoryUUID() throws PersistenceException;

	/**
	 * Return the schema of the repository.
	 * 
	 * @return Schema in the repository.
	 */
	public String getRepositoryRegistry();

}
