/*
 * Builds a descriptor table name: structure table, "_MD_", descriptor name.
 */
package beldetia.jchem.base.persist.util;

public class PersistenceUtil {

	public static String getMdTableName(String strucTableName, String descriptorName) {
		return strucTableName + "_MD_" + descriptorName;
	}

}
