/*
 * Gives each test its own in-memory H2 database and fills structure tables through the same
 * record-making and insert path a caller uses. Tests therefore see ids and computed columns
 * exactly as those calls write them.
 */
package beldetia.jchem.base;

import beldetia.jchem.base.persist.PersistenceObjectFactory;
import beldetia.jchem.base.persist.StructureCollection;
import beldetia.jchem.base.persist.update.StructureCollectionHandler;
import beldetia.jchem.base.persist.update.StructureRecord;
import beldetia.jchem.base.search.StructureRecordMaker;
import beldetia.jchem.base.search.StructureRecordMakerCreator;
import beldetia.jchem.db.StructureTableOptions;
import beldetia.jchem.file.MolRecord;
import beldetia.util.ConnectionHandler;
import java.sql.DriverManager;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An H2 database in memory with collections filled the way a caller fills them: records made by
 * StructureRecordMaker and inserted through StructureCollectionHandler.
 */
public final class TestDatabase {

	/**
	 * Each open takes the next number, so no two tests share a database name.
	 */
	private static final AtomicInteger COUNT = new AtomicInteger();

	public static ConnectionHandler open() throws Exception {
		return new ConnectionHandler(DriverManager.getConnection("jdbc:h2:mem:test" + COUNT.incrementAndGet()));
	}

	/** Creates the collection and inserts the structures, whose ids are 1, 2, ... in order. */
	public static StructureCollection createCollection(ConnectionHandler ch, String table, int tableType,
			String... structures) throws Exception {
		// tableType is passed on unchanged to the table options.
		StructureCollection collection = PersistenceObjectFactory.createStructureRepository(ch)
				.createCollection(new StructureTableOptions(table, tableType));
		for (String structure : structures) {
			insert(ch, collection, structure);
		}
		// Writes out the change records still held back before the collection is handed to the
		// test.
		collection.flush();
		return collection;
	}

	public static long insert(ConnectionHandler ch, StructureCollection collection, String structure) throws Exception {
		// A new maker for each call, bound to the collection's table by name.
		StructureRecordMaker maker = StructureRecordMakerCreator.createStructureRecordMaker(false, ch,
				collection.getName(), null, null);
		StructureRecord record = collection.getEmptyStructureRecord();
		maker.insertRecord(new MolRecord(structure.getBytes(), null), record);
		StructureCollectionHandler.insertRecord(collection, record, true, true);
		// The insert fills in the generated id, so for example the fourth row of a fresh table
		// returns 4.
		return record.getId();
	}
}
