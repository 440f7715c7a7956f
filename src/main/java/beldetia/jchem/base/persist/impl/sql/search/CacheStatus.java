package beldetia.jchem.base.persist.impl.sql.search;

/**
 *
 *Cache column definition table status.
 */
public enum CacheStatus {

    /**
     * Append new constants at the end, since reordering changes the ordinal() and compareTo
     * results of the existing ones.
     */
    STATUS_LOADED,
    //Cache data table is loaded
    STATUS_UPDATED,
    //Cache created or updated
    STATUS_UNSUCCESFUL,
    //Update or creation was unsuccesful
    STATUS_OUT_OF_MEMORY;
    //While creating or updating the cache OutOfMemoryError exception was caught
}
