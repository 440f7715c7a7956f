package beldetia.jchem.base.persist;

import beldetia.common.util.IntVector;
import beldetia.jchem.base.persist.update.StructureRecord;
import beldetia.jchem.base.persist.util.CloseableExIterator;
import beldetia.util.ConnectionHandler;

import java.util.List;

public interface StructureRecordRetriever {

	/**
	 * The iterators are closeable and throw PersistenceException.
	 */
	CloseableExIterator<StructureRecord, PersistenceException> getRecordIterator(final IntVector ids,
			final List<String> columns) throws PersistenceException;

	CloseableExIterator<StructureRecord, PersistenceException> getRecordIterator(final IntVector ids,
			final List<String> columns, final boolean collectionOrderForSelectedIds) throws PersistenceException;

	/**
	 * offset and limit select a window of the rows matching whereClause.
	 */
	CloseableExIterator<StructureRecord, PersistenceException> getRecordIterator(final List<String> columns,
			final String whereClause, final int offset, final int limit) throws PersistenceException;

	/**
	 * Replaces the ConnectionHandler the retriever uses.
	 */
	void setConnectionHandler(final ConnectionHandler connectionHandler);

}
