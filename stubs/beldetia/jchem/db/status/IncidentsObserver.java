// Stand-in for the vendor toolkit's IncidentsObserver, written from its callers: gives the incident set errors are reported to.
package beldetia.jchem.db.status;

public interface IncidentsObserver<T> {

	T getIncidentsSet();
}
