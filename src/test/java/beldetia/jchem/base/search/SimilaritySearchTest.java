/*
 * Tests similarity search (type 3 with a dissimilarity threshold) over fingerprints and over a
 * named descriptor, its time limit, and the inputs it refuses. Most tests build a five-row table
 * from TARGETS, so ids 1 to 5 are phenol, aniline, hexane, benzyl alcohol and ethylene glycol. A
 * search is created through LicensedSearch and run, and its hits, dissimilarities and result
 * contexts are then read from the same object. failure runs a search that is expected to throw and
 * hands back the underlying exception for the assertion.
 */
package beldetia.jchem.base.search;

import static org.junit.jupiter.api.Assertions.*;

import beldetia.common.util.FloatVector;
import beldetia.jchem.base.TestDatabase;
import beldetia.jchem.base.persist.StructureCollection;
import beldetia.jchem.base.persist.StructureCollectionMdMetaData;
import beldetia.jchem.base.persist.search.MolSetSearch;
import beldetia.jchem.base.search.context.SContext;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.util.ConnectionHandler;
import beldetia.util.HitColoringAndAlignmentOptions;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import org.junit.jupiter.api.Test;

class SimilaritySearchTest {
	static final String[] TARGETS = {"c1ccccc1O", "c1ccccc1N", "CCCCCC", "c1ccccc1CO", "OCCO"};

	/**
	 * Builds type-3 options in which a row whose dissimilarity is at or below the threshold is a
	 * hit, unless the threshold is later made exclusive.
	 */
	static JChemSearchOptions similarity(float threshold) {
		JChemSearchOptions o = new JChemSearchOptions(3);
		o.setDissimilarityThreshold(threshold);
		return o;
	}

	/** The failure of a search run behind the licence check, unwrapped from the reflection and the recorded error. */
	static Throwable failure(MolSetSearch s) {
		Throwable e = assertThrows(Throwable.class, () -> LicensedSearch.run(s));
		// Unwraps exactly one level, and only for those two wrapper types; any other throwable is
		// returned as thrown.
		return e instanceof InvocationTargetException || e instanceof AssertionError ? e.getCause() : e;
	}

	@Test
	void fingerprintSimilarity() throws Exception {
		ConnectionHandler ch = TestDatabase.open();
		TestDatabase.createCollection(ch, "sim", 0, TARGETS);
		MolSetSearch s = LicensedSearch.create(ch, "sim", similarity(0.2f), "c1ccccc1O");
		LicensedSearch.run(s);
		// Under the default metric, only phenol itself and benzyl alcohol lie within 0.2 of the
		// phenol query.
		assertArrayEquals(new int[] {1, 4}, LicensedSearch.sorted(s.getHits()));
		List<SContext> contexts = s.getResultContexts();
		FloatVector d = s.getDissimilarityResults();
		assertEquals(2, d.size());
		// Result contexts and the dissimilarity vector are indexed alike, so entry i of both
		// belongs to the same hit; only row 1, identical to the query, scores exactly 0.
		for (int i = 0; i < 2; i++) {
			assertEquals(contexts.get(i).getDissimiliraty(), d.get(i));
			assertEquals(contexts.get(i).getCDID() == 1, d.get(i) == 0f);
			assertTrue(d.get(i) <= 0.2f);
		}
		// The hit molecule carries its score as the text property dissimilarity, so a score of 0f
		// reads back as "0.0".
		assertEquals("0.0", s.getHitsAsMolecules(new int[] {1}, new HitColoringAndAlignmentOptions(), null, null)[0]
				.getProperty("dissimilarity"));
		JChemSearchOptions euclidean = similarity(0.2f);
		euclidean.setDissimilarityMetric("Euclidean");
		// The same 0.2 threshold under the Euclidean metric also admits hexane and ethylene glycol
		// while still excluding aniline, so which rows pass depends on the metric as well as the
		// threshold.
		assertArrayEquals(new int[] {1, 3, 4, 5}, LicensedSearch.hits(ch, "sim", euclidean, "c1ccccc1O"));
	}

