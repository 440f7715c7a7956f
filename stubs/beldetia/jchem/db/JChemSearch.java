// Stand-in for the vendor toolkit's JChemSearch, written from its callers: the observer factory and the metrics description.
package beldetia.jchem.db;

import beldetia.jchem.db.status.observers.JCSObserver;

public class JChemSearch {

	public static JCSObserver createJCSObserver() {
		return new JCSObserver();
	}

	/** Dissimilarity metrics of a table type, parallel arrays by metric. */
	public static class DissimilarityMetrics {
		public String name;
		public int defaultMetricIndex;
		public String[] metricNames;
		public int[] numOfParam;
		public String[] paramNames;
		public String[] paramRanges;
		public String[] paramDefault;
		public float[] defaultDissimilarityMetricThresholds;
		public String[] paramHelp;
	}
}
