/*
 * Exception-throwing iterator that must also be closed, throwing X.
 */
package beldetia.jchem.base.persist.util;

public interface CloseableExIterator<E, X extends Exception> extends ExIterator<E, X> {
	public void close() throws X;
}
