/*
 * Tests structure searches of one shared molecule table under the search types the tests name: 2
 * substructure, 4 exact, 7 full fragment, 6 superstructure and 5 duplicate, while type 1 is
 * treated as the screen's candidate list. The table is built once before all tests, so its rows
 * must never change. Ids 1 to 9 follow insertion order: phenol, benzene, ethanol, aniline, the two
 * alanine enantiomers, acetate, acetic acid, and a phenol plus ethanol mixture. Tests that change
 * data build their own table on a fresh connection. hits goes through LicensedSearch.hits and run
 * through MolSetSearch.run, and both results are compared as ascending ids.
 */
package beldetia.jchem.base.search;

import static beldetia.jchem.base.search.LicensedSearch.ids;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.formats.MolFormatException;
import beldetia.jchem.base.TestDatabase;
import beldetia.jchem.base.persist.PersistenceException;
import beldetia.jchem.base.persist.StructureCollection;
import beldetia.jchem.base.persist.impl.sql.search.SqlTargetCollection;
import beldetia.jchem.base.persist.search.MolSetSearch;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.util.ConnectionHandler;
import java.util.Arrays;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Substructure, exact, full-fragment, superstructure and duplicate search of a molecule table (J12-J16). */
class StructureSearchTest {

	/**
	 * Connection to the shared mols table; it is set in createTable and only read afterwards.
	 */
	private static ConnectionHandler ch;

	@BeforeAll
	static void createTable() throws Exception {
		ch = TestDatabase.open();
		TestDatabase.createCollection(ch, "mols", 0, "c1ccccc1O", "c1ccccc1", "CCO", "c1ccccc1N", "C[C@H](N)C(=O)O",
				"C[C@@H](N)C(=O)O", "CC(=O)[O-]", "CC(=O)O", "c1ccccc1O.CCO");
	}

	private static int[] hits(int type, String query) throws Exception {
		return LicensedSearch.hits(ch, "mols", new JChemSearchOptions(type), query);
	}

	/** Runs through MolSetSearch.run() itself: searches the licence does not count. */
	private static int[] run(ConnectionHandler c, String table, int type, String query) throws Exception {
		MolSetSearch search = LicensedSearch.create(c, table, new JChemSearchOptions(type), query);
		search.run();
		return LicensedSearch.sorted(search.getHits());
	}

	@Test
	void targetCollectionServesAllIdsAndFollowsTheTable() throws Exception {
		ConnectionHandler c = TestDatabase.open();
		StructureCollection collection = TestDatabase.createCollection(c, "t", 0, "CCO", "c1ccccc1", "OCC");
		// Reads table t directly, and each search created below shares this same target object.
		SqlTargetCollection<Object> target = MolSetSearchFactory.createTargetCollection(c, "t");
		// before a search gives it a cache, the ids are read from the table
		assertEquals("[1, 2, 3]", target.getAllIDsAsVector().toString());
		MolSetSearch search = MolSetSearchFactory.createSearch(c, target, new JChemSearchOptions(5));
		assertEquals("[1, 2, 3]", target.getAllIDsAsVector().toString());
		search.setQueryStructure("CCO");
		search.run();
		assertArrayEquals(ids(1, 3), LicensedSearch.sorted(search.getHits()));
		// the next search of the collection reads the new row through the cache's change tracking
		TestDatabase.insert(c, collection, "C(O)C");
		collection.flush();
		// A fresh search over the same target sees row 4, C(O)C, another spelling of ethanol, so
		// the duplicates grow to ids 1, 3 and 4.
		search = MolSetSearchFactory.createSearch(c, target, new JChemSearchOptions(5));
		search.setQueryStructure("CCO");
		search.run();
		assertArrayEquals(ids(1, 3, 4), LicensedSearch.sorted(search.getHits()));
		assertEquals(4, target.getStructureCount());
	}

	@Test
	void substructureSearch() throws Exception {
		// Benzene occurs in phenol, benzene, aniline and the mixture (rows 1, 2, 4 and 9).
		assertArrayEquals(ids(1, 2, 4, 9), hits(2, "c1ccccc1"));
	}

	@Test
	void exactAndFullFragmentSearch() throws Exception {
		// Exact search needs the whole target to equal the query, so mixture row 9 fails.
		// Full-fragment search only needs one whole fragment to equal it, so row 9 passes.
		assertArrayEquals(ids(1), hits(4, "c1ccccc1O"));
		assertArrayEquals(ids(1, 9), hits(7, "c1ccccc1O"));
	}

	@Test
	void superstructureSearch() throws Exception {
		// Finds targets contained in the query, a ring then O-C-C-O. The mixture fits because its
		// phenol takes the ring and first O while its ethanol takes C-C-O, with no atom shared.
		// Aniline fails on its nitrogen.
		assertArrayEquals(ids(1, 2, 3, 9), hits(6, "c1ccccc1OCCO"));
	}

