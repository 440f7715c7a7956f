/*
 * Keeps field types in insertion order. addField rejects a name that is already present by exact,
 * case-sensitive match, while getField finds the first case-insensitive match. Example: after
 * adding "Name", adding "NAME" still succeeds, and getField("name") returns the "Name" entry.
 * getFieldList hands out the backing list itself.
 */
package beldetia.jchem.base.persist.impl;

import java.util.ArrayList;
import java.util.List;

/**
 * @see CollectionFieldMetaData 
 */
public class CollectionFieldMetaDataImpl implements CollectionFieldMetaData {

    private List<CollectionFieldType> fieldTypes;

    public CollectionFieldMetaDataImpl() {
        fieldTypes = new ArrayList<CollectionFieldType>();
    }

    @Override
    public List<CollectionFieldType> getFieldList() {
        return fieldTypes;
    }

    @Override
    public boolean addField(CollectionFieldType field) {
        for(CollectionFieldType fieldType : fieldTypes) {
            if(fieldType.getName().equals(field.getName())) {
                return false;
            }
        }
        fieldTypes.add(field);
        return true;
    }

    @Override
    public CollectionFieldType getField(String fieldName) {
        if (fieldName == null) {
            return null;
        }
        for (int i = 0; i < fieldTypes.size(); i++) {
            CollectionFieldType currentFieldType = fieldTypes.get(i);
            if (fieldName.equalsIgnoreCase(currentFieldType.getName())) {
                return currentFieldType;
            }
        }
        return null;
    }
}
