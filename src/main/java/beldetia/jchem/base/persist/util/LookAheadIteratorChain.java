package beldetia.jchem.base.persist.util;

import beldetia.jchem.base.persist.PersistenceException;

/**
 * "Jump" to the next iterator consequently.
 */
public abstract class LookAheadIteratorChain<T> extends LookAheadIterator<T> {

	private LookAheadIterator<T> lookAheadIterator = null;
	private T lastValue = null;
	
	/**
	 * Jump to the next iterator (considering lastValue as offset).
	 * Return null if there are no more iterators.
	 */
	protected abstract LookAheadIterator<T> nextLookAheadIterator(T lastValue) throws PersistenceException;
	
	/**
	 * Called on {@link #close()} after the current iterator has been closed.
	 */
	protected abstract void closeChain() throws PersistenceException;
	
	/**
	 * This runs before subclass field initializers, so nextLookAheadIterator must not rely on
	 * them.
	 */
	public LookAheadIteratorChain() throws PersistenceException {
		lookAheadIterator = nextLookAheadIterator(null);
	}
	
	public void close() throws PersistenceException {
		if (lookAheadIterator != null) {
			lookAheadIterator.close();
		}
		closeChain();
	}
	
	protected T lookAhead() throws PersistenceException {
        if (lookAheadIterator == null) {
        	return setExhausted();
        }
        if (lookAheadIterator.hasNext()) {
        	// Kept so that the next iterator can resume after this value.
        	lastValue = lookAheadIterator.next();
        	return lastValue;
        } else {
        	// An iterator is closed as soon as it runs dry, so close only ever closes the current
        	// one.
        	lookAheadIterator.close();
        	lookAheadIterator = nextLookAheadIterator(lastValue);
        	if (lookAheadIterator == null) {
        		return setExhausted();
        	} else {
        		// Recursion skips empty iterators, one stack frame per empty iterator.
        		return lookAhead();
        	}
        }
    }	
}
