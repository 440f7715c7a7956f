// Stand-in for the vendor toolkit's TautomerUtil, written from its callers: no generic tautomers.
package beldetia.sss.search.tautomer;

import beldetia.struc.Molecule;

public class TautomerUtil {
	/** No generic tautomer is built: a copy of the molecule. */
	public static Molecule createGenericTautomer(Molecule mol) {
		return mol.cloneMolecule();
	}
}
