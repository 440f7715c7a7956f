// Stand-in for the vendor toolkit's CommitableStatement, written from its callers: a statement that commits its own work.
package beldetia.jchem.db.cache;

import beldetia.util.ConnectionHandler;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public class CommitableStatement {

	private final Connection con;
	private final Statement stmt;

	private CommitableStatement(Connection con) throws SQLException {
		this.con = con;
		stmt = con.createStatement();
	}

	public static CommitableStatement create(ConnectionHandler ch) throws SQLException {
		return new CommitableStatement(ch.getConnection());
	}

	/** Runs the update and commits it when auto-commit is off. */
	public int executeUpdate(String sql) throws SQLException {
		int n = stmt.executeUpdate(sql);
		if (!con.getAutoCommit()) {
			con.commit();
		}
		return n;
	}

	public void close() throws SQLException {
		stmt.close();
	}
}
