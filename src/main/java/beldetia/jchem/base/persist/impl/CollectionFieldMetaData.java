package beldetia.jchem.base.persist.impl;

import java.util.List;

/**
 * Metadata container interface for columns in a structure text metadata table.  
 */
public interface CollectionFieldMetaData {

    /**
     * Returns a list of the field objects in this instance.
     * @return a list of fields.
     */
    List<CollectionFieldType> getFieldList();

    /**
     * Adds a field to this instance.
     * @param field a field.
     */
    boolean addField(CollectionFieldType field);

    /**
     * Retrieves a CollectionFieldType instance from this metadata container instance by its name.
     * @param fieldName the name of the field to be retrieved. Case-insensitive.
     * @return The required CollectionFieldType instance, null if not found.
     */
    CollectionFieldType getField(String fieldName);
}
