package beldetia.jchem.base.persist.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.common.util.IntVector;
import beldetia.jchem.base.TestDatabase;
import beldetia.jchem.base.persist.PersistenceException;
import beldetia.jchem.base.persist.PersistenceObjectFactory;
import beldetia.jchem.base.persist.StructureCollection;
import beldetia.jchem.base.persist.cache.impl.CacheDirectUpdater;
import beldetia.jchem.base.persist.impl.sql.search.NavelObserver;
import beldetia.jchem.base.persist.impl.sql.search.SqlTargetCollection;
import beldetia.jchem.base.persist.search.MolSetSearch;
import beldetia.jchem.base.persist.update.StructureCollectionHandler;
import beldetia.jchem.base.persist.update.StructureRecord;
import beldetia.jchem.base.persist.util.CloseableExIterator;
import beldetia.jchem.base.search.StructureRecordMaker;
import beldetia.jchem.base.search.MolSetSearchFactory;
import beldetia.jchem.base.search.StructureRecordMakerCreator;
import beldetia.jchem.db.CacheRegistrationUtil;
import beldetia.jchem.db.StructureTableOptions;
import beldetia.jchem.db.TableInfo;
import beldetia.jchem.db.cache.CachePool;
import beldetia.jchem.file.MolRecord;
import beldetia.sss.search.JChemSearchOptions;
import beldetia.util.ConnectionHandler;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

/** J11: changes written through a collection are recorded for the registered caches, read and cleared. */
class CacheTrackingTest {

	private static final List<String> FIELDS = List.of("CD_ID", "CD_SMILES");

	@Test
	void logTableRecordsChangesForRegisteredCaches() throws Exception {
		ConnectionHandler ch = TestDatabase.open();
		StructureCollection c = TestDatabase.createCollection(ch, "T", 0);
		CacheUpdaterType type = c.getStructureCollectionMetaData().getCacheUpdaterType();
		assertEquals(CacheUpdaterType.UPDATE_LOG_TABLE, type);
		assertFalse(type.isCacheStructureInvalid(ch, "T") || type.isCacheColumnSizeInvalid(ch, "T"));
		CacheRegistrationUtil.register(ch, "CACHE1");
		CacheUpdater updater = type.createCacheUpdater(ch, "CACHE1", "T", new NavelObserver());
		assertTrue(updater.isValid(ch));
		TestDatabase.insert(ch, c, "CCO");
		TestDatabase.insert(ch, c, "CCN");
		TestDatabase.insert(ch, c, "CCC");
		c.flush();
		assertFalse(updater.isValid(ch));
		assertEquals("[] [] [] true false", read(updater, ch));
		assertTrue(updater.isValid(ch));

		StructureRecordMaker maker = StructureRecordMakerCreator.createStructureRecordMaker(false, ch, "T", null, null);
		StructureRecord record = c.getEmptyStructureRecord();
		maker.updateRecord(new MolRecord("CCCl".getBytes(), null), record);
		record.setId(1L);
		StructureCollectionHandler.updateRecord(c, record, true);
		StructureCollectionHandler.deleteRecord(c, 2, true);
		StructureCollectionHandler.deleteRecord(c, 3, false);
		c.flush();
		assertEquals("[1] [] [2] false false", read(updater, ch));
		CloseableExIterator<StructureRecord, PersistenceException> it = updater.getStructureRecordRetriever(ch)
				.getRecordIterator(new IntVector(new int[] {1, 2}), FIELDS);
		assertEquals("ClCC", it.next().getSmiles());
		assertFalse(it.hasNext());
		it.close();
		assertTrue(updater.isValid(ch));

		CacheRegistrationUtil.register(ch, "CACHE2");
		StructureCollectionHandler.deleteMultipleRecords(c, "cd_id > 0", true);
		c.close();
		assertEquals("[] [] [] true false", read(updater, ch));
		CacheUpdater second = type.createCacheUpdater(ch, "CACHE2", "T", new NavelObserver());
		assertFalse(second.isValid(ch));
		second.removeLogsForExpiredCacheids(ch, List.of("CACHE2"));
		assertTrue(second.isValid(ch));
	}

	@Test
	void changesAreReadOnlyAfterTheyAreMarked() throws Exception {
		ConnectionHandler ch = TestDatabase.open();
		StructureCollection c = TestDatabase.createCollection(ch, "T", 0);
		CacheRegistrationUtil.register(ch, "CACHE1");
		CacheUpdater updater = CacheUpdaterType.UPDATE_LOG_TABLE.createCacheUpdater(ch, "CACHE1", "T", new NavelObserver());
		TestDatabase.insert(ch, c, "CCO");
		c.flush();
		updater.markChanges(ch);
		TestDatabase.insert(ch, c, "CCN");
		c.flush();
		assertEquals("[] [1] []", changes(updater.getChanges(ch)));
		updater.deleteMarkedChanges(ch);
		assertFalse(updater.isValid(ch));
		assertEquals("[] [2] [] false false", read(updater, ch));
		ch.getConnection().createStatement().execute("DROP TABLE " + TableInfo.getLogTableName("T"));
		assertTrue(CacheUpdaterType.UPDATE_LOG_TABLE.isCacheStructureInvalid(ch, "T"));
		assertThrows(PersistenceException.class, () -> updater.isValid(ch));
		// a log write that fails leaves the connection committing on its own again
		assertThrows(PersistenceException.class, () -> StructureCollectionHandler.deleteRecord(c, 1, true));
		assertTrue(ch.getConnection().getAutoCommit());
	}

