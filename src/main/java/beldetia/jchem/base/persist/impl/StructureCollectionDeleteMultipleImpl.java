package beldetia.jchem.base.persist.impl;

import beldetia.jchem.base.persist.update.StructureCollectionModificationType;

/**
 * Deletion of the rows that match an SQL condition (the text after WHERE). Logging is on by
 * default.
 */
public class StructureCollectionDeleteMultipleImpl implements StructureCollectionDeleteMultiple {

	private String condition;
	private boolean loggingEnabled = true;

	public StructureCollectionModificationType getModificationType() {
		return StructureCollectionModificationType.DELETEMULTIPLE;
	}

	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

	public boolean isLoggingEnabled() {
		return loggingEnabled;
	}

	public void setLoggingEnabled(boolean loggingEnabled) {
		this.loggingEnabled = loggingEnabled;
	}
}
