// Stand-in for the vendor toolkit's MatchCountOptions, written from its callers: a plain value holder.
package beldetia.sss.search;

/**
 * Match count filter. A null relation means a plain match; mode 0 tests that the count lies
 * between the two limits, any other mode compares it with the hit limit through the relation.
 */
public class MatchCountOptions {
	private String relation;
	private int mode, lowLimit, highLimit, hitLimit;
	private boolean lowInclusive, highInclusive, includesZero;

	public String getMatchCountRelation() { return relation; }
	public void setMatchCountRelation(String r) { relation = r; }
	public int getMode() { return mode; }
	public void setMode(int m) { mode = m; }
	public int getMatchCountLowLimit() { return lowLimit; }
	public void setMatchCountLowLimit(int l) { lowLimit = l; }
	public boolean isMatchCountLowLimitInclusive() { return lowInclusive; }
	public void setMatchCountLowLimitInclusive(boolean b) { lowInclusive = b; }
	public int getMatchCountHighLimit() { return highLimit; }
	public void setMatchCountHighLimit(int l) { highLimit = l; }
	public boolean isMatchCountHighLimitInclusive() { return highInclusive; }
	public void setMatchCountHighLimitInclusive(boolean b) { highInclusive = b; }
	public int getMatchCounthitLimit() { return hitLimit; }
	public void setMatchCounthitLimit(int l) { hitLimit = l; }
	public boolean isMatchCountIncludesZero() { return includesZero; }
	public void setMatchCountIncludesZero(boolean b) { includesZero = b; }
}
