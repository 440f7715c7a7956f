package beldetia.jchem.base.persist.search;

import beldetia.jchem.base.persist.PersistenceException;
import beldetia.jchem.db.cache.JChemCache;

/**
 * <em>This interface is not a public API</em><br>
 * Use {@link beldetia.jchem.base.persist.search.ScreenerCacheFactory} instead.
 */
public interface JChemCacheFactory {

    <T> JChemCache<T> createCache() throws PersistenceException;
}
