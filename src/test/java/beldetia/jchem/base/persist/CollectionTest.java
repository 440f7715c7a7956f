/*
 * Checks rows that are inserted, updated, deleted and recalculated through the collection, each
 * test on a fresh in-memory table. Those rows must carry the columns computed from their
 * structures, and the record retriever must return them by id list, by column value or all at
 * once. Most tests compare rows as "id smiles formula" strings sorted by id. Bad structures, bad
 * SQL and missing tables are expected to raise PersistenceException.
 */
package beldetia.jchem.base.persist;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.common.util.IntVector;
import beldetia.jchem.base.TestDatabase;
import beldetia.jchem.base.persist.impl.sql.SqlStructureRecordRetriever;
import beldetia.jchem.base.persist.update.StructureCollectionHandler;
import beldetia.jchem.base.persist.update.StructureRecord;
import beldetia.jchem.base.persist.util.CloseableExIterator;
import beldetia.jchem.base.search.StructureRecordMaker;
import beldetia.jchem.base.search.StructureRecordMakerCreator;
import beldetia.jchem.file.MolRecord;
import beldetia.util.ConnectionHandler;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

/** J4 to J9: writing, reading and recalculating the structures of a collection. */
class CollectionTest {

	/**
	 * Column names are mixed in case, and the rows come back either way.
	 */
	private static final List<String> FIELDS = List.of("cd_id", "CD_SMILES", "CD_FORMULA");

	@Test
	void insertsRecordsComputedFromTheMolecules() throws Exception {
		ConnectionHandler ch = TestDatabase.open();
		StructureCollection c = TestDatabase.createCollection(ch, "T", 0, "OCC", "c1ccccc1", "C[C@H](N)O");
		List<StructureRecord> rows = records(ch, null, List.of("CD_ID", "CD_SMILES", "CD_FORMULA", "CD_MOLWEIGHT",
				"CD_HASH", "CD_FLAGS", "CD_FP1", "CD_STRUCTURE"));
		// CD_SMILES holds a SMILES computed from the molecule, not the text given: C[C@H](N)O
		// comes back as O[C@@H](N)C.
		assertEquals(List.of("1 OCC C2H6O", "2 c1ccccc1 C6H6", "3 O[C@@H](N)C C2H7NO"), show(rows));
		assertEquals(46.07, rows.get(0).getMolWeight(), 0.01);
		// CD_STRUCTURE keeps the input text as it was given.
		assertEquals("OCC", rows.get(0).getStructureAsString());
		assertFalse(rows.get(1).getHash().equals(rows.get(0).getHash()));
		assertTrue(Arrays.stream(rows.get(1).getFingerPrints()).anyMatch(w -> w != 0));
		// An unclosed ring or branch and an empty structure both fail at insert.
		assertThrows(PersistenceException.class, () -> TestDatabase.insert(ch, c, "C1CC("));
		assertThrows(PersistenceException.class, () -> TestDatabase.insert(ch, c, ""));
		StructureRecord given = c.getEmptyStructureRecord();
		StructureRecordMaker maker = StructureRecordMakerCreator.createStructureRecordMaker(false, ch, "T", null, null);
		// A record made with an explicit id keeps it, 100 here.
		maker.setId(100L);
		maker.insertRecord(new MolRecord("CCl".getBytes(), null), given);
		StructureCollectionHandler.insertRecord(c, given, true, true);
		// After the explicit 100, the next generated id is still 4, following 1 to 3.
		assertEquals(4, TestDatabase.insert(ch, c, "CCCC"));
		assertEquals(List.of("4 CCCC C4H10", "100 ClC CH3Cl"), show(records(ch, new IntVector(new int[] {4, 100}), FIELDS)));
	}

	@Test
	void updatesOneStructure() throws Exception {
		ConnectionHandler ch = TestDatabase.open();
		StructureCollection c = TestDatabase.createCollection(ch, "T", 0, "OCC", "CCN", "CCC");
		StructureRecordMaker maker = StructureRecordMakerCreator.createStructureRecordMaker(false, ch, "T", null, null);
		StructureRecord record = c.getEmptyStructureRecord();
		maker.updateRecord(new MolRecord("ClCC".getBytes(), null), record);
		// The id is set after the maker fills the record, and it names the row to overwrite.
		record.setId(2L);
		StructureCollectionHandler.updateRecord(c, record, true);
		// Only row 2 changes, and its formula is recomputed to C2H5Cl.
		assertEquals(List.of("1 OCC C2H6O", "2 ClCC C2H5Cl", "3 CCC C3H8"), show(records(ch, null, FIELDS)));
		// A bad structure fails in the maker, before anything reaches the table.
		assertThrows(PersistenceException.class,
				() -> maker.updateRecord(new MolRecord("C(C".getBytes(), null), c.getEmptyStructureRecord()));
	}

