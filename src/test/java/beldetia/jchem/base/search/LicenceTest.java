package beldetia.jchem.base.search;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import beldetia.jchem.base.TestDatabase;
import beldetia.jchem.base.persist.search.MolSetSearch;
import beldetia.jchem.db.MaxSearchFrequencyExceededException;
import beldetia.license.LicenseException;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.util.ConnectionHandler;
import org.junit.jupiter.api.Test;

/** The licence stays in force (J21). */
class LicenceTest {

	@Test
	void searchesAreRefused() throws Exception {
		ConnectionHandler ch = TestDatabase.open();
		TestDatabase.createCollection(ch, "t", 0, "CCO", "c1ccccc1O");
		for (int type : new int[] {2, 3, 4, 6, 7}) {
			MolSetSearch search = LicensedSearch.create(ch, "t", new JChemSearchOptions(type), "CCO");
			assertFalse(search.isLicensed());
			assertThrows(LicenseException.class, search::run, "type " + type);
		}
		// an empty query is counted when a Chemical Terms filter is set
		JChemSearchOptions filtered = new JChemSearchOptions(2);
		filtered.setChemTermsFilter("mass() > 10");
		assertThrows(LicenseException.class, LicensedSearch.create(ch, "t", filtered, "")::run);
		// an old registration code allows no search either
		MolSetSearch search = LicensedSearch.create(ch, "t", new JChemSearchOptions(2), "CCO");
		search.setRegCode(123456789L);
		assertThrows(MaxSearchFrequencyExceededException.class, search::run);
	}
}
