// Stand-in for the vendor toolkit's AromatizationMethod, written from its callers.
package beldetia.search;

public enum AromatizationMethod {
	NONE(0), GENERAL(2);

	private final int code;

	AromatizationMethod(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
