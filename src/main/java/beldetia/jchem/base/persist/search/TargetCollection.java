package beldetia.jchem.base.persist.search;

import beldetia.common.util.IntVector;
import beldetia.jchem.base.persist.PersistenceException;
import beldetia.jchem.base.persist.util.CloseableExIterator;
import beldetia.jchem.base.search.context.InputContext;
import beldetia.jchem.base.search.context.SContext;
import beldetia.jchem.db.StructureFlags;
import beldetia.jchem.db.cdmarkush.CDMarkushHandlerCache;
import beldetia.jchem.db.index.IMolIndexEntry;
import beldetia.struc.Molecule;

import java.util.List;

/**
 * This is API for reading structure collections.
 * <p/>
 * Structure collection is a logical unit, which has some similar, coherent aspects.
 * E.g. uses the same computational engine to create the aspects.
 * The interface contains operations which belong to these main aspects:
 * <ol>
 * <li>metadata of the collection</li>
 * <li>intrinsic operations which belong to representation/handling of molecule structure</li>
 * <li>search specific operations: dealing with indices, internal ids etc</li>
 * </ol>
 * <p/>
 * Indices, ids are not shared among different target collections.
 * <p/>
 * String versions are special, and they are considered less efficient variants
 * than methods dealing with byte[]s.
 */
public interface TargetCollection {




    public enum NEEDED_DATA {ALL, MD_DATA, HASH_AND_ORIGINAL_STRUCTURE}





    /**
     * Returns primitive int IDs, so no boxing happens and a hit can never be null.
     */
    interface HitIterator {
        boolean hasNext() throws PersistenceException;

        int next() throws PersistenceException;

        /**
         * Call it in a finally block, as getAllIDsAsVector does, so the underlying result set is
         * released on error too.
         */
        void close() throws PersistenceException;
    }


    /**
     * Only getString declares PersistenceException. getData does not.
     */
    interface DataWithString {
        byte[] getData();

        String getString() throws PersistenceException;
    }


    /**
     * One ID with its raw bytes, the element type that getMdData iterates over.
     */
    interface DataWithId {
        int getId();

        byte[] getData();
    }


    /**
     * A prepared structure string with its flags, the per-structure item of an ordinary
     * (non-Markush) cache.
     */
    static class StructureWithFlags {
        private final String structures;

        private final StructureFlags flags;

        public StructureWithFlags(String structures, StructureFlags flags) {
            this.structures = structures;
            this.flags = flags;
        }

        public String getStructures() {
            return structures;
        }

        public StructureFlags getFlags() {
            return flags;
        }
    }


    /**
     * It uses getNext rather than next, implements no Iterator and has no close, so it cannot
     * drive a for-each loop.
     */
    public static interface OriginalStructureIterator {

        boolean hasNext() throws PersistenceException;

        OriginalStructure getNext() throws PersistenceException;

    }


    /**
     * SQL implementations return the qualified collection name from the metadata here.
     */
    String getName();

    TargetCollectionMetaData getMetaData() throws PersistenceException;


    @Deprecated
    String getOriginalStructureAsString(int id) throws PersistenceException;

    @Deprecated
    OriginalStructure getOriginalStructureInBytes(int id) throws PersistenceException;

    @Deprecated
    String getPreparedStructureAsStringByIdx(int idx) throws PersistenceException;

    @Deprecated
    byte[] getPreparedStructureInBytesByIdx(int idx) throws PersistenceException;


    int findId(int myIdx) throws PersistenceException;

    /**
     * Backs up getIndex()
     *
     * @param idx internal idx
     * @return internal ID
     * @throws PersistenceException
     */

    int getID(int idx) throws PersistenceException;

    /**
     * Neither conversion declares PersistenceException, so failures cannot be reported through it.
     */
    IntVector convertIndicesToID(IntVector indices);

    IntVector getAllIndices() throws PersistenceException;


    IntVector convertIDsToIndices(IntVector ids);


    /**
     * Fetches the source data of the given structures.
     *
     * @param ids internal IDs of the structures
     */