	@Test
	void deletesOneOrAllThatMatch() throws Exception {
		ConnectionHandler ch = TestDatabase.open();
		StructureCollection c = TestDatabase.createCollection(ch, "T", 0, "C", "CC", "CCC", "CCCC", "O");
		// Deletes row 2 alone; the other rows keep their ids.
		StructureCollectionHandler.deleteRecord(c, 2, true);
		assertEquals(List.of("1 C CH4", "3 CCC C3H8", "4 CCCC C4H10", "5 O H2O"), show(records(ch, null, FIELDS)));
		// With molecular weights of about 16 for C, 44 for CCC, 58 for CCCC and 18 for O, the
		// condition removes rows 3 and 4; this delete is not logged.
		StructureCollectionHandler.deleteMultipleRecords(c, "cd_molweight > 40", false);
		assertEquals(List.of("1 C CH4", "5 O H2O"), show(records(ch, null, FIELDS)));
		// A condition naming an unknown column fails as an SQL error wrapped in
		// PersistenceException.
		assertThrows(PersistenceException.class, () -> StructureCollectionHandler.deleteMultipleRecords(c, "no_col=1", true));
	}

	@Test
	void readsRecordsBackAllByIdsAndByColumn() throws Exception {
		ConnectionHandler ch = TestDatabase.open();
		// C is stored twice, as rows 1 and 4, so the two rows share a hash.
		TestDatabase.createCollection(ch, "T", 0, "C", "CC", "CCC", "C");
		assertEquals(4, all(StructureCollectionHandler.getAllRecords(new SqlStructureRecordRetriever(ch, "T"), FIELDS)).size());
		IntVector ids = new IntVector(new int[] {3, 1, 3});
		// With the third argument true, rows come in the order of the ids given, the repeated 3
		// included; this list isn't sorted.
		assertEquals(List.of("3 CCC C3H8", "1 C CH4", "3 CCC C3H8"), show(all(retriever(ch).getRecordIterator(ids, FIELDS, true))));
		// Id 9 has no row and is skipped.
		assertEquals(List.of("1 C CH4", "3 CCC C3H8"), show(records(ch, new IntVector(new int[] {3, 1, 9}), FIELDS)));
		// An empty id list yields no rows, whereas null yields all of them.
		assertEquals(0, records(ch, new IntVector(), FIELDS).size());
		int hash = records(ch, new IntVector(new int[] {1}), List.of("CD_HASH")).get(0).getHash();
		// Selects rows by their cd_hash value: the hash of row 1 matches rows 1 and 4.
		assertEquals(List.of("1 C CH4", "4 C CH4"), show(all(retriever(ch).getRecordIterator(FIELDS, "cd_hash", hash, 0))));
		// Reading a table that doesn't exist fails.
		assertThrows(PersistenceException.class, () -> all(new SqlStructureRecordRetriever(ch, "NONE").getRecordIterator(null, FIELDS)));
	}

	@Test
	void countsAndResetsPrecalculatedRowsAndRecalculates() throws Exception {
		ConnectionHandler ch = TestDatabase.open();
		StructureCollection c = TestDatabase.createCollection(ch, "T", 0, "OCC", "CCN", "CCC");
		// A fresh table has no precalculated rows.
		assertEquals(0, c.getPrecalculatedRowCount());
		c.setPreCalculated(1, true);
		c.setPreCalculated(3, true);
		// Row 3 is cleared again, leaving rows 1 and 2 set, a count of 2.
		c.setPreCalculated(3, false);
		c.setPreCalculated(2, true);
		assertEquals(2, c.getPrecalculatedRowCount());
		c.resetPreCalculatedValues();
		assertEquals(0, c.getPrecalculatedRowCount());
		// Damages the computed columns behind the collection's back, so recalculation has
		// something to restore.
		ch.getConnection().createStatement().executeUpdate("UPDATE T SET cd_formula='X', cd_smiles=NULL");
		// Not forced and the table version is current, so nothing is recalculated and the damage
		// stays, as the next line shows.
		assertFalse(c.recalculateCollection(false, null, null, true, null, 0));
		assertEquals("1 null X", show(records(ch, new IntVector(new int[] {1}), FIELDS)).get(0));
		// An old version number marks the table as holding obsolete data.
		c.getStructureCollectionMetaData().setProperty("table.T.version", "0.1");
		// With batches of 2, rows 1 and 2 are read first, then row 3, then an empty batch ends the
		// loop and stores the current version.
		assertTrue(c.recalculateCollection(false, null, null, true, null, 2));
		// SMILES and formulas are computed again from the stored structures; CCN comes back as
		// NCC.
		assertEquals(List.of("1 OCC C2H6O", "2 NCC C2H7N", "3 CCC C3H8"), show(records(ch, null, FIELDS)));
		c.getStructureCollectionMetaData().checkVersion();
		// The version is up to date again, so an unforced call does nothing, while a forced one
		// recalculates regardless.
		assertFalse(c.recalculateCollection(false, null, null, true, null, 0));
		assertTrue(c.recalculateCollection(true, null, null, true, null, 0));
		assertEquals(3, records(ch, null, FIELDS).size());
	}

