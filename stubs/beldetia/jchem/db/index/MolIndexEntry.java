// Stand-in for the vendor toolkit's MolIndexEntry, written from its callers: a plain cached structure row.
package beldetia.jchem.db.index;

import beldetia.jchem.db.StructureFlags;
import beldetia.jchem.db.model.Fingerprint;

public class MolIndexEntry implements IMolIndexEntry {

	private final int cacheIndex;
	private int cdId;
	private int hash;
	private byte[] smiles;
	private byte[] markush;
	private StructureFlags flags = StructureFlags.EMPTY;
	private Fingerprint fingerprint;
	private byte[] shbAfter;
	private byte[] mdData;
	private Diagnostics diagnostics;

	/** @param cacheIndex position in the cache, -1 for an entry outside the cache */
	public MolIndexEntry(int cacheIndex) {
		this.cacheIndex = cacheIndex;
	}

	public int getCDID() {
		return cdId;
	}

	public void setCDID(int cdId) {
		this.cdId = cdId;
	}

	public int getCacheIndex() {
		return cacheIndex;
	}

	public int getHash() {
		return hash;
	}

	public void setHash(int hash) {
		this.hash = hash;
	}

	public byte[] getSmiles() {
		return smiles;
	}

	public void setSmiles(byte[] smiles) {
		this.smiles = smiles;
	}

	public byte[] getMarkush() {
		return markush;
	}

	public void setMarkush(byte[] markush) {
		this.markush = markush;
	}

	public StructureFlags getFlags() {
		return flags;
	}

	public void setFlags(StructureFlags flags) {
		this.flags = flags;
	}

	public Fingerprint getFingerprint() {
		return fingerprint;
	}

	public void setFingerprint(Fingerprint fingerprint) {
		this.fingerprint = fingerprint;
	}

	public byte[] getSHBAfter() {
		return shbAfter;
	}

	public void setSHBAfter(byte[] shbAfter) {
		this.shbAfter = shbAfter;
	}

	public byte[] getMDData() {
		return mdData;
	}

	public void setMDData(byte[] mdData) {
		this.mdData = mdData;
	}

	public synchronized Diagnostics getDiagnostics() {
		if (diagnostics == null) {
			diagnostics = new Diagnostics();
		}
		return diagnostics;
	}
}
