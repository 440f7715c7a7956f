// Stand-in for the vendor toolkit's LicenseHandler, written from its callers: it grants no licence.
package beldetia.license;

/** Licence checks. This stand-in always refuses: nothing is licensed and no search is allowed. */
public class LicenseHandler {
	private static final LicenseHandler INSTANCE = new LicenseHandler();

	public static LicenseHandler getInstance() {
		return INSTANCE;
	}

	/** Always false. */
	public boolean isLicensed(String product, String environment) {
		return false;
	}

	/** Always 0: no search per minute. */
	public int getJChemSearchPerMin(String environment) {
		return 0;
	}
}
