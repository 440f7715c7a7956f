package beldetia.jchem.base.persist;

import beldetia.util.standardizer.StandardizerUtil;

public interface PersistenceConstants {

	/**
	 * Takes its value from StandardizerUtil, so both names always refer to the same default
	 * configuration.
	 */
	public static final String DEFAULT_STANDARDIZER_CONFIG = StandardizerUtil.DEFAULT_STANDARDIZER_CONFIG;

}
