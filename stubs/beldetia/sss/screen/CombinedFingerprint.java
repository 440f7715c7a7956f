// Stand-in for the vendor toolkit's CombinedFingerprint, written from its callers: a hashed path fingerprint of CDK atom containers.
package beldetia.sss.screen;

import beldetia.standardizer.Standardizer;
import beldetia.struc.Molecule;
import beldetia.util.MolHandler;

import org.openscience.cdk.graph.GraphUtil;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IPseudoAtom;
import org.openscience.cdk.isomorphism.matchers.IQueryAtom;
import org.openscience.cdk.isomorphism.matchers.IQueryAtomContainer;
import org.openscience.cdk.isomorphism.matchers.IQueryBond;

import java.io.IOException;

/**
 * Hashed path fingerprint folded into {@code fpInts * 32} bits, followed by the structural key
 * columns (left zero). Each simple path of up to {@code numberOfEdges} bonds between heavy atoms
 * is hashed by its element sequence, read in the direction of the smaller hash, and sets
 * {@code numberOfOnes} bits. Bond orders, charges, hydrogens and atoms with no element are left
 * out, so a substructure's bits are always a subset of its superstructure's, whatever the
 * matcher allows for bonds. A reaction's container holds all its molecules, so it gets the OR of
 * theirs. Molecules with query atoms or bonds (SMARTS) get an all-zero fingerprint. There is no
 * ring information, so the two variants are equal.
 */
public class CombinedFingerprint {
	private final int structuralFPCount, fpInts, edges, ones;
	private int[] code, path;
	private int[][] adjacency;
	private boolean[] used;
	private int[] fp;

	public CombinedFingerprint(int structuralFPCount, String structuralKeys, Standardizer queryStd,
			int fpInts, int numberOfEdges, int numberOfOnes) throws IOException {
		this.structuralFPCount = structuralFPCount;
		this.fpInts = fpInts;
		this.edges = numberOfEdges;
		this.ones = Math.max(1, numberOfOnes);
	}

	/** Returns {without ring information, with it}, each fpInts + structuralFPCount ints long. Not thread-safe. */
	public int[][] getCombinedFingerprints(Molecule mol, String inputQueryString, boolean queryMode,
			boolean checkForStructuralKey, boolean withRings, boolean notMarkushTable) {
		fp = new int[fpInts + structuralFPCount];
		IAtomContainer c = mol.getAtomContainer();
		if (fpInts > 0 && !hasQueryFeatures(c)) {
			addPaths(c);
		}
		int[] result = fp;
		fp = null;
		return new int[][] {result.clone(), result};
	}

	public int[] getCombinedFingerprint(MolHandler mh, String inputQueryString, boolean queryMode, boolean checkForStructuralKey) {
		return getCombinedFingerprints(mh.getMolecule(), inputQueryString, queryMode, checkForStructuralKey, true, true)[1];
	}

	/** Length of the hashed part in ints (used by FingerprintHandler for reaction tables). */
	public int getFpInts() {
		return fpInts;
	}

	/** No structural keys are computed, so no query is a key. */
	public boolean queryIsKey() {
		return false;
	}

	/** The last fingerprint never depends on ring information. */
	public boolean isRingInfoIncomplete() {
		return false;
	}

	/** The last fingerprint never depends on reaction mapping. */
	public boolean isReactionMappingIncomplete() {
		return false;
	}

	private static boolean hasQueryFeatures(IAtomContainer c) {
		if (c instanceof IQueryAtomContainer) {
			return true;
		}
		for (IAtom a : c.atoms()) {
			if (a instanceof IQueryAtom) {
				return true;
			}
		}
		for (IBond b : c.bonds()) {
			if (b instanceof IQueryBond) {
				return true;
			}
		}
		return false;
	}

	private void addPaths(IAtomContainer c) {
		int n = c.getAtomCount();
		code = new int[n];
		for (int i = 0; i < n; i++) {
			IAtom a = c.getAtom(i);
			Integer z = a.getAtomicNumber();
			code[i] = a instanceof IPseudoAtom || z == null || z < 2 ? 0 : z;
		}
		adjacency = GraphUtil.toAdjList(c);
		path = new int[edges + 1];
		used = new boolean[n];
		for (int i = 0; i < n; i++) {
			if (code[i] > 0) {
				walk(i, 0);
			}
		}
		code = path = null;
		adjacency = null;
		used = null;
	}

	private void walk(int atom, int len) {
		path[len] = code[atom];
		setBits(len);
		if (len < edges) {
			used[atom] = true;
			for (int next : adjacency[atom]) {
				if (!used[next] && code[next] > 0) {
					walk(next, len + 1);
				}
			}
			used[atom] = false;
		}
	}

	private void setBits(int len) {
		long forward = 0xcbf29ce484222325L, backward = forward;
		for (int i = 0; i <= len; i++) {
			forward = (forward ^ path[i]) * 0x100000001b3L;
			backward = (backward ^ path[len - i]) * 0x100000001b3L;
		}
		long key = Math.min(forward, backward);
		int bits = fpInts * 32;
		for (int i = 0; i < ones; i++) {
			long x = key + (i + 1) * 0x9e3779b97f4a7c15L;
			x = (x ^ (x >>> 30)) * 0xbf58476d1ce4e5b9L;
			x = (x ^ (x >>> 27)) * 0x94d049bb133111ebL;
			int bit = (int) Long.remainderUnsigned(x ^ (x >>> 31), bits);
			fp[bit >>> 5] |= 1 << (bit & 31);
		}
	}
}
