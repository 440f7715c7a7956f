// Stand-in for the vendor toolkit's CDMarkushToDB, written from its callers: the cd_markush column value.
package beldetia.jchem.db.cdmarkush;

public class CDMarkushToDB {
	private final byte[] data;

	public CDMarkushToDB(byte[] data) {
		this.data = data;
	}

	public byte[] getData() {
		return data;
	}
}
