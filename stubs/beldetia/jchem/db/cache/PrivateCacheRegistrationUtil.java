// Stand-in for the vendor toolkit's PrivateCacheRegistrationUtil, written from its callers: this JVM's cache id.
package beldetia.jchem.db.cache;

import beldetia.jchem.db.CacheRegistrationUtil;

public class PrivateCacheRegistrationUtil {

	private static final String CACHE_ID = CacheRegistrationUtil.generateRandomID();

	/** The cache id of this process, the same for all its caches. */
	public static String getCacheID() {
		return CACHE_ID;
	}
}
