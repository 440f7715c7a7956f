package beldetia.jchem.base.persist;

/**
 * Stores registration codes data coming from the obsolete MetaTable class.
 * {@link StructureRepositoryMetaData#getObsoleteRegistrationCodes()}. It is
 * used for back compatibility support.
 */
public class ObsoleteRegistrationCodes {

	/**
	 * All three fields are public and mutable, and nothing here validates them.
	 */
	public long registrationCode;

	public long clusterRegistrationCode;

	/**
	 * See CompoundTable.CURSOR_PROP_KEY.
	 */
	public String cartridgeRegistrationCode;

	/**
	 * Stores the arguments exactly as given, with no checks on any of them.
	 */
	public ObsoleteRegistrationCodes(final long registrationCode, final long clusterRegistrationCode,
			final String cartridgeRegistrationCode) {
		this.registrationCode = registrationCode;
		this.clusterRegistrationCode = clusterRegistrationCode;
		this.cartridgeRegistrationCode = cartridgeRegistrationCode;
	}

}