	@Test
	void directUpdaterTakesTheChangesOfItsPooledCache() throws Exception {
		ConnectionHandler ch = TestDatabase.open();
		StructureTableOptions options = new StructureTableOptions("D", 0);
		options.cacheUpdaterType = CacheUpdaterType.DIRECT_UPDATER;
		StructureCollection c = PersistenceObjectFactory.createStructureRepository(ch).createCollection(options);
		assertFalse(TableInfo.isTableExists(ch, TableInfo.getLogTableName("D"))
				|| CacheUpdaterType.DIRECT_UPDATER.isCacheStructureInvalid(ch, "D"));
		TestDatabase.insert(ch, c, "CCO");
		MolSetSearchFactory.createSearch(ch, MolSetSearchFactory.createTargetCollection(ch, "D"), new JChemSearchOptions(5));
		String uuid = PersistenceObjectFactory.createRepositoryMetaData(ch).getRepositoryUUID();
		CacheDirectUpdater updater = (CacheDirectUpdater) CachePool.getInstance()
				.getCache(CachePool.getCacheHashKey(uuid, "D")).getCacheUpdater();
		TestDatabase.insert(ch, c, "CCN");
		StructureCollectionHandler.deleteRecord(c, 2, true);
		assertEquals("[] [2] [2]", changes(updater.getChanges(ch)));
		updater.createStructureRecordMaker(ch);
		updater.insertRecord(5, new MolRecord("CCC".getBytes(), null));
		updater.updateRecord(1, new MolRecord("CCCl".getBytes(), null));
		assertFalse(updater.isValid(ch));
		assertEquals("[1] [2, 5] [2]", changes(updater.getChanges(ch)));
		CloseableExIterator<StructureRecord, PersistenceException> it = updater.getStructureRecordRetriever(ch)
				.getRecordIterator(new IntVector(new int[] {1, 2}), FIELDS);
		List<String> smiles = new ArrayList<>();
		while (it.hasNext()) {
			StructureRecord r = it.next();
			smiles.add(r == null ? null : r.getId() + " " + r.getSmiles());
		}
		assertTrue(smiles.containsAll(List.of("1 ClCC")) && smiles.size() == 2);
		assertEquals("[] [5] []", changes(updater.getChanges(ch)));
		assertEquals(1, updater.getStructureRecordRetriever(ch).getRecordIterator(null, FIELDS).next().getId());
		assertTrue(updater.isValid(ch));
		CacheUpdater unstored = CacheUpdaterType.DIRECT_UPDATER_UNSTORED.createCacheUpdater(ch, "C", "D", null);
		assertThrows(UnsupportedOperationException.class, () -> unstored.getStructureRecordRetriever(ch).getRecordIterator(null, FIELDS));
	}

	@Test
	void directUpdaterFollowsInsertsAndDeletesByCondition() throws Exception {
		for (CacheUpdaterType type : List.of(CacheUpdaterType.DIRECT_UPDATER, CacheUpdaterType.DIRECT_UPDATER_UNSTORED)) {
			ConnectionHandler ch = TestDatabase.open();
			StructureTableOptions options = new StructureTableOptions("dirlow", 0);
			options.cacheUpdaterType = type;
			StructureCollection c = PersistenceObjectFactory.createStructureRepository(ch).createCollection(options);
			TestDatabase.insert(ch, c, "CCO");
			SqlTargetCollection<Object> target = MolSetSearchFactory.createTargetCollection(ch, "dirlow");
			List<Integer> hits = new ArrayList<>();
			for (int step = 0; step < 3; step++) {
				if (step == 1) {
					TestDatabase.insert(ch, c, "CCCl");
				} else if (step == 2) {
					StructureCollectionHandler.deleteMultipleRecords(c, "cd_formula='C2H5Cl'", true);
				}
				MolSetSearch search = MolSetSearchFactory.createSearch(ch, target, new JChemSearchOptions(5));
				search.setQueryStructure("ClCC");
				search.run();
				hits.add(search.getHits().size());
			}
			assertEquals(List.of(0, 1, 0), hits);
		}
	}

	/** Marks, reads and clears this cache's changes: updates, inserts, deletes, loadByComparingIDList, loadAll. */
	private static String read(CacheUpdater updater, ConnectionHandler ch) throws Exception {
		updater.markChanges(ch);
		CacheChanges changes = updater.getChanges(ch);
		updater.deleteMarkedChanges(ch);
		return changes(changes) + " " + changes.isLoadByComparingIDList() + " " + changes.isLoadAll();
	}

	private static String changes(CacheChanges c) {
		return List.of(c.getUpdates(), c.getInserts(), c.getDeletes()).stream().map(v -> {
			List<Integer> ids = new ArrayList<>();
			for (int i = 0; i < v.size(); i++) {
				ids.add(v.get(i));
			}
			return ids.toString();
		}).reduce((a, b) -> a + " " + b).get();
	}
}
