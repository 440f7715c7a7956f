// Stand-in for the vendor toolkit's SimilarityException, written from its callers: a failed similarity calculation.
package beldetia.descriptors;

public class SimilarityException extends Exception {
	public SimilarityException(String message) {
		super(message);
	}

	public SimilarityException(Throwable cause) {
		super(cause);
	}

	public SimilarityException(String message, Throwable cause) {
		super(message, cause);
	}
}
