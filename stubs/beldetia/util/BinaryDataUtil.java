// Stand-in for the vendor toolkit's BinaryDataUtil, written from its callers.
package beldetia.util;

public class BinaryDataUtil {
	/** Number of 32-bit ints that hold the given number of bits. */
	public static int translateBitCountToIntCount(int bits) {
		return (bits + 31) / 32;
	}
}
