// Stand-in for the vendor toolkit's MolSearchOptions, written from its callers: the matcher's option bean.
package beldetia.sss.search;

/**
 * Options of one atom-by-atom search. Search types: 0 no screen, 1 screen only, 2 substructure,
 * 3 similarity, 4 full, 5 duplicate, 6 superstructure, 7 full fragment. Tautomer search: 0 off,
 * 1 and 3 on, 2 default. Every setter marks the options dirty.
 */
public class MolSearchOptions {
	int searchType, tautomerSearch = 2, vagueBondLevel = 1, implicitHMatching;
	boolean exactQueryAtomMatching, exactBondMatching, hitIncludesRNodes, queryAbsoluteStereo,
			targetAbsoluteStereo, markushEnabled, dirty = true;
	String chemTermsFilter, chemTermsFilterConfig;

	public MolSearchOptions(int searchType) {
		this.searchType = searchType;
	}

	/** Copies every value into the target, which becomes dirty. */
	public void clonecopy(MolSearchOptions t) {
		t.searchType = searchType;
		t.tautomerSearch = tautomerSearch;
		t.vagueBondLevel = vagueBondLevel;
		t.implicitHMatching = implicitHMatching;
		t.exactQueryAtomMatching = exactQueryAtomMatching;
		t.exactBondMatching = exactBondMatching;
		t.hitIncludesRNodes = hitIncludesRNodes;
		t.queryAbsoluteStereo = queryAbsoluteStereo;
		t.targetAbsoluteStereo = targetAbsoluteStereo;
		t.markushEnabled = markushEnabled;
		t.chemTermsFilter = chemTermsFilter;
		t.chemTermsFilterConfig = chemTermsFilterConfig;
		t.dirty = true;
	}

	public boolean isDirty() { return dirty; }
	public void setDirty(boolean d) { dirty = d; }

	public int getSearchType() { return searchType; }
	public void setSearchType(int t) { searchType = t; dirty = true; }
	public int getTautomerSearch() { return tautomerSearch; }
	public void setTautomerSearch(int t) { tautomerSearch = t; dirty = true; }
	public int getVagueBondLevel() { return vagueBondLevel; }
	public void setVagueBondLevel(int l) { vagueBondLevel = l; dirty = true; }
	/** 0 default, 1, 2, 3: how query implicit hydrogens are matched. */
	public int getImplicitHMatching() { return implicitHMatching; }
	public void setImplicitHMatching(int m) { implicitHMatching = m; dirty = true; }
	public boolean isExactQueryAtomMatching() { return exactQueryAtomMatching; }
	public void setExactQueryAtomMatching(boolean b) { exactQueryAtomMatching = b; dirty = true; }
	public boolean isExactBondMatching() { return exactBondMatching; }
	public void setExactBondMatching(boolean b) { exactBondMatching = b; dirty = true; }
	public boolean isHitIncludesRNodes() { return hitIncludesRNodes; }
	public void setHitIncludesRNodes(boolean b) { hitIncludesRNodes = b; dirty = true; }
	public boolean isQueryAbsoluteStereo() { return queryAbsoluteStereo; }
	public void setQueryAbsoluteStereo(boolean b) { queryAbsoluteStereo = b; dirty = true; }
	public boolean isTargetAbsoluteStereo() { return targetAbsoluteStereo; }
	public void setTargetAbsoluteStereo(boolean b) { targetAbsoluteStereo = b; dirty = true; }
	public boolean isMarkushEnabled() { return markushEnabled; }
	public void setMarkushEnabled(boolean b) { markushEnabled = b; dirty = true; }
	public String getChemTermsFilter() { return chemTermsFilter; }
	public void setChemTermsFilter(String f) { chemTermsFilter = f; dirty = true; }
	public String getChemTermsFilterConfig() { return chemTermsFilterConfig; }
	public void setChemTermsFilterConfig(String c) { chemTermsFilterConfig = c; dirty = true; }
}
