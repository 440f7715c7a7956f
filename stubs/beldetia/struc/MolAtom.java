// Stand-in for the vendor toolkit's MolAtom, written from its callers: wraps a CDK IAtom.
package beldetia.struc;

import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IPseudoAtom;

public class MolAtom {
	final IAtom a;

	MolAtom(IAtom a) {
		this.a = a;
	}

	/** The atomic number; 0 for R atoms, pseudo atoms and query atoms without one. */
	public int getAtno() {
		Integer n = a.getAtomicNumber();
		return n == null || a instanceof IPseudoAtom ? 0 : n;
	}

	/** Kept as the CDK atom property "setSeq". */
	public void setSetSeq(int seq) {
		a.setProperty("setSeq", seq);
	}
}
