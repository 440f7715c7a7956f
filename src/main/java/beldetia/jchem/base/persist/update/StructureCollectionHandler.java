/*
 * Static helpers that turn one insert, update, delete-by-id or delete-by-condition into a
 * modification object and pass it to StructureCollection.handleRecord. Each helper builds a fresh
 * modification and sets its record, id or condition and the logging flag before handing it over,
 * so the collection only ever sees a fully configured object. handleRecords applies ready-made
 * modifications in array order, and getAllRecords opens a record iterator.
 */
package beldetia.jchem.base.persist.update;

import beldetia.jchem.base.persist.PersistenceException;
import beldetia.jchem.base.persist.StructureCollection;
import beldetia.jchem.base.persist.StructureRecordRetriever;
import beldetia.jchem.base.persist.impl.StructureCollectionDelete;
import beldetia.jchem.base.persist.impl.StructureCollectionDeleteImpl;
import beldetia.jchem.base.persist.impl.StructureCollectionDeleteMultiple;
import beldetia.jchem.base.persist.impl.StructureCollectionDeleteMultipleImpl;
import beldetia.jchem.base.persist.impl.StructureCollectionInsert;
import beldetia.jchem.base.persist.impl.StructureCollectionInsertImpl;
import beldetia.jchem.base.persist.impl.StructureCollectionUpdate;
import beldetia.jchem.base.persist.impl.StructureCollectionUpdateImpl;
import beldetia.jchem.base.persist.util.CloseableExIterator;

import java.util.List;

public class StructureCollectionHandler {
	
	/**
	 * Private constructor: the class has only static methods and is never instantiated.
	 */
	private StructureCollectionHandler() {
		// not used
	}
		
	/**
	 * Delegates to the four-argument overload with returnId set to false.
	 */
	public static void insertRecord(final StructureCollection structureCollection, final StructureRecord structureRecord,
			final boolean isLoggingEnabled) throws PersistenceException {
		insertRecord(structureCollection, structureRecord, isLoggingEnabled, false);
	}
	
	public static void insertRecord(final StructureCollection structureCollection, final StructureRecord structureRecord,
			final boolean isLoggingEnabled, final boolean returnId) throws PersistenceException {
		final StructureCollectionInsert structureCollectionInsert = new StructureCollectionInsertImpl();
		// returnId is passed along with the record into the insert object; the collection decides
		// what to do with it.
		structureCollectionInsert.setStructureRecord(structureRecord, returnId);
		structureCollectionInsert.setLoggingEnabled(isLoggingEnabled);
		structureCollection.handleRecord(structureCollectionInsert);
	}
	
	public static void updateRecord(final StructureCollection structureCollection, final StructureRecord structureRecord,
			final boolean isLoggingEnabled) throws PersistenceException {
		final StructureCollectionUpdate structureCollectionUpdate = new StructureCollectionUpdateImpl();
		structureCollectionUpdate.setStructureRecord(structureRecord);
		structureCollectionUpdate.setLoggingEnabled(isLoggingEnabled);
		structureCollection.handleRecord(structureCollectionUpdate);
	}
	
	/**
	 * Deletes by numeric id alone, so no StructureRecord is needed.
	 */
	public static void deleteRecord(final StructureCollection structureCollection, final long id,
			final boolean isLoggingEnabled) throws PersistenceException {
		final StructureCollectionDelete structureCollectionDelete = new StructureCollectionDeleteImpl();
		structureCollectionDelete.setId(id);
		structureCollectionDelete.setLoggingEnabled(isLoggingEnabled);
		structureCollection.handleRecord(structureCollectionDelete);
	}
	
	public static void deleteMultipleRecords(final StructureCollection structureCollection, final String condition,
			final boolean isLoggingEnabled) throws PersistenceException {
		final StructureCollectionDeleteMultiple structureCollectionDeleteMultiple = new StructureCollectionDeleteMultipleImpl();
		// The condition is stored as given; this method neither checks nor alters it.
		structureCollectionDeleteMultiple.setCondition(condition);
		structureCollectionDeleteMultiple.setLoggingEnabled(isLoggingEnabled);
		structureCollection.handleRecord(structureCollectionDeleteMultiple);
	}
	
	/**
	 * Handles the structureCollectionModifications in the order of their array.
	 * @param structureCollection
	 * @param structureCollectionModifications
	 * @throws PersistenceException
	 */
	public static void handleRecords(final StructureCollection structureCollection,
			final StructureCollectionModification[] structureCollectionModifications) throws PersistenceException {
		// Stops at the first modification whose handling throws, so later entries are not
		// attempted; a null array throws NullPointerException before any call.
		for (StructureCollectionModification structureCollectionModification : structureCollectionModifications) {
			structureCollection.handleRecord(structureCollectionModification);
		}
	}
		
	
	public static CloseableExIterator<StructureRecord, PersistenceException> getAllRecords(final StructureRecordRetriever structureRecordRetriever,
			final List<String> fieldNameList) throws PersistenceException {
		// The first argument is passed as null; the caller must close the returned iterator once
		// reading ends.
		return structureRecordRetriever.getRecordIterator(null, fieldNameList);	
	}	
}
