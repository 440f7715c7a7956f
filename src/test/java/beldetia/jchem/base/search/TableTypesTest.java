/*
 * Tests searches of table kinds other than plain molecules, chosen by the third argument of
 * TestDatabase.createCollection: 1 for reactions, 4 for query structures and 3 for Markush
 * structures. Each test builds its own table on a fresh connection, with ids in insertion order,
 * and checks which search types that kind supports. A refused type is still created without error
 * and throws IllegalArgumentException only when run.
 */
package beldetia.jchem.base.search;

import static beldetia.jchem.base.search.LicensedSearch.ids;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import beldetia.jchem.base.TestDatabase;
import beldetia.jchem.base.persist.search.MolSetSearch;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.util.ConnectionHandler;
import org.junit.jupiter.api.Test;

/** Reaction, query-structure and Markush tables (J22). */
class TableTypesTest {

	/**
	 * Creates the search without running it, so each test decides when run is called and what it
	 * asserts about that call.
	 */
	private static MolSetSearch search(ConnectionHandler ch, String table, int type, String query) throws Exception {
		return LicensedSearch.create(ch, table, new JChemSearchOptions(type), query);
	}

	@Test
	void reactionTable() throws Exception {
		ConnectionHandler ch = TestDatabase.open();
		TestDatabase.createCollection(ch, "rx", 1, "CCO>>CC=O", "c1ccccc1>>c1ccccc1O", "CC=O>>CC(=O)O", "CC=O>>CCO");
		// each side of a reaction query matches the same side of the target
		assertArrayEquals(ids(1), LicensedSearch.hits(ch, "rx", new JChemSearchOptions(2), "CCO>>CC=O"));
		// A differently written SMILES of the same reaction still matches row 1 exactly.
		assertArrayEquals(ids(1), LicensedSearch.hits(ch, "rx", new JChemSearchOptions(4), "OCC>>O=CC"));
		// A plain molecule query matches any reaction with acetaldehyde on either side: rows 1, 3
		// and 4.
		assertArrayEquals(ids(1, 3, 4), LicensedSearch.hits(ch, "rx", new JChemSearchOptions(2), "CC=O"));
		MolSetSearch duplicates = search(ch, "rx", 5, "CC=O>>CCO");
		duplicates.run();
		// Duplicate search also keeps direction, so it finds row 4 but not its reverse, row 1.
		assertArrayEquals(ids(4), LicensedSearch.sorted(duplicates.getHits()));
	}

	@Test
	void queryTable() throws Exception {
		ConnectionHandler ch = TestDatabase.open();
		TestDatabase.createCollection(ch, "q", 4, "c1ccccc1", "[#6][OX2H]", "CCN", "[#7,#8]C", "OC");
		// a molecule finds the stored queries that match it
		assertArrayEquals(ids(2, 4, 5), LicensedSearch.hits(ch, "q", new JChemSearchOptions(6), "CCO"));
		// For phenol only benzene and [#6][OX2H] match, because [#7,#8]C and OC need an aliphatic
		// carbon, which phenol lacks.
		assertArrayEquals(ids(1, 2), LicensedSearch.hits(ch, "q", new JChemSearchOptions(6), "c1ccccc1O"));
		// An empty molecule finds all five stored queries.
		MolSetSearch all = search(ch, "q", 6, "");
		all.run();
		assertArrayEquals(ids(1, 2, 3, 4, 5), LicensedSearch.sorted(all.getHits()));
		// a duplicate query is read as the stored queries are
		MolSetSearch duplicates = search(ch, "q", 5, "[#6][OX2H]");
		duplicates.run();
		assertArrayEquals(ids(2), LicensedSearch.sorted(duplicates.getHits()));
		for (int type : ids(2, 3)) {
			// The method reference creates the search before assertThrows runs it, so only run may
			// throw; a query table refuses types 2 and 3.
			assertThrows(IllegalArgumentException.class, search(ch, "q", type, "CCO")::run);
		}
	}

	@Test
	void markushTable() throws Exception {
		ConnectionHandler ch = TestDatabase.open();
		TestDatabase.createCollection(ch, "mk", 3, "c1ccccc1O", "CCO", "c1ccccc1N", "*c1ccccc1 |$R1;;;;;;$|");
		// Benzene matches phenol, aniline and the R1-substituted ring in row 4.
		assertArrayEquals(ids(1, 3, 4), LicensedSearch.hits(ch, "mk", new JChemSearchOptions(2), "c1ccccc1"));
		// Exact search finds phenol only, not Markush row 4.
		assertArrayEquals(ids(1), LicensedSearch.hits(ch, "mk", new JChemSearchOptions(4), "Oc1ccccc1"));
		JChemSearchOptions tautomers = new JChemSearchOptions(2);
		tautomers.setTautomerSearch(1);
		assertArrayEquals(ids(1), LicensedSearch.hits(ch, "mk", tautomers, "c1ccccc1O"));
		MolSetSearch duplicates = search(ch, "mk", 5, "*c1ccccc1 |$R1;;;;;;$|");
		duplicates.run();
		assertArrayEquals(ids(4), LicensedSearch.sorted(duplicates.getHits()));
		JChemSearchOptions tautomerDuplicates = new JChemSearchOptions(5);
		tautomerDuplicates.setTautomerSearch(1);
		// With tautomer search on, a duplicate search for OCC finds the ethanol row 2.
		duplicates = LicensedSearch.create(ch, "mk", tautomerDuplicates, "OCC");
		duplicates.run();
		assertArrayEquals(ids(2), LicensedSearch.sorted(duplicates.getHits()));
		for (int type : ids(3, 6)) {
			// As with the query table, the search is created outside assertThrows; types 3 and 6
			// throw only when run.
			assertThrows(IllegalArgumentException.class, search(ch, "mk", type, "CCO")::run);
		}
	}
}
