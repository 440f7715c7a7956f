package beldetia.jchem.base.persist.cache.impl;

import beldetia.jchem.base.persist.PersistenceException;
import beldetia.jchem.base.persist.cache.CacheUpdateRecordHolder;
import beldetia.jchem.base.persist.update.StructureRecord;
import beldetia.jchem.db.DatabaseOptions;
import beldetia.jchem.db.UpdateLogCache;
import beldetia.util.ConnectionHandler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

public class CacheUpdateRecordHolderLogTable implements
		CacheUpdateRecordHolder {

	/**
	 * The PreparedStatement used when storing update into logtable
	 */
	private PreparedStatement storeUpdateLogPrepStmt;

	/**
	 * When using multiple updates mode, reset ids and insert strings will be stored, multiple id when done multiple time
	 */
	private int bufferedIdsNo;
	private StringBuffer bufferedLogString = new StringBuffer("");
	private final UpdateLogCache updateLogCache = new UpdateLogCache();


	/**
	 * To eliminate logging for each insert, when the structure table can
	 * return the ids of the inserted items, it can be set whether
	 * a log record should be inserted for each inserted item.
	 */
	private final boolean singleInsertLog;
	private ConnectionHandler ch;

	/**
	 * logtable name for storing update info
	 */
	private final String logTableName;
	/**
	 * Name of the log-records sequence or generator
	 * to be used to generate new IDs.
	 */
	private final String seqName;

	/**
	 * updates are processed as a group to increase performance. the PreparedStatementwill be filled until this occurs
	 */
	private boolean lastModificationIsInsert;
	private int counter = 0;
	private long lastId;

	/**
	 * Constructor
	 * @param ch the connection to the DB
	 * @param tableName the name of the structure table to be examined
	 */
	public CacheUpdateRecordHolderLogTable(final ConnectionHandler ch, final String tableName) throws PersistenceException {
		try {
			this.ch = ch;
			seqName = CacheUpdaterLogTable.getHelperSeqName(tableName);
			logTableName = CacheUpdaterLogTable.getHelperTableName(tableName);
			// The DBMS type decides whether inserts are logged per id; needsReturnIdOnInsert
			// reports this so callers supply the ids.
			singleInsertLog = DatabaseOptions.getDBMSType(ch.getConnection()) == 1;
		} catch (SQLException e) {
			throw new PersistenceException(e);
		}
	}

	/**
	 * Closes the PreparedStatement we used when inserting into logtable
	 */
	@Override
	public synchronized void close() throws PersistenceException {
		if (storeUpdateLogPrepStmt != null) {
			try {
				storeUpdateLogPrepStmt.close();
			} catch (SQLException e) {
				throw new PersistenceException(e);
			}
		}
	}

	/**
	 * Writes one log row per registered cache, all with the same update text, as a single batch
	 * and a single commit. Auto-commit is switched off only for the batch and switched back on
	 * afterwards, also when the batch fails. With a null or empty cache list no row is written,
	 * but the statement is still prepared and kept for later calls.
	 */
	private synchronized void storeUpdate(final String update, final List<String> caches) throws PersistenceException {
		try {
			PreparedStatement pstmt = storeUpdateLogPrepStmt;
			Connection con = ch.getConnection();
			boolean autoCommit = false;

			autoCommit = con.getAutoCommit();
			if (autoCommit) {
				con.setAutoCommit(false);
			}

			try {
				// The statement is prepared once and reused until close(). The ID column is filled by
				// a sequence, by a generator or by the table itself, depending on the DBMS type.
				if (pstmt == null) {
					String sql = null;
					final int dbms = DatabaseOptions.getDBMSType(con);
					if(dbms == 1){
						sql = "INSERT INTO " + logTableName + " VALUES "
						+ "(" + seqName + ".NEXTVAL , ?, ?)";
					} else if (dbms == 5) {
						sql = "INSERT INTO " + logTableName +
								" VALUES (gen_id(GEN_" + logTableName +
								"_UPDATE_ID, 1), ?, ?)";
					} else {
						sql = "INSERT INTO " + logTableName +
								" (update_info, cache_id) VALUES (?, ?)";
					}
					pstmt = con.prepareStatement(sql);
					storeUpdateLogPrepStmt = pstmt;
				}

				pstmt.setString(1, update);//fill up
				if(caches!=null && caches.size()>0){
					for(int i=0;i<caches.size();i++){
						pstmt.setString(2, caches.get(i));
						pstmt.addBatch();
					}
					pstmt.executeBatch();
					con.commit();
					pstmt.clearBatch();
				}
			} finally {
				if (autoCommit) {
					con.setAutoCommit(true);
				}
			}
		} catch (SQLException e) {
			throw new PersistenceException(e);
		}
	}

	@Override
	public void storeDelete(final long id, final List<String> caches) throws PersistenceException {
		storeUpdate("Deleted:" + id, caches);
	}

	@Override
	public void storeMultipleDeletes(final List<String> caches) throws PersistenceException{
		storeUpdate("Deletes", caches);
	}

	/**
	 * 	store the new cache, register the new cache using the newCacheGetter, register the id for the update information
	 * @param updateCode symbolize the nature of the update
	 * @param updateType the update mode: Updates, Inserts, Update, Insert or Deletes
	 * @param id the id
	 * @param newCacheGetter a newCacheGetter to get caches through multi-threading available
	 */
	private void storeUpdatesForCaches(final byte updateCode,
			String updateType, final long id,
			final CacheProvider newCacheGetter) throws SQLException, PersistenceException {

		if(updateType!=null){

			// The new caches are read before the record is stored. logsForNewCaches reuses
			// storeUpdateLogPrepStmt, which is only set once storeUpdate has run, so storeUpdate
			// must come first.
			List<String> newCaches = newCacheGetter.getNewCaches();//gets not saved caches

			//saving the updateinfo
			storeUpdate(updateType,newCacheGetter.getAllRegisteredCaches());

			if ( (newCaches != null) && (newCaches.size() > 0) ) {
				updateLogCache.logsForNewCaches(newCaches,storeUpdateLogPrepStmt );
			}
		}

		// Only positive ids reach updateLogCache, so 0 (unknown id) and -1 (group record) are
		// skipped. intValue keeps only the low 32 bits of the long.
		if (id > 0) {
			updateLogCache.storeUpdate(updateCode , new Long(id).intValue());
		}

	}

	/**
	 * Stores the insertion of one structure
	 *
	 * @param structureRecord
	 */
	@Override
	public synchronized void storeInsert(final StructureRecord structureRecord, final CacheProvider newCacheGetter) throws PersistenceException {
		/* Flushing if necessary. */
		if (!lastModificationIsInsert) {
			// Switching from updates to inserts flushes the pending updates first, so each flush
			// covers operations of one kind.
			flush(newCacheGetter);
			lastModificationIsInsert = true;
		}

		// A record without an id is counted with id 0.
		lastId = structureRecord.getId() == null ? 0L : structureRecord.getId().longValue();
		/* Writing to DB if we log each insert separately. */
		if (singleInsertLog) {
			final byte updateCode = 4;

			final String updateType = addInsertLogString(lastId);

			try {
				storeUpdatesForCaches(updateCode, updateType,  lastId, newCacheGetter);
			} catch (SQLException e) {
				throw new PersistenceException(e);
			}
		}
		counter++;
	}

	/**
	 * Stores an update for one structure
	 *
	 * @param structureRecord
	 */
	@Override
	public synchronized void storeUpdate(final StructureRecord structureRecord , final CacheProvider newCacheGetter) throws PersistenceException {
		/* Flushing if necessary. */
		if (lastModificationIsInsert) {
			flush(newCacheGetter);
			lastModificationIsInsert = false;
		}
		lastId = structureRecord.getId() == null ? 0L : structureRecord.getId().longValue();

		counter++;
	}

	/**
	 * Buffers insert ids and returns a record only on every 10th call, otherwise null. For ids 7
	 * to 16 the 10th call returns "Insert:7;8;...;16", which getChanges splits on ';'. Ten ids of
	 * up to 10 digits, plus the prefix and nine separators, take at most 116 characters, within
	 * the 120-character update_info column.
	 */
	private String addInsertLogString(final long id){
		bufferedIdsNo++;
		if(bufferedIdsNo==1){
			bufferedLogString = new StringBuffer("Insert:" + id);
		} else {
			bufferedLogString.append(";" + id);
		}
		if(bufferedIdsNo==10){
			bufferedIdsNo = 0;
			final String ret = bufferedLogString.toString();
			bufferedLogString = new StringBuffer("");
			return ret;
		}
		return null;
	}

	/**
	 * Returns the ids still buffered after the last full group of ten, or null if there are none.
	 */
	private String flushInsertLogString(){
		if(bufferedIdsNo>0){
			bufferedIdsNo = 0;
			final String ret = bufferedLogString.toString();
			bufferedLogString = new StringBuffer("");
			return ret;
		}
		return null;
	}
	/**
	 * Flushes the queued operations.
	 * @param newCacheGetter a newCacheGetter to get caches through multi-threading available
	 */
	@Override
	public synchronized void flush(CacheProvider newCacheGetter ) throws PersistenceException {
		/* No operations queued. */
		if (counter == 0) {
			return;
		}
		final String updateType;
		final int id;
		final byte updateCode;
		// In single-insert-log mode full groups were already written by storeInsert, so only the
		// remainder is written here. With nothing buffered there is nothing to store.
		if (singleInsertLog && lastModificationIsInsert) {
			updateType = flushInsertLogString();
			id = new Long(lastId).intValue();
			if(updateType==null){
				counter = 0;
				return;
			}
			updateCode = 4;

		} else {
			// Several operations, or an insert with unknown id, give one group record with id
			// -1. A single operation with a known id gives a record for that id.
			if (lastModificationIsInsert) {
				/* No updates and only one insert. */
				if ((counter > 1) || (lastId == 0L)) {
					updateCode = 5;
					id = -1;
				} else {
					updateCode = 4;
					id = new Long(lastId).intValue();
				}
			} else {
				/* No inserts and only one update. */
				if (counter > 1) {
					updateCode = 1;
					id = -1;
				} else {
					updateCode = 0;
					id = new Long(lastId).intValue();
				}

			}

			updateType = UpdateLogCache.createLogInfo(updateCode, id, true);
		}

		try {
			storeUpdatesForCaches(updateCode, updateType,  id, newCacheGetter);
			// The counter is reset only after the store succeeds, so after a failure the
			// operations still count as pending.
			counter = 0;
		} catch (SQLException e) {
			throw new PersistenceException(e);
		}
	}
	@Override
	public boolean needsReturnIdOnInsert() {
		return singleInsertLog;
	}
}
