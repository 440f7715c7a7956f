// Stand-in for the vendor toolkit's MarkushTableInfo, written from its callers: no Markush descriptors.
package beldetia.jchem.db;

public class MarkushTableInfo {
	public static String[] getMarkushDescriptorNames() {
		return new String[0];
	}
}
