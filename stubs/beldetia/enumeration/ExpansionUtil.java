// Stand-in for the vendor toolkit's ExpansionUtil, written from its callers: no Markush structures.
package beldetia.enumeration;

import beldetia.struc.Molecule;

public class ExpansionUtil {
	/** false: no structure is treated as Markush. */
	public static boolean isMarkushMolecule(Molecule mol) {
		return false;
	}
}
