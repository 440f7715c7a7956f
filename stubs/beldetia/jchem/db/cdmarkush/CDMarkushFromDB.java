// Stand-in for the vendor toolkit's CDMarkushFromDB, written from its callers: the stored structure, which is its own supergraph.
package beldetia.jchem.db.cdmarkush;

import beldetia.struc.Molecule;

public class CDMarkushFromDB {
	private final Molecule mol;

	public CDMarkushFromDB(Molecule mol) {
		this.mol = mol;
	}

	public boolean isSearchable() {
		return true;
	}

	public Molecule getSupergraph() {
		return mol;
	}

	public Molecule getMarkush() {
		return mol;
	}
}
