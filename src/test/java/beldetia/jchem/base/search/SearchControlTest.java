package beldetia.jchem.base.search;

import static org.junit.jupiter.api.Assertions.*;

import beldetia.common.util.IntVector;
import beldetia.jchem.base.TestDatabase;
import beldetia.jchem.base.persist.search.MolSetSearch;
import beldetia.jchem.db.DatabaseSearchException;
import beldetia.sss.search.JChemSearchOptions;
import java.util.Arrays;
import java.util.Collections;
import org.junit.jupiter.api.Test;

class SearchControlTest {

	/** A duplicate search of ethanol (ids 1, 3, 5), whose hits a consumer started by the caller streams. */
	static MolSetSearch search() throws Exception {
		var ch = TestDatabase.open();
		TestDatabase.createCollection(ch, "ctl", 0, "CCO", "c1ccccc1", "OCC", "CCN", "C(O)C");
		return LicensedSearch.create(ch, "ctl", new JChemSearchOptions(5), "CCO");
	}

	static Thread consume(ProgressiveResultHandler handler, IntVector into) {
		handler.start();
		Thread consumer = new Thread(() -> {
			try {
				while (handler.hasMoreHits()) {
					into.add(handler.getNextHit());
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		consumer.start();
		return consumer;
	}

	@Test
	void control() throws Exception {
		MolSetSearch s = search();
		IntVector streamed = new IntVector();
		Thread consumer = consume(s.getProgressiveResultHandler(), streamed);
		s.run();
		consumer.join(10000);
		assertFalse(consumer.isAlive());
		assertArrayEquals(new int[] {1, 3, 5}, LicensedSearch.sorted(streamed));
		assertEquals("Searching finished", s.getProgressMessage());
		assertTrue(s.getFirstHitTime() <= s.getSearchTime());
		s.setTimer(s::stop); // the first check comes before the first target
		s.run();
		assertEquals(1, s.getHits().size());
		s.setTimer(() -> {});
		s.run();
		assertEquals(3, s.getHits().size());
		// a worker's error ends the wait of a consumer that no further hit reaches
		consumer = consume(s.getProgressiveResultHandler(), streamed);
		((MolSetSearchImpl) s).setError(new IllegalStateException("worker failed"));
		consumer.join(10000);
		assertFalse(consumer.isAlive());
	}

	@Test
	void threadCountIsKeptWhileASearchRuns() throws Exception {
		var ch = TestDatabase.open();
		TestDatabase.createCollection(ch, "many", 0, Collections.nCopies(300, "CCO").toArray(new String[0]));
		MolSetSearch s = LicensedSearch.create(ch, "many", new JChemSearchOptions(2), "CO");
		s.setNumberOfProcessingThreads(1);
		// the single search thread checks the timer on every hundredth target, the search after it ends
		IntVector countAfterRefusal = new IntVector();
		s.setTimer(() -> {
			try {
				s.setNumberOfProcessingThreads(3);
			} catch (IllegalStateException e) {
				countAfterRefusal.add(s.getNumberOfProcessingThreads());
			}
		});
		LicensedSearch.run(s);
		assertTrue(countAfterRefusal.size() > 0 && Arrays.stream(countAfterRefusal.toArray()).allMatch(n -> n == 1));
		s.setTimer(() -> {});
		LicensedSearch.run(s);
		assertEquals(300, s.getHits().size());
	}

	@Test
	void timeoutEndsTheSearch() throws Exception {
		MolSetSearch s = search();
		s.setTimer(() -> {
			throw new DatabaseSearchException("time is up");
		});
		IntVector streamed = new IntVector();
		Thread consumer = consume(s.getProgressiveResultHandler(), streamed);
		assertEquals("time is up", assertThrows(DatabaseSearchException.class, s::run).getMessage());
		consumer.join(10000);
		assertFalse(consumer.isAlive());
		assertEquals(0, streamed.size());
		assertEquals("An error occured during search", s.getProgressMessage());
		JChemSearchOptions similarity = new JChemSearchOptions(3);
		s.setSearchOptions(similarity);
		assertThrows(DatabaseSearchException.class, () -> LicensedSearch.run(s));
	}
}
