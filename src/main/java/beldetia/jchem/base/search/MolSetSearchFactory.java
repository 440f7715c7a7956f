package beldetia.jchem.base.search;

import beldetia.jchem.base.persist.PersistenceException;
import beldetia.jchem.base.persist.PersistenceObjectFactory;
import beldetia.jchem.base.persist.impl.CachedTargetCollectionMetaData;
import beldetia.jchem.base.persist.impl.sql.search.SqlTargetCollection;
import beldetia.jchem.base.persist.search.MolSetSearch;
import beldetia.jchem.base.persist.search.TargetCollectionMetaData;
import beldetia.jchem.db.ComposingCacheFactory;
import beldetia.jchem.db.DatabaseSearchException;
import beldetia.jchem.db.JChemObserverImpl;
import beldetia.jchem.db.JChemSearch;
import beldetia.jchem.db.MarkushTableInfo;
import beldetia.jchem.db.cache.CachePool;
import beldetia.jchem.db.cache.JChemCache;
import beldetia.jchem.db.status.IncidentsObserver;
import beldetia.jchem.db.util.DefaultTimer;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.util.ConnectionHandler;

import java.sql.SQLException;
import java.util.logging.Logger;

/**
 * Builds SQL target collections and wires them to a cache, a screener and search options to make a
 * MolSetSearch.
 */
public class MolSetSearchFactory {

    /**
     * Creates a {@link SqlTargetCollection} that represents the table
     * containing the structures of the collection.
     *
     * @param conh {@link ConnectionHandler}
     * @param structureTableName table containing the molecules that are searched
     * @param indexedTable the index table contains rows for every stored molecule
     * @param indexedColumn the column of the index table
     * @return the {@link SqlTargetCollection} with the given parameters
     * @throws java.sql.SQLException
     * @throws beldetia.jchem.base.persist.PersistenceException
     * @throws beldetia.jchem.db.DatabaseSearchException 
     */
    public static <T> SqlTargetCollection<T> createTargetCollectionOnCartridgeTable(
            ConnectionHandler conh, String structureTableName, String indexedTable,
            String indexedColumn) throws SQLException, PersistenceException,
            DatabaseSearchException {

        // Whether an index table is used depends only on indexedTable being non-null. The metadata
        // is wrapped so it is cached.
        TargetCollectionMetaData metaData = new CachedTargetCollectionMetaData(
                PersistenceObjectFactory.createStructureCollectionMetaData(conh,
                        indexedTable != null, structureTableName));

        return new SqlTargetCollection<T>(
                conh, metaData, indexedTable, indexedColumn);
    }

    public static <T> MolSetSearch createSearch(ConnectionHandler conh,
            SqlTargetCollection<T> targetCollection, JChemSearchOptions searchOptions)
            throws SQLException, PersistenceException, DatabaseSearchException {
        
        // The metadata is taken from the collection itself, so the search and the collection
        // describe the same table.
        return createMolSetSearchImpl(conh, searchOptions,
                targetCollection.getMetaData(), targetCollection);
    }

    /**
     * Create a target collection from the specified table containing the
     * molecules that are searched, without a custom index table
     * - unlike {@link #createTargetCollectionOnCartridgeTable}.
     *
     * @param conh ConnectionHandler that will provide connections to the dbms
     * @param structureTableName table containing the molecules that are searched
     * @return the target collection created from the specified table
     * @throws beldetia.jchem.base.persist.PersistenceException
     * @throws java.sql.SQLException if error occures during the creation
     */
    public static <T> SqlTargetCollection<T> createTargetCollection(
            ConnectionHandler conh, String structureTableName)
            throws PersistenceException, SQLException {

        // No index table: the flag is false and both index arguments are null.
        TargetCollectionMetaData metaData = new CachedTargetCollectionMetaData(
                PersistenceObjectFactory.createStructureCollectionMetaData(
                    conh, false, structureTableName));
        return new SqlTargetCollection<T>(conh, metaData, null, null);
    }

    private static <T> MolSetSearchImpl createMolSetSearchImpl(
            ConnectionHandler conh, JChemSearchOptions searchOptions,
            TargetCollectionMetaData metaData, SqlTargetCollection<T> targetCollection)
            throws PersistenceException, SQLException, DatabaseSearchException {

        // The cache has to be attached to the collection before the screener is taken from that
        // same cache.
        final JChemCache<T> cache = createJChemCache(conh, metaData);
        targetCollection.setJChemCache(cache, searchOptions.isCacheRegistrationNeeded());

        @SuppressWarnings("unchecked")
        final Screener screener = (Screener) cache.getScreenerCache();

        // An empty name gives the root logger of java.util.logging.
        final MolSetSearchImpl molSetSearchImpl = new MolSetSearchImpl(
                (IncidentsObserver) JChemSearch.createJCSObserver(),
                Logger.getLogger(""));

        molSetSearchImpl.setScreener(screener);
        molSetSearchImpl.setTargetCollection(targetCollection);
        molSetSearchImpl.setTimer(new DefaultTimer(0));
        molSetSearchImpl.setSearchOptions(searchOptions);
        // Runs after the options are set and asks the collection to refresh whatever these options
        // need before searching.
        targetCollection.updateBeforeSearchIfNeeded(MolSetSearchImpl.getNeededData(searchOptions));

        return molSetSearchImpl;
    }

    private static <T> JChemCache<T> createJChemCache(ConnectionHandler conh,
            TargetCollectionMetaData metaData) throws PersistenceException, SQLException,
            DatabaseSearchException {

        final CachePool cachePool = CachePool.getInstance();
        final JChemObserverImpl impl = JChemObserverImpl.create(null);

        // The cache and the screener cache are built from the same pool, connection, metadata and
        // observer.
        return ComposingCacheFactory.createCache(cachePool, conh,
                metaData, new ComposingCacheFactory.DefaultJChemCacheFactory<T>(
                    cachePool, conh, metaData, MarkushTableInfo.getMarkushDescriptorNames(),
                    impl, null), new ComposingCacheFactory.DefaultScreenerCacheFactory<T>(
                        conh, metaData, impl));
    }
}
