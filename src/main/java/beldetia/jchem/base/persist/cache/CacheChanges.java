package beldetia.jchem.base.persist.cache;

import beldetia.common.util.IntVector;

/**
 * Represents changes needed to update a cache. In case of
 * {@code loadByComparingIDList == true}, this class is of little value, since
 * insert on each id in cacheRecordList and {@link #deletes} are enough to be
 * performed. In case of {@code loadByComparingIDList == false}, {@link #updates}
 * is also required to perform
 */
public class CacheChanges {

    /**
     * List of stereo structure ids that are inserted into the cache for update. If
     * {@code loadByComparingIDList == false}, cache record fields are also inserted.
     * Not unique: an id may occur in both updates and inserts.
     */
    private IntVector updates;

    /**
     * List of stereo structure ids that are inserted into the cache.
     * Not unique: an id may occur in both updates and inserts.
     */
    private IntVector inserts;

    /**
     * List of stereo structure ids that are deleted from the cache.
     */
    private IntVector deletes;

    /**
     * When false, the cache must also apply the updates list and read the record fields, not just
     * compare ids.
     */
    private boolean loadByComparingIDList;

    /**
     * Read-only after construction; the direct updater always passes false for this and the
     * previous flag.
     */
    private boolean loadAll;

    /**
     * The vectors are kept by reference, not copied; CacheDirectUpdater passes clones so that
     * later changes do not alter a snapshot already taken.
     */
    public CacheChanges(IntVector updates, IntVector inserts, IntVector deletes, boolean loadByComparingIDList, boolean loadAll) {
        this.updates = updates;
        this.inserts = inserts;
        this.deletes = deletes;
        this.loadByComparingIDList = loadByComparingIDList;
        this.loadAll = loadAll;
    }

    public IntVector getUpdates() {
        return updates;
    }

    public IntVector getInserts() {
        return inserts;
    }

    public IntVector getDeletes() {
        return deletes;
    }

    public boolean isLoadByComparingIDList() {
        return loadByComparingIDList;
    }

    public boolean isLoadAll() {
        return loadAll;
    }
}
