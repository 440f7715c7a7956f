// Stand-in for the vendor toolkit's MolFormatException, written from its callers: an unreadable structure.
package beldetia.formats;

public class MolFormatException extends java.io.IOException {
	public MolFormatException() {
	}

	public MolFormatException(String message) {
		super(message);
	}

	public MolFormatException(Throwable cause) {
		super(cause);
	}

	public MolFormatException(String message, Throwable cause) {
		super(message, cause);
	}
}
