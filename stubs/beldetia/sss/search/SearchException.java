// Stand-in for the vendor toolkit's SearchException, written from its callers: a failed structure search.
package beldetia.sss.search;

public class SearchException extends Exception {
	public SearchException(String message) {
		super(message);
	}

	public SearchException(Throwable cause) {
		super(cause);
	}

	public SearchException(String message, Throwable cause) {
		super(message, cause);
	}
}
