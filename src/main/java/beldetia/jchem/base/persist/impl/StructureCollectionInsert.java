/*
 * Describes a modification that adds one StructureRecord, optionally with an explicit ID, together
 * with whether the new ID should be returned.
 */
package beldetia.jchem.base.persist.impl;

import beldetia.jchem.base.persist.update.StructureCollectionModification;
import beldetia.jchem.base.persist.update.StructureRecord;

public interface StructureCollectionInsert extends StructureCollectionModification {

    StructureRecord getStructureRecord();
    boolean isReturnId();
    void setStructureRecord(StructureRecord structureRecord);
    void setStructureRecord(long id, StructureRecord structureRecord);
    void setStructureRecord(StructureRecord structureRecord, boolean returnId);

}
