// Stand-in for the vendor toolkit's PolymerMatcher, written from its callers.
package beldetia.sss.search.bracket;

import beldetia.struc.Molecule;

public class PolymerMatcher {
	/** The general form of polymer brackets: here the molecule itself. */
	public static Molecule getGeneralRepresentation(Molecule m) {
		return m;
	}
}
