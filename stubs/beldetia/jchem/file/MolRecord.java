// Stand-in for the vendor toolkit's MolRecord, written from its callers: a structure's source bytes.
package beldetia.jchem.file;

public class MolRecord {
	private final byte[] source;

	/** @param source the structure as read (molfile, SMILES, ...); may be null */
	public MolRecord(byte[] source, String name) {
		this.source = source;
	}

	public byte[] getMolfile() {
		return source;
	}
}
