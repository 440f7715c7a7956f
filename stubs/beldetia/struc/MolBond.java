// Stand-in for the vendor toolkit's MolBond, written from its callers: wraps a CDK IBond.
package beldetia.struc;

import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.isomorphism.matchers.Expr;
import org.openscience.cdk.isomorphism.matchers.IQueryAtom;
import org.openscience.cdk.isomorphism.matchers.IQueryBond;
import org.openscience.cdk.isomorphism.matchers.QueryBond;

public class MolBond {
	final IBond b;

	MolBond(IBond b) {
		this.b = b;
	}

	/** A new bond (not yet added) of type flags: 1-3 the order, 4 aromatic; a query bond between query atoms. */
	public MolBond(MolAtom a1, MolAtom a2, int flags) {
		boolean order = flags > 0 && flags < 4;
		if (a1.a instanceof IQueryAtom) {
			b = new QueryBond(a1.a, a2.a, flags == 4 ? new Expr(Expr.Type.IS_AROMATIC)
					: order ? new Expr(Expr.Type.ORDER, flags) : new Expr(Expr.Type.TRUE));
		} else {
			b = a1.a.getBuilder().newInstance(IBond.class, a1.a, a2.a,
					order ? IBond.Order.values()[flags - 1] : IBond.Order.SINGLE);
			b.setIsAromatic(flags == 4);
		}
	}

	/** 1-3 the order, 4 aromatic, 0 a query bond or an unset order. */
	public int getType() {
		if (b instanceof IQueryBond) {
			return 0;
		}
		return b.isAromatic() ? 4 : b.getOrder() == null || b.getOrder() == IBond.Order.UNSET ? 0 : b.getOrder().numeric();
	}

	/** The bond type as flags for {@link #MolBond(MolAtom, MolAtom, int)}. */
	public int getFlags() {
		return getType();
	}

	/** "NONAROMATIC" for a not-aromatic query bond, else null. */
	public String getQuerystr() {
		return b instanceof QueryBond q && q.getExpression().type() == Expr.Type.IS_ALIPHATIC ? "NONAROMATIC" : null;
	}

	public MolAtom getAtom1() {
		return new MolAtom(b.getBegin());
	}

	public MolAtom getAtom2() {
		return new MolAtom(b.getEnd());
	}
}
