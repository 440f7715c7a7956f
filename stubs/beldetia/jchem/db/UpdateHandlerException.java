// Stand-in for the vendor toolkit's UpdateHandlerException, written from its callers: a structure record could not be prepared.
package beldetia.jchem.db;

public class UpdateHandlerException extends Exception {
	public UpdateHandlerException() {
	}

	public UpdateHandlerException(String message) {
		super(message);
	}

	public UpdateHandlerException(Throwable cause) {
		super(cause);
	}

	public UpdateHandlerException(String message, Throwable cause) {
		super(message, cause);
	}
}
