// Stand-in for the vendor toolkit's Supergraph, written from its callers: no Markush supergraphs.
package beldetia.enumeration.supergraph;

import beldetia.struc.Molecule;

public class Supergraph extends Molecule {
	/** This molecule: nothing is expanded. */
	public Molecule getOrigMarkush() {
		return this;
	}

	/** false: no structure is treated as Markush. */
	public static boolean containsMarkushFeatures(Molecule mol) {
		return false;
	}

	/** false: no structure is treated as Markush. */
	public static boolean isMarkushMolecule(Molecule mol) {
		return false;
	}

	/** null: every structure is accepted. */
	public static String errorInSupergraphRepresentation(Molecule mol) {
		return null;
	}
}
