package beldetia.jchem.base.persist;

import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Signals persistence specific errors.
 */
public class PersistenceException extends Exception {

	/**
	 * Used only by handleLegacyException.
	 */
	private static final Logger logger = Logger.getLogger(PersistenceException.class.getName());

	private static final long serialVersionUID = 1;

	public PersistenceException(final String message) {
		super(message);
	}

	public PersistenceException(final Throwable e) {
		super(e);
	}

	public PersistenceException(final String message, final Throwable e) {
		super(message, e);
	}

	/**
	 * Helper method to handle legacy code using SQL specific exceptions. Due to
	 * the generic persistence API, new code should avoid using this method and
	 * {@link java.sql.SQLException}.
	 * 
	 * @param pe
	 *            The generic <code>PersistenceException</code> caught.
	 * @throws java.sql.SQLException
	 *             The wrapped SQL exception
	 */
	public static <T> T handleLegacyException(final PersistenceException pe) throws SQLException {
		// This method never returns normally. The type parameter T only lets callers write "return
		// handleLegacyException(pe)". Only an SQLException cause leaves as a checked exception;
		// every other case becomes a RuntimeException.
		final Throwable cause = pe.getCause();
		if (cause == null) {
			// no wrapped exception to unwrap
			throw new RuntimeException(pe);
		}
		if (cause instanceof SQLException) {
			final String persistMessage = pe.getMessage();
			// Logs the wrapper's message before rethrowing the bare cause, because that message
			// would otherwise be lost.
			if ((persistMessage != null) && logger.isLoggable(Level.FINE)) {
				logger.log(Level.FINE, persistMessage, cause);
			}
			throw (SQLException) cause;
		} else {
			throw new RuntimeException(cause);
		}
	}

}
