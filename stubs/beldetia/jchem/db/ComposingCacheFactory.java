// Stand-in for the vendor toolkit's ComposingCacheFactory, written from its callers: builds a table's pooled cache with its screener and updater.
package beldetia.jchem.db;

import beldetia.descriptors.MarkushDescriptorParameters;
import beldetia.jchem.base.persist.PersistenceException;
import beldetia.jchem.base.persist.cache.CacheUpdater;
import beldetia.jchem.base.persist.cache.CacheUpdaterType;
import beldetia.jchem.base.persist.impl.sql.search.SqlTargetCollection;
import beldetia.jchem.base.persist.search.JChemCacheFactory;
import beldetia.jchem.base.persist.search.ScreenerCache;
import beldetia.jchem.base.persist.search.ScreenerCacheFactory;
import beldetia.jchem.base.persist.search.TargetCollection;
import beldetia.jchem.base.persist.search.TargetCollectionMetaData;
import beldetia.jchem.base.search.GeneralScreenerImpl;
import beldetia.jchem.base.search.MarkushFPDataScreener;
import beldetia.jchem.db.cache.CachePool;
import beldetia.jchem.db.cache.JChemCache;
import beldetia.jchem.db.cache.PrivateCacheRegistrationUtil;
import beldetia.util.ConnectionHandler;

import java.util.Objects;

public class ComposingCacheFactory {

	/**
	 * The pooled cache of the table (key CachePool.getCacheHashKey(repository uuid, qualified name)); when
	 * there is none, or it was made for an earlier table of that name (another validity timestamp), one is
	 * made by cacheFactory, given a screener cache by screenerFactory and pooled.
	 */
	@SuppressWarnings("unchecked")
	public static <T> JChemCache<T> createCache(CachePool pool, ConnectionHandler ch, TargetCollectionMetaData meta,
			JChemCacheFactory cacheFactory, ScreenerCacheFactory screenerFactory) throws PersistenceException {
		String key = CachePool.getCacheHashKey(meta.getRepositoryMetaData().getRepositoryUUID(),
				meta.getQualifiedCollectionName());
		synchronized (pool) {
			JChemCache<T> cache = (JChemCache<T>) pool.getCache(key);
			if (cache == null || !Objects.equals(cache.getValidityTimestamp(), meta.getValidityTimestamp())) {
				cache = cacheFactory.createCache();
				cache.setScreenerCache(screenerFactory.createCache(cache));
				pool.putCache(key, cache);
			}
			return cache;
		}
	}

	/** Makes an empty cache with the CacheUpdater of the table's updater type and this process's cache id. */
	public static class DefaultJChemCacheFactory<T> implements JChemCacheFactory {

		private final ConnectionHandler ch;
		private final TargetCollectionMetaData meta;
		private final String[] markushDescriptorNames;
		private final JChemObserverImpl observer;

		/** The pool and the last argument are not used. */
		public DefaultJChemCacheFactory(CachePool pool, ConnectionHandler ch, TargetCollectionMetaData meta,
				String[] markushDescriptorNames, JChemObserverImpl observer, Object unused) {
			this.ch = ch;
			this.meta = meta;
			this.markushDescriptorNames = markushDescriptorNames;
			this.observer = observer;
		}

		@Override
		public <U> JChemCache<U> createCache() throws PersistenceException {
			CacheUpdaterType type = meta.getCacheUpdaterType();
			CacheUpdater updater = (type != null ? type : CacheUpdaterType.getDefaultType()).createCacheUpdater(
					ch, PrivateCacheRegistrationUtil.getCacheID(), meta.getQualifiedCollectionName(), observer);
			return new JChemCache<>(meta, updater, markushDescriptorNames);
		}
	}

	/**
	 * Makes the screener cache: GeneralScreenerImpl, or for Markush tables MarkushFPDataScreener (it keeps
	 * the descriptor data on the index entries, so it needs no capacity and no row-indexed array).
	 */
	public static class DefaultScreenerCacheFactory<T> implements ScreenerCacheFactory {

		private final TargetCollectionMetaData meta;

		/** The connection and the observer are not used. */
		public DefaultScreenerCacheFactory(ConnectionHandler ch, TargetCollectionMetaData meta, JChemObserverImpl observer) {
			this.meta = meta;
		}

		@Override
		@SuppressWarnings("unchecked")
		public <U> ScreenerCache<U> createCache(JChemCache<U> cache) {
			int capacity = SqlTargetCollection.DEFAULT_INITIAL_CACHE_CAPACITY;
			if (meta.getCollectionType().isMarkush()) {
				return (ScreenerCache<U>) new MarkushFPDataScreener((JChemCache<byte[][]>) (JChemCache<?>) cache, capacity,
						new MarkushDescriptorParameters[MarkushTableInfo.getMarkushDescriptorNames().length]);
			}
			return (ScreenerCache<U>) new GeneralScreenerImpl(
					(JChemCache<TargetCollection.StructureWithFlags>) (JChemCache<?>) cache, capacity);
		}
	}
}
