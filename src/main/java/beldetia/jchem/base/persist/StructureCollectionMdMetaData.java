package beldetia.jchem.base.persist;

import java.util.Properties;

/**
 * Key-based access to one MD table's properties. getMdTableProperties returns them all as a
 * java.util.Properties.
 */
public interface StructureCollectionMdMetaData {

	public void setMDTableProperty(final String key, final String value) throws PersistenceException;

	public String getMDTableProperty(final String key) throws PersistenceException;

	public void deleteMDTableProperty(final String key) throws PersistenceException;

	/**
	 * These getters read single MD table settings.
	 */
	public boolean getMDUpdateOnInsert() throws PersistenceException;

	public String getMDComment() throws PersistenceException;

	public String getMDType() throws PersistenceException;

	public String getMDSettings() throws PersistenceException;

	public Properties getMdTableProperties() throws PersistenceException;

}
