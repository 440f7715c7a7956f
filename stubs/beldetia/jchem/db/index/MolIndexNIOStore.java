// Stand-in for the vendor toolkit's MolIndexNIOStore, written from its callers: a column-wise entry store (nothing creates one).
package beldetia.jchem.db.index;

public interface MolIndexNIOStore {

	int getCDID(int index);

	IMolIndexEntry get(int index);
}