	@Test
	void duplicateSearch() throws Exception {
		// Mixture row 9 contains phenol but is not a duplicate of it.
		assertArrayEquals(ids(1), run(ch, "mols", 5, "Oc1ccccc1"));
		// a duplicate has the same stereo: a query without stereo finds neither enantiomer
		assertArrayEquals(ids(5), run(ch, "mols", 5, "C[C@H](N)C(=O)O"));
		assertArrayEquals(ids(), run(ch, "mols", 5, "CC(N)C(=O)O"));
		// An empty query is a duplicate of no row.
		assertArrayEquals(ids(), run(ch, "mols", 5, ""));
	}

	@Test
	void queryErrors() throws Exception {
		// Both types reject the unclosed ring and branch in C1CC( when the search runs.
		for (int type : ids(2, 5)) {
			assertThrows(MolFormatException.class, () -> run(ch, "mols", type, "C1CC("));
		}
		// The factory fails at once on a table that does not exist.
		assertThrows(PersistenceException.class, () -> MolSetSearchFactory.createTargetCollection(ch, "nosuch"));
	}

	@Test
	void queryFormsAndSmarts() throws Exception {
		// a Kekule query finds the aromatic targets
		assertArrayEquals(ids(1, 2, 4, 9), hits(2, "C1=CC=CC=C1"));
		assertArrayEquals(ids(1), hits(4, "OC1=CC=CC=C1"));
		// Matches a carbon bound to a two-connected oxygen that carries a hydrogen, so every row
		// with an OH is found. Acetate row 7 has O- with no H, and benzene and aniline have no
		// oxygen.
		assertArrayEquals(ids(1, 3, 5, 6, 8, 9), hits(2, "[#6][OX2H]"));
		// Matches an aromatic carbon bound to N or O: phenol, aniline and the mixture.
		assertArrayEquals(ids(1, 4, 9), hits(2, "c[N,O]"));
	}

	@Test
	void screeningNeverDropsATrueHit() throws Exception {
		boolean screened = false;
		for (String query : new String[] {"c1ccccc1", "C1=CC=CC=C1", "CC", "CN", "CC(=O)O", "[#8]", "C[O-]"}) {
			int[] candidates = hits(1, query);
			int[] matches = hits(2, query);
			// binarySearch relies on the candidate ids coming back ascending, and the query text
			// labels a failing case.
			assertTrue(Arrays.stream(matches).allMatch(id -> Arrays.binarySearch(candidates, id) >= 0), query);
			// Set once any query leaves fewer candidates than all 9 rows, which shows the screen
			// actually removed rows.
			screened |= candidates.length < 9;
		}
		assertTrue(screened);
	}

	@Test
	void exactSearchIsScreenedByTheStoredHash() throws Exception {
		ConnectionHandler c = TestDatabase.open();
		TestDatabase.createCollection(c, "h", 0, "c1ccccc1O", "Oc1ccccc1", "CCO");
		// Rows 1 and 2 are both phenol, so changing row 2's stored hash makes the two rows differ
		// only in that column.
		c.getConnection().createStatement().execute("UPDATE h SET cd_hash = cd_hash + 1 WHERE cd_id = 2");
		// Exact search loses row 2, so it filters on the stored hash, while full-fragment search
		// still finds both rows.
		assertArrayEquals(ids(1), LicensedSearch.hits(c, "h", new JChemSearchOptions(4), "c1ccccc1O"));
		assertArrayEquals(ids(1, 2), LicensedSearch.hits(c, "h", new JChemSearchOptions(7), "c1ccccc1O"));
	}

	@Test
	void stereoAndChargeRules() throws Exception {
		// A stereo query matches only the enantiomer with that stereo, and a query without stereo
		// matches both.
		assertArrayEquals(ids(5), hits(4, "C[C@H](N)C(=O)O"));
		assertArrayEquals(ids(5, 6), hits(4, "CC(N)C(=O)O"));
		// Substructure search keeps stereo too, so the @@ query finds only row 6.
		assertArrayEquals(ids(6), hits(2, "C[C@@H](N)C=O"));
		// Exact search tells charged acetate apart from neutral acetic acid.
		assertArrayEquals(ids(7), hits(4, "CC(=O)[O-]"));
		assertArrayEquals(ids(8), hits(4, "CC(=O)O"));
		// a query atom without a charge matches charged target atoms, a charged one only those
		assertArrayEquals(ids(5, 6, 7, 8), hits(2, "CC(=O)O"));
		assertArrayEquals(ids(7), hits(2, "C[O-]"));
	}

	@Test
	void emptyQuery() throws Exception {
		// An empty query is a substructure and a full fragment of every row, but exactly equal to
		// none.
		assertArrayEquals(ids(1, 2, 3, 4, 5, 6, 7, 8, 9), run(ch, "mols", 2, ""));
		assertArrayEquals(ids(1, 2, 3, 4, 5, 6, 7, 8, 9), hits(7, ""));
		assertArrayEquals(ids(), hits(4, ""));
	}
}
