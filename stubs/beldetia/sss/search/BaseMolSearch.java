// Stand-in for the vendor toolkit's BaseMolSearch, written from its callers: atom-by-atom matching with CDK patterns.
package beldetia.sss.search;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.google.common.collect.Iterables;

import org.openscience.cdk.CDKConstants;
import org.openscience.cdk.ReactionRole;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.isomorphism.DfPattern;
import org.openscience.cdk.isomorphism.Mappings;
import org.openscience.cdk.isomorphism.Pattern;
import org.openscience.cdk.isomorphism.matchers.Expr;
import org.openscience.cdk.isomorphism.matchers.IQueryAtomContainer;
import org.openscience.cdk.isomorphism.matchers.QueryAtom;
import org.openscience.cdk.isomorphism.matchers.QueryAtomContainer;
import org.openscience.cdk.smarts.SmartsPattern;
import org.openscience.cdk.smiles.SmiFlavor;
import org.openscience.cdk.smiles.SmilesGenerator;

import beldetia.jep.ChemJEP;
import beldetia.jep.Evaluator;
import beldetia.jep.context.MolContext;
import beldetia.nfunk.jep.ParseException;
import beldetia.struc.Molecule;

/**
 * Search types (MolSearchOptions.getSearchType()): 0, 1, 2 substructure; 4 full and 5 duplicate: identical
 * (same canonical SMILES and isotopes, and a match when the query has stereo or isotopes; a SMARTS query:
 * same atom and bond counts and a match), for 5 also as many stereo elements as the query; 7 full fragment
 * (the matched atoms are whole fragments of the target); 6 superstructure (the target, a SMARTS too, is a
 * substructure of the query). Substructure atoms match by element and aromaticity, charge and isotope only
 * when the query atom has them, bonds by order or aromaticity, and stereo when given; the atoms of a
 * reaction query match atoms of the same role. A Chemical Terms filter of the options must also hold for
 * the target.
 */
public class BaseMolSearch {
	private final MolSearchOptions options;
	private Molecule query;
	private Molecule target;
	private Pattern pattern;
	private String querySmiles;
	private IAtomContainer preparedQuery;
	private String filter;
	private ChemJEP jep;

	public BaseMolSearch(MolSearchOptions options) throws SearchException {
		this.options = options;
	}

	public MolSearchOptions getSearchOptions() {
		return options;
	}

	public void setQuery(Molecule query) {
		this.query = query;
		pattern = null;
		querySmiles = null;
		preparedQuery = null;
	}

	public Molecule getQuery() {
		return query;
	}

	public void setTarget(Molecule target) {
		this.target = target;
	}

	/** Markush targets are not expanded here. */
	public void setOrigTargetMayBeMarkush(boolean markush) {
	}

	/** A single match cannot be interrupted; nothing to do. */
	public void stop() {
	}

	public boolean isMatching() throws SearchException {
		return count(true) > 0 && filter();
	}

	public boolean isMatchCountBetween(int low, boolean lowInclusive, int high, boolean highInclusive)
			throws SearchException {
		int n = count(false);
		return (lowInclusive ? n >= low : n > low) && (highInclusive ? n <= high : n < high) && filter();
	}

	/** relation: "<", "<=", ">", ">=", "!=" or "<>", else equality. */
	public boolean isMatchCountInRelation(String relation, int limit) throws SearchException {
		int n = count(false);
		return switch (relation.trim()) {
		case "<" -> n < limit;
		case "<=" -> n <= limit;
		case ">" -> n > limit;
		case ">=" -> n >= limit;
		case "!=", "<>" -> n != limit;
		default -> n == limit;
		} && filter();
	}

	/** Whether the target passes the Chemical Terms filter of the options (true without one). */
	private boolean filter() throws SearchException {
		String f = options.getChemTermsFilter();
		if (f == null || f.isBlank()) {
			return true;
		}
		try {
			if (!f.equals(filter)) {
				jep = new Evaluator(options.getChemTermsFilterConfig(), null).compile(f, MolContext.class);
				filter = f;
			}
			MolContext context = new MolContext();
			context.setMolecule(target);
			return jep.evaluate_boolean(context);
		} catch (ParseException e) {
			throw new SearchException("Cannot evaluate the Chemical Terms filter " + f, e);
		}
	}

