/*
 * Fetches a list of values for one structure id and releases its resources on close.
 */
package beldetia.jchem.base.persist.search;

import beldetia.jchem.base.persist.PersistenceException;

import java.util.List;

public interface AutocalcCtValueFilter {
    List<Object> getCtValues(int cdId) throws PersistenceException;

    void close() throws PersistenceException;


}
