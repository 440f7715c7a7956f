// Stand-in for the vendor toolkit's JCSObserver, written from its callers: holds the incident set of a search.
package beldetia.jchem.db.status.observers;

import beldetia.jchem.db.status.IncidentsObserver;
import beldetia.jchem.db.status.incidentsets.JCSIncidents;

public class JCSObserver implements IncidentsObserver<JCSIncidents> {

	private final JCSIncidents incidents = new JCSIncidents();

	public JCSIncidents getIncidentsSet() {
		return incidents;
	}
}
