// Stand-in for the vendor toolkit's JChemSearchOptions, written from its callers: the database search's option bean.
package beldetia.sss.search;

import beldetia.sss.search.options.HaltOnErrorOption;
import beldetia.sss.search.options.HomologyTranslationOption;
import beldetia.sss.search.options.MarkushScreeningType;

import java.util.EnumSet;

/**
 * Options of a database search. Defaults: no result cap and no time limit (0), no non-hits,
 * built-in Tanimoto (null metric) with dissimilarity threshold 0.5 inclusive, absolute stereo
 * from the table (0), halt on error by default, cache registration on, Markush screening on
 * with both screening types.
 */
public class JChemSearchOptions extends MolSearchOptions {
	private int maxResultCount, absoluteStereo, formulaSearchType;
	private long maxTime;
	private boolean returnsNonHits, optimizeQueries, checkSpHyb, dissimilarityThresholdExcluded,
			undefinedRAtomMatchingGroup, cacheRegistrationNeeded = true, markushScreeningEnabled = true;
	private float dissimilarityThreshold = 0.5f;
	private String dissimilarityMetric, dissimilarityMetricParameters, formulaSearchQuery,
			descriptorName, descriptorConfig;
	private MatchCountOptions matchCountOptions;
	private HaltOnErrorOption haltOnError = HaltOnErrorOption.DEFAULT;
	private HomologyTranslationOption homologyBroadTranslation = HomologyTranslationOption.NONE,
			homologyNarrowTranslation = HomologyTranslationOption.NONE;
	private EnumSet<MarkushScreeningType> markushScreeningTypes = EnumSet.allOf(MarkushScreeningType.class);

	public JChemSearchOptions(int searchType) {
		super(searchType);
	}

	/** Copies every value into the target; the database options too when it is a JChemSearchOptions. */
	@Override
	public void clonecopy(MolSearchOptions target) {
		super.clonecopy(target);
		if (target instanceof JChemSearchOptions t) {
			t.maxResultCount = maxResultCount;
			t.absoluteStereo = absoluteStereo;
			t.formulaSearchType = formulaSearchType;
			t.maxTime = maxTime;
			t.returnsNonHits = returnsNonHits;
			t.optimizeQueries = optimizeQueries;
			t.checkSpHyb = checkSpHyb;
			t.dissimilarityThresholdExcluded = dissimilarityThresholdExcluded;
			t.undefinedRAtomMatchingGroup = undefinedRAtomMatchingGroup;
			t.cacheRegistrationNeeded = cacheRegistrationNeeded;
			t.markushScreeningEnabled = markushScreeningEnabled;
			t.dissimilarityThreshold = dissimilarityThreshold;
			t.dissimilarityMetric = dissimilarityMetric;
			t.dissimilarityMetricParameters = dissimilarityMetricParameters;
			t.formulaSearchQuery = formulaSearchQuery;
			t.descriptorName = descriptorName;
			t.descriptorConfig = descriptorConfig;
			t.matchCountOptions = matchCountOptions;
			t.haltOnError = haltOnError;
			t.homologyBroadTranslation = homologyBroadTranslation;
			t.homologyNarrowTranslation = homologyNarrowTranslation;
			t.markushScreeningTypes = EnumSet.copyOf(markushScreeningTypes);
		}
	}

