/*
 * Describes a modification that replaces a structure's stored data with a given StructureRecord.
 */
package beldetia.jchem.base.persist.impl;

import beldetia.jchem.base.persist.update.StructureCollectionModification;
import beldetia.jchem.base.persist.update.StructureRecord;

public interface StructureCollectionUpdate extends StructureCollectionModification {

    StructureRecord getStructureRecord();

    void setStructureRecord(StructureRecord structureRecord);

}
