package beldetia.jchem.base.persist.search;

import beldetia.jchem.db.index.IMolIndexEntry;

/**
 * Implemented by all Markush Screeners (xsss screening and md only).
 */
public interface MarkushScreener extends CacheChangeObserver<byte[][]>{

    /**
     * Narrows the inherited method, so Markush implementations may not throw PersistenceException
     * here.
     */
    void addStructure(int cdId, int idx, byte[][] structure, IMolIndexEntry indexEntry);
}
