package beldetia.jchem.base.persist;

import beldetia.jchem.base.persist.impl.CollectionFieldType;

/**
 * The value is an untyped Object. Nothing in this interface checks that it matches the column's
 * CollectionFieldType.
 */
public interface AdditionalColumn {

	/**
	 * Get {@link CollectionFieldType} of the additional column.
	 * 
	 * @return {@link CollectionFieldType} of the column.
	 */
	public CollectionFieldType getCollectionFieldType();

	/**
	 * Set {@link CollectionFieldType} of the column.
	 * 
	 * @param collectionFieldType
	 *            Type of table column.
	 */
	public void setCollectionFieldType(CollectionFieldType collectionFieldType);

	/**
	 * Get additional data.
	 * 
	 * @return Additional data.
	 */
	public Object getValue();

	/**
	 * Set additional data.
	 * 
	 * @param data
	 *            Additional data.
	 */
	public void setValue(Object data);

}
