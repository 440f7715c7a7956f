// Stand-in for the vendor toolkit's DatabaseOptions, written from its callers: DBMS type codes and SQL snippets.
package beldetia.jchem.db;

import beldetia.util.ConnectionHandler;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class DatabaseOptions {
	/** Whether structures are stored uncompressed; compression is allowed by default. */
	public boolean doNotCompressStructureField;

	public static DatabaseOptions getFromDatabase(ConnectionHandler ch) {
		return new DatabaseOptions();
	}

	public static int getDBMSType(ConnectionHandler ch) {
		try {
			return getDBMSType(ch.getConnection());
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	public static int getDBMSType(Connection c) throws SQLException {
		return getDBMSType(c.getMetaData());
	}

	/**
	 * Maps the JDBC product name: 1 Oracle, 2 SQL Server, 3 MySQL/MariaDB, 4 Access, 5 Firebird/InterBase,
	 * 6 H2 (no schema prefix, standard SQL), 7 PostgreSQL, 9 DB2/Derby, 0 anything else.
	 */
	public static int getDBMSType(DatabaseMetaData md) throws SQLException {
		String p = md.getDatabaseProductName().toLowerCase();
		return p.contains("oracle") ? 1 : p.contains("sql server") ? 2 : p.contains("mysql") || p.contains("mariadb") ? 3
				: p.contains("access") ? 4 : p.contains("firebird") || p.contains("interbase") ? 5 : p.equals("h2") ? 6
				: p.contains("postgres") ? 7 : p.contains("db2") || p.contains("derby") ? 9 : 0;
	}

	/** The SQL expression of the current time. */
	public static String getTimestamp(int dbms) {
		return dbms == 4 ? "Now()" : "CURRENT_TIMESTAMP";
	}

	public static void setFetchSize(PreparedStatement ps, int rows, int dbms) throws SQLException {
		if (rows > 0) {
			ps.setFetchSize(rows);
		}
	}
}
