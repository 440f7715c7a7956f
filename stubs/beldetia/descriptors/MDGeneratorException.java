// Stand-in for the vendor toolkit's MDGeneratorException, written from its callers: a failed molecular descriptor generation.
package beldetia.descriptors;

public class MDGeneratorException extends Exception {
	public MDGeneratorException(String message) {
		super(message);
	}

	public MDGeneratorException(Throwable cause) {
		super(cause);
	}

	public MDGeneratorException(String message, Throwable cause) {
		super(message, cause);
	}
}
