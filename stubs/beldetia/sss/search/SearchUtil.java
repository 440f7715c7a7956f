// Stand-in for the vendor toolkit's SearchUtil, written from its callers.
package beldetia.sss.search;

import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IPseudoAtom;

import beldetia.struc.Molecule;

public class SearchUtil {
	/** No enumeration feature. */
	public static final int DEFAULT_ENUMERATION = 0;

	/** No query enumeration (0). */
	public static int getEnumerationOption(boolean exactAtom, boolean exactBond, boolean tautomers,
			int vagueBondLevel, boolean optimize) {
		return 0;
	}

	public static int getEnumerationOption(boolean exactAtom, boolean exactBond, boolean tautomers, int vagueBondLevel) {
		return 0;
	}

	/**
	 * Whether a query text is read in query mode, where MolHandler takes a text that is not plain SMILES
	 * as SMARTS: on every table but query tables, whose queries are plain structures. A duplicate query
	 * (type 5) is read as the table's own structures are: as a query only on a query table.
	 */
	public static boolean isSmartsQuery(JChemSearchOptions options, boolean queryTable) {
		return options.getSearchType() == 5 ? queryTable : !queryTable;
	}

	/** Whether the molecule has an R atom (no R-group is ever defined here). */
	public static boolean hasUndefinedRAtom(Molecule m) {
		for (IAtom a : m.getAtomContainer().atoms()) {
			if (a instanceof IPseudoAtom p && p.getLabel() != null && p.getLabel().startsWith("R")) {
				return true;
			}
		}
		return false;
	}

	/** Does nothing: matching follows the stereo given in the structures. */
	public static void selectStereoModel(JChemSearchOptions options, MolSearchOptions molSearchOptions,
			int tableType, boolean markushTable) {
	}

	/** The part every hit must contain: the whole query. */
	public static Molecule getMustFragment(Molecule m) {
		return m;
	}
}
