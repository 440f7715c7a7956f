// Stand-in for the vendor toolkit's database version information, written from its callers (plain values).
package beldetia.jchem.version;

public class VersionInfo {
	public static final String JCHEM_MAIN_VERSION = "1";
	public static final String JCHEM_VERSION = "1.0";
	public static final String JCHEM_REVISION_NUMBER = "0";
	public static final String JCHEM_TABLE_VERSION = "1";
}
