/*
 * Describes a request to delete the single row with the given id, together with whether the change
 * is logged.
 */
package beldetia.jchem.base.persist.impl;

import beldetia.jchem.base.persist.update.StructureCollectionModificationType;

/**
 * Deletion of the row with one id. Logging is on by default.
 */
public class StructureCollectionDeleteImpl implements StructureCollectionDelete {

	private long id;
	/**
	 * Logging stays on unless a caller turns it off.
	 */
	private boolean loggingEnabled = true;

	public StructureCollectionModificationType getModificationType() {
		return StructureCollectionModificationType.DELETE;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public boolean isLoggingEnabled() {
		return loggingEnabled;
	}

	public void setLoggingEnabled(boolean loggingEnabled) {
		this.loggingEnabled = loggingEnabled;
	}
}
