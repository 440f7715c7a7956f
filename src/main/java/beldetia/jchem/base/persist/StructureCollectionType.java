package beldetia.jchem.base.persist;

/**
 * The table type codes currently equal the ordinals, from MOLECULES=0 to QUERY_STRUCTURES=4. The
 * explicit switches below keep the codes fixed even if the constants are reordered.
 */
public enum StructureCollectionType {
	MOLECULES, REACTIONS, ANY_STRUCTURES, MARKUSH_LIBRARIES, QUERY_STRUCTURES;

	public static StructureCollectionType getDefault() {
		return MOLECULES;
	}

	/**
	 * Returns the equivalent of {@link CompoundTable} table type constants.
	 * 
	 * @throws IllegalArgumentException
	 */
	public int getTableTypeConstant() {
		switch (this) {
		case MOLECULES:
			return 0; // CompoundTable.REGULAR
		case ANY_STRUCTURES:
			return 2; // CompoundTable.ANY
		case MARKUSH_LIBRARIES:
			return 3;
		case QUERY_STRUCTURES:
			return 4;
		case REACTIONS:
			return 1; // CompoundTable.MD_REACTION;
		default:
			// Reached only if a constant is added without being given a code.
			throw new IllegalArgumentException("Unexpected collection type:" + this);
		}
	}

	/**
	 * Returns the equivalent of {@link CompoundTable} table type constants.
	 * 
	 * @throws IllegalArgumentException
	 */
	public static StructureCollectionType fromTableTypeConstant(final int tableType) {
		// Inverse of getTableTypeConstant. Any other value, such as -1 or 5, throws
		// IllegalArgumentException.
		switch (tableType) {
		case 2:
			return ANY_STRUCTURES;
		case 3:
			return MARKUSH_LIBRARIES;
		case 0:
			return MOLECULES;
		case 4:
			return QUERY_STRUCTURES;
		case 1:
			return REACTIONS;
		default:
			throw new IllegalArgumentException("Unexpected table type:" + tableType);
		}
	}

	public boolean isStructure() {
		// True only for MOLECULES; REACTIONS, QUERY_STRUCTURES and the others give false.
		return this == MOLECULES;
	}

	public boolean isReaction() {
		return this == REACTIONS;
	}

	public boolean isQuery() {
		return this == QUERY_STRUCTURES;
	}

	public boolean isMarkush() {
		return this == MARKUSH_LIBRARIES;
	}

	public boolean isAny() {
		return this == ANY_STRUCTURES;
	}

}
