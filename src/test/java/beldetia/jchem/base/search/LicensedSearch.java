package beldetia.jchem.base.search;

import beldetia.common.util.IntVector;
import beldetia.jchem.base.persist.search.MolSetSearch;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.util.ConnectionHandler;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Builds searches through MolSetSearchFactory and runs the licensed search types from behind the
 * licence check: the private steps of run() that come before checkLicense(), then searchLicensed().
 */
final class LicensedSearch {

	static MolSetSearch create(ConnectionHandler ch, String table, JChemSearchOptions options, String query)
			throws Exception {
		MolSetSearch search = MolSetSearchFactory.createSearch(ch, MolSetSearchFactory.createTargetCollection(ch, table),
				options);
		search.setQueryStructure(query);
		return search;
	}

	static void run(MolSetSearch search) throws Exception {
		MolSetSearchImpl impl = (MolSetSearchImpl) search;
		step(impl, "initSearchOptions");
		Field startTime = MolSetSearchImpl.class.getDeclaredField("startTime");
		startTime.setAccessible(true);
		startTime.setLong(impl, System.currentTimeMillis());
		Field queryInitialized = MolSetSearchImpl.class.getDeclaredField("queryInitialized");
		queryInitialized.setAccessible(true);
		if (!queryInitialized.getBoolean(impl)) {
			step(impl, "readQuery");
		}
		step(impl, "init");
		impl.searchLicensed();
		if (impl.getException() != null) {
			throw new AssertionError(impl.getException());
		}
	}

	/** Runs the search behind the licence check and returns its hits, sorted. */
	static int[] hits(ConnectionHandler ch, String table, JChemSearchOptions options, String query) throws Exception {
		MolSetSearch search = create(ch, table, options, query);
		run(search);
		return sorted(search.getHits());
	}

	/** The expected ids, written as a list. */
	static int[] ids(int... ids) {
		return ids;
	}

	static int[] sorted(IntVector hits) {
		int[] ids = hits.toArray();
		Arrays.sort(ids);
		return ids;
	}

	private static void step(MolSetSearchImpl impl, String name) throws Exception {
		Method method = MolSetSearchImpl.class.getDeclaredMethod(name);
		method.setAccessible(true);
		method.invoke(impl);
	}
}
