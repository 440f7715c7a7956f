// Stand-in for the vendor toolkit's DuplicateSearcher, written from its callers: tells whether a structure is already stored.
package beldetia.jchem.db;

import beldetia.struc.Molecule;

public interface DuplicateSearcher {

	/** True when a structure other than the one with this id duplicates mol. */
	boolean hasDuplicate(Molecule mol, long id) throws Exception;
}
