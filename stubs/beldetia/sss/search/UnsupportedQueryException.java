// Stand-in for the vendor toolkit's UnsupportedQueryException, written from its callers: a query the search cannot handle (unchecked).
package beldetia.sss.search;

public class UnsupportedQueryException extends RuntimeException {
	public UnsupportedQueryException(String message) {
		super(message);
	}

	public UnsupportedQueryException(Throwable cause) {
		super(cause);
	}

	public UnsupportedQueryException(String message, Throwable cause) {
		super(message, cause);
	}
}
