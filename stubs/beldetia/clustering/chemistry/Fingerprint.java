// Stand-in for the vendor toolkit's clustering Fingerprint, written from its callers: a popcount table.
package beldetia.clustering.chemistry;

public class Fingerprint {
	/** Number of set bits of each 16-bit value 0..65535. */
	public static final int[] BITCOUNT_16_BIT = new int[65536];

	static {
		for (int i = 0; i < BITCOUNT_16_BIT.length; i++) {
			BITCOUNT_16_BIT[i] = Integer.bitCount(i);
		}
	}
}
