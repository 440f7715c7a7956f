// Stand-in for the vendor toolkit's FormulaSearch, written from its callers: compares the element counts of two formulas (CDK parser).
package beldetia.sss.formula;

import java.util.HashMap;
import java.util.Map;
import org.openscience.cdk.interfaces.IIsotope;
import org.openscience.cdk.interfaces.IMolecularFormula;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.tools.manipulator.MolecularFormulaManipulator;

public class FormulaSearch {
	/** Search type: the target has the same element counts as the query. */
	public static final int EXACT = 1;
	/** Search type: the target has each element of the query, at least as often. */
	public static final int SUBFORMULA = 2;

	private Map<String, Integer> query;
	private Map<String, Integer> target;
	private int type;

	public void setQuery(String formula) {
		query = counts(formula);
	}

	/** @throws IllegalArgumentException unless EXACT or SUBFORMULA (0, off, is not passed by the callers) */
	public void setSearchType(int type) {
		if (type != EXACT && type != SUBFORMULA) {
			throw new IllegalArgumentException("Unknown formula search type: " + type);
		}
		this.type = type;
	}

	/** @param formula the target's formula; null never matches */
	public void setTarget(String formula) {
		target = formula == null ? null : counts(formula);
	}

	public boolean isMatching() {
		if (target == null) {
			return false;
		}
		return type == EXACT ? target.equals(query)
				: query.entrySet().stream().allMatch(e -> target.getOrDefault(e.getKey(), 0) >= e.getValue());
	}

	/** @throws IllegalArgumentException when CDK cannot parse the formula (spaces are left out) */
	private static Map<String, Integer> counts(String formula) {
		IMolecularFormula f = MolecularFormulaManipulator.getMolecularFormula(formula.replaceAll("\\s", ""),
				SilentChemObjectBuilder.getInstance());
		if (f == null) {
			throw new IllegalArgumentException("Bad formula: " + formula);
		}
		Map<String, Integer> m = new HashMap<>();
		for (IIsotope i : f.isotopes()) {
			m.merge(i.getSymbol(), f.getIsotopeCount(i), Integer::sum);
		}
		return m;
	}
}
