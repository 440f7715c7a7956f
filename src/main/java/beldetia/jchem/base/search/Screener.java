package beldetia.jchem.base.search;

import beldetia.common.util.IntVector;
import beldetia.jchem.base.persist.PersistenceException;
import beldetia.jchem.base.search.context.SContext;
import beldetia.jchem.db.DatabaseSearchException;
import beldetia.sss.screen.handler.ScreenHandler;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.struc.Molecule;

import java.util.List;

/**
 * A screener selects target candidates and passes the accepted ones to a ScreenedQueueHandler.
 */
public interface Screener {

    IntVector getBeforeEnumScreened(int[] fp, int[] fpIgnoringAromRing, byte[] hybrid, JChemSearchOptions searchOptions,
            IntVector candidates, boolean indices, IntVector nonHitCandidates) throws PersistenceException;

    /**
     * ScreenerBase requires indices to be true and takes its candidates from screenedCandidates.
     */
    void putScreenedToQueue(int[] fp, int[] fp_noRing, Molecule query, JChemSearchOptions searchOptions,
            boolean isFPEquivalenceRequired, IntVector candidates, boolean indices, IntVector nonHitCandidates,
            ScreenedQueueHandler screenedQueueHandler, List<SContext> screenedCandidates)
            throws DatabaseSearchException, PersistenceException, InterruptedException;

    /**
     * Puts all the candidates in the queue in a non-selecting screening
     * strategy.
     *
     * @param candidates
     *                           If <code>isIndices</code> then it contains indices, contains CDIDs otherwise
     * @param isIndices
     *                           It must be <code>true</code>: indices passed to this method
     * @param screenedQueueHandler
     *                           See {@linkplain ScreenedQueueHandler}
     * @param checkDuplicates {@link ScreenedQueueHandler#put(int, beldetia.jchem.base.search.context.SContext, boolean) }
     */
    void acceptAllScreenCandidates(IntVector candidates, boolean isIndices,
            ScreenedQueueHandler screenedQueueHandler, boolean checkDuplicates, List<SContext> candidateContexts)
            throws InterruptedException;

    /**
     * ScreenerBase returns null here, so callers must handle a null handler.
     */
    ScreenHandler getScreenHandler();
}
