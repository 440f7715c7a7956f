package beldetia.jchem.base.search;

import beldetia.jchem.base.persist.PersistenceException;
import beldetia.jchem.base.persist.search.AutocalcCtValueFilter;
import beldetia.jchem.base.persist.search.TargetCollection;
import beldetia.jchem.base.persist.search.TargetCollectionMetaData;
import beldetia.jep.util.SubstitutionUtil;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class capable of handling chemical terms substitution into expressions.
 * Used during screening with autcalculated chemical terms in
 * filter expressions.
 */
public class CtSubstitution {
	/**
	 * Logs at FINER only.
	 */
	private static final Logger logger = Logger.getLogger(CtSubstitution.class.getName());

	/**
	 * Prefix given to the names of the auto-calculated columns substituted into the merged
	 * expression.
	 */
	public static final String SUBSTITUTED_CT_FIELD_PROPERY_PREFIX = "detected_CT_column_";
	private AutocalcCtValueFilter filter;
	
	private String mergedFilterExpression;

	/**
	 * Creates an instance of CtSubstitution and merges the auto-calculated
	 * chemical terms of the target collection into the filter expression.
	 * @param targetCollection the target collection
	 * @param filterExpression filter expression
	 * @throws PersistenceException
	 */
	public CtSubstitution(TargetCollection targetCollection,
			String filterExpression) throws PersistenceException {

		TargetCollectionMetaData meta = targetCollection.getMetaData();
		String[] expressions = meta.getAutoCalculatedChemicalTerms();

		// The collection's auto-calculated chemical terms are matched against the filter
		// expression.
		SubstitutionUtil su = merge(expressions, filterExpression);
		mergedFilterExpression = su.getModifiedExpression(SUBSTITUTED_CT_FIELD_PROPERY_PREFIX);
		if (logger.isLoggable(Level.FINER)) {
			logger.finer("mergedFilterExpression=" + mergedFilterExpression);
		}
		// A null merged expression leaves filter null. isEmpty() then returns true and
		// getAutcalcValue() returns null.
		if (mergedFilterExpression == null) {
			return;
		}
		// Only the columns the expression actually uses are passed on, so the filter reads just
		// those values.
		int[] indexesOfExpressionsToSubstitute = su
				.getUsedColumns();
		filter = targetCollection
				.createAutocalcCtValueFilter(indexesOfExpressionsToSubstitute);
	}

	public boolean isEmpty() {
		return filter == null;
	}

	private SubstitutionUtil merge(String[] expressions, String filterExpression) {
		SubstitutionUtil su = new SubstitutionUtil();
		// Both the expression and the sub-expressions must be set before evaluate().
		su.setExpression(filterExpression);
		su.setSubExpressions(expressions);
		su.evaluate();
		return su;
	}

	/**
	 * Returns null when there is nothing to substitute; callers must handle that.
	 */
	public List<Object> getAutcalcValue(int cdId) throws PersistenceException {
		if(isEmpty()){
			return null;
		}
		return filter.getCtValues(cdId);
	}

	public void close() throws PersistenceException {
		// Does nothing when no filter was created.
		if (filter != null) {
			filter.close();
		}
	}
	
	public String getMergedFilterExpression() {
		return mergedFilterExpression;
	}
}
