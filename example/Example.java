/*
 * Runs one pass of a structure table's life on an in-memory H2 database. Each input line becomes a
 * record made by a StructureRecordMaker and inserted, and the rows are listed. One row is then
 * updated and one deleted, a search runs with the second argument as the query, and the table is
 * dropped. The same maker and table name serve the inserts, the update and every printRows call.
 */
import beldetia.common.util.IntVector;
import beldetia.jchem.base.persist.PersistenceObjectFactory;
import beldetia.jchem.base.persist.StructureCollection;
import beldetia.jchem.base.persist.StructureRepository;
import beldetia.jchem.base.persist.impl.sql.SqlStructureRecordRetriever;
import beldetia.jchem.base.persist.search.MolSetSearch;
import beldetia.jchem.base.persist.update.StructureCollectionHandler;
import beldetia.jchem.base.persist.update.StructureRecord;
import beldetia.jchem.base.persist.util.CloseableExIterator;
import beldetia.jchem.base.search.MolSetSearchFactory;
import beldetia.jchem.base.search.StructureRecordMaker;
import beldetia.jchem.base.search.StructureRecordMakerCreator;
import beldetia.jchem.db.StructureTableOptions;
import beldetia.jchem.file.MolRecord;
import beldetia.license.LicenseException;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.util.ConnectionHandler;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.util.List;

/**
 * Example: Example.java STRUCTURES_FILE QUERY [SEARCH_TYPE]. Stores each line of the file (a SMILES
 * or a molfile name) in a new collection of an H2 database in memory, reads the rows back, updates
 * the first and deletes the last, searches them (duplicate search by default), and drops the collection.
 */
public class Example {

	static final String TABLE = "EXAMPLE";

	public static void main(String[] args) throws Exception {
		ConnectionHandler ch = new ConnectionHandler(DriverManager.getConnection("jdbc:h2:mem:example"));
		StructureRepository repository = PersistenceObjectFactory.createStructureRepository(ch);
		StructureCollection collection = repository.createCollection(new StructureTableOptions(TABLE, 0));
		StructureRecordMaker maker = StructureRecordMakerCreator.createStructureRecordMaker(false, ch, TABLE, null, null);
		long lastId = 0;
		// Each nonblank line becomes one row; a line that fails to parse or insert is reported and
		// skipped, so later lines still go in.
		for (String line : Files.readAllLines(Path.of(args[0]))) {
			if (line.isBlank()) {
				continue;
			}
			try {
				Path file = Path.of(line.trim());
				// A line ending in .mol whose file exists supplies that file's bytes; any other
				// line, including a .mol name with no such file, is passed on as the structure
				// text itself.
				byte[] source = line.endsWith(".mol") && Files.exists(file) ? Files.readAllBytes(file) : line.trim().getBytes();
				StructureRecord record = collection.getEmptyStructureRecord();
				maker.insertRecord(new MolRecord(source, null), record);
				StructureCollectionHandler.insertRecord(collection, record, true, true);
				// Remembers the id of the last row inserted, which is deleted below; it stays 0
				// when no line was inserted.
				lastId = record.getId();
			} catch (Exception e) {
				System.out.println("skipped line '" + line + "': " + e.getMessage());
			}
		}
		System.out.println("collections: " + String.join(", ", repository.getAllCollectionNames()));
		printRows(ch, null);

		StructureRecord record = collection.getEmptyStructureRecord();
		maker.updateRecord(new MolRecord(args[1].getBytes(), null), record);
		// Row 1 is the first row inserted, since ids are given out from 1 in order; it takes the
		// query structure from the second argument.
		record.setId(1L);
		StructureCollectionHandler.updateRecord(collection, record, true);
		StructureCollectionHandler.deleteRecord(collection, lastId, true);
		System.out.println("updated 1 to " + args[1] + ", deleted " + lastId);
		printRows(ch, null);
		collection.close();

		// A third argument chooses the search type by number.
		int searchType = args.length > 2 ? Integer.parseInt(args[2]) : 5;
		MolSetSearch search = MolSetSearchFactory.createSearch(ch, MolSetSearchFactory.createTargetCollection(ch, TABLE),
				new JChemSearchOptions(searchType));
		search.setQueryStructure(args[1]);
		// A refused search is printed instead of ending the run, so the collection is still
		// dropped afterwards.
		try {
			search.run();
			System.out.println("search type " + searchType + " for " + args[1] + ":");
			printRows(ch, search.getHits());
		} catch (LicenseException e) {
			System.out.println("search type " + searchType + " refused: " + e.getMessage());
		}
		repository.dropCollection(TABLE);
		System.out.println("dropped " + TABLE);
	}

	/**
	 * Prints the id and SMILES of each row whose id is in ids, or of every row when ids is null;
	 * only those two columns are read.
	 */
	static void printRows(ConnectionHandler ch, IntVector ids) throws Exception {
		CloseableExIterator<StructureRecord, ?> rows = new SqlStructureRecordRetriever(ch, TABLE)
				.getRecordIterator(ids, List.of("CD_ID", "CD_SMILES"));
		while (rows.hasNext()) {
			StructureRecord row = rows.next();
			System.out.println("  " + row.getId() + "  " + row.getSmiles());
		}
		rows.close();
	}
}
