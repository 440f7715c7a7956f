// Stand-in for the vendor toolkit's NIOStoreIndexEntry, written from its callers: an entry that lives in a MolIndexNIOStore.
package beldetia.jchem.db.index;

public interface NIOStoreIndexEntry extends IMolIndexEntry {

	MolIndexNIOStore getCorrespondingStore();
}
