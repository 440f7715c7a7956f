// Stand-in for the vendor toolkit's MetricsType, written from its callers: dissimilarity metrics of bit fingerprints.
package beldetia.descriptors;

import java.util.Arrays;

/**
 * Dissimilarity metrics of bit fingerprints, each 1 - a similarity. {@link #getSimpleParamString()}
 * is "parameter count:names:ranges:defaults:default threshold:help". The last value is not a user metric.
 */
public enum MetricsType {
	/** 1 - shared / (shared + query only + target only). */
	Tanimoto("0:-:-:-:0.5:Tanimoto; no parameters"),
	/** 1 - shared / (shared + wq * query only + wt * target only). */
	Tversky("2:query weight,target weight:0-1,0-1:0.5,0.5:0.5:Tversky; weights of the bits set only in the query and only in the target"),
	/** sqrt(differing bits / all bits). */
	Euclidean("0:-:-:-:0.5:Euclidean distance scaled by the bit count; no parameters"),
	/** Not a user metric. */
	Undefined("0:-:-:-:1:not a metric");

	private final String params;

	MetricsType(String params) {
		this.params = params;
	}

	public String getSimpleParamString() {
		return params;
	}

	/** The user metrics: all values but the last. */
	static MetricsType[] metrics() {
		return Arrays.copyOf(values(), values().length - 1);
	}

	/** The user metric of that name (case ignored), or null. */
	static MetricsType of(String name) {
		for (MetricsType m : metrics()) {
			if (m.name().equalsIgnoreCase(name.trim())) {
				return m;
			}
		}
		return null;
	}

	/** From the counts of bits set in both (a), only the query (b), only the target (c), of n bits; w: the Tversky weights. */
	float dissimilarity(int a, int b, int c, int n, float[] w) {
		double s = switch (this) {
			case Tversky -> a + w[0] * b + w[1] * c == 0 ? 1 : a / (a + w[0] * b + w[1] * c);
			case Euclidean -> n == 0 ? 1 : 1 - Math.sqrt((double) (b + c) / n);
			default -> a + b + c == 0 ? 1 : (double) a / (a + b + c);
		};
		return (float) (1 - s);
	}
}
