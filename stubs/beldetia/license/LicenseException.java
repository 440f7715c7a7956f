// Stand-in for the vendor toolkit's LicenseException, written from its callers (unchecked, as they need).
package beldetia.license;

/** A feature used without a licence. */
public class LicenseException extends RuntimeException {
	public LicenseException(String product, String environment) {
		super(product + " is not licensed" + (environment == null ? "" : " (environment: " + environment + ")"));
	}
}
