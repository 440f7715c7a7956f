package beldetia.jchem.base.persist;

import beldetia.jchem.base.persist.update.StructureCollectionModification;
import beldetia.jchem.base.persist.update.StructureRecord;
import beldetia.jchem.file.ProgressWriter;

import java.util.List;
import java.util.Map;

/**
 * Service to manage a structure collection.
 */
public interface StructureCollection {

	public String getName();

	/**
	 * Every operation on a collection reports failures as PersistenceException.
	 */
	public void handleRecord(StructureCollectionModification modification) throws PersistenceException;

	public void close() throws PersistenceException;

	public void flush() throws PersistenceException;

	public StructureRecord getEmptyStructureRecord() throws PersistenceException;

	public StructureCollectionMetaData getStructureCollectionMetaData() throws PersistenceException;

	/**
	 * generateDescriptors is a boxed Boolean, so it can also be null as well as true or false.
	 */
	public boolean recalculateCollection(boolean force, String targetMolecularDescriptor,
			Map<String, String> configuration, Boolean generateDescriptors, ProgressWriter progressWriter,
			int batchSize) throws PersistenceException;

	/**
	 * Get the number of precalculated compounds in the structure table.
	 * 
	 * @return Number of compounds with precalculated structural fingerprints.
	 */
	public int getPrecalculatedRowCount() throws PersistenceException;

	/**
	 * Reset precalculated values in the structure table.
	 */
	public void resetPreCalculatedValues() throws PersistenceException;

	/**
	 * Set or reset the precalculated value of the fingerprint of the compound
	 * in the structure table.
	 */
	public void setPreCalculated(final long id, final boolean flag) throws PersistenceException;

	/**
	 * Get list of precalculated molecular descriptors.
	 * 
	 * @return List of names of molecular descriptors.
	 */
	public List<String> getDescriptorNames(boolean withNonEnabled) throws PersistenceException;

	/**
	 * Get precalculated molecular descriptor types.
	 * 
	 * @return Precalculated molecular descriptor types (Enabled indicates the
	 *         True values, otherwise False).
	 */
	public Map<String, String> getDescriptorTypes() throws PersistenceException;

	/**
	 * Get precalculated molecular descriptor settings.
	 * 
	 * @return Precalculated molecular descriptor settings (Enabled indicates
	 *         the True values, otherwise False).
	 */
	public Map<String, String> getDescriptorSettings() throws PersistenceException;

}
