// Stand-in for the vendor toolkit's RgDecompResults, written from its callers: R-groups from the CDK match of the query core.
package beldetia.sss.search;

import beldetia.struc.Molecule;
import java.util.ArrayList;
import java.util.List;
import org.openscience.cdk.aromaticity.Aromaticity;
import org.openscience.cdk.graph.ConnectivityChecker;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IPseudoAtom;
import org.openscience.cdk.isomorphism.Pattern;
import org.openscience.cdk.isomorphism.matchers.IQueryAtomContainer;

/**
 * The core is the query without its R (pseudo) atoms. Each target is matched (daylight aromaticity
 * on copies of a plain query and of the targets); its atoms outside the core match, grouped into
 * connected fragments, are the R-groups.
 */
public class RgDecompResults {
	/** One target's decomposition: its cd_id, its atoms matched by the core (in core atom order), its R-groups. */
	public record Decomposition(int id, int[] coreAtoms, Molecule[] rgroups) {
	}

	private final Molecule query;
	private final Molecule[] targets;
	private final int[] ids;
	private Decomposition[] decompositions;

	/** The options and the attachment type are not used. */
	public RgDecompResults(Molecule query, Molecule[] targets, JChemSearchOptions options, int attachmentType, int[] ids) {
		this.query = query;
		this.targets = targets;
		this.ids = ids;
	}

	public void run() {
		IAtomContainer core = query.cloneMolecule().getAtomContainer();
		if (!(core instanceof IQueryAtomContainer)) {
			Aromaticity.apply(Aromaticity.Model.Daylight, core);
		}
		List<IAtom> rAtoms = new ArrayList<>();
		for (IAtom a : core.atoms()) {
			if (a instanceof IPseudoAtom) {
				rAtoms.add(a);
			}
		}
		rAtoms.forEach(core::removeAtom);
		Pattern pattern = Pattern.findSubstructure(core);
		decompositions = new Decomposition[targets.length];
		for (int i = 0; i < targets.length; i++) {
			if (targets[i] == null) {
				continue;
			}
			IAtomContainer t = targets[i].cloneMolecule().getAtomContainer();
			Aromaticity.apply(Aromaticity.Model.Daylight, t);
			int[] map = pattern.match(t);
			if (map.length < core.getAtomCount()) {
				continue;
			}
			boolean[] inCore = new boolean[t.getAtomCount()];
			for (int k : map) {
				inCore[k] = true;
			}
			IAtomContainer rest = t.getBuilder().newAtomContainer();
			for (IAtom a : t.atoms()) {
				if (!inCore[t.indexOf(a)]) {
					rest.addAtom(a);
				}
			}
			for (IBond b : t.bonds()) {
				if (!inCore[t.indexOf(b.getBegin())] && !inCore[t.indexOf(b.getEnd())]) {
					rest.addBond(b);
				}
			}
			List<Molecule> rgroups = new ArrayList<>();
			ConnectivityChecker.partitionIntoMolecules(rest).atomContainers().forEach(c -> rgroups.add(new Molecule(c)));
			decompositions[i] = new Decomposition(ids[i], map, rgroups.toArray(new Molecule[0]));
		}
	}

	/** Per target, in the order given; null for a target that is null or not matched. Null before {@link #run}. */
	public Decomposition[] getDecompositions() {
		return decompositions;
	}
}
