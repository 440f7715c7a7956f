/*
 * Reads, marks and deletes one cache's rows in a table's update log, and creates, checks, alters
 * and drops that log table. A read cycle runs in order: markChanges stamps a fresh random
 * cacheMarker onto the rows that carry this cacheID, getChanges parses the rows with that marker
 * into id lists and reload flags, and deleteMarkedChanges removes them. cacheMarker is the only
 * state these three calls share, so markChanges must run before the other two. The antipattern
 * object is told the log table name and connection after each mark, delete and purge step.
 */
package beldetia.jchem.base.persist.cache.impl;

import beldetia.common.util.IntVector;
import beldetia.jchem.base.persist.PersistenceException;
import beldetia.jchem.base.persist.StructureRecordRetriever;
import beldetia.jchem.base.persist.cache.CacheChanges;
import beldetia.jchem.base.persist.cache.CacheUpdater;
import beldetia.jchem.base.persist.impl.sql.SqlStructureRecordRetriever;
import beldetia.jchem.base.persist.impl.sql.search.ObserverInsteadOfTestableCodeAntipattern;
import beldetia.jchem.db.CacheRegistrationUtil;
import beldetia.jchem.db.DBUtil;
import beldetia.jchem.db.DatabaseOptions;
import beldetia.jchem.db.TableInfo;
import beldetia.jchem.db.cache.CommitablePreparedStatement;
import beldetia.jchem.db.cache.CommitableStatement;
import beldetia.jchem.db.sql.TypeConverter;
import beldetia.util.ConnectionHandler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CacheUpdaterLogTable implements CacheUpdater {

	private static Logger logger =
		Logger.getLogger(CacheUpdaterLogTable.class.getName());

	/**
	 * Columns that isCacheStructureInvalid requires to be present in the log table.
	 */
	private static String [] neededColumns = new String [] { "update_id", "update_info", "cache_id" };

	/**
	 * logtable name for storing update info
	 */
	private final String logTableName;
	/**
	 * cacheID for identify the actual cache
	 */
	private final String cacheID;

	/**
	 * the marker who symbolize that the update information is handled by that cache
	 */
	private String cacheMarker;

	/**
	 * Gets a callback after markChanges, deleteMarkedChanges and each purge attempt in
	 * removeLogsForExpiredCacheids.
	 */
	private final ObserverInsteadOfTestableCodeAntipattern antipattern;

	/**
	 * Built once for the structure table; getStructureRecordRetriever rebinds this same instance
	 * to the caller's connection on every call.
	 */
	private final StructureRecordRetriever structureRecordRetriever;

	/**
	 * Touches no log rows; cacheMarker stays unset until the first markChanges.
	 */
	public CacheUpdaterLogTable(final ConnectionHandler ch, final String cacheID, final String tableName, final ObserverInsteadOfTestableCodeAntipattern antipattern) throws PersistenceException {
		this.cacheID = cacheID;
		logTableName = getHelperTableName(tableName);
		this.antipattern  = antipattern;
		structureRecordRetriever = new SqlStructureRecordRetriever(ch, tableName);
	}

	/**
	 * Returns true only when no log row carries this cacheID, meaning no unread changes are
	 * waiting for this cache.
	 */
	@Override
	public boolean isValid(final ConnectionHandler ch) throws PersistenceException {
		try {
			final Connection con = ch.getConnection();
			boolean ret = false;
			final Statement stmt = con.createStatement();
			try {
				final String sql = "SELECT cache_id FROM " + logTableName + " WHERE " + "cache_id" + "='" + cacheID + "'";
				if (logger.isLoggable(Level.FINER)) {
					logger.finer("\nSQL for checking new log records for this cache: \n"+sql);
				}
				final ResultSet rs = stmt.executeQuery(sql);
				try {
					// One matching row is enough to make the cache invalid, so only the first row
					// is checked.
					ret =  !rs.next();
				} finally {
					rs.close();
				}
			} finally {
				stmt.close();
			}
			if (logger.isLoggable(Level.FINER)) {
				logger.finer("Returning "+ret);
			}
			return ret;
		} catch (SQLException e) {
			throw new PersistenceException(e);
		}
	}

	/**
	 * Returns changes for the current cache
	 * @param ch the connection to DB
	 * @return CacheChanges the changes for the current cache
	 */
	public CacheChanges getChanges(ConnectionHandler ch) throws PersistenceException{
		// Ids are gathered from every marked row; the flags ask the caller to reload by comparing
		// id lists, or to reload everything.
		final IntVector updates = new IntVector();
		final IntVector inserts = new IntVector();
		final IntVector deletes = new IntVector();

		boolean loadByComparingIDList = false;
		boolean loadAll = false;

		try {
			final String sql =
				"SELECT " + "update_info" +
				" FROM " + logTableName +
				" WHERE " + "cache_id" + "='" + cacheMarker+ "'";
			if (logger.isLoggable(Level.FINER)) {
				logger.finer("\nSQL for selecting marked log records:\n  "+sql);
			}
			final PreparedStatement pstmt = ch.getConnection().prepareStatement(sql);

			try {
				final ResultSet rs = pstmt.executeQuery();
				try {
					// Examples: "Update:12" adds 12 to updates, "Insert:5;6;7" adds 5, 6 and 7 to
					// inserts, and "Deleted:3" adds 3 to deletes. "Inserts" or "Deletes" sets
					// loadByComparingIDList, while a null text or "Updates" sets loadAll and stops
					// the loop, leaving ids read so far in the lists. Any other text is skipped.
					while (rs.next()) {
						String change = rs.getString(1);
						if (change == null || change.equals("Updates")) {
							loadAll = true;
							break;
						} else if (change.startsWith("Update:")) {
							// 7 is the length of "Update:", so only the id remains.
							final String num = change.substring(7);
							updates.addElement(Integer.parseInt(num));
						} else if (change.startsWith("Insert:")) {
							// "Insert:" is also 7 characters; the ids after it are separated by
							// semicolons.
							final String ids = change.substring(7);
							final String[] nums = ids.split(";");
							for(int i=0;i<nums.length;i++){
								inserts.addElement(Integer.parseInt(nums[i]));
							}
						} else if (change.startsWith("Deleted:")) {
							// 8 is the length of "Deleted:".
							final String num = change.substring(8);
							deletes.addElement(Integer.parseInt(num));
						} else if("Inserts".equals(change)
								|| "Deletes".equals(change)) {
							loadByComparingIDList = true;
						}
					}
				} finally {
					rs.close();
				}
			} finally {
				pstmt.close();
			}
		} catch (SQLException e) {
			throw new PersistenceException(e);
		}
		return new CacheChanges(updates, inserts, deletes, loadByComparingIDList, loadAll);
	}

	/**
	 * Marks the change records.
	 * Generates a new cacheMarker and writes it into the cache_id of this cache's log records,
	 * so that getChanges reads only these records.
	 * @param ch the connection to DB
	 */
	public synchronized void markChanges(ConnectionHandler ch) throws PersistenceException {

		// A new marker on every call means rows stamped by an earlier call and not yet deleted are
		// no longer read by getChanges or removed by deleteMarkedChanges.
		cacheMarker = CacheRegistrationUtil.generateRandomID();
		try {
			final CommitableStatement stmt = CommitableStatement.create(ch);
			final String sql = "UPDATE " + logTableName + " SET " + "cache_id" + "='" + cacheMarker+ "'" +
				" WHERE " + "cache_id" + "='" + cacheID + "'";
			if (logger.isLoggable(Level.FINER)) {
				logger.log(Level.FINER,"\nSQL for marking log records:\n  "+sql);
			}
			try {
				// Rows written after this UPDATE still carry cacheID and wait for the next
				// markChanges.
				stmt.executeUpdate(sql);
				antipattern.lockStateAfterCRTableMark(logTableName, ch);
			} finally {
				stmt.close();
			}
		} catch (SQLException e) {
			throw new PersistenceException(e);
		}
	}

	/**
	 * Deletes the log records marked with the current cacheMarker.
	 * @param ch the connection to DB
	 */
	public void deleteMarkedChanges(ConnectionHandler ch) throws PersistenceException {
		try {
			final CommitableStatement stmt = CommitableStatement.create(ch);
			// Removes only rows stamped by the latest markChanges; rows logged since then are
			// kept.
			final String sql = "DELETE FROM " + logTableName + " WHERE " + "cache_id" + "='" + cacheMarker+ "'";
			if (logger.isLoggable(Level.FINER)) {
				logger.log(Level.FINER,"\nSQL for deleting marked log records:\n  "+sql);
			}
			try {
				stmt.executeUpdate(sql);
				antipattern.lockStateAfterCRTableDeleteMarked(logTableName, ch);
			} finally {
				stmt.close();
			}
		} catch (SQLException e) {
			throw new PersistenceException(e);
		}
	}

	@Override
	public StructureRecordRetriever getStructureRecordRetriever(ConnectionHandler ch) {
		// The shared instance is returned, so a caller holding an earlier result also sees the new
		// connection.
		structureRecordRetriever.setConnectionHandler(ch);
		return structureRecordRetriever;
	}

	/**
	 * For LogTable a full reload is needed when more than 10% of the items are invalid.
	 * @param invalidItemCount
	 * @param itemCount
	 * @return
	 */
	@Override
	public boolean isFullReloadNeeded(int invalidItemCount, int itemCount) {
		// Example: 11 invalid of 100 gives 110 > 100, so reload; 10 of 100 gives 100 > 100, false.
		// With itemCount 0, any invalid item forces a reload.
		return 10 * invalidItemCount > itemCount;
	}

	public static void createTableScript(final Connection conn, final DatabaseOptions dbOptions, final String tableName, int mySqlTableType) throws PersistenceException {
		try {
			TableInfo.createLogTable(conn, dbOptions, tableName, mySqlTableType);
		} catch (SQLException e) {
			throw new PersistenceException(e);
		}
	}

	/**
	 * An existing log table is dropped first so the new one starts empty; the drop uses the
	 * derived log table name, while creation passes the base table name on.
	 */
	public static void reCreateTableScript(ConnectionHandler ch, DatabaseOptions dbOptions, String tableName, int mySqlTableType) throws PersistenceException {
		try {
			if (TableInfo.isTableExists(ch, getHelperTableName(tableName))) {
				DBUtil.dropTable(ch.getConnection(), getHelperTableName(tableName));
			}
			createTableScript(ch.getConnection(), dbOptions, tableName, mySqlTableType);
		} catch (SQLException e) {
			throw new PersistenceException(e);
		}
	}

	/**
	 * Both steps always run: the log table drop, then the per-DBMS cleanup (trigger for type 5,
	 * sequence for type 1), even when the drop failed. Only the first error is kept.
	 */
	public static void dropTableScript(final ConnectionHandler conh, Connection con, String tableName) throws PersistenceException{
		final String logTableName = getHelperTableName(tableName);
		PersistenceException e = null;
		try {
			DBUtil.dropTable(con, logTableName);
		} catch (SQLException sqlE) {
			e = new PersistenceException(sqlE);
		}
		try {
			final int dbmsType = DatabaseOptions.getDBMSType(con);
			if (dbmsType == 5) {
				TableInfo.cleanupTrigger(conh, logTableName, "update_id");
			}
			if (dbmsType == 1) {
				final String sql = "DROP SEQUENCE " + getHelperSeqName(tableName);
				final Statement stmt = con.createStatement();
				try {
					stmt.execute(sql);
				} finally {
					stmt.close();
				}
			}
		} catch (SQLException sqlE) {
			if (e == null) {
				e = new PersistenceException(sqlE);
			}
		}
		// The kept error is wrapped again before it is thrown, so the SQL cause sits one level
		// deeper.
		if (e != null) {
			throw new PersistenceException(e);
		}
	}

	public static boolean isCacheStructureInvalid(final ConnectionHandler conh, final String tableName) throws PersistenceException{
		try {
			final List<String> columns = TableInfo.getLogTableColumns(conh, tableName);
			// A null column list counts as an invalid structure, as does a list missing any needed
			// column.
			return ((columns == null) || !columns.containsAll(Arrays.<String>asList(neededColumns)));
		} catch (SQLException e) {
			throw new PersistenceException(e);
		}
	}

	public static boolean isHelperTableColumnSizeInvalid(ConnectionHandler conh, String tableName) throws PersistenceException {
		try {
			final String ulTable = getHelperTableName(tableName);
			// The always-false condition returns no rows; only the result metadata is read.
			final String sql = "SELECT "+"update_info"+" FROM "+ulTable+" WHERE 1 = 2";
			final Statement stmt = conh.getConnection().createStatement();

			try {
				final ResultSet rs = stmt.executeQuery(sql);
				final ResultSetMetaData rsmd = rs.getMetaData();
				// 120 is the update_info width that modifyHelperTable sets, so any other display
				// size marks the column for alteration.
				return (rsmd.getColumnDisplaySize(1) != 120);
			} finally {
				stmt.close();
			}
		} catch (SQLException e) {
			throw new PersistenceException(e);
		}
	}

	public static String getHelperTableName(final String tableName) {
		return TableInfo.getLogTableName(tableName);
	}

	public static String getHelperSeqName(final String tableName) {
		return TableInfo.getLogSequenceName(tableName);
	}

	/**
	 * Chooses the ALTER COLUMN syntax by DBMS type code, then appends the database's own VARCHAR
	 * type name with length 120. For example, type 7 gives "ALTER TABLE t ALTER COLUMN update_info
	 * TYPE " followed by that type.
	 */
	public static void modifyHelperTable(final ConnectionHandler conh, final String tableName) throws PersistenceException {
		try {
			final int dbms = DatabaseOptions.getDBMSType(conh);
			String sql;
			if (dbms == 7) {
				sql = "ALTER TABLE " + getHelperTableName(tableName) + " ALTER COLUMN " + "update_info" + " TYPE ";
	        } else if ((dbms == 2) || (dbms == 4)) {
	        	sql = "ALTER TABLE " + getHelperTableName(tableName) + " ALTER COLUMN " + "update_info" + " ";
	        } else if (dbms == 9) {
	        	sql = "ALTER TABLE " + getHelperTableName(tableName) + " ALTER " + "update_info" + " SET DATA TYPE ";
	        } else {
	        	sql = "ALTER TABLE " + getHelperTableName(tableName) + " MODIFY " + "update_info" + " ";
	        }
	        sql += (new TypeConverter(conh.getConnection())).getLocalTypeByCode(Types.VARCHAR) +
	           "(" + 120 + ")";
	        final Statement stmt = conh.getConnection().createStatement();
	        try {
	        	stmt.executeUpdate(sql);
	        } finally {
	        	stmt.close();
	        }
		} catch (SQLException e) {
			throw new PersistenceException(e);
		}
	}


	@Override
	public void removeLogsForExpiredCacheids(final ConnectionHandler ch, final List<String> expiredCacheIds) throws PersistenceException {
		// One prepared delete is reused, with each expired cache id bound in turn.
		final String sql_deletelog = "DELETE FROM "+logTableName+" WHERE "+ "cache_id" +"=?";

		if (logger.isLoggable(Level.FINER)) {
			logger.log(Level.FINER, "\nSQL for purging expired log records from table "+logTableName+"\n  "+sql_deletelog);
		}
		try {
			final CommitablePreparedStatement pstmt = CommitablePreparedStatement.create(ch,sql_deletelog);

			try {
				for (int j = 0; j < expiredCacheIds.size(); j++) {

					final String cacheID = expiredCacheIds.get(j);
					if (logger.isLoggable(Level.FINEST)) {
						logger.log(Level.FINEST, "** Cache ID: "+cacheID);
					}
					pstmt.setString(1, cacheID);
					// On the first failing id the error is only logged, the observer is told, and
					// the method returns without throwing; later ids in the list are not purged.
					try {
						pstmt.execute();
						antipattern.lockStateAfterLogTablePurge(logTableName, ch);
					} catch (SQLException e) {
						if (logger.isLoggable(Level.FINER)) {
							logger.log(Level.FINER, "Could not purge or commit deletion of expired cache-records from table "+logTableName+".", e);
						}
						antipattern.lockStateAfterLogTablePurgeException(logTableName, ch);
						pstmt.close();
						return;
					}
				}

			} finally {
				pstmt.close();
			}
		} catch (SQLException e) {
			throw new PersistenceException(e);
		}
	}

	@Override
	public boolean isStoredInDB() {
		// Log rows live in the database, not in memory.
		return true;
	}
}
