package beldetia.jchem.base.persist;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.jchem.base.TestDatabase;
import beldetia.jchem.base.persist.impl.CachedTargetCollectionMetaData;
import beldetia.jchem.base.persist.impl.CollectionFieldType;
import beldetia.jchem.db.StructureTableOptions;
import beldetia.jchem.db.TableInfo;
import beldetia.util.ConnectionHandler;
import java.util.List;
import org.junit.jupiter.api.Test;

/** J1, J2, J3, J10: collections of a repository, their metadata and layout. */
class RepositoryTest {

	@Test
	void createsCollectionWithItsOptions() throws Exception {
		ConnectionHandler ch = TestDatabase.open();
		StructureTableOptions options = new StructureTableOptions("MOLS", 0);
		options.numberOfBits = 256;
		options.duplicateFiltering = true;
		StructureCollection mols = PersistenceObjectFactory.createStructureRepository(ch).createCollection(options);
		TestDatabase.insert(ch, mols, "CCO");
		TestDatabase.insert(ch, mols, "c1ccccc1");
		StructureCollectionMetaData meta = mols.getStructureCollectionMetaData();
		assertEquals("MOLS", mols.getName());
		assertEquals(StructureCollectionType.MOLECULES, meta.getCollectionType());
		assertArrayEquals(new int[] {256, 2, 6}, meta.getFingerprintParams());
		assertTrue(meta.isDuplicateFiltering());
		assertFalse(meta.isAbsoluteStereo());
		assertEquals(2, count(ch, "MOLS"));
		StructureCollection queries = TestDatabase.createCollection(ch, "QUERIES", 4, "[#6]-[#8]", "c1ccccc1");
		assertEquals(StructureCollectionType.QUERY_STRUCTURES, queries.getStructureCollectionMetaData().getCollectionType());
		assertEquals(2, count(ch, "QUERIES"));
		assertThrows(PersistenceException.class,
				() -> PersistenceObjectFactory.createStructureRepository(ch).createCollection(options));
	}

	@Test
	void listsChecksAndDropsCollections() throws Exception {
		ConnectionHandler ch = TestDatabase.open();
		StructureRepository repository = PersistenceObjectFactory.createStructureRepository(ch);
		assertEquals(0, repository.getAllCollectionNames().length);
		TestDatabase.createCollection(ch, "A", 0, "CCO", "CCN");
		TestDatabase.createCollection(ch, "B", 2, "CC");
		assertEquals(List.of("A", "B"), List.of(repository.getAllCollectionNames()));
		assertTrue(repository.isCollectionExist("a") && repository.isCollectionExist("B"));
		repository.dropCollection("A");
		assertEquals(List.of("B"), List.of(repository.getAllCollectionNames()));
		assertFalse(repository.isCollectionExist("A"));
		assertFalse(TableInfo.isTableExists(ch, TableInfo.getLogTableName("A")));
		assertEquals(1, count(ch, "B"));
		assertThrows(PersistenceException.class, () -> repository.dropCollection("A"));
		assertThrows(PersistenceException.class, () -> repository.getCollection("A").getEmptyStructureRecord());
	}

	@Test
	void readsAndWritesMetaData() throws Exception {
		ConnectionHandler ch = TestDatabase.open();
		StructureCollection collection = TestDatabase.createCollection(ch, "T", 0, "CCO", "CCN");
		StructureCollectionMetaData meta = PersistenceObjectFactory.createStructureCollectionMetaData(ch, false, "t");
		StructureRepositoryMetaData repo = PersistenceObjectFactory.createRepositoryMetaData(ch);
		assertTrue(repo.getRepositoryUUID().startsWith("PT_ID_"));
		assertEquals(repo.getRepositoryUUID(), meta.getRepositoryMetaData().getRepositoryUUID());
		assertEquals(repo.getRepositoryUUID(),
				PersistenceObjectFactory.createStructureRepository(ch).getRepositoryMetaData().getRepositoryUUID());
		assertEquals(ch.getPropertyTable(), repo.getRepositoryRegistry());
		assertEquals(0, repo.getObsoleteRegistrationCodes().registrationCode);
		assertEquals("T", meta.getQualifiedCollectionName());
		assertEquals(512, meta.getNumberOfBits());
		meta.setStandardizerConfigOption("aromatize");
		meta.setAbsoluteStereoOption(true);
		meta.setTautomerDuplicateFilteringOption(true);
		StructureCollectionMetaData again = collection.getStructureCollectionMetaData();
		assertEquals("aromatize", again.getStandardizerConfig());
		assertTrue(again.isAbsoluteStereo() && again.isTautomerDuplicateFilteringEnabled());
		meta.setChemTermForColumn("logp", "logP()");
		assertArrayEquals(new String[] {"LOGP"}, meta.getChemTermColumns());
		assertArrayEquals(new String[] {"logP()"}, meta.getAutoCalculatedChemicalTerms());
		assertThrows(PersistenceException.class,
				() -> PersistenceObjectFactory.createStructureCollectionMetaData(ch, false, "NONE").getFingerprintParams());
	}

