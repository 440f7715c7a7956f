// Stand-in for the vendor toolkit's UnsupportedMoleculeException, written from its callers: a molecule a screen handler cannot describe.
package beldetia.sss.screen.handler;

public class UnsupportedMoleculeException extends Exception {
	public UnsupportedMoleculeException(String message) {
		super(message);
	}

	public UnsupportedMoleculeException(Throwable cause) {
		super(cause);
	}

	public UnsupportedMoleculeException(String message, Throwable cause) {
		super(message, cause);
	}
}
