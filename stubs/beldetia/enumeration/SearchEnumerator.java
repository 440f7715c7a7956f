// Stand-in for the vendor toolkit's SearchEnumerator, written from its callers: no enumeration, a structure enumerates to itself.
package beldetia.enumeration;

import beldetia.struc.Molecule;

/** Gives one copy of the molecule, whatever the features. */
public class SearchEnumerator extends MolEnumerator {
	private final Molecule orig;
	private boolean origNeeded;

	public SearchEnumerator(int features, Molecule mol) {
		super(mol);
		orig = mol;
	}

	/** false: nothing is enumerated. */
	public static boolean isEnumerable(Molecule mol, int features) {
		return false;
	}

	public static MolEnumerator createMarkushEnumerator(int features, Molecule mol) {
		return new MolEnumerator(mol);
	}

	/** Whether each enumerate gets the molecule given as its "nonEnumeratedMol" property. */
	public void setOrigNeeded(boolean origNeeded) {
		this.origNeeded = origNeeded;
	}

	/** No effect: there is no Markush expansion. */
	public void setMarkushSearch(boolean markush) {
	}

	@Override
	public Molecule nextElement() {
		Molecule m = (Molecule) super.nextElement();
		if (origNeeded) {
			m.setPropertyObject("nonEnumeratedMol", orig);
		}
		return m;
	}
}