	@Test
	void versionCheckRefusesObsoleteAndNewerTables() throws Exception {
		ConnectionHandler ch = TestDatabase.open();
		TestDatabase.createCollection(ch, "T", 0, "CCO", "CCN");
		StructureCollectionMetaData meta = PersistenceObjectFactory.createStructureCollectionMetaData(ch, false, "T");
		meta.checkVersion();
		meta.setProperty("table.T.version", "0.9");
		meta.checkCollectionVersion(false);
		assertThrows(PersistenceException.class, () -> meta.checkCollectionVersion(true));
		assertThrows(PersistenceException.class, meta::checkVersion);
		meta.setProperty("table.T.version", "2");
		assertThrows(PersistenceException.class, () -> meta.checkCollectionVersion(false));
		assertThrows(PersistenceException.class, meta::checkVersion);
	}

	@Test
	void snapshotIsValidUntilTheCollectionChanges() throws Exception {
		ConnectionHandler ch = TestDatabase.open();
		StructureCollection collection = TestDatabase.createCollection(ch, "T", 0, "CCO", "CCN");
		CachedTargetCollectionMetaData snapshot = new CachedTargetCollectionMetaData(collection.getStructureCollectionMetaData());
		assertTrue(snapshot.isCollectionValidFor(ch, false, "T"));
		Thread.sleep(5);
		TestDatabase.insert(ch, collection, "CCC");
		assertFalse(snapshot.isCollectionValidFor(ch, false, "T"));
		PersistenceObjectFactory.createStructureRepository(ch).dropCollection("T");
		assertFalse(snapshot.isCollectionValidFor(ch, false, "T"));
	}

	@Test
	void readsColumnLayoutAndQualifiedName() throws Exception {
		ConnectionHandler ch = TestDatabase.open();
		StructureTableOptions options = new StructureTableOptions("Layout", 0);
		options.numberOfBits = 64;
		options.extraColumns = "name VARCHAR(10)";
		PersistenceObjectFactory.createStructureRepository(ch).createCollection(options);
		var conf = PersistenceObjectFactory.createCollectionPhysicalConfiguration(ch.getConnection(), "layout");
		assertEquals("LAYOUT", conf.getNameWithSchema());
		var fields = conf.getCollectionFieldMetaData();
		List<String> names = fields.getFieldList().stream().map(CollectionFieldType::getName).toList();
		assertTrue(names.containsAll(List.of("CD_ID", "CD_STRUCTURE", "CD_SMILES", "CD_FP1", "CD_FP2", "NAME")));
		assertFalse(names.contains("CD_FP3"));
		assertTrue(fields.getField("CD_ID").isAutoIncrement());
		assertEquals(10, fields.getField("NAME").getMaxSize());
		assertNull(fields.getField("CD_FP3"));
		assertThrows(PersistenceException.class,
				() -> PersistenceObjectFactory.createCollectionPhysicalConfiguration(ch.getConnection(), "NONE")
						.getCollectionFieldMetaData());
	}

	static int count(ConnectionHandler ch, String table) throws Exception {
		try (var rs = ch.getConnection().createStatement().executeQuery("SELECT COUNT(*) FROM " + table)) {
			rs.next();
			return rs.getInt(1);
		}
	}
}
