// Stand-in for the vendor toolkit's JCSIncidents, written from its callers: logs the errors of a search.
package beldetia.jchem.db.status.incidentsets;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JCSIncidents {

	private static final Log log = LogFactory.getLog(JCSIncidents.class);

	private final Incident incident = new Incident();

	public Incident getUnexpectedExceptionIncident() {
		return incident;
	}

	public Incident getQTCErrorIncident() {
		return incident;
	}

	public static class Incident {

		public void report(Exception e) {
			log.error("Unexpected error in search", e);
		}

		/** An error comparing the query with the target of this cd_id and cache index. */
		public void report(String message, Exception e, int cdId, int idx) {
			log.error(message + " (cd_id " + cdId + ", index " + idx + ")", e);
		}
	}
}
