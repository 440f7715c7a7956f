// Stand-in for the vendor toolkit's HitColoringAndAlignmentOptions, written from its callers.
package beldetia.util;

public class HitColoringAndAlignmentOptions {
	private boolean coloringEnabled = true;

	/** Whether {@link HitDisplayTool} marks the hit atoms (default true). */
	public boolean isColoringEnabled() {
		return coloringEnabled;
	}

	public void setColoringEnabled(boolean coloringEnabled) {
		this.coloringEnabled = coloringEnabled;
	}

	/** No effect: nothing is aligned (0 is off). */
	public void setAlignmentMode(int mode) {
	}
}
