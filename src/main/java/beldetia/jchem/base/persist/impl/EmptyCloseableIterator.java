/*
 * An iterator that reports no elements: hasNext is always false, next always throws
 * NoSuchElementException, and close does nothing, so repeated closing is harmless.
 */
package beldetia.jchem.base.persist.impl;

import beldetia.jchem.base.persist.PersistenceException;
import beldetia.jchem.base.persist.util.CloseableExIterator;

import java.util.NoSuchElementException;

/**
 * A closeable iterator without any elements.
 */
public class EmptyCloseableIterator<E> implements CloseableExIterator<E,PersistenceException> {

    @Override
    public boolean hasNext() throws PersistenceException {
        return false;
    }

    @Override
    public E next() throws PersistenceException {
        throw new NoSuchElementException();
    }

    @Override
    public void close() throws PersistenceException {
    }


}
