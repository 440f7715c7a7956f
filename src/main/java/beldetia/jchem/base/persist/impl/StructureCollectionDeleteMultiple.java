/*
 * Describes a modification that removes every structure matching a condition held as a string.
 */
package beldetia.jchem.base.persist.impl;

import beldetia.jchem.base.persist.update.StructureCollectionModification;

public interface StructureCollectionDeleteMultiple extends StructureCollectionModification {

    void setCondition(String conditions);

    String getCondition();

}
