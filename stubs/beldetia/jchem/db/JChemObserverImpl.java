// Stand-in for the vendor toolkit's JChemObserverImpl, written from its callers: the no-op observer of cache lock points.
package beldetia.jchem.db;

import beldetia.jchem.base.persist.impl.sql.search.NavelObserver;

public class JChemObserverImpl extends NavelObserver {

	/** The argument is not used. */
	public static JChemObserverImpl create(Object unused) {
		return new JChemObserverImpl();
	}
}
