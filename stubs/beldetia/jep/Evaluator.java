// Stand-in for the vendor toolkit's Evaluator, written from its callers: a small expression compiler; CDK computes the functions.
package beldetia.jep;

import beldetia.jep.ChemJEP.Term;
import beldetia.nfunk.jep.ParseException;
import beldetia.struc.Molecule;
import java.util.Map;
import java.util.function.ToDoubleFunction;
import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;

/**
 * Compiles expressions such as {@code mass() > 100 && (ringCount() >= 1 || charge() != 0)}:
 * comparisons ({@code < <= > >= == !=}) of functions, numbers and molecule properties (a bare
 * name such as {@code detected_CT_column_0}), joined by {@code &&}, {@code ||}, {@code !} and
 * parentheses. A bare function or property gives its number. Functions: mass, atomCount (with
 * implicit hydrogens), heavyAtomCount, bondCount, ringCount (SSSR), aromaticAtomCount (atoms
 * flagged aromatic), charge (total formal charge).
 */
public class Evaluator {
	private static final Map<String, ToDoubleFunction<IAtomContainer>> FUNCTIONS = Map.of(
			"mass", c -> AtomContainerManipulator.getMass(c, AtomContainerManipulator.MolWeight),
			"atomCount", c -> c.getAtomCount() + AtomContainerManipulator.getImplicitHydrogenCount(c),
			"heavyAtomCount", c -> AtomContainerManipulator.getHeavyAtoms(c).size(),
			"bondCount", IAtomContainer::getBondCount,
			"ringCount", c -> Cycles.sssr(c).numberOfCycles(),
			"aromaticAtomCount", Evaluator::aromaticAtoms,
			"charge", AtomContainerManipulator::getTotalFormalCharge);

	private String s;
	private int pos;

	/** The configuration and the standardizer wrapper are not used. */
	public Evaluator(String config, Object jepWrapper) {
	}

	public synchronized ChemJEP compile(String expression, Class<?> contextClass) throws ParseException {
		s = expression;
		pos = 0;
		Term t = or();
		if (eat("") && pos < s.length()) {
			throw error();
		}
		return new ChemJEP(expression, t);
	}

	private static int aromaticAtoms(IAtomContainer c) {
		int n = 0;
		for (IAtom a : c.atoms()) {
			n += a.isAromatic() ? 1 : 0;
		}
		return n;
	}

	private ParseException error() {
		return new ParseException("Syntax error at position " + pos + " of: " + s);
	}

	private boolean eat(String token) {
		while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
			pos++;
		}
		if (s.startsWith(token, pos)) {
			pos += token.length();
			return true;
		}
		return false;
	}

	private Term or() throws ParseException {
		Term t = and();
		while (eat("||")) {
			Term l = t, r = and();
			t = m -> bool(l, m) || bool(r, m);
		}
		return t;
	}

	private Term and() throws ParseException {
		Term t = comparison();
		while (eat("&&")) {
			Term l = t, r = comparison();
			t = m -> bool(l, m) && bool(r, m);
		}
		return t;
	}

	private Term comparison() throws ParseException {
		Term l = atom();
		for (String op : new String[] {"<=", ">=", "==", "!=", "<", ">"}) {
			if (eat(op)) {
				Term r = atom();
				return m -> {
					int c = Double.compare(num(l, m), num(r, m));
					return switch (op) {
						case "<=" -> c <= 0;
						case ">=" -> c >= 0;
						case "==" -> c == 0;
						case "!=" -> c != 0;
						case "<" -> c < 0;
						default -> c > 0;
					};
				};
			}
		}
		return l;
	}

	private Term atom() throws ParseException {
		if (eat("(")) {
			Term t = or();
			if (!eat(")")) {
				throw error();
			}
			return t;
		}
		if (eat("!")) {
			Term t = atom();
			return m -> !bool(t, m);
		}
		int start = pos;
		if (s.startsWith("-", pos)) {
			pos++;
		}
		while (pos < s.length() && (Character.isLetterOrDigit(s.charAt(pos)) || "_.".indexOf(s.charAt(pos)) >= 0)) {
			pos++;
		}
		String name = s.substring(start, pos);
		if (name.isEmpty()) {
			throw error();
		}
		if (!Character.isLetter(name.charAt(0)) && name.charAt(0) != '_') {
			try {
				Double d = Double.valueOf(name);
				return m -> d;
			} catch (NumberFormatException e) {
				throw error();
			}
		}
		if (eat("(")) {
			ToDoubleFunction<IAtomContainer> f = FUNCTIONS.get(name);
			if (f == null || !eat(")")) {
				throw new ParseException("Unknown function: " + name);
			}
			return m -> f.applyAsDouble(m.getAtomContainer());
		}
		return m -> property(m.getPropertyObject(name), name);
	}

	private static Object property(Object v, String name) throws ParseException {
		if (v instanceof Number n) {
			return n.doubleValue();
		}
		if (v instanceof Boolean) {
			return v;
		}
		try {
			return Double.valueOf(String.valueOf(v));
		} catch (NumberFormatException e) {
			throw new ParseException("No numeric value for " + name + ": " + v);
		}
	}

	private static boolean bool(Term t, Molecule m) throws ParseException {
		if (t.eval(m) instanceof Boolean b) {
			return b;
		}
		throw new ParseException("A condition was expected");
	}

	private static double num(Term t, Molecule m) throws ParseException {
		if (t.eval(m) instanceof Double d) {
			return d;
		}
		throw new ParseException("A number was expected");
	}
}
