// Stand-in for the vendor toolkit's IMolIndexEntry, written from its callers: one cached structure row.
package beldetia.jchem.db.index;

import beldetia.jchem.db.StructureFlags;
import beldetia.jchem.db.model.Fingerprint;

public interface IMolIndexEntry {

	int getCDID();

	void setCDID(int cdId);

	/** Position in the cache, -1 when the entry is not cached. */
	int getCacheIndex();

	int getHash();

	void setHash(int hash);

	byte[] getSmiles();

	void setSmiles(byte[] smiles);

	byte[] getMarkush();

	void setMarkush(byte[] markush);

	StructureFlags getFlags();

	void setFlags(StructureFlags flags);

	Fingerprint getFingerprint();

	void setFingerprint(Fingerprint fingerprint);

	/** Screen-handler descriptor of the target. */
	byte[] getSHBAfter();

	void setSHBAfter(byte[] descriptor);

	/** Markush descriptor data. */
	byte[] getMDData();

	void setMDData(byte[] data);

	Diagnostics getDiagnostics();

	/** Times (ms) of the last search of this target, kept in diagnostics mode. */
	class Diagnostics {
		public final long[] times = new long[3];

		public void searchTimes(long start, long afterImport, long end) {
			times[0] = start;
			times[1] = afterImport;
			times[2] = end;
		}
	}
}
