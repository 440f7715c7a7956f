/*
 * Holds the record and options for one insert. getModificationType always reports INSERT, and
 * logging starts on and ID return off until changed.
 */
package beldetia.jchem.base.persist.impl;

import beldetia.jchem.base.persist.update.StructureCollectionModificationType;
import beldetia.jchem.base.persist.update.StructureRecord;

public class StructureCollectionInsertImpl implements StructureCollectionInsert {

    private StructureRecord structureRecord;
    private boolean loggingEnabled = true;
    private boolean returnId = false;

    public StructureCollectionModificationType getModificationType() {
        return StructureCollectionModificationType.INSERT;
    }

    public StructureRecord getStructureRecord() {
        return structureRecord;
    }

    public void setStructureRecord(StructureRecord structureRecord) {
        this.structureRecord = structureRecord;
    }

    /**
     * The ID is written into the passed record object itself, not into a copy, so the caller's
     * record changes too.
     */
    public void setStructureRecord(long id, StructureRecord structureRecord) {
        setStructureRecord(structureRecord);
        structureRecord.setId(id);
    }


    public boolean isLoggingEnabled() {
        return loggingEnabled;
    }

    public void setLoggingEnabled(boolean loggingEnabled) {
        this.loggingEnabled = loggingEnabled;
    }

    public boolean isReturnId() {
        return returnId;
    }

    /**
     * The single-argument setter leaves returnId as it was; only this overload changes it.
     */
    public void setStructureRecord(StructureRecord structureRecord, boolean returnId) {
        setStructureRecord(structureRecord);
        this.returnId = returnId;
    }
}