	@Test
	void writesDescriptorDataWithTheCollection() throws Exception {
		ConnectionHandler ch = TestDatabase.open();
		// An empty table, so the descriptor tables can be set up before the first insert.
		StructureCollection c = TestDatabase.createCollection(ch, "T", 0);
		StructureCollectionMetaData meta = c.getStructureCollectionMetaData();
		// Registers CF, updated on insert, and ECFP, not updated on insert, each with a descriptor
		// table named T_MD_ plus its name.
		for (String[] md : new String[][] {{"CF", "length=64", "true"}, {"ECFP", "length=32", "false"}}) {
			StructureCollectionMdMetaData mdMeta = meta.getMdMetaData(md[0]);
			mdMeta.setMDTableProperty("Type", md[0]);
			mdMeta.setMDTableProperty("Settings", md[1]);
			mdMeta.setMDTableProperty("UpdateOnInsert", md[2]);
			mdMeta.setMDTableProperty("metric", "tanimoto");
			ch.getConnection().createStatement().execute("CREATE TABLE T_MD_" + md[0] + " (cd_id INT, md_data BLOB)");
		}
		assertEquals(List.of("CF", "ECFP"), c.getDescriptorNames(true));
		// Without non-enabled descriptors only CF remains, because its UpdateOnInsert is true.
		assertEquals(List.of("CF"), c.getDescriptorNames(false));
		assertEquals(Map.of("CF", "CF", "ECFP", "ECFP"), c.getDescriptorTypes());
		assertEquals(Map.of("CF", "length=64", "ECFP", "length=32"), c.getDescriptorSettings());
		// Of the four properties set, only metric is reported as a configuration.
		assertArrayEquals(new String[] {"metric"}, meta.getMDConfigs("CF"));
		TestDatabase.insert(ch, c, "CCO");
		TestDatabase.insert(ch, c, "c1ccccc1");
		// Each inserted row gets CF data 8 bytes long, one eighth of the length 64 in CF's
		// settings.
		assertEquals(List.of("1:8", "2:8"), mdRows(ch, "T_MD_CF"));
		// ECFP is written on insert too, despite UpdateOnInsert being false, with 4 bytes against
		// its length 32.
		assertEquals(List.of("1:4", "2:4"), mdRows(ch, "T_MD_ECFP"));
		StructureCollectionMdData data = PersistenceObjectFactory.createStructureCollectionMdData(ch, "T_MD_CF");
		// Overwrites row 1's CF data directly with 3 bytes, so the stored length shows the write
		// took effect.
		data.updateMdData(1L, new byte[3]);
		data.close();
		// Deleting row 2 also removes its rows from both descriptor tables.
		StructureCollectionHandler.deleteRecord(c, 2, true);
		assertEquals(List.of("1:3"), mdRows(ch, "T_MD_CF"));
		assertEquals(List.of("1:4"), mdRows(ch, "T_MD_ECFP"));
	}

	private static List<String> mdRows(ConnectionHandler ch, String table) throws Exception {
		List<String> rows = new ArrayList<>();
		// Each row is shown as id:byte length, ordered by id.
		try (ResultSet rs = ch.getConnection().createStatement().executeQuery("SELECT cd_id, md_data FROM " + table + " ORDER BY cd_id")) {
			while (rs.next()) {
				rows.add(rs.getInt(1) + ":" + rs.getBytes(2).length);
			}
		}
		return rows;
	}

	private static SqlStructureRecordRetriever retriever(ConnectionHandler ch) throws Exception {
		return new SqlStructureRecordRetriever(ch, "T");
	}

	private static List<StructureRecord> records(ConnectionHandler ch, IntVector ids, List<String> fields) throws Exception {
		List<StructureRecord> rows = all(retriever(ch).getRecordIterator(ids, fields));
		// Sorts by id so the assertions don't depend on the order the iterator returns rows.
		rows.sort((a, b) -> Long.compare(a.getId(), b.getId()));
		return rows;
	}

	private static List<StructureRecord> all(CloseableExIterator<StructureRecord, PersistenceException> it) throws Exception {
		List<StructureRecord> rows = new ArrayList<>();
		while (it.hasNext()) {
			rows.add(it.next());
		}
		// Closes the iterator once it is drained.
		it.close();
		return rows;
	}

	private static List<String> show(List<StructureRecord> rows) throws Exception {
		List<String> shown = new ArrayList<>();
		for (StructureRecord r : rows) {
			shown.add(r.getId() + " " + r.getSmiles() + " " + r.getFormula());
		}
		return shown;
	}
}
