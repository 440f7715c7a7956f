// Stand-in for the vendor toolkit's HitDisplayTool, written from its callers: marks the atoms of the CDK query match; no drawing.
package beldetia.util;

import beldetia.sss.search.MolSearchOptions;
import beldetia.standardizer.Standardizer;
import beldetia.struc.Molecule;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.isomorphism.Pattern;

public class HitDisplayTool {
	/** CDK atom property, Boolean.TRUE on the target atoms that the query matched. */
	public static final String HIT = "hit";

	private final HitColoringAndAlignmentOptions options;
	private final MolSearchOptions searchOptions;
	private final Molecule query;
	private final Standardizer standardizer;
	private Molecule target;

	/** @param query null: no hit atoms; @param standardizer applied to copies of the query and the target, or null */
	public HitDisplayTool(HitColoringAndAlignmentOptions options, MolSearchOptions searchOptions, Molecule query,
			Standardizer standardizer) {
		this.options = options;
		this.searchOptions = searchOptions;
		this.query = query;
		this.standardizer = standardizer;
	}

	/** The target of {@link #getHits}; the Markush source is not used. */
	public void setMoleculeMarkushSourceTarget(Molecule target, byte[] markushSource) {
		this.target = target;
	}

	/**
	 * A copy of the target (standardized when a standardizer is set) whose atoms in the first CDK match
	 * of the query carry {@link #HIT} (all atoms for superstructure search, type 6, when the target is in
	 * the query). Unmarked without a match, a query or coloring. One molecule for any count (-1 = all).
	 */
	public Molecule[] getHits(int count) {
		if (target == null) {
			return new Molecule[0];
		}
		Molecule t = target.cloneMolecule();
		if (query != null && options.isColoringEnabled()) {
			Molecule q = query.cloneMolecule();
			if (standardizer != null) {
				standardizer.standardize(q);
				standardizer.standardize(t);
			}
			IAtomContainer tc = t.getAtomContainer();
			if (searchOptions.getSearchType() == 6) {
				if (Pattern.findSubstructure(tc).matches(q.getAtomContainer())) {
					tc.atoms().forEach(a -> a.setProperty(HIT, true));
				}
			} else {
				for (int i : Pattern.findSubstructure(q.getAtomContainer()).match(tc)) {
					tc.getAtom(i).setProperty(HIT, true);
				}
			}
		}
		return new Molecule[] {t};
	}
}
