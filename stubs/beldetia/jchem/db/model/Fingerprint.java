// Stand-in for the vendor toolkit's Fingerprint, written from its callers: an immutable value over int words.
package beldetia.jchem.db.model;

import java.util.Arrays;

public final class Fingerprint {

	private final int[] words;

	private Fingerprint(int[] words) {
		this.words = words;
	}

	public static Fingerprint fromIntArray(int[] words) {
		return new Fingerprint(words.clone());
	}

	public static Fingerprint fromSubArray(int[] words, int offset, int length) {
		return new Fingerprint(Arrays.copyOfRange(words, offset, offset + length));
	}

	/** The words of this fingerprint followed by those of other. */
	public Fingerprint append(Fingerprint other) {
		int[] r = Arrays.copyOf(words, words.length + other.words.length);
		System.arraycopy(other.words, 0, r, words.length, other.words.length);
		return new Fingerprint(r);
	}

	/** A copy of the words. */
	public int[] asArray() {
		return words.clone();
	}

	/** True when every bit set in other is set in this one too (missing words count as 0). */
	public boolean contains(Fingerprint other) {
		for (int i = 0; i < other.words.length; i++) {
			if ((other.words[i] & ~(i < words.length ? words[i] : 0)) != 0) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Fingerprint && Arrays.equals(words, ((Fingerprint) o).words);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(words);
	}
}
