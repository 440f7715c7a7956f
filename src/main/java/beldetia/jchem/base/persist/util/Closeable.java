/*
 * Resources whose close may fail with PersistenceException.
 */
package beldetia.jchem.base.persist.util;

import beldetia.jchem.base.persist.PersistenceException;

public interface Closeable {
	
	public void close() throws PersistenceException;

}
