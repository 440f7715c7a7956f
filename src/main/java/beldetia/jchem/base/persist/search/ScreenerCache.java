package beldetia.jchem.base.persist.search;

/**
 * Cache of type-T screening data. It adds an FP column count to the observer methods.
 */
public interface ScreenerCache<T> extends CacheChangeObserver<T> {

    /**
     * _style and _source must be known before setting cfpCount.
     * @param fpCount number of FP columns
     */
    public void setFpColumnCount(int fpCount);

}
