/*
 * Turns a single fetch method into hasNext/next. hasNext calls lookAhead at most once and caches
 * the result until next consumes it. A subclass ends iteration by returning setExhausted() from
 * lookAhead.
 */
package beldetia.jchem.base.persist.util;

import beldetia.jchem.base.persist.PersistenceException;

import java.util.NoSuchElementException;

/**
 * Implement {@link #lookAhead()} to easily implement an iterator
 * that supports {@link java.util.Iterator#hasNext()} without using a look-ahead
 * variable. Call {@link #setExhausted()} in your implementation.
 */
public abstract class LookAheadIterator<T> implements CloseableExIterator<T, PersistenceException> {

	private enum State { UNSET, SET, EXHAUSTED }

	private State state = State.UNSET;
	private T next;

	public boolean hasNext() throws PersistenceException {
		switch (state) {
		case EXHAUSTED:
			return false;
		case SET:
			return true;
		case UNSET:
			try {
				next = lookAhead();
			} catch (Exception e) {
				throw new PersistenceException(e);
			}
			// Exhaustion comes from the state set inside lookAhead, not from a null result, so
			// null can be a valid element.
			if (state == State.EXHAUSTED) {
				return false;
			} else {
				state = State.SET;
				return true;
			}
		default:
			throw new IllegalStateException(state.name());
		}
	}

	public T next() throws PersistenceException {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		// Resetting to UNSET makes the following hasNext fetch a fresh element.
		state = State.UNSET;
		return next;
	}
	
	protected abstract T lookAhead() throws Exception;

	protected <R> R setExhausted() {
		state = State.EXHAUSTED;
		return null;
	}

}
