// Stand-in for the vendor toolkit's RFParameters, written from its callers: the table's fingerprint settings.
package beldetia.descriptors;

public class RFParameters {
	int bitCount;
	int bondCount;
	int length;

	/** Bits set per path (the table's numberOfOnes). */
	public void setBitCount(int bitCount) {
		this.bitCount = bitCount;
	}

	/** Longest path in bonds (the table's numberOfEdges). */
	public void setBondCount(int bondCount) {
		this.bondCount = bondCount;
	}

	/** Fingerprint length in bits (the table's numberOfBits). */
	public void setLength(int length) {
		this.length = length;
	}
}
