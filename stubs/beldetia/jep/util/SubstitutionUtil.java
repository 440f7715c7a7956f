// Stand-in for the vendor toolkit's SubstitutionUtil, written from its callers: swaps precomputed terms for property names.
package beldetia.jep.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.IntStream;

/**
 * Finds the sub-expressions (precomputed Chemical Terms) that occur in an expression, as whole
 * terms, longest first. The k-th distinct one found is written as {@code prefix + k} and is
 * {@code getUsedColumns()[k]}, its position in the sub-expression array.
 */
public class SubstitutionUtil {
	private String expression;
	private String[] subExpressions;
	private final List<Integer> used = new ArrayList<>();
	/** {start, end, k} of each replaced occurrence. */
	private final List<int[]> matches = new ArrayList<>();

	public void setExpression(String expression) {
		this.expression = expression;
	}

	public void setSubExpressions(String[] subExpressions) {
		this.subExpressions = subExpressions;
	}

	public void evaluate() {
		used.clear();
		matches.clear();
		int[] order = IntStream.range(0, subExpressions == null ? 0 : subExpressions.length)
				.filter(i -> subExpressions[i] != null && !subExpressions[i].isEmpty()).boxed()
				.sorted(Comparator.comparingInt(i -> -subExpressions[i].length())).mapToInt(i -> i).toArray();
		for (int p = 0; p < expression.length();) {
			int found = -1;
			for (int i = 0; found < 0 && i < order.length && (p == 0 || !ident(expression.charAt(p - 1))); i++) {
				int end = p + subExpressions[order[i]].length();
				if (expression.startsWith(subExpressions[order[i]], p)
						&& (end == expression.length() || !ident(expression.charAt(end)))) {
					found = order[i];
				}
			}
			if (found < 0) {
				p++;
				continue;
			}
			if (!used.contains(found)) {
				used.add(found);
			}
			matches.add(new int[] {p, p += subExpressions[found].length(), used.indexOf(found)});
		}
	}

	/** The expression with each found sub-expression replaced by {@code prefix + k}; null when none was found. */
	public String getModifiedExpression(String prefix) {
		if (matches.isEmpty()) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		int last = 0;
		for (int[] m : matches) {
			sb.append(expression, last, m[0]).append(prefix).append(m[2]);
			last = m[1];
		}
		return sb.append(expression.substring(last)).toString();
	}

	/** Positions in the sub-expression array of the substituted terms, in the order of their numbers. */
	public int[] getUsedColumns() {
		return used.stream().mapToInt(i -> i).toArray();
	}

	private static boolean ident(char c) {
		return Character.isLetterOrDigit(c) || c == '_';
	}
}
