// Stand-in for the vendor toolkit's RegenerationChecker, written from its callers: compares table and program versions.
package beldetia.jchem.db;

import beldetia.jchem.version.VersionInfo;

import java.lang.module.ModuleDescriptor.Version;
import java.sql.SQLException;

public class RegenerationChecker {
	/** 0 when the table's "version" property is missing or current, 1 when older, 2 when newer. */
	public static int isRegenerationNeeded(String table, DatabaseProperties props) throws SQLException {
		String v = props.getTableProperty(table, "version");
		if (v == null) {
			return 0;
		}
		int c = Version.parse(v.trim()).compareTo(Version.parse(VersionInfo.JCHEM_TABLE_VERSION));
		return c < 0 ? 1 : c > 0 ? 2 : 0;
	}
}