	/** 0 = unlimited. */
	public int getMaxResultCount() { return maxResultCount; }
	public void setMaxResultCount(int n) { maxResultCount = n; dirty = true; }
	/** In milliseconds; 0 or less = unlimited. */
	public long getMaxTime() { return maxTime; }
	public void setMaxTime(long ms) { maxTime = ms; dirty = true; }
	public boolean isReturnsNonHits() { return returnsNonHits; }
	public void setReturnsNonHits(boolean b) { returnsNonHits = b; dirty = true; }
	public boolean isOptimizeQueries() { return optimizeQueries; }
	public void setOptimizeQueries(boolean b) { optimizeQueries = b; dirty = true; }
	public boolean getCheckSpHyb() { return checkSpHyb; }
	public void setCheckSpHyb(boolean b) { checkSpHyb = b; dirty = true; }
	/** null = the built-in Tanimoto. */
	public String getDissimilarityMetric() { return dissimilarityMetric; }
	public void setDissimilarityMetric(String m) { dissimilarityMetric = m; dirty = true; }
	public String getDissimilarityMetricParameters() { return dissimilarityMetricParameters; }
	public void setDissimilarityMetricParameters(String p) { dissimilarityMetricParameters = p; dirty = true; }
	public float getDissimilarityThreshold() { return dissimilarityThreshold; }
	public void setDissimilarityThreshold(float t) { dissimilarityThreshold = t; dirty = true; }
	/** true: a hit needs a dissimilarity below the threshold, not equal to it. */
	public boolean isDissimilarityThresholdExcluded() { return dissimilarityThresholdExcluded; }
	public void setDissimilarityThresholdExcluded(boolean b) { dissimilarityThresholdExcluded = b; dirty = true; }
	/** 2 absolute, 1 relative, other values: from the table. */
	public int getAbsoluteStereo() { return absoluteStereo; }
	public void setAbsoluteStereo(int a) { absoluteStereo = a; dirty = true; }
	/** 0 = no formula filter. */
	public int getFormulaSearchType() { return formulaSearchType; }
	public void setFormulaSearchType(int t) { formulaSearchType = t; dirty = true; }
	public String getFormulaSearchQuery() { return formulaSearchQuery; }
	public void setFormulaSearchQuery(String q) { formulaSearchQuery = q; dirty = true; }
	public boolean isUndefinedRAtomMatchingGroup() { return undefinedRAtomMatchingGroup; }
	public void setUndefinedRAtomMatchingGroup(boolean b) { undefinedRAtomMatchingGroup = b; dirty = true; }
	/** null = no match count filter. */
	public MatchCountOptions getMatchCountOptions() { return matchCountOptions; }
	public void setMatchCountOptions(MatchCountOptions o) { matchCountOptions = o; dirty = true; }
	public HaltOnErrorOption getHaltOnError() { return haltOnError; }
	public void setHaltOnError(HaltOnErrorOption o) { haltOnError = o; dirty = true; }
	public boolean isCacheRegistrationNeeded() { return cacheRegistrationNeeded; }
	public void setCacheRegistrationNeeded(boolean b) { cacheRegistrationNeeded = b; dirty = true; }
	/** Molecular descriptor of a descriptor similarity search; null = fingerprint similarity. */
	public String getDescriptorName() { return descriptorName; }
	public void setDescriptorName(String n) { descriptorName = n; dirty = true; }
	public String getDescriptorConfig() { return descriptorConfig; }
	public void setDescriptorConfig(String c) { descriptorConfig = c; dirty = true; }
	public HomologyTranslationOption getHomologyBroadTranslation() { return homologyBroadTranslation; }
	public void setHomologyBroadTranslation(HomologyTranslationOption o) { homologyBroadTranslation = o; dirty = true; }
	public HomologyTranslationOption getHomologyNarrowTranslation() { return homologyNarrowTranslation; }
	public void setHomologyNarrowTranslation(HomologyTranslationOption o) { homologyNarrowTranslation = o; dirty = true; }
	public boolean isMarkushScreeningEnabled() { return markushScreeningEnabled; }
	public void setMarkushScreeningEnabled(boolean b) { markushScreeningEnabled = b; dirty = true; }
	public boolean getMarkushScreeningType(MarkushScreeningType t) { return markushScreeningTypes.contains(t); }
	public void setMarkushScreeningType(MarkushScreeningType t, boolean on) {
		if (on) markushScreeningTypes.add(t); else markushScreeningTypes.remove(t);
		dirty = true;
	}
}
