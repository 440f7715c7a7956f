// Stand-in for the vendor toolkit's Licensable, written from its callers.
package beldetia.license;

public interface Licensable {
	boolean isLicensed();

	void setLicenseEnvironment(String environment);
}
