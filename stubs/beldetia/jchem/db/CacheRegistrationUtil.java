// Stand-in for the vendor toolkit's CacheRegistrationUtil, written from its callers: cache ids in the cache registration table.
package beldetia.jchem.db;

import beldetia.jchem.base.persist.PersistenceException;
import beldetia.jchem.base.persist.cache.CacheUpdateRecordHolder;
import beldetia.jchem.db.cache.CommitablePreparedStatement;
import beldetia.util.ConnectionHandler;

import java.security.SecureRandom;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * Registered caches are rows (cache_id, registration_time) of the table named by
 * DatabaseProperties; writers of a log-table collection log each change once per registered id.
 */
public class CacheRegistrationUtil {

	private static final SecureRandom RANDOM = new SecureRandom();

	/** A random 16-character id, used as a cache id and as a log-row marker. */
	public static String generateRandomID() {
		return String.format("%016x", RANDOM.nextLong());
	}

	/** Registers cacheId or refreshes its time; returns whether it was registered already. */
	public static boolean register(ConnectionHandler ch, String cacheId) throws SQLException {
		String t = table(ch);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		if (exec(ch, "UPDATE " + t + " SET registration_time=? WHERE cache_id=?", now, cacheId) > 0) {
			return true;
		}
		exec(ch, "INSERT INTO " + t + " (cache_id, registration_time) VALUES (?, ?)", cacheId, now);
		return false;
	}

	/** Unregisters the ids (other than keep) not refreshed for the given hours and returns them. */
	public static List<String> expire(ConnectionHandler ch, double hours, String keep) throws SQLException {
		String t = table(ch);
		List<String> ids = query(ch, "SELECT cache_id FROM " + t + " WHERE registration_time<?",
				new Timestamp(System.currentTimeMillis() - (long) (hours * 3600000)));
		ids.remove(keep);
		for (String id : ids) {
			exec(ch, "DELETE FROM " + t + " WHERE cache_id=?", id);
		}
		return ids;
	}

	public static List<String> getAllRegisteredCaches(ConnectionHandler ch) throws SQLException {
		return query(ch, "SELECT cache_id FROM " + table(ch));
	}

	/**
	 * The CacheProvider for the writers of a collection: getNewCaches() gives the ids registered since its
	 * previous call (all of them on the first), getAllRegisteredCaches() all registered ids. Ids are
	 * registered per process, not per table, so the table is not used.
	 */
	public static CacheUpdateRecordHolder.CacheProvider createCacheProvider(ConnectionHandler ch, String table) {
		return new CacheUpdateRecordHolder.CacheProvider() {
			private List<String> known = List.of();

			@Override
			public List<String> getNewCaches() throws PersistenceException {
				try {
					List<String> all = CacheRegistrationUtil.getAllRegisteredCaches(ch);
					List<String> fresh = new ArrayList<>(all);
					fresh.removeAll(known);
					known = all;
					return fresh;
				} catch (SQLException e) {
					throw new PersistenceException(e);
				}
			}

			@Override
			public List<String> getAllRegisteredCaches() {
				try {
					return CacheRegistrationUtil.getAllRegisteredCaches(ch);
				} catch (SQLException e) {
					throw new IllegalStateException(e);
				}
			}
		};
	}

	private static String table(ConnectionHandler ch) throws SQLException {
		DatabaseProperties p = new DatabaseProperties(ch, false);
		String name = p.getCacheRegistrationTableName();
		return name != null ? name : p.setCacheRegistrationTableName();
	}

	private static int exec(ConnectionHandler ch, String sql, Object... params) throws SQLException {
		CommitablePreparedStatement s = CommitablePreparedStatement.create(ch, sql);
		try {
			for (int i = 0; i < params.length; i++) {
				s.setObject(i + 1, params[i]);
			}
			return s.execute();
		} finally {
			s.close();
		}
	}

	private static List<String> query(ConnectionHandler ch, String sql, Object... params) throws SQLException {
		try (PreparedStatement ps = ch.getConnection().prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			List<String> r = new ArrayList<>();
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					r.add(rs.getString(1));
				}
			}
			return r;
		}
	}
}
