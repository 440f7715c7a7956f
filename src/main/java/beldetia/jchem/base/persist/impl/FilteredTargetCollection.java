/*
 * Wraps another TargetCollection and hides the structures whose ID the AcceptRejectFilter refuses,
 * while passing every other call straight to the delegate. Only the enumerating methods
 * (getAllIndices, getAllIDsAsVector, getAllIDs, getMdData, getContexts) and getID consult the
 * filter. Lookups by a known ID or index, source fetches and descriptor reads are forwarded
 * unchanged. The filter is always asked about IDs, so index lists are first mapped to IDs through
 * the delegate. When rejectsAny() is false, the list-returning methods hand back the delegate's
 * own result and getContexts skips copying.
 */
package beldetia.jchem.base.persist.impl;

import beldetia.common.util.IntVector;
import beldetia.jchem.base.persist.PersistenceException;
import beldetia.jchem.base.persist.search.AutocalcCtValueFilter;
import beldetia.jchem.base.persist.search.OriginalStructure;
import beldetia.jchem.base.persist.search.TargetCollection;
import beldetia.jchem.base.persist.search.TargetCollectionMetaData;
import beldetia.jchem.base.persist.util.CloseableExIterator;
import beldetia.jchem.base.persist.util.LookAheadIterator;
import beldetia.jchem.base.search.context.InputContext;
import beldetia.jchem.base.search.context.SContext;
import beldetia.jchem.db.StructureFlags;
import beldetia.jchem.db.cdmarkush.CDMarkushHandlerCache;
import beldetia.jchem.db.index.IMolIndexEntry;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

public class FilteredTargetCollection implements TargetCollection {

    /**
     * Decides which structures stay visible; every caller here passes an ID to accept, whatever
     * the parameter is called.
     */
    public static interface AcceptRejectFilter {

        /**
         * Lets callers skip the per-item checks entirely when nothing would be rejected.
         */
        boolean rejectsAny();

        boolean accept(int idx);
    }

    private AcceptRejectFilter acceptor;
    private TargetCollection delegate;

    public int getFPColumnCount() {
        return delegate.getFPColumnCount();
    }

    public DataWithString getPreparedStructureInBytesWithFlags(int id) throws PersistenceException {
        return  delegate.getPreparedStructureInBytesWithFlags(id);
    }

    public StructureFlags getFlags(int idx) throws PersistenceException {
        return delegate.getFlags(idx);
    }

    public FilteredTargetCollection(AcceptRejectFilter acceptor,
                                    TargetCollection delegate) {
        this.acceptor = acceptor;
        this.delegate = delegate;
    }

    public byte[] getPreparedStructureInBytes(int id) throws PersistenceException {
        return delegate.getPreparedStructureInBytes(id);
    }

    public CloseableExIterator<DataWithId, PersistenceException> getMdData(String descriptorName)
            throws PersistenceException {
        return new FilteredDataWithIdIterator(delegate.getMdData(descriptorName));
    }

    public String getName() { return delegate.getName(); }

    public TargetCollectionMetaData getMetaData() throws PersistenceException {
        return delegate.getMetaData();
    }

    public String getOriginalStructureAsString(int id) throws PersistenceException {
        return delegate.getOriginalStructureAsString(id);
    }

    public OriginalStructure getOriginalStructureInBytes(int id) throws PersistenceException {
        return delegate.getOriginalStructureInBytes(id);
    }

    public String getPreparedStructureAsStringByIdx(int idx) throws PersistenceException {
        return delegate.getPreparedStructureAsStringByIdx(idx);
    }

    public byte[] getPreparedStructureInBytesByIdx(int idx) throws PersistenceException {
        return delegate.getPreparedStructureInBytesByIdx(idx);
    }

    public int findId(int id) throws PersistenceException {
        return delegate.findId(id);
    }

    /**
     * Resolves the index through the delegate, then hides a rejected structure by returning -1
     * instead of its ID.
     */
    public int getID(int idx) throws PersistenceException {
        int id = delegate.getID(idx);
        if (acceptor.accept(id))
            return id;
        else
            return -1;
    }

    public IntVector convertIndicesToID(IntVector idxVector) {
        return delegate.convertIndicesToID(idxVector);
    }

    /**
     * Indices are filtered by the ID they map to, so each index costs one delegate.getID call
     * while filtering.
     */
    public IntVector getAllIndices() throws PersistenceException {
        return applyFilter(delegate.getAllIndices(), true);
    }

    public IntVector convertIDsToIndices(IntVector ids) {
        return delegate.convertIDsToIndices(ids);
    }


    public byte[][] fetchSources(int[] ids, List<String> variableNames,
                                 List<Object[]> values, boolean[] isMarkushSource, boolean getSupergraph)
            throws PersistenceException {
        return delegate.fetchSources(ids, variableNames, values, isMarkushSource, getSupergraph);
    }

    public AutocalcCtValueFilter createAutocalcCtValueFilter(int[] indicesToUpdate)
            throws PersistenceException {
        return delegate.createAutocalcCtValueFilter(indicesToUpdate);
    }

