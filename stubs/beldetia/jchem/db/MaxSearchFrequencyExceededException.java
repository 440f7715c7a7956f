// Stand-in for the vendor toolkit's MaxSearchFrequencyExceededException, written from its callers.
package beldetia.jchem.db;

/** More searches in a minute than allowed. */
public class MaxSearchFrequencyExceededException extends DatabaseSearchException {
	public MaxSearchFrequencyExceededException(int maxPerMinute) {
		super("Search frequency limit exceeded: at most " + maxPerMinute + " searches per minute are allowed");
	}
}
