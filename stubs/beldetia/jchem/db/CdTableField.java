// Stand-in for the vendor toolkit's CdTableField, written from its callers: structure table column names.
package beldetia.jchem.db;

public enum CdTableField {
	TAUTOMER_HASH_FIELD("cd_taut_hash");

	private final String fieldName;

	CdTableField(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getFieldName() {
		return fieldName;
	}
}
