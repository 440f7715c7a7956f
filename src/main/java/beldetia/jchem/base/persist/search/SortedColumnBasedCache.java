package beldetia.jchem.base.persist.search;

/**
 * Small limited common interface shared by the caches.
 */
public interface SortedColumnBasedCache {

    void resetCache();
    /**
     * Size is a long while capacity is an int; widen before comparing the two.
     */
    long getSize();
    boolean ensureCapacity(int capacity);
    int getCapacity();

}
