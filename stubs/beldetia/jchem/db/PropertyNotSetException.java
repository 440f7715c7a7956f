// Stand-in for the vendor toolkit's PropertyNotSetException, written from its callers: a required database property is missing.
package beldetia.jchem.db;

public class PropertyNotSetException extends Exception {
	public PropertyNotSetException(String message) {
		super(message);
	}
}
