/*
 * Describes a modification that removes one structure, identified by a long ID.
 */
package beldetia.jchem.base.persist.impl;

import beldetia.jchem.base.persist.update.StructureCollectionModification;

public interface StructureCollectionDelete extends StructureCollectionModification {

    void setId(long id);

    long getId();

}
