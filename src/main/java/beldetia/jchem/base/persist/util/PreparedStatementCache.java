/*
 * Caches one PreparedStatement per SQL string on a single Connection. getPreparedStatement
 * prepares a statement on the first request and reuses it afterwards, closeRemove closes and drops
 * one entry, and clear closes all of them. setConnection must be called before the first
 * getPreparedStatement, because the connection starts out null.
 */
package beldetia.jchem.base.persist.util;

import beldetia.jchem.base.persist.PersistenceException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PreparedStatementCache {

	private Map<String, PreparedStatement> map = new HashMap<String, PreparedStatement>();
	private Connection connection;
	
	/**
	 * Rebind. Clear cache.
	 * @param connection
	 * @throws PersistenceException
	 */
	public void setConnection(Connection connection) throws PersistenceException {
		// clear runs first so that statements prepared on the old connection are closed. The
		// finally block rebinds even if clear throws, and the cache is empty in either case.
		try {
			clear();
		} finally {
			this.connection = connection;
		}
	}

	/**
	 * Get from cache or create and cache.
	 * @param sql
	 * @return
	 * @throws PersistenceException
	 */
	public PreparedStatement getPreparedStatement (String sql) throws PersistenceException {
		try {
			PreparedStatement pstmt = map.get(sql);
			if (pstmt == null) {
				pstmt = connection.prepareStatement(sql);
				map.put(sql, pstmt);
			}
			return pstmt;
		} catch (SQLException e) {
			throw new PersistenceException(e);
		}
	}

	/**
	 * Close and remove from cache.
	 * @param sql
	 * @return
	 * @throws PersistenceException
	 */
	public boolean closeRemove(String sql) throws PersistenceException {
		try {
			PreparedStatement pstmt = map.remove(sql);
			if (pstmt == null) {
				return false;
			} else {
				pstmt.close();
				return true;
			}
		} catch (SQLException e) {
			throw new PersistenceException(e);
		}
	}

	/**
	 * Close PreparedStatement objects but does not break database connection.
	 * @throws PersistenceException
	 */
	public void clear() throws PersistenceException {

		Map<String, Exception> errors = new HashMap<String, Exception>();
		// The loop iterates over a copy of the keys because entries are removed inside it. Each
		// entry is removed before it is closed, so a failed close never leaves it cached.
		for (String sql : new ArrayList<String>(map.keySet())) {
			PreparedStatement pstmt = map.remove(sql);
			try {
				pstmt.close();
			} catch (Exception e) {
				errors.put(sql, e);
			}
		}

		// Errors are collected and thrown once, after every statement has been tried, with one
		// line for each failed SQL.
		if (errors.size() > 0) {
			String LS = System.getProperty("line.separator");
			StringBuffer errorMessage = new StringBuffer();
			errorMessage.append("Failed to clean up the following SQLs:").append(LS);			
			for (String sql : errors.keySet()) {
				errorMessage.append(sql + ": " + errors.get(sql)).append(LS);
			}
			throw new PersistenceException(errorMessage.toString());
		}
	}

}
