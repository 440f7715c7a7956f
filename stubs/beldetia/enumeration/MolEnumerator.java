// Stand-in for the vendor toolkit's MolEnumerator, written from its callers: a structure enumerates to itself.
package beldetia.enumeration;

import beldetia.struc.Molecule;

/** Gives one copy of the molecule. */
public class MolEnumerator {
	private Molecule mol;

	MolEnumerator(Molecule mol) {
		this.mol = mol;
	}

	public boolean hasMoreElements() {
		return mol != null;
	}

	public Object nextElement() {
		Molecule m = mol.cloneMolecule();
		mol = null;
		return m;
	}
}
