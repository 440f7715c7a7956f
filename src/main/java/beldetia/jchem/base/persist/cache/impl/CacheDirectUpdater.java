/*
 * Keeps a cache's pending changes in memory instead of in a log table. Each insert, update and
 * delete puts the affected id into one of three queues and keeps the new StructureRecord in a map
 * keyed by id. getChanges hands out these id lists. A reader then fetches the records through
 * getStructureRecordRetriever, whose iterator takes each fetched id out of the map and all three
 * queues, so isValid turns true again once every queued id has been read. Methods that build
 * records from a MolRecord or Molecule need createStructureRecordMaker to have run first. All
 * shared state is guarded by the instance lock.
 */
package beldetia.jchem.base.persist.cache.impl;

import beldetia.common.util.IntVector;
import beldetia.jchem.base.persist.PersistenceException;
import beldetia.jchem.base.persist.StructureRecordRetriever;
import beldetia.jchem.base.persist.cache.CacheChanges;
import beldetia.jchem.base.persist.cache.CacheUpdater;
import beldetia.jchem.base.persist.impl.StructureRecordImpl;
import beldetia.jchem.base.persist.impl.sql.SqlStructureRecordRetriever;
import beldetia.jchem.base.persist.update.StructureRecord;
import beldetia.jchem.base.persist.util.CloseableExIterator;
import beldetia.jchem.base.search.StructureRecordMaker;
import beldetia.jchem.base.search.StructureRecordMakerCreator;
import beldetia.jchem.db.DuplicateSearcher;
import beldetia.jchem.file.MolRecord;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public class CacheDirectUpdater implements CacheUpdater {

    /**
     * Maps stereo structure ids to their {@link StructureRecord}s
     */
    private Map<Integer, StructureRecord> records = new HashMap<>();

    /**
     * List of stereo structure ids that are inserted into the cache
     */
    private IntVector inserts = new IntVector();

    /**
     * List of stereo structure ids that are inserted into the cache for update
     */
    private IntVector updates = new IntVector();

    /**
     * List of stereo structure ids that are deleted from the cache
     */
    private IntVector deletes = new IntVector();

    private final String tableName;
    private final String cacheID;
    private StructureRecordMaker structureRecordMaker;
    /**
     * When false, the retriever cannot reload the whole cache and throws on a null id list.
     */
    private boolean storedInDB;

    /**
     * Source of ids for the insert methods that take no id: the first such insert gets 1, the next
     * 2, and so on. Ids that callers pass in are not checked against it.
     */
    private AtomicLong nextId = new AtomicLong(0);

    public CacheDirectUpdater(String tableName, String cacheID, boolean storedInDB) {
        this.tableName = tableName;
        this.cacheID = cacheID;
        this.storedInDB = storedInDB;
    }

    /**
     * Every insert path ends here. The id is narrowed to int because the map and the queues hold
     * ints. It keys the record and is queued in inserts, and a later insert of the same id
     * replaces the stored record.
     */
    public synchronized void insertRecord(StructureRecord structureRecord) {
        int id = structureRecord.getId().intValue();
        records.put(id, structureRecord);
        inserts.add(id);
    }

    /**
     * Takes the next counter id and gives it to the maker before the record is built. The id is
     * then set on the record again, so the map key matches the value returned.
     */
    public synchronized long insertRecord(MolRecord molRecord) throws PersistenceException {
        StructureRecord structureRecord = new StructureRecordImpl();
        long id = nextId.addAndGet(1);
        structureRecordMaker.setId(id);
        structureRecordMaker.insertRecord(molRecord, structureRecord);
        structureRecord.setId(id);
        insertRecord(structureRecord);
        return id;
    }

    /**
     * The record is built first so that the maker's getMolecule returns this structure. The record
     * is queued only when duplicateSearcher.hasDuplicate returns false for that molecule and id.
     * If a duplicate is found, nothing is queued and no exception signals it.
     */
    public synchronized void insertRecord(long id, MolRecord molRecord, DuplicateSearcher duplicateSearcher) throws Exception {
        StructureRecord structureRecord = new StructureRecordImpl();
        structureRecordMaker.setId(id);
        structureRecordMaker.insertRecord(molRecord, structureRecord);
        structureRecord.setId(id);
        if (!duplicateSearcher.hasDuplicate(structureRecordMaker.getMolecule(), id)) {
            insertRecord(structureRecord);
        }
    }

    public synchronized void insertRecord(long id, MolRecord molRecord) throws PersistenceException {
        StructureRecord structureRecord = new StructureRecordImpl();
        structureRecordMaker.setId(id);
        structureRecordMaker.insertRecord(molRecord, structureRecord);
        structureRecord.setId(id);
        insertRecord(structureRecord);
    }

    public synchronized void insertRecord(long id, Molecule molecule) throws PersistenceException {
        StructureRecord structureRecord = new StructureRecordImpl();
        structureRecordMaker.setId(id);
        structureRecordMaker.insertRecord(molecule, structureRecord);
        structureRecord.setId(id);
        insertRecord(structureRecord);
    }

    public synchronized long insertRecord(Molecule molecule) throws PersistenceException {
        StructureRecord structureRecord = new StructureRecordImpl();
        long id = nextId.addAndGet(1);
        structureRecordMaker.setId(id);
        structureRecordMaker.insertRecord(molecule, structureRecord);
        insertRecord(structureRecord);
        return id;
    }

    /**
     * Counterpart of the StructureRecord insert for updates. It replaces the map entry and queues
     * the id in updates, so an id inserted earlier can appear in both lists.
     */
    public synchronized void updateRecord(StructureRecord structureRecord) {
        int id = structureRecord.getId().intValue();
        records.put(id, structureRecord);
        updates.add(id);
    }

    public synchronized void updateRecord(long id, MolRecord molRecord) throws PersistenceException {
        StructureRecord structureRecord = new StructureRecordImpl();
        // The maker writes its own id into the record, so it is given this id, as for inserts.
        structureRecordMaker.setId(id);
        structureRecordMaker.updateRecord(molRecord, structureRecord);
        updateRecord(structureRecord);
    }

    /**
     * Follows the same duplicate rule as the insert variant: when a duplicate is found, the update
     * is dropped without notice.
     */
    public synchronized void updateRecord(long id, MolRecord molRecord, DuplicateSearcher duplicateSearcher) throws Exception {
        StructureRecord structureRecord = new StructureRecordImpl();
        structureRecordMaker.setId(id);
        structureRecordMaker.updateRecord(molRecord, structureRecord);
        if (!duplicateSearcher.hasDuplicate(structureRecordMaker.getMolecule(), id)) {
            updateRecord(structureRecord);
        }
    }

    public synchronized void updateRecord(long id, Molecule molecule) throws PersistenceException {
        StructureRecord structureRecord = new StructureRecordImpl();
        structureRecordMaker.setId(id);
        structureRecordMaker.updateRecord(molecule, structureRecord);
        updateRecord(structureRecord);
    }

    /**
     * Removes the stored record and queues the id in deletes. Earlier entries for this id in
     * inserts or updates stay until a reader fetches that id.
     */
    public synchronized void deleteRecord(long id) {
        int intId = Long.valueOf(id).intValue();
        records.remove(intId);
        deletes.add(intId);
    }

    /**
     * True only when all three queues are empty; ch is not used.
     */
    @Override
    public synchronized boolean isValid(ConnectionHandler ch) {
        if (inserts.size() > 0) {
            return false;
        }
        if (updates.size() > 0) {
            return false;
        }
        if (deletes.size() > 0) {
            return false;
        }
        return true;
    }

    @Override
    public synchronized void removeLogsForExpiredCacheids(ConnectionHandler ch, List<String> expiredCacheIds) {
        // this cache modifier does not use the log table
    }

    /**
     * Passes the cloneIntVector results of the three queues, with loadByComparingIDList and
     * loadAll both false. The queues are not cleared here. Entries leave them only when the
     * retriever fetches their ids or reloads everything.
     */
    @Override
    public synchronized CacheChanges getChanges(ConnectionHandler ch) {
        return new CacheChanges(updates.cloneIntVector(), inserts.cloneIntVector(), deletes.cloneIntVector(), false, false);
    }

    @Override
    public void markChanges(ConnectionHandler ch) {
        // no log table used
    }

    @Override
    public void deleteMarkedChanges(ConnectionHandler ch) {
        // no log table used
    }

    /**
     * The returned retriever reads this updater's in-memory state; ch and tableName are used only
     * for a full reload.
     */
    @Override
    public synchronized StructureRecordRetriever getStructureRecordRetriever(final ConnectionHandler ch) {
        return new StructureRecordRetriever() {

            @Override
            public void setConnectionHandler(ConnectionHandler connectionHandler) {
                // not needed
            }

            @Override
            public CloseableExIterator<StructureRecord, PersistenceException> getRecordIterator(IntVector idList, List<String> fieldNameList) throws PersistenceException {
                return getRecordIterator(idList, fieldNameList, false);
            }

            @Override
            public CloseableExIterator<StructureRecord, PersistenceException> getRecordIterator(IntVector idList, List<String> fieldNameList, boolean ordered) throws PersistenceException {
                // A null id list means a full reload, which is possible only when the data is
                // stored in tableName.
                if (idList == null) {
                    if (!storedInDB) {
                        throw new UnsupportedOperationException();
                    }
                    // reload the whole content, under the lock that the change methods hold
                    synchronized (CacheDirectUpdater.this) {
                        records.clear();
                        inserts.clear();
                        updates.clear();
                        deletes.clear();
                    }
                    // All queued changes are cleared before the whole table is read, so none are
                    // left pending afterwards.
                    return new SqlStructureRecordRetriever(ch, tableName).getRecordIterator(null, fieldNameList, ordered);
                }
                // reload only the modified items

                Set<StructureRecord> structureRecordsReturned = new HashSet<>();
                synchronized (CacheDirectUpdater.this) {
                    for (int i = 0; i < idList.size(); i++) {
                        int id = idList.get(i);
                        structureRecordsReturned.add(records.remove(id));
                        inserts.removeElement(id);
                        updates.removeElement(id);
                        deletes.removeElement(id);
                    }
                }

                // The collected records are iterated without further locking. They sit in a
                // HashSet, so the order is the set's own, and the ordered flag has no effect on
                // this path.
                final Iterator<StructureRecord> structureRecordIterator = structureRecordsReturned.iterator();
                return new CloseableExIterator<StructureRecord, PersistenceException>() {

                    @Override
                    public StructureRecord next() throws PersistenceException {
                        return structureRecordIterator.next();
                    }

                    @Override
                    public boolean hasNext() throws PersistenceException {
                        return structureRecordIterator.hasNext();
                    }

                    @Override
                    public void close() throws PersistenceException {
                        // not needed
                    }

                };
            }

            // Filtered reads are not supported by this in-memory retriever.
            @Override
            public CloseableExIterator<StructureRecord, PersistenceException> getRecordIterator(List<String> fieldNameList, String filterColumn, int filterValue, int maxRecordCount) throws PersistenceException {
                throw new UnsupportedOperationException();
            }

        };
    }

    /**
     * Builds the maker without an indexed table or column.
     */
    public void createStructureRecordMaker(ConnectionHandler ch) throws IOException, SQLException, PersistenceException {
        createStructureRecordMaker(ch, null, null);
    }

    /**
     * Must run before any insert or update that takes a MolRecord or Molecule, because those
     * methods call the maker. Empty structures are accepted.
     */
    public void createStructureRecordMaker(ConnectionHandler ch, String indexedTable, String indexedColumn) throws IOException, SQLException, PersistenceException {
        structureRecordMaker = StructureRecordMakerCreator.createStructureRecordMaker(
                false,
                ch,
                tableName,
                indexedTable,
                indexedColumn);
        structureRecordMaker.setEmptyStructuresAllowed(true);
    }

    /**
     * Partial reloads always suffice here, since every change is tracked by id in memory.
     */
    @Override
    public boolean isFullReloadNeeded(int invalidItemCount, int itemCount) {
        return false;
    }

    @Override
    public boolean isStoredInDB() {
        return storedInDB;
    }
}
