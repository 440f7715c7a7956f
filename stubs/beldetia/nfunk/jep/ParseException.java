// Stand-in for the vendor toolkit's ParseException, written from its callers: an expression that cannot be parsed or evaluated.
package beldetia.nfunk.jep;

public class ParseException extends Exception {
	public ParseException(String message) {
		super(message);
	}
}
