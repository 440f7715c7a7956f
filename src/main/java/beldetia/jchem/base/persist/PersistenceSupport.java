package beldetia.jchem.base.persist;

import java.util.logging.Level;
import java.util.logging.Logger;

public class PersistenceSupport {

	private static final Logger logger = Logger.getLogger(PersistenceSupport.class.getName());

	public static boolean checkTimeStamp(final String s1, final String s2) {
		// Null-safe equality: two nulls match, and null never matches a non-null. For example,
		// (null, null) gives true, while ("a", null) and (null, "a") give false.
		final boolean result = ((s1 == null) && (s2 == null)) || ((s1 != null) && s1.equals(s2));
		// The guard avoids building the log string unless FINEST is enabled.
		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("Returning " + result + " for s1=" + s1 + ", s2=" + s2);
		}
		return result;
	}

}
