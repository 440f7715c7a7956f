/*
 * Checks what a finished search reports about its hits beyond the plain id list. Each test builds
 * a small table through TestDatabase, where rows get ids 1, 2, 3 and so on in insertion order. It
 * then creates and runs a search with LicensedSearch and reads that same search object back
 * through several views: hit ids, screened ids and counts, hit molecules with matched atoms
 * marked, a hit display tool, and an R-group decomposition. Every view is read only after the run,
 * and the second test reuses one variable for three successive searches.
 */
package beldetia.jchem.base.search;

import static org.junit.jupiter.api.Assertions.*;

import beldetia.jchem.base.TestDatabase;
import beldetia.jchem.base.persist.search.MolSetSearch;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.sss.search.RgDecompResults.Decomposition;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;
import beldetia.util.HitColoringAndAlignmentOptions;
import beldetia.util.HitDisplayTool;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import org.junit.jupiter.api.Test;

class SearchResultsTest {

	/**
	 * Counts the atoms that carry the HitDisplayTool.HIT property, that is, the atoms marked as
	 * matching the query; it gives 0 when none are marked.
	 */
	static int hitAtoms(Molecule m) {
		int n = 0;
		for (var a : m.getAtomContainer().atoms()) {
			n += a.getProperty(HitDisplayTool.HIT) != null ? 1 : 0;
		}
		return n;
	}

	@Test
	void results() throws Exception {
		ConnectionHandler ch = TestDatabase.open();
		TestDatabase.createCollection(ch, "res", 0, "c1ccccc1O", "CCO", "Oc1ccccc1C", "CCCC");
		MolSetSearch s = LicensedSearch.create(ch, "res", new JChemSearchOptions(2), "c1ccccc1O");
		LicensedSearch.run(s);
		int[] hits = LicensedSearch.sorted(s.getHits());
		// Phenol is a substructure of row 1 (itself) and of row 3 (a methylphenol), but not of
		// ethanol or butane.
		assertArrayEquals(new int[] {1, 3}, hits);
		assertEquals(Set.of(1, 3), SearchFilterTest.ids(s));
		assertArrayEquals(new int[] {1, 3}, s.getScreenedResults());
		assertEquals(2, s.getScreenedCountUnique());
		assertEquals(2, s.getScreenedCount());
		// Molecules come back in the order of the requested ids, not sorted, and 99 is no row, so
		// its slot is null. Row 3 has 8 heavy atoms, and the 6 ring carbons plus the oxygen (7
		// atoms) match phenol.
		Molecule[] molecules = s.getHitsAsMolecules(new int[] {3, 1, 99}, new HitColoringAndAlignmentOptions(), null, null);
		assertEquals(8, molecules[0].getAtomCount());
		assertEquals(7, hitAtoms(molecules[0]));
		assertEquals(7, hitAtoms(molecules[1]));
		assertNull(molecules[2]);
		// Without coloring options no atom is marked, so the count is 0.
		assertEquals(0, hitAtoms(s.getHitsAsMolecules(hits, null, null, null)[1]));
		List<Molecule> targets = new ArrayList<>();
		List<byte[]> sources = new ArrayList<>();
		// Fills targets and sources with one entry per hit, two here.
		HitDisplayTool tool = s.getHitsAsHitDisplayTool(hits, new HitColoringAndAlignmentOptions(), null, null, targets, sources);
		assertEquals(2, targets.size());
		tool.setMoleculeMarkushSourceTarget(targets.get(1), sources.get(1));
		assertEquals(7, hitAtoms(tool.getHits(-1)[0]));
		// Decomposing row 3 against the phenol query leaves one R-group, the single methyl carbon.
		Decomposition d = s.getHitsAsRgDecomp(new int[] {3}, 0).getDecompositions()[0];
		assertEquals(3, d.id());
		assertEquals(1, d.rgroups().length);
		assertEquals(1, d.rgroups()[0].getAtomCount());
	}

	/** Searches that run no screening thread report what they screened too: similarity, empty query, duplicate. */
	@Test
	void screenedCounts() throws Exception {
		ConnectionHandler ch = TestDatabase.open();
		TestDatabase.createCollection(ch, "res", 0, "c1ccccc1O", "CCO", "Oc1ccccc1C", "OCC");
		JChemSearchOptions similarity = new JChemSearchOptions(3);
		similarity.setDissimilarityThreshold(0f);
		MolSetSearch s = LicensedSearch.create(ch, "res", similarity, "c1ccccc1O");
		LicensedSearch.run(s);
		// With threshold 0 only row 1, identical to the query, passes the screen.
		assertArrayEquals(new int[] {1}, s.getScreenedResults());
		// A null query on a substructure search screens in all four rows.
		s = LicensedSearch.create(ch, "res", new JChemSearchOptions(2), null);
		s.run();
		assertEquals(4, s.getScreenedCountUnique());
		s = LicensedSearch.create(ch, "res", new JChemSearchOptions(5), "CCO");
		s.run();
		// Ethanol written as CCO and as OCC is the same molecule, so rows 2 and 4 are both the
		// duplicate hits and the screened set.
		assertArrayEquals(new int[] {2, 4}, LicensedSearch.sorted(s.getHits()));
		assertEquals(2, s.getScreenedCountTotal());
		assertArrayEquals(new int[] {2, 4}, s.getScreenedResults());
	}
}
