/*
 * Creates the SContext for a target entry. Entries from a column-wise NIO store become column-wise
 * contexts that keep only a cache index. All other entries are wrapped, together with the entry
 * itself, in a DefaultSContext. The dissimilarity overload does the same with a similarity
 * variant, while the plain overload gives default contexts zero dissimilarity.
 */
package beldetia.jchem.base.search.context;

import beldetia.jchem.db.index.IMolIndexEntry;
import beldetia.jchem.db.index.MolIndexNIOStore;
import beldetia.jchem.db.index.NIOStoreIndexEntry;

public class ContextFactory {

    public static SContext createContext(InputContext inputContext, IMolIndexEntry tIndexEntry) {
        // Must run before the column-wise constructor, which copies the store the input context
        // holds at that moment.
        int columnwiseIndex = handleColumnwiseStore(inputContext, tIndexEntry);
        if (columnwiseIndex >= 0) {
            return new ColumnwiseSearchContext(inputContext, columnwiseIndex);
        }
        DefaultSContext ctx = new DefaultSContext(inputContext, 0);
        // The default context has no entry until it is set here; its CDID and cache index are read
        // from it.
        ctx.setTargetIndexEntry(tIndexEntry);
        return ctx;
    }

    public static SContext createContext(InputContext inputContext, IMolIndexEntry tIndexEntry, float dissim) {
        int columnwiseIndex = handleColumnwiseStore(inputContext, tIndexEntry);
        if (columnwiseIndex >= 0) {
            return new ColumnwiseSimilaritySearchContext(inputContext, columnwiseIndex, dissim);
        }
        DefaultSContext ctx = new DefaultSContext(inputContext, dissim);
        ctx.setTargetIndexEntry(tIndexEntry);
        return ctx;
    }

    /**
     * Returns the cache index of a column-wise entry and records its store in the input context,
     * or -1 for other entries.
     */
    private static int handleColumnwiseStore(InputContext configContext, IMolIndexEntry entry) {
        if (entry instanceof NIOStoreIndexEntry) {
            NIOStoreIndexEntry cwEntry = (NIOStoreIndexEntry) entry;
            MolIndexNIOStore store = cwEntry.getCorrespondingStore();
            // Sets the store that the next column-wise context takes; earlier ones keep theirs.
            if (configContext.store != store) {
                configContext.store = store;
            }
            return cwEntry.getCacheIndex();
        }
        return -1;
    }
}
