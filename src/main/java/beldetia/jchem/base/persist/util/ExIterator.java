/*
 * Iterator-like contract whose hasNext and next may throw X.
 */
package beldetia.jchem.base.persist.util;

public interface ExIterator<E, X extends Exception> {
	public boolean hasNext() throws X;
	public E next() throws X;
}
