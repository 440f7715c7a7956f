// Stand-in for the vendor toolkit's BlockingIntArrayQueue, written from its callers: a blocking queue of hit ids.
package beldetia.util;

import beldetia.common.util.IntVector;
import beldetia.jchem.db.DatabaseSearchException;

/**
 * Producers {@link #add(int)} ids while the queue is active; consumers block until an id arrives or
 * {@link #stop()} is called. All waiting and notifying is done on {@code this}.
 */
public class BlockingIntArrayQueue {
	private final IntVector queue = new IntVector();
	private int next;
	private boolean active;

	/** Empties the queue and starts accepting ids. */
	public synchronized void start() {
		queue.clear();
		next = 0;
		active = true;
	}

	/** Ends production; waiting consumers get the ids left, then no more. */
	public synchronized void stop() {
		active = false;
		notifyAll();
	}

	public synchronized boolean isActive() {
		return active;
	}

	public synchronized void add(int id) {
		queue.add(id);
		notifyAll();
	}

	/** Waits until an id is available (true) or the queue is stopped and empty (false). */
	public synchronized boolean hasMoreHits() throws InterruptedException {
		return waitForHit();
	}

	private boolean waitForHit() throws InterruptedException {
		while (active && next == queue.size()) {
			wait();
		}
		return next < queue.size();
	}

	/** Waits for and returns the next id, or -1 when the queue is stopped and empty. */
	public synchronized int getNextHit() throws InterruptedException {
		return waitForHit() ? queue.get(next++) : -1;
	}

	/**
	 * Waits for at least one id, then returns up to {@code max} of them (all when max &lt;= 0);
	 * empty when the queue is stopped and empty.
	 */
	public synchronized IntVector getAvailableNewHitArray(int max)
			throws DatabaseSearchException, InterruptedException {
		IntVector v = new IntVector();
		if (waitForHit()) {
			int end = max > 0 ? Math.min(queue.size(), next + max) : queue.size();
			while (next < end) {
				v.add(queue.get(next++));
			}
		}
		return v;
	}
}
