// Stand-in for the vendor toolkit's StructureFlags, written from its callers: an immutable flag set stored as letters.
package beldetia.jchem.db;

public final class StructureFlags {
	/** Each flag is one letter of the stored string ("c" chiral). */
	public enum Flag {
		CHIRAL('c'), MARKUSH('m'), NO_RING_INFO_IN_FP('r'), REACTION_MAPPING_INCOMPLETE('i'),
		SMILES_CONTAINS_SMARTS('s'), DAYLIGHT_FORMAT('d');

		private final char letter;

		Flag(char letter) {
			this.letter = letter;
		}
	}

	public static final StructureFlags EMPTY = new StructureFlags(0);

	private final int bits;

	private StructureFlags(int bits) {
		this.bits = bits;
	}

	public StructureFlags add(Flag flag) {
		return new StructureFlags(bits | 1 << flag.ordinal());
	}

	public StructureFlags add(StructureFlags flags) {
		return new StructureFlags(bits | flags.bits);
	}

	public boolean has(Flag flag) {
		return (bits & 1 << flag.ordinal()) != 0;
	}

	/** Reads the letters of toString(); null gives EMPTY, unknown letters are ignored. */
	public static StructureFlags fromString(String s) {
		int b = 0;
		for (Flag f : Flag.values()) {
			if (s != null && s.indexOf(f.letter) >= 0) {
				b |= 1 << f.ordinal();
			}
		}
		return b == 0 ? EMPTY : new StructureFlags(b);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (Flag f : Flag.values()) {
			if (has(f)) {
				sb.append(f.letter);
			}
		}
		return sb.toString();
	}

	public boolean isChiral() {
		return has(Flag.CHIRAL);
	}

	public boolean isMarkush() {
		return has(Flag.MARKUSH);
	}

	public boolean isNoRingInfoInFp() {
		return has(Flag.NO_RING_INFO_IN_FP);
	}

	public boolean isReactionMappingIncomplete() {
		return has(Flag.REACTION_MAPPING_INCOMPLETE);
	}

	public boolean isSmilesContainsSmarts() {
		return has(Flag.SMILES_CONTAINS_SMARTS);
	}

	public boolean isDaylightFormat() {
		return has(Flag.DAYLIGHT_FORMAT);
	}
}
