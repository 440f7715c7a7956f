// Stand-in for the vendor toolkit's StandardizerUtil, written from its callers.
package beldetia.util.standardizer;

import beldetia.standardizer.Standardizer;

public class StandardizerUtil {
	public static final String DEFAULT_STANDARDIZER_CONFIG = "aromatize..removeexplicith";

	/** The standardizer itself, for the Chemical Terms evaluator. */
	public static Standardizer getJEPWrapper(Standardizer std) {
		return std;
	}
}
