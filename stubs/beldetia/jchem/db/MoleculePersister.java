// Stand-in for the vendor toolkit's MoleculePersister, written from its callers: stores molecules as CDK SMILES/SMARTS and hashes them.
package beldetia.jchem.db;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.jchem.base.persist.StructureCollectionType;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.graph.GraphUtil;
import org.openscience.cdk.graph.invariant.Canon;
import org.openscience.cdk.hash.HashGeneratorMaker;
import org.openscience.cdk.hash.MoleculeHashGenerator;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.isomorphism.matchers.IQueryAtom;
import org.openscience.cdk.isomorphism.matchers.IQueryAtomContainer;
import org.openscience.cdk.isomorphism.matchers.QueryAtomContainer;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smarts.Smarts;
import org.openscience.cdk.smiles.SmiFlavor;
import org.openscience.cdk.smiles.SmilesGenerator;

import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.function.ToIntFunction;

/**
 * The stored text form of a structure: unique SMILES with stereo, isotopes and aromatic symbols
 * (so a standardized molecule reads back with the same aromaticity), reaction SMILES (in input
 * order) for reactions, and SMARTS for query molecules (flag SMILES_CONTAINS_SMARTS). The CHIRAL
 * flag carries the absolute stereo flag of the molecule.
 */
public class MoleculePersister {
	private static final MoleculeHashGenerator HASH = new HashGeneratorMaker().depth(16).elemental().charged()
			.isotopic().molecular();
	private static final int FLAVOR = SmiFlavor.Stereo | SmiFlavor.AtomicMass | SmiFlavor.UseAromaticSymbols;
	private final Molecule mol;
	private final String text;
	private final StructureFlags flags;

	public MoleculePersister(Molecule mol) {
		this.mol = mol;
		StructureFlags f = mol.isAbsStereo() ? StructureFlags.EMPTY.add(StructureFlags.Flag.CHIRAL) : StructureFlags.EMPTY;
		String s;
		try {
			if (mol instanceof RxnMolecule r) {
				s = new SmilesGenerator(FLAVOR | SmiFlavor.AtomAtomMap).create(r.getReaction());
			} else if (isQuery(mol.getAtomContainer())) {
				s = Smarts.generate(mol.getAtomContainer());
				f = f.add(StructureFlags.Flag.SMILES_CONTAINS_SMARTS);
			} else {
				s = smiles(mol.getAtomContainer());
			}
		} catch (CDKException | CloneNotSupportedException | RuntimeException e) {
			s = null;
		}
		text = s;
		flags = f;
	}

	/** Reads a stored SMILES (a reaction when it has '>'), or SMARTS when the flags say so. */
	public MoleculePersister(String smiles, StructureFlags flags) throws IOException {
		this.text = smiles;
		this.flags = flags == null ? StructureFlags.EMPTY : flags;
		if (this.flags.isSmilesContainsSmarts()) {
			QueryAtomContainer q = new QueryAtomContainer(SilentChemObjectBuilder.getInstance());
			if (!Smarts.parse(q, smiles)) {
				throw new MolFormatException("Bad SMARTS \"" + smiles + "\": " + Smarts.getLastErrorMesg());
			}
			mol = new Molecule(q);
		} else {
			mol = MolImporter.importMol(smiles);
		}
		mol.setAbsStereo(this.flags.isChiral());
	}

	/**
	 * CDK writes canonical SMILES with stereo only through InChI (not on the classpath), so the
	 * atoms are put in CDK's canonical order (isotopes included) and written in that order. Some
	 * symmetric stereo cases can still come out in two spellings.
	 */
	private static String smiles(IAtomContainer c) throws CDKException, CloneNotSupportedException {
		int n = c.getAtomCount();
		int[][] g = GraphUtil.toAdjList(c);
		long[] inv = Canon.basicInvariants(c, g);
		for (int i = 0; i < n; i++) {
			Integer m = c.getAtom(i).getMassNumber();
			inv[i] = inv[i] * 257 + (m == null ? 0 : m);
		}
		long[] label = Canon.label(c, g, inv);
		Integer[] byLabel = new Integer[n];
		for (int i = 0; i < n; i++) {
			byLabel[i] = i;
		}
		Arrays.sort(byLabel, Comparator.comparingLong(i -> label[i]));
		IAtomContainer k = c.clone();
		IAtom[] atoms = new IAtom[n];
		int[] pos = new int[n];
		for (int i = 0; i < n; i++) {
			atoms[i] = k.getAtom(byLabel[i]);
			pos[byLabel[i]] = i;
		}
		IBond[] bonds = new IBond[k.getBondCount()];
		for (int i = 0; i < bonds.length; i++) {
			bonds[i] = k.getBond(i);
		}
		ToIntFunction<IBond> lo = b -> Math.min(pos[k.indexOf(b.getBegin())], pos[k.indexOf(b.getEnd())]);
		ToIntFunction<IBond> hi = b -> Math.max(pos[k.indexOf(b.getBegin())], pos[k.indexOf(b.getEnd())]);
		Arrays.sort(bonds, Comparator.comparingInt(lo).thenComparingInt(hi));
		k.setAtoms(atoms);
		k.setBonds(bonds);
		return new SmilesGenerator(FLAVOR).create(k);
	}

	/** The stored text; null when CDK cannot write the molecule. */
	public String getStringRepresentation() {
		return text;
	}

	public StructureFlags getFlags() {
		return flags;
	}

	public Molecule getMol() {
		return mol;
	}

	/**
	 * The CDK molecular hash (elements, charges, isotopes) folded to an int; for reactions the
	 * reactant and product hashes are combined. Stereo is left out: the hash screens full and
	 * duplicate searches, where a query without stereo may match a target with it.
	 */
	public static int getHashCode(Molecule mol, StructureCollectionType type) {
		long h;
		if (mol instanceof RxnMolecule r) {
			long re = 0, pr = 0;
			for (IAtomContainer c : r.getReaction().getReactants().atomContainers()) {
				re += hash(c);
			}
			for (IAtomContainer c : r.getReaction().getProducts().atomContainers()) {
				pr += hash(c);
			}
			h = re * 31 + pr;
		} else {
			h = hash(mol.getAtomContainer());
		}
		return (int) (h ^ h >>> 32);
	}

	private static long hash(IAtomContainer c) {
		if (isQuery(c)) {
			return Smarts.generate(c).hashCode();
		}
		return HASH.generate(c);
	}

	/** Whether the duplicate-search query is fingerprinted as its must-fragment only: never. */
	public static boolean hasOnlyMustFragmentForScreen(int tableType) {
		return false;
	}

	private static boolean isQuery(IAtomContainer c) {
		if (c instanceof IQueryAtomContainer) {
			return true;
		}
		for (IAtom a : c.atoms()) {
			if (a instanceof IQueryAtom) {
				return true;
			}
		}
		return false;
	}
}
