package beldetia.jchem.base.search;

/**
 * Old registration codes no longer grant searches: none is decoded, and each allows 0 searches
 * per minute.
 */
public final class ObsoleteRegistrationCodeSupport {

	private ObsoleteRegistrationCodeSupport() {
	}

	public static int getMaxSearchCountFromRegistrationCode(long regCode) {
		return 0;
	}
}
