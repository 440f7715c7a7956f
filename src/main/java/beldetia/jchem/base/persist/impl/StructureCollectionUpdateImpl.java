/*
 * Carries an update request: the record holding the new values and its id, plus whether the change
 * is logged.
 */
package beldetia.jchem.base.persist.impl;

import beldetia.jchem.base.persist.update.StructureCollectionModificationType;
import beldetia.jchem.base.persist.update.StructureRecord;

/**
 * Update modification. Logging is on by default.
 */
public class StructureCollectionUpdateImpl implements StructureCollectionUpdate {

	/**
	 * The record whose changed columns are written; its id selects the row to overwrite.
	 */
	private StructureRecord structureRecord;
	/**
	 * On by default, as for the delete modifications.
	 */
	private boolean loggingEnabled = true;

	public StructureCollectionModificationType getModificationType() {
		return StructureCollectionModificationType.UPDATE;
	}

	public StructureRecord getStructureRecord() {
		return structureRecord;
	}

	public void setStructureRecord(StructureRecord structureRecord) {
		this.structureRecord = structureRecord;
	}

	public boolean isLoggingEnabled() {
		return loggingEnabled;
	}

	public void setLoggingEnabled(boolean loggingEnabled) {
		this.loggingEnabled = loggingEnabled;
	}
}
