// Stand-in for the vendor toolkit's StringUtil, written from its callers.
package beldetia.util;

public class StringUtil {
	/** True for null, empty or whitespace-only text. */
	public static boolean isBlank(String s) {
		return s == null || s.isBlank();
	}
}
