// Stand-in for the vendor toolkit's RxnMolecule, written from its callers: wraps a CDK IReaction.
package beldetia.struc;

import org.openscience.cdk.CDKConstants;
import org.openscience.cdk.ReactionRole;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IReaction;

public class RxnMolecule extends Molecule {
	private IReaction r;

	/**
	 * The container holds the atoms of all reactants and products together (shared with the reaction),
	 * each marked with its reaction role.
	 */
	public RxnMolecule(IReaction r) {
		super(merge(r));
		this.r = r;
	}

	private static IAtomContainer merge(IReaction r) {
		IAtomContainer all = r.getBuilder().newAtomContainer();
		for (IAtomContainer c : r.getReactants().atomContainers()) {
			c.atoms().forEach(a -> a.setProperty(CDKConstants.REACTION_ROLE, ReactionRole.Reactant));
			all.add(c);
		}
		for (IAtomContainer c : r.getProducts().atomContainers()) {
			c.atoms().forEach(a -> a.setProperty(CDKConstants.REACTION_ROLE, ReactionRole.Product));
			all.add(c);
		}
		return all;
	}

	public IReaction getReaction() {
		return r;
	}

	@Override
	public boolean isReaction() {
		return true;
	}

	@Override
	public Molecule cloneMolecule() {
		RxnMolecule m = (RxnMolecule) super.cloneMolecule();
		try {
			m.r = (IReaction) r.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
		IAtomContainer all = merge(m.r);
		all.setProperties(m.c.getProperties());
		m.c = all;
		return m;
	}
}
