// Stand-in for the vendor toolkit's LicenseThread, written from its callers: a plain Thread.
package beldetia.license;

public class LicenseThread extends Thread {
	public LicenseThread() {
	}

	public LicenseThread(Runnable target) {
		super(target);
	}
}
