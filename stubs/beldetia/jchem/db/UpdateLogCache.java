// Stand-in for the vendor toolkit's UpdateLogCache, written from its callers: replays a writer's log rows for caches registered later.
package beldetia.jchem.db;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class UpdateLogCache {

	/** (code, id) of every single-id log row written so far. */
	private final List<int[]> logs = new ArrayList<>();

	public synchronized void storeUpdate(byte code, int id) {
		logs.add(new int[] {code, id});
	}

	/** Writes every remembered log row for each new cache id through insert (1 = update_info, 2 = cache_id). */
	public synchronized void logsForNewCaches(List<String> newCacheIds, PreparedStatement insert) throws SQLException {
		if (logs.isEmpty()) {
			return;
		}
		for (String cacheId : newCacheIds) {
			for (int[] l : logs) {
				insert.setString(1, createLogInfo((byte) l[0], l[1], true));
				insert.setString(2, cacheId);
				insert.addBatch();
			}
		}
		insert.executeBatch();
	}

	/**
	 * The update_info text: 0 "Update:id", 1 "Updates", 2 "Deleted:id", 3 "Deletes", 4 "Insert:id",
	 * 5 "Inserts". The flag is not used.
	 */
	public static String createLogInfo(byte code, int id, boolean flag) {
		return switch (code) {
			case 0 -> "Update:" + id;
			case 1 -> "Updates";
			case 2 -> "Deleted:" + id;
			case 3 -> "Deletes";
			case 4 -> "Insert:" + id;
			case 5 -> "Inserts";
			default -> throw new IllegalArgumentException("Unknown update code " + code);
		};
	}
}
