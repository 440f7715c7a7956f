// Stand-in for the vendor toolkit's DBUtil, written from its callers.
package beldetia.jchem.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public class DBUtil {
	public static void dropTable(Connection c, String table) throws SQLException {
		try (Statement s = c.createStatement()) {
			s.executeUpdate("DROP TABLE " + table);
		}
	}
}
