package beldetia.jchem.base.persist.update;

/**
 * One queued change to a structure collection. It carries its kind and whether logging applies.
 */
public interface StructureCollectionModification {
	
	/**
	 * Returns the type of the modification.
	 * @return
	 */
	public StructureCollectionModificationType getModificationType();
	
	
	/**
	 * @return true if logging is enabled
	 */
	public boolean isLoggingEnabled();
	
	/**
	 * @see #isLoggingEnabled()
	 * @param loggingEnabled
	 */
	public void setLoggingEnabled(boolean loggingEnabled);	
}
