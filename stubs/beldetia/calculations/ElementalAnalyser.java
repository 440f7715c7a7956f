// Stand-in for the vendor toolkit's ElementalAnalyser, written from its callers: formula and mass through CDK.
package beldetia.calculations;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import beldetia.struc.Molecule;

public class ElementalAnalyser {
	private static final Pattern ELEMENT = Pattern.compile("([A-Z][a-z]*)(\\d*)");
	private Molecule mol;

	public void setMolecule(Molecule mol) {
		this.mol = mol;
	}

	/** Hill formula, implicit hydrogens counted. */
	public String formula() {
		return mol.getFormula();
	}

	/** Hill formula with every count (1 too) zero-padded to minDigits, so that formulas sort, e.g. C00002H00006O00001. */
	public String formula(int minDigits) {
		String f = mol.getFormula();
		if (f == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		Matcher m = ELEMENT.matcher(f);
		while (m.find()) {
			String n = m.group(2).isEmpty() ? "1" : m.group(2);
			sb.append(m.group(1)).append("0".repeat(Math.max(0, minDigits - n.length()))).append(n);
		}
		return sb.toString();
	}

	/** Average molecular weight. */
	public Double mass() {
		return mol.getMass();
	}
}
