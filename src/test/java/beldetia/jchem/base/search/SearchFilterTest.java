package beldetia.jchem.base.search;

import static beldetia.jchem.base.search.SimilaritySearchTest.failure;
import static org.junit.jupiter.api.Assertions.*;

import beldetia.jchem.base.TestDatabase;
import beldetia.jchem.base.persist.PersistenceObjectFactory;
import beldetia.jchem.base.persist.StructureCollection;
import beldetia.jchem.base.persist.StructureCollectionMetaData;
import beldetia.jchem.base.persist.search.MolSetSearch;
import beldetia.jchem.db.DatabaseSearchException;
import beldetia.jchem.db.StructureTableOptions;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.sss.search.MatchCountOptions;
import beldetia.util.ConnectionHandler;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;
import org.junit.jupiter.api.Test;

class SearchFilterTest {
	static final String[] TARGETS = {"c1ccccc1O", "CCO", "Oc1ccccc1O", "Oc1ccc(O)cc1CCCC", "CCCC"};

	static JChemSearchOptions options(int type, Consumer<JChemSearchOptions> filter) {
		JChemSearchOptions o = new JChemSearchOptions(type);
		filter.accept(o);
		return o;
	}

	static MolSetSearch run(ConnectionHandler ch, JChemSearchOptions o, String query) throws Exception {
		MolSetSearch s = LicensedSearch.create(ch, "f", o, query);
		LicensedSearch.run(s);
		return s;
	}

	@Test
	void filters() throws Exception {
		ConnectionHandler ch = TestDatabase.open();
		TestDatabase.createCollection(ch, "f", 0, TARGETS);
		String phenol = "c1ccccc1O";
		assertArrayEquals(new int[] {1, 3, 4}, LicensedSearch.hits(ch, "f", new JChemSearchOptions(2), phenol));
		assertArrayEquals(new int[] {3}, LicensedSearch.hits(ch, "f", options(2, o -> {
			o.setFormulaSearchType(1);
			o.setFormulaSearchQuery("C6H6O2");
		}), phenol));
		assertArrayEquals(new int[] {4},
				LicensedSearch.hits(ch, "f", options(2, o -> o.setChemTermsFilter("mass() > 120")), phenol));
		MatchCountOptions twice = new MatchCountOptions();
		twice.setMode(1);
		twice.setMatchCountRelation(">=");
		twice.setMatchCounthitLimit(2);
		assertArrayEquals(new int[] {3, 4}, LicensedSearch.hits(ch, "f", options(2, o -> o.setMatchCountOptions(twice)), "cO"));
		MolSetSearch s = run(ch, options(2, o -> o.setReturnsNonHits(true)), phenol);
		assertArrayEquals(new int[] {1, 3, 4}, LicensedSearch.sorted(s.getHits()));
		assertEquals(Set.of(2, 5), ids(s));
		s = run(ch, options(2, o -> o.setMaxResultCount(2)), phenol);
		assertEquals(2, s.getHits().size());
		assertTrue(s.isMaxResultCountReached());
		s = LicensedSearch.create(ch, "f", options(2, o -> o.setMaxTime(1)), phenol);
		s.setNumberOfProcessingThreads(1);
		LicensedSearch.run(s);
		assertTrue(s.isMaxTimeReached());
		assertTrue(s.getHits().size() < 3);
	}

	@Test
	void filterRules() throws Exception {
		ConnectionHandler ch = TestDatabase.open();
		TestDatabase.createCollection(ch, "f", 0, TARGETS);
		JChemSearchOptions formula = options(5, o -> {
			o.setFormulaSearchType(1);
			o.setFormulaSearchQuery("C2H6O");
		});
		MolSetSearch s = LicensedSearch.create(ch, "f", formula, "CCO");
		assertEquals("Formula search filtering is not supported for DUPLICATE search.",
				assertThrows(IllegalArgumentException.class, s::run).getMessage());
		formula.setSearchType(3);
		assertEquals("Formula search filtering is not supported for SIMILARITY search.",
				failure(LicensedSearch.create(ch, "f", formula, "CCO")).getMessage());
		s = LicensedSearch.create(ch, "f", options(5, o -> o.setChemTermsFilter("mass() > 1")), "CCO");
		assertEquals("Chemical Terms filtering is not supported for DUPLICATE search.",
				assertThrows(IllegalArgumentException.class, s::run).getMessage());
		// empty query and similarity: the expression is evaluated on each target; a blank one is no filter
		JChemSearchOptions ct = options(2, o -> o.setChemTermsFilter("mass() > 100"));
		assertArrayEquals(new int[] {3, 4}, LicensedSearch.hits(ch, "f", ct, null));
		ct.setSearchType(3);
		ct.setDissimilarityThreshold(1f);
		assertArrayEquals(new int[] {3, 4}, LicensedSearch.hits(ch, "f", ct, "c1ccccc1O"));
		ct.setChemTermsFilter(" ");
		assertArrayEquals(new int[] {1, 2, 3, 4, 5}, LicensedSearch.hits(ch, "f", ct, "c1ccccc1O"));
		ct.setChemTermsFilter("mass( > 1");
		assertTrue(failure(LicensedSearch.create(ch, "f", ct, "c1ccccc1O")) instanceof DatabaseSearchException);
	}

	/** Chemical Terms columns of the collection are read instead of computed; a new filter closes the old reader. */
	@Test
	void chemicalTermsColumns() throws Exception {
		ConnectionHandler ch = TestDatabase.open();
		StructureTableOptions table = new StructureTableOptions("f", 0);
		table.extraColumns = "ct_a INT, ct_b DOUBLE PRECISION";
		StructureCollection c = PersistenceObjectFactory.createStructureRepository(ch).createCollection(table);
		StructureCollectionMetaData meta = c.getStructureCollectionMetaData();
		meta.setChemTermForColumn("ct_a", "ringCount()");
		meta.setChemTermForColumn("ct_b", "mass()");
		for (String t : TARGETS) {
			TestDatabase.insert(ch, c, t);
		}
		ch.getConnection().createStatement().execute("UPDATE f SET ct_b = 500 WHERE cd_id = 1");
		MolSetSearch s = run(ch, options(2, o -> o.setChemTermsFilter("mass() > 120")), "c1ccccc1O");
		assertArrayEquals(new int[] {1, 4}, LicensedSearch.sorted(s.getHits()));
		CtSubstitution old = ((MolSetSearchImpl) s).chemicalTermsSubstitution;
		s.setSearchOptions(options(2, o -> o.setChemTermsFilter("mass() > 200")));
		LicensedSearch.run(s);
		assertArrayEquals(new int[] {1}, LicensedSearch.sorted(s.getHits()));
		assertThrows(Exception.class, () -> old.getAutcalcValue(1));
	}

	static Set<Integer> ids(MolSetSearch s) {
		Set<Integer> ids = new HashSet<>();
		s.getResultContexts().forEach(c -> ids.add(c.getCDID()));
		return ids;
	}
}
