// Stand-in for the vendor toolkit's CachePool, written from its callers: the JVM's structure caches by table key.
package beldetia.jchem.db.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CachePool {

	private static final CachePool INSTANCE = new CachePool();
	private static final long MB = 1024L * 1024L;

	private final Map<String, JChemCache<?>> caches = new ConcurrentHashMap<>();
	private int maxCacheMB = -1;
	private int minNonCachedMB = -1;
	private double expirationHours;

	public static CachePool getInstance() {
		return INSTANCE;
	}

	/** "uuid.table", or the table alone without a repository uuid. */
	public static String getCacheHashKey(String repoUUID, String table) {
		return repoUUID == null ? table : repoUUID + "." + table;
	}

	/** The pooled cache, or null. */
	public JChemCache<?> getCache(String key) {
		return caches.get(key);
	}

	public void putCache(String key, JChemCache<?> cache) {
		caches.put(key, cache);
	}

	/** Limits in MB; -1 means no limit. */
	public void setMemSize(int maxCacheMB, int minNonCachedMB) {
		this.maxCacheMB = maxCacheMB;
		this.minNonCachedMB = minNonCachedMB;
	}

	/** Hours after which a cache registration not refreshed expires; 0 means the default. */
	public void setExpirationTime(double hours) {
		expirationHours = hours;
	}

	double getExpirationHours() {
		return expirationHours > 0 ? expirationHours : 24;
	}

	public long getTotalCacheSize() {
		long n = 0;
		for (JChemCache<?> c : caches.values()) {
			n += c.getSize();
		}
		return n;
	}

	/** True when the caches exceed the maximum or leave less free heap than the minimum. */
	boolean isOverLimit() {
		Runtime r = Runtime.getRuntime();
		long free = r.maxMemory() - r.totalMemory() + r.freeMemory();
		return maxCacheMB > 0 && getTotalCacheSize() > maxCacheMB * MB || minNonCachedMB > 0 && free < minNonCachedMB * MB;
	}
}