	@Test
	void maxTimeEndsTheScanAndFirstHitTimeIsMeasured() throws Exception {
		ConnectionHandler ch = TestDatabase.open();
		// Threshold 1 below lets every one of these 300 rows be a hit, so only the time limit can
		// end the scan early.
		TestDatabase.createCollection(ch, "sim", 0, Collections.nCopies(300, "CCO").toArray(new String[0]));
		JChemSearchOptions o = similarity(1f);
		o.setMaxTime(1);
		MolSetSearch s = LicensedSearch.create(ch, "sim", o, "c1ccccc1O");
		// A single processing thread keeps the scan sequential, so the timer check falls on a
		// known target count.
		s.setNumberOfProcessingThreads(1);
		// the scan checks the timer on its hundredth target; by then the time is up
		s.setTimer(() -> LockSupport.parkNanos(5_000_000L));
		LicensedSearch.run(s);
		assertTrue(s.isMaxTimeReached());
		// Only the targets scanned before the check can be hits, at most a hundred.
		assertTrue(s.getHits().size() <= 100);
		assertTrue(s.getFirstHitTime() <= s.getSearchTime());
	}

	@Test
	void descriptorSimilarity() throws Exception {
		ConnectionHandler ch = TestDatabase.open();
		// The collection is created with no rows, so the descriptor settings and its table are in
		// place before the TARGETS rows are inserted one by one.
		StructureCollection c = TestDatabase.createCollection(ch, "sim", 0);
		StructureCollectionMdMetaData md = c.getStructureCollectionMetaData().getMdMetaData("PF");
		md.setMDTableProperty("Type", "CF");
		md.setMDTableProperty("UpdateOnInsert", "true");
		// the descriptor's table: the caller creates it, as nothing in the project does
		ch.getConnection().createStatement().execute("CREATE TABLE sim_MD_PF (CD_ID INT, MD_DATA BLOB)");
		for (String t : TARGETS) {
			TestDatabase.insert(ch, c, t);
		}
		JChemSearchOptions o = similarity(0.2f);
		o.setDescriptorName("PF");
		MolSetSearch s = LicensedSearch.create(ch, "sim", o, "c1ccccc1O");
		LicensedSearch.run(s);
		assertArrayEquals(new int[] {1, 4}, LicensedSearch.sorted(s.getHits()));
		// Dissimilarities follow the order of getHits, so row 1's score is found through its
		// position there; it is 0 because row 1 equals the query.
		assertEquals(0f, s.getDissimilarityResults().get(s.getHits().indexOf(1)));
		// The second molecule requested is row 4, benzyl alcohol: 6 ring carbons, a CH2 carbon and
		// an oxygen make 8 atoms.
		assertEquals(8, s.getHitsAsMolecules(new int[] {1, 4}, null, null, null)[1].getAtomCount());
		assertNull(s.getScreenedResults()); // no screening: the descriptors are compared with all targets
	}

	@Test
	void similarityRules() throws Exception {
		ConnectionHandler ch = TestDatabase.open();
		TestDatabase.createCollection(ch, "sim", 0, TARGETS);
		JChemSearchOptions o = similarity(0f);
		// Threshold 0 admits only an exact fingerprint match, row 1. Once the threshold is
		// exclusive, a score of 0 no longer passes and nothing is found.
		assertArrayEquals(new int[] {1}, LicensedSearch.hits(ch, "sim", o, "c1ccccc1O"));
		o.setDissimilarityThresholdExcluded(true);
		assertArrayEquals(new int[0], LicensedSearch.hits(ch, "sim", o, "c1ccccc1O"));
		// Nearest is not a metric name the search accepts; because create is called outside
		// assertThrows, the exception must come from the run.
		o.setDissimilarityMetric("Nearest");
		assertTrue(failure(LicensedSearch.create(ch, "sim", o, "c1ccccc1O")) instanceof IllegalArgumentException);
		o = similarity(0.5f);
		o.setDescriptorName("PF");
		// This table has no descriptor PF, and the message quotes the table name in upper case.
		assertEquals("The descriptor \"PF\" is not defined for table: \"SIM\"",
				failure(LicensedSearch.create(ch, "sim", o, "c1ccccc1O")).getMessage());
		// A substructure search with no query structure but a hand-set 16-word fingerprint is
		// refused when it runs.
		MolSetSearch s = LicensedSearch.create(ch, "sim", new JChemSearchOptions(2), null);
		s.setQueryFingerprint(new int[16]);
		assertTrue(failure(s) instanceof IllegalArgumentException);
	}
}
