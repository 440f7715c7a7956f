// Stand-in for the vendor toolkit's Molecule, written from its callers: wraps a CDK IAtomContainer.
package beldetia.struc;

import java.io.IOException;

import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IMolecularFormula;
import org.openscience.cdk.isomorphism.matchers.IQueryAtomContainer;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.tools.manipulator.MolecularFormulaManipulator;

import beldetia.formats.MolExporter;

public class Molecule implements Cloneable {
	IAtomContainer c;
	private String inputFormat;
	private boolean absStereo;

	public Molecule() {
		this(SilentChemObjectBuilder.getInstance().newAtomContainer());
	}

	public Molecule(IAtomContainer c) {
		this.c = c;
	}

	/** The CDK container, never null. */
	public IAtomContainer getAtomContainer() {
		return c;
	}

	public String getName() {
		return c.getTitle();
	}

	public void setName(String name) {
		c.setTitle(name);
	}

	public String getProperty(String key) {
		Object o = c.getProperty(key);
		return o == null ? null : o.toString();
	}

	public void setProperty(String key, String value) {
		setPropertyObject(key, value);
	}

	public Object getPropertyObject(String key) {
		return c.getProperty(key);
	}

	public void setPropertyObject(String key, Object value) {
		if (value == null) {
			c.removeProperty(key);
		} else {
			c.setProperty(key, value);
		}
	}

	public int getAtomCount() {
		return c.getAtomCount();
	}

	public int getBondCount() {
		return c.getBondCount();
	}

	public MolAtom getAtom(int i) {
		return new MolAtom(c.getAtom(i));
	}

	public MolBond getBond(int i) {
		return new MolBond(c.getBond(i));
	}

	public void add(MolBond b) {
		c.addBond(b.b);
	}

	public void removeBond(int i) {
		c.removeBond(i);
	}

	/** Does nothing: no information is cached. */
	public void clearCachedInfo(int what) {
	}

	public boolean isQuery() {
		return c instanceof IQueryAtomContainer;
	}

	public boolean isReaction() {
		return false;
	}

	public boolean isAbsStereo() {
		return absStereo;
	}

	public void setAbsStereo(boolean absStereo) {
		this.absStereo = absStereo;
	}

	/** "mol", "rxn", "smiles", "cxsmiles" or "smarts", as set by the importer; null if built in memory. */
	public String getInputFormat() {
		return inputFormat;
	}

	public void setInputFormat(String inputFormat) {
		this.inputFormat = inputFormat;
	}

	/** The molecule in a MolExporter format (SMILES when null). */
	public String toFormat(String fmt) {
		try {
			return MolExporter.exportToFormat(this, fmt == null ? "smiles" : fmt);
		} catch (IOException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	private IMolecularFormula formula() {
		if (isQuery()) {
			return null;
		}
		IMolecularFormula f = MolecularFormulaManipulator.getMolecularFormula(c);
		f.setCharge(null);
		return f;
	}

	/** Hill formula with implicit hydrogens and no charge; null for a query. */
	public String getFormula() {
		IMolecularFormula f = formula();
		return f == null ? null : MolecularFormulaManipulator.getString(f);
	}

	/** Average molecular weight; null for a query. */
	public Double getMass() {
		IMolecularFormula f = formula();
		return f == null ? null : MolecularFormulaManipulator.getMass(f, MolecularFormulaManipulator.MolWeight);
	}

	@Override
	public Object clone() {
		return cloneMolecule();
	}

	/** A deep copy. */
	public Molecule cloneMolecule() {
		try {
			Molecule m = (Molecule) super.clone();
			m.c = c.clone();
			return m;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
