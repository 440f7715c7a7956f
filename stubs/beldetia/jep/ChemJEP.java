// Stand-in for the vendor toolkit's ChemJEP, written from its callers: a compiled Chemical Terms expression.
package beldetia.jep;

import beldetia.jep.context.MolContext;
import beldetia.nfunk.jep.ParseException;
import beldetia.struc.Molecule;

/** An expression compiled by {@link Evaluator#compile}; immutable, so it may be shared. */
public class ChemJEP {
	/** A part of the parsed expression. */
	interface Term {
		Object eval(Molecule m) throws ParseException;
	}

	private final String expression;
	private final Term term;

	ChemJEP(String expression, Term term) {
		this.expression = expression;
		this.term = term;
	}

	/** @return a Double for a value, a Boolean for a condition */
	public Object evaluate(MolContext context) throws ParseException {
		return term.eval(context.getMolecule());
	}

	public boolean evaluate_boolean(MolContext context) throws ParseException {
		if (evaluate(context) instanceof Boolean b) {
			return b;
		}
		throw new ParseException("Not a condition: " + expression);
	}
}
