package beldetia.jchem.base.persist;

/**
 * These strings are the property keys themselves. A lookup by key matches only if the string is
 * identical, so changing one of these values changes which property is read or written.
 */
public abstract class MetaDataConstants {

	/**
	 * Property names constants for tables.
	 */
	public static abstract class Table {

		/**
		 * VERSION, MD_VERSION, CT_VERSION and JCHEM_VERSION are four separate keys, each naming
		 * its own version property.
		 */
		public static final String VERSION = "version";

		/**
		 * The version code of the metadata management.
		 */
		public static final String MD_VERSION = "mdVersion"; // CollectionMDData.MD_VERSION

		public static final String CT_VERSION = "ctVersion";

		/**
		 * JChem version code.
		 */
		public static final String JCHEM_VERSION = "JChemVersion";

		/**
		 * Zero means regular compound table, positive means an MD table. See
		 * CompoundTable.MD.
		 */
		public static final String TYPE = "tableType";

		/**
		 * See MetaTable.VALIDITY_TIMESTAMP.
		 */
		public static final String VALIDITY_TIMESTAMP = "validityTimestamp";

		/**
		 * See MetaTable.CREATION_TIME.
		 */
		public static final String CREATION_TIME = "creationTime";

		/**
		 * See MetaTable.ABSOLUTE_STEREO.
		 */
		public static final String ABSOLUTE_STEREO = "absoluteStereo"; // 0/1

		/**
		 * See MetaTable.TAUTOMER_DUPLICATE_FILTERING.
		 */
		public static final String TAUTOMER_DUPLICATE_FILTERING = "tautomerDuplicateFiltering"; // 0/1

		/**
		 * See MetaTable.GENERIC_TAUTOMER_PROTECTS_CHIRALITY.
		 */
		public static final String TAUTOMER_PROTECTS_CHIRALITY = "genericTautomerProtectsChirality"; // 0/1

		/**
		 * Key under which a collection's standardizer configuration name is kept.
		 * StructureCollectionMetaData.getStandardizerConfig returns that name.
		 */
		public static final String STANDARDIZER_CONFIG = "standardizerConfig";

		/**
		 * Number of the structural fingerprint columns. Zero, if none.
		 */
		public static final String FP_NUM_OF_COLS = "fingerprint.numberOfStrucFPCols"; // 1/k

		/**
		 * Number of edges in the fingerprint layout. Zero, if none.
		 */
		public static final String FP_NUM_OF_EDGES = "fingerprint.numberOfEdges"; // k

		/**
		 * Number of ones in a fingerprint. Zero, if none.
		 */
		public static final String FP_NUM_OF_ONES = "fingerprint.numberOfOnes"; // k

		/**
		 * Number of bits in the structural fingerprints. Zero, if none.
		 */
		public static final String FP_NUM_OF_BITS = "fingerprint.numberOfBits";

		/**
		 * Null means search key. See CompoundTable.STF_KEYS_XXX.
		 */
		public static final String FP_STRUC_KEYS = "fingerprint.structuralKeys";

		/**
		 * Flag key marked 0/1, like ABSOLUTE_STEREO and the tautomer keys above.
		 */
		public static final String DUPLICATE_FILTERING = "duplicateFiltering"; // 0/1

		/**
		 * For experimental features.
		 */
		public static final String SWITCH_OFF_ALL_PROTECTIONS = "switchOffAllProtections";

		/**
		 * If exclusiveDuplicateFiltering="true", only duplicate structures are
		 * rejected if getRecord(ichiKey).getRegcode() = regcode, but it is not
		 * rejected if getRecord(ichiKey) = null.
		 */
		public static final String CARTRIDGE_DUPFILTER_EXCLUSIVE = "exclusiveDuplicateFiltering"; // 0/1

		/**
		 * If haltOnBadFormat="false", bad format stored in obsolete
		 * columntype-specific COLUMN_VALUE_INDEX structures does NOT cause
		 * errors.
		 */
		public static final String CARTRIDGE_OBSOLETE_INDEX_ERROR_HANDLING_MODE = "haltOnBadFormat"; // 0/1

		/**
		 * This key is separate from haltOnBadFormat, which is documented as covering only the
		 * obsolete index structures.
		 */
		public static final String CARTRIDGE_INDEX_ERROR_HANDLING_MODE = "indexErrorHandling";

		/**
		 * PROP_KEY: the subtype of index in cartridge index meta-column, as the
		 * value of the registration code in case of one-key-idx
		 * ("regcode/molid").
		 */
		public static final String CARTRIDGE_IDX_SUBTYPE_PROPKEY = "idxSubType"; // regcode/molid

		/**
		 * Name of the error table.
		 */
		public static final String CARTRIDGE_ERROR_TABLE_NAME = "errorTableName";

		/**
		 * {@link CacheUpdaterType}
		 */
		public static final String CACHE_UPDATER_TYPE = "cacheUpdaterType";

	}

	/**
	 * Instance identifiers stored under this key begin with PROPERTY_TABLE_IDENTIFIER_PREFIX.
	 */
	public static final String PROPERTY_TABLE_IDENTIFIER = "propertytable.identifier";

	/**
	 * For internal logic only: prefix of instance identifier for property
	 * tables. See MetaDataConstants.PROPERTY_TABLE_IDENTIFIER.
	 */
	public static final String PROPERTY_TABLE_IDENTIFIER_PREFIX = "PT_ID_";

}
