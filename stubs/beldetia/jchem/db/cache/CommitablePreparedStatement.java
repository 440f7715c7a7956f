// Stand-in for the vendor toolkit's CommitablePreparedStatement, written from its callers: a prepared statement that commits its own work.
package beldetia.jchem.db.cache;

import beldetia.util.ConnectionHandler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class CommitablePreparedStatement {

	private final Connection con;
	private final PreparedStatement stmt;

	private CommitablePreparedStatement(Connection con, String sql) throws SQLException {
		this.con = con;
		stmt = con.prepareStatement(sql);
	}

	public static CommitablePreparedStatement create(ConnectionHandler ch, String sql) throws SQLException {
		return new CommitablePreparedStatement(ch.getConnection(), sql);
	}

	public void setString(int index, String value) throws SQLException {
		stmt.setString(index, value);
	}

	public void setObject(int index, Object value) throws SQLException {
		stmt.setObject(index, value);
	}

	/** Runs the update, commits it when auto-commit is off and returns the row count. */
	public int execute() throws SQLException {
		int n = stmt.executeUpdate();
		if (!con.getAutoCommit()) {
			con.commit();
		}
		return n;
	}

	public void close() throws SQLException {
		stmt.close();
	}
}
