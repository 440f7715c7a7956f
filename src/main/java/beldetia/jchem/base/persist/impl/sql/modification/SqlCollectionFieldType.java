package beldetia.jchem.base.persist.impl.sql.modification;

import beldetia.jchem.base.persist.impl.CollectionFieldType;

/**
 * Column of an SQL table. Its SQL type is the store type, a java.sql.Types code.
 */
public class SqlCollectionFieldType extends CollectionFieldType {

	public int getSqlType() {
		return getStoreType();
	}
}
