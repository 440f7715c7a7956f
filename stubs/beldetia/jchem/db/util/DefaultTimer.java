// Stand-in for the vendor toolkit's DefaultTimer, written from its callers: a search time limit.
package beldetia.jchem.db.util;

import beldetia.jchem.base.persist.search.MolSetSearch;
import beldetia.jchem.db.DatabaseSearchException;

public class DefaultTimer implements MolSetSearch.TimeoutChecker {

	private final long deadline;

	/** @param millis time allowed from construction; 0 (or less) means no limit */
	public DefaultTimer(long millis) {
		deadline = millis > 0 ? System.currentTimeMillis() + millis : Long.MAX_VALUE;
	}

	public void checkTimeout() throws DatabaseSearchException {
		if (System.currentTimeMillis() > deadline) {
			throw new DatabaseSearchException("Search time limit exceeded");
		}
	}
}