    public int getStructureCount() throws PersistenceException {
        return delegate.getStructureCount();
    }

    /**
     * Here the vector already holds IDs, so they are tested directly without a lookup.
     */
    public IntVector getAllIDsAsVector() throws PersistenceException {
        return applyFilter(delegate.getAllIDsAsVector(), false);
    }

    /**
     * Filtering is lazy: IDs are pulled from the delegate's iterator only as the caller advances.
     */
    public HitIterator getAllIDs() throws PersistenceException {
        return new FilteredHitIterator(delegate.getAllIDs());
    }

    public int getIndex(int id, boolean findNextLargerId) {
        return delegate.getIndex(id, findNextLargerId);
    }

    public void getSimilarityDescriptor(int index, int[] fp)
            throws PersistenceException {
        delegate.getSimilarityDescriptor(index, fp);
    }

    public void getSimilarityDescritporInBytes(int index, byte[] fp) throws PersistenceException {
        delegate.getSimilarityDescritporInBytes(index, fp);
    }

    public boolean isNoRingInfoInFp(int index) {
        return delegate.isNoRingInfoInFp(index);
    }

    public boolean isSmilesContainsSmarts(int idx) {
        return delegate.isSmilesContainsSmarts(idx);
    }

    /**
     * Keeps the input order and the original index or ID value, not the ID it was tested by.
     * Example with indices=true: original [0,1,2] maps to IDs 10,11,12, and a filter accepting
     * only 11 gives [1]. When nothing is rejected the same vector object is returned, so callers
     * must not assume they get a fresh copy.
     */
    private IntVector applyFilter(IntVector original, boolean indices) throws PersistenceException {
        if (acceptor.rejectsAny()) {
            IntVector filtered = new IntVector();
            for (int i=0; i<original.size(); i++) {
                int idOrIdx = original.get(i);
                int id = indices ? delegate.getID(idOrIdx) : idOrIdx;
                if (acceptor.accept(id))
                    filtered.add(idOrIdx);
            }
            return filtered;
        } else {
            return original;
        }
    }

    /**
     * Adapts a LookAheadIterator to the HitIterator interface, so the skipping of rejected IDs is
     * written once as a look-ahead step.
     */
    private class FilteredHitIterator implements HitIterator {

        private HitIterator source;
        /**
         * The anonymous iterator reads the outer source field when lookAhead runs, not when this
         * field is initialised, so it sees the iterator assigned in the constructor.
         */
        private LookAheadIterator<Integer> slave =
                new LookAheadIterator<Integer>() {

                    @Override
                    protected Integer lookAhead() throws PersistenceException {
                        while (source.hasNext()) {
                            int id = source.next();
                            if (acceptor.accept(id))
                                return new Integer(id);
                        }
                        return setExhausted();
                    }

                    // Closing the wrapper also closes the delegate's iterator.
                    public void close() throws PersistenceException {
                        source.close();
                    }
                };

        public FilteredHitIterator(HitIterator source) {
            this.source = source;
        }

        public int next() throws PersistenceException {
            return slave.next().intValue();
        }

        public boolean hasNext() throws PersistenceException {
            return slave.hasNext();
        }

        public void close() throws PersistenceException {
            slave.close();
        }
    }

    /**
     * Uses the same skipping logic for descriptor data rows, and drops null items from the source
     * as well as rejected ones.
     */
    private class FilteredDataWithIdIterator
            extends LookAheadIterator<DataWithId> {
        CloseableExIterator<DataWithId, PersistenceException> source;

        public FilteredDataWithIdIterator(CloseableExIterator<DataWithId, PersistenceException> source) {
            this.source = source;
        }

        public void close() throws PersistenceException {
            source.close();
        }

        @Override
        protected DataWithId lookAhead() throws Exception {
            while (source.hasNext()) {
                DataWithId item = source.next();
                if (item != null && acceptor.accept(item.getId()))
                    return item;
            }
            return setExhausted();
        }
    }

    @Override
    public String toString() {
        return delegate.toString();
    }

    @Override
    public IMolIndexEntry getIndexEntry(int index) throws PersistenceException {
        return delegate.getIndexEntry(index);
    }

    @Override
    public Molecule getMolecule(IMolIndexEntry idxEntry, CDMarkushHandlerCache cache) throws PersistenceException {
        return delegate.getMolecule(idxEntry, cache);
    }

    @Override
    public List<SContext> getContexts(InputContext inputCtx) throws PersistenceException {
        // Contexts are matched by their CD ID; with no rejections the delegate's list is returned
        // as is.
        List<SContext> sources = delegate.getContexts(inputCtx);
        if (!acceptor.rejectsAny())
            return sources;
        List<SContext> result = new ArrayList<SContext>();
        for (SContext ctx:sources) {
            if (acceptor.accept(ctx.getCDID()))
                result.add(ctx);
        }
        return result;
    }
}
