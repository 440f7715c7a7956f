package beldetia.jchem.base.persist;

public interface StructureCollectionMdData {

	/**
	 * Insert takes an int id, but update takes an Object id.
	 */
	public void insertMdData(final int idInMDStructureTable, final byte[] descrVectorBytes) throws Exception;

	public void updateMdData(final Object idInMDStructureTable, final byte[] descrVectorBytes) throws Exception;

	public void close() throws Exception;

}
