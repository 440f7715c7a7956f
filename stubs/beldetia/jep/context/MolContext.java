// Stand-in for the vendor toolkit's MolContext, written from its callers: the molecule an expression is evaluated on.
package beldetia.jep.context;

import beldetia.struc.Molecule;

public class MolContext {
	private Molecule molecule;

	public Molecule getMolecule() {
		return molecule;
	}

	public void setMolecule(Molecule molecule) {
		this.molecule = molecule;
	}
}
