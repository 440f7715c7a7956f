package beldetia.jchem.base.persist.impl;

import beldetia.jchem.base.persist.AdditionalColumn;

/**
 * A user column of a structure table together with the value to write into it.
 */
public class AdditionalColumnImpl implements AdditionalColumn {

	private CollectionFieldType collectionFieldType;

	private Object value;

	public CollectionFieldType getCollectionFieldType() {
		return collectionFieldType;
	}

	public void setCollectionFieldType(CollectionFieldType collectionFieldType) {
		this.collectionFieldType = collectionFieldType;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object data) {
		this.value = data;
	}
}
