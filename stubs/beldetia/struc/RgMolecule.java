// Stand-in for the vendor toolkit's RgMolecule, written from its callers: a Molecule with no R-group definitions.
package beldetia.struc;

public class RgMolecule extends Molecule {
	public int getRgroupCount() {
		return 0;
	}

	/** The root structure: this molecule itself. */
	public Molecule getRoot() {
		return this;
	}
}
