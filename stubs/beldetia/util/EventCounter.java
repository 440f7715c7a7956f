// Stand-in for the vendor toolkit's EventCounter, written from its callers: events in a sliding time window.
package beldetia.util;

import java.util.ArrayDeque;

public class EventCounter {
	private final long window;
	private final ArrayDeque<Long> times = new ArrayDeque<>();
	private int maxEventCount;

	/** @param window the window length in milliseconds */
	public EventCounter(long window) {
		this.window = window;
	}

	public synchronized int getMaxEventCount() {
		return maxEventCount;
	}

	public synchronized void setMaxEventCount(int max) {
		maxEventCount = max;
	}

	/**
	 * Records an event unless the window already holds the maximum number of events.
	 * @return false (nothing recorded) when the event would exceed the maximum; a maximum of 0 allows none
	 */
	public synchronized boolean addWithCheck() {
		long now = System.currentTimeMillis();
		while (!times.isEmpty() && times.peekFirst() <= now - window) {
			times.pollFirst();
		}
		if (times.size() >= maxEventCount) {
			return false;
		}
		times.addLast(now);
		return true;
	}
}
