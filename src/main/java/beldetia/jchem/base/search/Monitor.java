package beldetia.jchem.base.search;

/**
 * Stopwatch that adds up the time between start and stop calls, in milliseconds. It may be
 * started and stopped from different threads; a start while running and a stop while stopped are
 * ignored.
 */
public class Monitor {

	private long totalTime;

	private long startTime = -1;

	public synchronized void start() {
		if (startTime < 0) {
			startTime = System.currentTimeMillis();
		}
	}

	public synchronized void stop() {
		if (startTime >= 0) {
			totalTime += System.currentTimeMillis() - startTime;
			startTime = -1;
		}
	}

	/**
	 * Sets the total time to zero and stops the watch.
	 */
	public synchronized void reset() {
		totalTime = 0;
		startTime = -1;
	}

	/**
	 * The time added up so far, including the current run if the watch is running.
	 */
	public synchronized long getTotalTime() {
		return startTime < 0 ? totalTime : totalTime + System.currentTimeMillis() - startTime;
	}

	public synchronized void setTotalTime(long totalTime) {
		this.totalTime = totalTime;
	}
}
