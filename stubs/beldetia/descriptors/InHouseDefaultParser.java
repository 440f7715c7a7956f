// Stand-in for the vendor toolkit's InHouseDefaultParser, written from its callers.
package beldetia.descriptors;

import java.util.Arrays;

public class InHouseDefaultParser {
	/** The values as text, for logging. */
	public static String intArray2String(int[] a) {
		return Arrays.toString(a);
	}
}
