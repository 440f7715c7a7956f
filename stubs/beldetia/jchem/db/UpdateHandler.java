// Stand-in for the vendor toolkit's UpdateHandler, written from its callers: only the precomputed row values.
package beldetia.jchem.db;

import beldetia.struc.Molecule;

import java.util.Map;

public class UpdateHandler {
	/** Values of one structure row computed earlier, stored as they are. */
	public static class RowData {
		public byte[] molString;
		public String smiles;
		public String formula;
		public String sortableFormula;
		public Double molWeight;
		public Integer hashCode;
		public int[] fingerprint;
		public String flags;
		public boolean reactionMappingIncomplete;
		public boolean noRingInfoInFP;
		public Molecule molecule;
		public Map<String, Object> chemTermColValues;
		public Molecule genericTautomer;
		public String molName;
		public byte[] markushData;
		public Integer tautomerHashCode;

		public byte[] getMarkushData() {
			return markushData;
		}

		public Integer getTautomerHashCode() {
			return tautomerHashCode;
		}
	}
}
