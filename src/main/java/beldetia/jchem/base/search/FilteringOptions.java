package beldetia.jchem.base.search;

import beldetia.sss.SearchConstants;

	/**
	 * Holds the requested hash screening mode; construction requires a non-null mode.
	 */
	public class FilteringOptions implements SearchConstants {

		private HashScreeningMode hashScreeningMode;
		
        /**
         * Mode enum representing requested hash screening options.
         * 
         * <p>
         * Screening by standard or tautomer hash equality is done either
         * by the DB itself or in Java.
         */
		public static enum HashScreeningMode {
			/**
			 * Request screening by standard hash equality done by the DB itself.
			 */
			PERSIST_STD_HASH_EQUALITY(true),
            /**
             * Request screening by tautomer hash equality done by the DB itself.
             */
            PERSIST_TAU_HASH_EQUALITY(true),
            /**
             * Switch off screening by hash equality.
             */
			OFF(false);

			/**
			 * True for both persisted hash-equality modes and false for OFF.
			 */
			public boolean inDB;

			HashScreeningMode(boolean _indb) {
				inDB = _indb;
			}

			/**
			 * returns true if hash screening request is handled by the DB itself. Otherwise hash screening
			 * is done in the Java layer during subsequent filtering methods.
			 */
			public boolean isDoneInDB() {
				return inDB;
			}
		}

		/**
		 * Creates new options with specific hash screening mode.
		 */
		public FilteringOptions(final HashScreeningMode _hashScreeningMode) {
			// A null mode is rejected here, so isHashScreeningDoneInDB() never meets a null mode.
			if (_hashScreeningMode == null) {
				throw new RuntimeException("hashScreeningMode is unset");
			} else {
				hashScreeningMode = _hashScreeningMode;
			}
		}

		public HashScreeningMode getSqlHashScreeningMode() {
			return hashScreeningMode;
		}

		/**
		 * Returns true if the hash screening request is handled by the DB itself. Otherwise hash screening
		 * is done in the Java layer during subsequent filtering methods.
		 */
		public boolean isHashScreeningDoneInDB() {
			// OFF returns false, the same as any mode handled in the Java layer.
			return hashScreeningMode.isDoneInDB();
		}

}
