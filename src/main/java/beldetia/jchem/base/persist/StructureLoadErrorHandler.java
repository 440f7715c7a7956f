package beldetia.jchem.base.persist;

public interface StructureLoadErrorHandler {

	/**
	 * Declared to throw Exception, so a handler can pass the failure on instead of absorbing it.
	 */
	void handleStructureLoadingError(final StructureCollectionType collectionType, final int cpdIndex, final Exception exception)
			throws Exception;

}
