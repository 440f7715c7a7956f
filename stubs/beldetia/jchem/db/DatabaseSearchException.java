// Stand-in for the vendor toolkit's DatabaseSearchException, written from its callers: a failed database search.
package beldetia.jchem.db;

public class DatabaseSearchException extends Exception {
	public DatabaseSearchException(String message) {
		super(message);
	}

	public DatabaseSearchException(Throwable cause) {
		super(cause);
	}

	public DatabaseSearchException(String message, Throwable cause) {
		super(message, cause);
	}
}
