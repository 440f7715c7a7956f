/*
 * Shared base for screeners that work on a JChemCache of cached data of type T. Callers reach
 * screening through putScreenedToQueue, which requires index mode and hands the query
 * fingerprints, options and candidate contexts to the subclass's putScreenedToQueue0. The
 * accept-all path is implemented here: each context's cache index is turned into a CDID through
 * the cache and fed to a ScreenedQueueHandler. The fingerprint column count is stored through
 * setFpColumnCount and read back by subclasses through getFpColumnCount.
 */
package beldetia.jchem.base.search;

import beldetia.common.util.IntVector;
import beldetia.jchem.base.persist.PersistenceException;
import beldetia.jchem.base.persist.StructureCollectionType;
import beldetia.jchem.base.persist.search.ScreenerCache;
import beldetia.jchem.base.search.context.SContext;
import beldetia.jchem.db.DatabaseSearchException;
import beldetia.jchem.db.cache.JChemCache;
import beldetia.jchem.db.index.IMolIndexEntry;
import beldetia.sss.screen.handler.ScreenHandler;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.struc.Molecule;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base class of screeners working on a {@link JChemCache}.
 *
 * @param <T> the type of the cached data
 */
public abstract class ScreenerBase<T> implements Screener, ScreenerCache<T>{

    private static final Logger logger = Logger.getLogger(ScreenerBase.class.getName());

    /**
     * Only stored here and returned to subclasses; this class sizes nothing with it.
     */
    private int initialCapacity;
    private JChemCache<T> cache;
    private int fpColumnCount;

    public ScreenerBase(JChemCache<T> cache, int initialCapacity) {
        this.cache = cache;
        this.initialCapacity = initialCapacity;
    }

    protected int getInitialCapacity() {
        return initialCapacity;
    }

    @Override
    public boolean ensureCapacity(int newCapacity) {
        // Capacity cannot be changed through this class; every call fails.
        throw new UnsupportedOperationException();
    }

    /**
     * Reads the cache entry at a cache index, the same lookup acceptAllScreenCandidates uses to
     * find CDIDs.
     */
    protected IMolIndexEntry getScreenDataModel(int index) {
        return cache.getIndexEntry(index);
    }

    @Override
    public void setFpColumnCount(int fpColumnCount) {
        this.fpColumnCount = fpColumnCount;
    }

    protected int getFpColumnCount() {
        return fpColumnCount;
    }

    /**
     * The candidates vector is not read. Every context in screenContexts is accepted. Its CDID is
     * looked up in the cache at the context's cache index.
     */
    @Override
    public void acceptAllScreenCandidates(IntVector candidates, boolean isIndices,
            ScreenedQueueHandler sqh, boolean checkDuplicates, List<SContext> screenContexts) throws InterruptedException {
        // Only checked with assertions enabled; with them off a false flag is ignored and contexts
        // are still read by cache index.
        assert isIndices;
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Cache " + getName() + " screening accepts all candidates ...");
        }
        for (SContext ctx: screenContexts) {
            int index = ctx.getCacheIndex();
            IMolIndexEntry mie = cache.getIndexEntry(index);
            // May block while the handler's bounded queue is full, which is why
            // InterruptedException propagates; with checkDuplicates the handler skips CDIDs it has
            // already taken.
            sqh.put(mie.getCDID(), ctx, checkDuplicates);
        }
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Cache " + getName() + " all candidates accepted");
        }
    }

    @Override
    public ScreenHandler getScreenHandler() {
        // Cache screeners supply no screen handler, so callers get null.
        return null;
    }

    @Override
    public void putScreenedToQueue(int[] fp, int[] fpIgnoringAromRing, Molecule query, JChemSearchOptions searchOptions,
            boolean isFPEquivalenceRequired, IntVector candidates, boolean indices, IntVector nonHitCandidates, ScreenedQueueHandler screenedQueueHandler, List<SContext> screenContexts)
            throws DatabaseSearchException, PersistenceException, InterruptedException {
        // The candidate and non-hit vectors are dropped here, so subclasses screen only the given
        // contexts.
        assert indices;
        putScreenedToQueue0(fp, fpIgnoringAromRing, query, searchOptions, isFPEquivalenceRequired, screenedQueueHandler, screenContexts);
    }

    protected abstract void putScreenedToQueue0(int[] fp, int[] fp_noRing,
            Molecule query, JChemSearchOptions searchOptions,
            boolean isFPEquivalenceRequired,
            ScreenedQueueHandler screenedQueueHandler,
                        List<SContext> screenContexts)
            throws DatabaseSearchException, PersistenceException, InterruptedException;

    protected StructureCollectionType getCacheType() throws PersistenceException {
        return cache.getCollectionType();
    }

    protected String getName() {
        return cache.getCollectionName();
    }
}