    byte[][] fetchSources(int[] ids, List<String> names, List<Object[]> values, boolean[] specNames, boolean column) throws PersistenceException;


    /**
     * Returns a filter object to fetch CT values on behalf of tasks like xsss screening.
     * This filter object reflects both autocalculated chemical term fields
     * and precalculated index column fields (from the chemical terms
     * defined at creation of the structure collection).
     *
     * @param ids The internal IDs of the structures.
     * @return an {@link AutocalcCtValueFilter} for fetching data
     * referenced by the structure IDs
     * @throws PersistenceException
     */
    public AutocalcCtValueFilter createAutocalcCtValueFilter(int[] ids) throws PersistenceException;

    int getStructureCount() throws PersistenceException;

    /**
     * SQL implementations fill this by draining getAllIDs(), so the vector keeps that iteration
     * order.
     */
    IntVector getAllIDsAsVector() throws PersistenceException;

    /**
     * Returns a HitIterator for iterating through the internal indices of the whole structure collection.
     * If possible, returned iterator should iterate in the order of the IDs.
     * It means that this method provides a sort of ordering among the structures of the collection.
     *
     * @return a HitIterator for iterating through the internal indices of the whole structure collection
     * @throws PersistenceException
     */

    HitIterator getAllIDs() throws PersistenceException;


    /**
     * Returns internal idx/index which belongs to the ID.
     * If there is a structure in the target collection with approachedID then the internal index of this id
     * is retruned else:
     * #1 if findNextLargerId is false then returns -1 index
     * #2 else index of the id which is larger then approachedID or -1 if approachedID is larger than any ID in the structure collection.
     */

    int getIndex(int approachedID, boolean findNextLargerId);


    /**
     * Fills in the passed in descriptor with proper
     * similarity descriptor info.
     *
     * @param id internal ID of the structure
     * @param bi descriptor to fill.
     * @throws PersistenceException
     */

    void getSimilarityDescriptor(int id, int[] bi) throws PersistenceException;

    /**
     * Takes an idx, while getSimilarityDescriptor takes an ID. The two numbering schemes must not
     * be mixed.
     */
    void getSimilarityDescritporInBytes(int idx, byte[] descriptor) throws PersistenceException;

    /**
     * Takes an ID and, unlike getFlags, declares no checked exception.
     */
    boolean isNoRingInfoInFp(int id);


    boolean isSmilesContainsSmarts(int id);


    @Deprecated
    byte[] getPreparedStructureInBytes(int id) throws PersistenceException;

    /**
     * Returns a CloeseableExIterator for iterating through the MD data of the collection (for a certain MD column).
     * Obviously, returned MD data of the structure will reflect the order of retrieved structure IDs.
     *
     * @param mdName name of the MD column for which the MD values are about to fetched.
     * @return iterator of the MD values
     *         /Don't forget to close it/
     * @throws PersistenceException
     */

    CloseableExIterator<DataWithId, PersistenceException> getMdData(String mdName) throws PersistenceException;

    StructureFlags getFlags(int id) throws PersistenceException;

    @Deprecated
    DataWithString getPreparedStructureInBytesWithFlags(int id) throws PersistenceException;


    /**
     * @return Number of Integers which encode the whole fingerprint
     *         (both similarity and structural descriptor).
     *         Int representation of a binary fingerprint is the smallest informational unit.
     *         E.g in the IntFP format used by Similarity:
     *         The smallest fp size (without any fp separating markers) is one int describing
     *         a single byte.
     *         NBits = fpCount*32
     */

    int getFPColumnCount();

    /**
     * @param idx structure idx
     * @return the index entry information for the given structure
     * @throws beldetia.jchem.base.persist.PersistenceException if any error occurred when getting
     *                                                          the data
     */

    IMolIndexEntry getIndexEntry(int idx) throws PersistenceException;



    Molecule getMolecule(IMolIndexEntry indexEntry, CDMarkushHandlerCache cache) throws PersistenceException;



    List<SContext> getContexts(InputContext context) throws PersistenceException;

}
