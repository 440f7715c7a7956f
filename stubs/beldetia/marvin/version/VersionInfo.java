// Stand-in for the vendor toolkit's chemistry version information, written from its callers (plain values).
package beldetia.marvin.version;

public class VersionInfo {
	public static final String MARVIN_MAJOR_VERSION = "1";
	public static final String MARVIN_VERSION = "1.0";
	public static final String MARVIN_REVISION_NUMBER = "0";

	public static String buildDate() {
		return "unknown";
	}

	public static String buildDateTime() {
		return "unknown";
	}
}
