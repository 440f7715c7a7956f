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
	 * Selects the rows whose filterColumn equals filterValue, at most maxRecordCount of them when it is positive.
	 */
	CloseableExIterator<StructureRecord, PersistenceException> getRecordIterator(final List<String> columns,
			final String filterColumn, final int filterValue, final int maxRecordCount) throws PersistenceException;

	/**
	 * Replaces the ConnectionHandler the retriever uses.
	 */
	void setConnectionHandler(final ConnectionHandler connectionHandler);

}
