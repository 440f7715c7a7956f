// Stand-in for the vendor toolkit's MDTableHandler, written from its callers: names descriptor tables.
package beldetia.jchem.db;

public class MDTableHandler {
	public static String getMDTableName(String structureTable, String descriptorName) {
		return structureTable + "_MD_" + descriptorName;
	}
}