	/** The number of unique matches (at most 1 when any is set, and for identity). */
	private int count(boolean any) throws SearchException {
		IAtomContainer q = query.getAtomContainer();
		IAtomContainer t = target.getAtomContainer();
		int type = options.getSearchType();
		try {
			if (type == 6) {
				if (target.isQuery() && preparedQuery == null && !query.isQuery()) {
					// a SMARTS target (query table) matches the query as SMARTS does; prepared on a copy
					preparedQuery = query.cloneMolecule().getAtomContainer();
					SmartsPattern.prepare(preparedQuery);
				}
				return query.isQuery() || !substructure(t).matches(target.isQuery() ? preparedQuery : q) ? 0 : 1;
			}
			if (type == 4 || type == 5) {
				if (!query.isQuery()) {
					if (querySmiles == null) {
						querySmiles = smiles(q);
					}
					if (!querySmiles.equals(smiles(t))
							|| type == 5 && Iterables.size(q.stereoElements()) != Iterables.size(t.stereoElements())) {
						return 0;
					}
					if (!query.isReaction() && !q.stereoElements().iterator().hasNext() && querySmiles.endsWith("[]")) {
						return 1;
					}
				} else if (q.getAtomCount() != t.getAtomCount() || q.getBondCount() != t.getBondCount()) {
					return 0;
				}
				any = true;
			}
			if (query.isQuery()) {
				SmartsPattern.prepare(t);
			}
			if (pattern == null) {
				pattern = substructure(q);
			}
			Mappings m = pattern.matchAll(t);
			if (type == 7) {
				int[] frag = fragments(t);
				m = m.filter(map -> coversFragments(map, frag));
			}
			return any ? (m.atLeast(1) ? 1 : 0) : m.uniqueAtoms().count();
		} catch (CDKException | RuntimeException e) {
			throw new SearchException("Cannot match the query with the target: " + e.getMessage(), e);
		}
	}

	private static Pattern substructure(IAtomContainer q) {
		if (q instanceof IQueryAtomContainer) {
			return DfPattern.findSubstructure(q);
		}
		QueryAtomContainer qc = QueryAtomContainer.create(q, Expr.Type.ALIPHATIC_ELEMENT, Expr.Type.AROMATIC_ELEMENT,
				Expr.Type.ISOTOPE, Expr.Type.ALIPHATIC_ORDER, Expr.Type.STEREOCHEMISTRY);
		for (int i = 0; i < q.getAtomCount(); i++) {
			Integer charge = q.getAtom(i).getFormalCharge();
			if (charge != null && charge != 0) {
				((QueryAtom) qc.getAtom(i)).getExpression().and(new Expr(Expr.Type.FORMAL_CHARGE, charge));
			}
			ReactionRole role = q.getAtom(i).getProperty(CDKConstants.REACTION_ROLE);
			if (role != null) {
				((QueryAtom) qc.getAtom(i)).getExpression().and(new Expr(Expr.Type.REACTION_ROLE, role.ordinal()));
			}
		}
		return DfPattern.findSubstructure(qc);
	}

	/**
	 * Canonical SMILES without stereo and isotopes (with them CDK would need cdk-inchi), followed by the
	 * sorted isotope labels, e.g. "[C13]".
	 */
	private static String smiles(IAtomContainer c) throws CDKException {
		List<String> isotopes = new ArrayList<>();
		for (IAtom a : c.atoms()) {
			if (a.getMassNumber() != null) {
				isotopes.add(a.getSymbol() + a.getMassNumber());
			}
		}
		Collections.sort(isotopes);
		return new SmilesGenerator(SmiFlavor.Canonical | SmiFlavor.UseAromaticSymbols).create(c) + isotopes;
	}

	/** The fragment number of each atom. */
	private static int[] fragments(IAtomContainer t) {
		int[] frag = new int[t.getAtomCount()];
		Arrays.fill(frag, -1);
		int n = 0;
		ArrayDeque<IAtom> todo = new ArrayDeque<>();
		for (int i = 0; i < frag.length; i++) {
			if (frag[i] < 0) {
				frag[i] = n;
				todo.add(t.getAtom(i));
				while (!todo.isEmpty()) {
					for (IAtom nb : t.getConnectedAtomsList(todo.poll())) {
						if (frag[nb.getIndex()] < 0) {
							frag[nb.getIndex()] = n;
							todo.add(nb);
						}
					}
				}
				n++;
			}
		}
		return frag;
	}

	/** Whether the mapped target atoms are exactly the atoms of the fragments they touch. */
	private static boolean coversFragments(int[] map, int[] frag) {
		Set<Integer> touched = new HashSet<>();
		for (int a : map) {
			touched.add(frag[a]);
		}
		int size = 0;
		for (int f : frag) {
			size += touched.contains(f) ? 1 : 0;
		}
		return size == map.length;
	}
}
