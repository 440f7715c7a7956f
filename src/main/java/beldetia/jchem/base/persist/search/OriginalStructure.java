package beldetia.jchem.base.persist.search;

import beldetia.jchem.base.persist.PersistenceException;

/**
 * <em>This interface is not a public API</em><br>
 * May change in future versions.<br>
 *
 * Used by StructureRecord, and made accessible through TargetCollection
 */
public interface OriginalStructure {


    byte[] getStructure();

    /**
     * Boxed Boolean, so callers must handle null as well as true and false.
     */
    Boolean getChiralFlag() throws PersistenceException;
}
