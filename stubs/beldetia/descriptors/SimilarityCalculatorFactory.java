// Stand-in for the vendor toolkit's SimilarityCalculatorFactory, written from its callers: MetricsType metrics on int[] bit words.
package beldetia.descriptors;

import java.text.ParseException;

public class SimilarityCalculatorFactory {
	/** Between the metric name and its parameters, and between the parameters (',' also does). */
	public static final String SEPARATOR = ";";

	/**
	 * A calculator over the words [from, to) of int[] fingerprints.
	 * @param metricAndParams a {@link MetricsType} user metric (case ignored); Tversky may be followed by
	 *        its two weights, query then target (default 0.5 each), e.g. "Tversky;0.9;0.1" ("name=" before a number is allowed)
	 * @throws SimilarityException on an unknown metric
	 * @throws ParseException on parameters that are not numbers or not Tversky's two
	 */
	public static SimilarityCalculator<int[]> create(String metricAndParams, int from, int to)
			throws ParseException, SimilarityException {
		String[] p = metricAndParams.split("[" + SEPARATOR + ",]");
		MetricsType m = MetricsType.of(p[0]);
		if (m == null) {
			throw new SimilarityException("Unknown dissimilarity metric: " + p[0]);
		}
		float[] w = {0.5f, 0.5f};
		if (p.length > 1) {
			if (m != MetricsType.Tversky || p.length != 3) {
				throw new ParseException("Bad metric parameters: " + metricAndParams, 0);
			}
			try {
				for (int i = 0; i < 2; i++) {
					w[i] = Float.parseFloat(p[i + 1].substring(p[i + 1].indexOf('=') + 1).trim());
				}
			} catch (NumberFormatException e) {
				throw new ParseException("Bad metric parameters: " + metricAndParams, 0);
			}
		}
		return new SimilarityCalculator<>() {
			private int[] q;

			@Override
			public void setQueryFingerprint(int[] query) throws SimilarityException {
				q = check(query, to);
			}

			@Override
			public float getDissimilarity(int[] t) throws SimilarityException {
				check(t, to);
				int a = 0, b = 0, c = 0;
				for (int i = from; i < to; i++) {
					a += Integer.bitCount(q[i] & t[i]);
					b += Integer.bitCount(q[i] & ~t[i]);
					c += Integer.bitCount(~q[i] & t[i]);
				}
				return m.dissimilarity(a, b, c, 32 * (to - from), w);
			}
		};
	}

	private static int[] check(int[] fp, int to) throws SimilarityException {
		if (fp.length < to) {
			throw new SimilarityException("Fingerprint of " + fp.length + " ints, " + to + " needed");
		}
		return fp;
	}
}
