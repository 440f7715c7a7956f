// Stand-in for the vendor toolkit's SupergraphException, written from its callers: a failed supergraph build.
package beldetia.enumeration.supergraph;

public class SupergraphException extends Exception {
	public SupergraphException(String message) {
		super(message);
	}

	public SupergraphException(Throwable cause) {
		super(cause);
	}

	public SupergraphException(String message, Throwable cause) {
		super(message, cause);
	}
}
