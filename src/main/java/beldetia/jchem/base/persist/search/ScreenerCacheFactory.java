package beldetia.jchem.base.persist.search;

import beldetia.jchem.base.persist.PersistenceException;
import beldetia.jchem.db.cache.JChemCache;

/**
 * <em>This interface is not a public API</em><br>
 * Responsibilities of this class:<br>
 * 1) Keep connection with the DB in order to look up the cache column definition table <br>
 * and to load the cache when needed.<br>
 * <br>
 * 2) Create cache instance /with initial size/<br>
 */
public interface ScreenerCacheFactory {

    /**
     * Creates an appropriate instance of ScreenerCache for the given cache type.
     * Returned cache is ready to be populated with data.
     * @param cache the JChemCache instance
     * @return ScreenerCache instance for the cache type described in JChemCache
     * @throws PersistenceException if creating new ScreenerCache for the table described in JChemCache instance causes any problems.
     */
    <T> ScreenerCache<T> createCache(JChemCache<T> cache) throws PersistenceException;
}
