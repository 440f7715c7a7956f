// Stand-in for the vendor toolkit's Misc, written from its callers.
package beldetia.util;

import java.util.Objects;

public class Misc {
	/** Null-safe equality. */
	public static boolean isEqual(Object a, Object b) {
		return Objects.equals(a, b);
	}
}
