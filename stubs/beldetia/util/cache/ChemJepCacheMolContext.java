// Stand-in for the vendor toolkit's ChemJepCacheMolContext, written from its callers: a pool of compiled expressions.
package beldetia.util.cache;

import beldetia.jep.ChemJEP;
import beldetia.jep.Evaluator;
import beldetia.jep.context.MolContext;
import beldetia.nfunk.jep.ParseException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ChemJepCacheMolContext {
	private static final Map<String, ChemJEP> POOL = new ConcurrentHashMap<>();

	/** A pooled or newly compiled expression; give it back with {@link #recycleChemJep}. */
	public static ChemJEP getCreateChemJep(String expression) throws ParseException {
		ChemJEP jep = POOL.remove(expression);
		return jep != null ? jep : new Evaluator(null, null).compile(expression, MolContext.class);
	}

	public static void recycleChemJep(String expression, ChemJEP jep) {
		POOL.put(expression, jep);
	}
}
