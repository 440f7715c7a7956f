package beldetia.jchem.base.persist.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import beldetia.jchem.base.persist.PersistenceException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import org.junit.jupiter.api.Test;

class LookAheadIteratorChainTest {

	private static LookAheadIterator<Integer> over(Iterator<Integer> it, List<String> log) {
		return new LookAheadIterator<Integer>() {
			protected Integer lookAhead() {
				return it.hasNext() ? it.next() : setExhausted();
			}
			public void close() {
				log.add("close");
			}
		};
	}

	@Test
	void goesThroughEachIteratorAndPassesAnEmptyOne() throws PersistenceException {
		Iterator<List<Integer>> parts = List.of(List.of(1, 2), List.<Integer>of(), List.of(3)).iterator();
		List<String> log = new ArrayList<>();
		List<Integer> offsets = new ArrayList<>();
		LookAheadIteratorChain<Integer> chain = new LookAheadIteratorChain<Integer>() {
			protected LookAheadIterator<Integer> nextLookAheadIterator(Integer lastValue) {
				offsets.add(lastValue);
				return parts.hasNext() ? over(parts.next().iterator(), log) : null;
			}
			protected void closeChain() {
				log.add("chain");
			}
		};
		List<Integer> seen = new ArrayList<>();
		while (chain.hasNext()) {
			seen.add(chain.next());
		}
		chain.close();
		assertEquals(List.of(1, 2, 3), seen);
		assertEquals(Arrays.asList(null, 2, 2, 3), offsets);
		assertEquals(List.of("close", "close", "close", "chain"), log);
	}
}
