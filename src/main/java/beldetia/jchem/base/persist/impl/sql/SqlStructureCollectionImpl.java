package beldetia.jchem.base.persist.impl.sql;

import beldetia.jchem.base.persist.MetaDataConstants;
import beldetia.jchem.base.persist.PersistenceException;
import beldetia.jchem.base.persist.StructureCollection;
import beldetia.jchem.base.persist.StructureCollectionMetaData;
import beldetia.jchem.base.persist.cache.CacheUpdateRecordHolder;
import beldetia.jchem.base.persist.cache.impl.CacheUpdateRecordHolderDirectUpdater;
import beldetia.jchem.base.persist.impl.CollectionFieldMetaData;
import beldetia.jchem.base.persist.impl.CollectionFieldType;
import beldetia.jchem.base.persist.impl.StructureCollectionDelete;
import beldetia.jchem.base.persist.impl.StructureCollectionDeleteMultiple;
import beldetia.jchem.base.persist.impl.StructureCollectionInsert;
import beldetia.jchem.base.persist.impl.StructureCollectionUpdate;
import beldetia.jchem.base.persist.impl.StructureRecordImpl;
import beldetia.jchem.base.persist.impl.sql.modification.SqlModificationStatement;
import beldetia.jchem.base.persist.impl.sql.modification.SqlModificationValues;
import beldetia.jchem.base.persist.impl.sql.modification.SqlStructureCollectionMdData;
import beldetia.jchem.base.persist.update.StructureCollectionModification;
import beldetia.jchem.base.persist.update.StructureRecord;
import beldetia.jchem.base.search.StructureRecordMaker;
import beldetia.jchem.base.search.StructureRecordMakerCreator;
import beldetia.jchem.db.CacheRegistrationUtil;
import beldetia.jchem.db.DatabaseOptions;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.MDTableHandler;
import beldetia.jchem.db.RegenerationChecker;
import beldetia.jchem.file.MolRecord;
import beldetia.jchem.file.ProgressWriter;
import beldetia.jchem.version.VersionInfo;
import beldetia.util.ConnectionHandler;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A structure table as a writable collection. Rows are written through SqlModificationStatement,
 * descriptor data into the descriptor tables, and each logged change is recorded for the caches
 * by the holder of the table's CacheUpdaterType. Every write updates the validity timestamp.
 */
public class SqlStructureCollectionImpl implements StructureCollection {

	private final ConnectionHandler ch;

	private final String name;

	private final String indexedTable;

	private final String indexedColumn;

	/** The table written instead of the collection's own, or null. */
	private final String tempName;

	private final int dbms;

	private final StructureCollectionMetaData metaData;

	private CollectionFieldMetaData fieldMetaData;

	private CacheUpdateRecordHolder recordHolder;

	private CacheUpdateRecordHolder.CacheProvider cacheProvider;

	public SqlStructureCollectionImpl(ConnectionHandler ch, String name) throws PersistenceException {
		this(ch, name, null, null, null, false);
	}

	public SqlStructureCollectionImpl(ConnectionHandler ch, String name, String indexedTable, String indexedColumn)
			throws PersistenceException {
		this(ch, name, indexedTable, indexedColumn, null, false);
	}

	/**
	 * A non-null indexedTable selects cartridge mode. Rows are written into tempName when it is
	 * given. regenerateMode is accepted for the factory; nothing here depends on it.
	 */
	public SqlStructureCollectionImpl(ConnectionHandler ch, String name, String indexedTable, String indexedColumn,
			String tempName, boolean regenerateMode) throws PersistenceException {
		this.ch = ch;
		this.name = name;
		this.indexedTable = indexedTable;
		this.indexedColumn = indexedColumn;
		this.tempName = tempName;
		dbms = DatabaseOptions.getDBMSType(ch);
		metaData = new SqlStructureCollectionMetaData(ch, indexedTable != null, name);
	}

	public String getName() {
		return name;
	}

	public StructureCollectionMetaData getStructureCollectionMetaData() {
		return metaData;
	}

	public StructureRecord getEmptyStructureRecord() throws PersistenceException {
		return new StructureRecordImpl(getFieldMetaData());
	}

	public void handleRecord(StructureCollectionModification modification) throws PersistenceException {
		boolean log = modification.isLoggingEnabled();
		try {
			switch (modification.getModificationType()) {
			case INSERT:
				StructureCollectionInsert insert = (StructureCollectionInsert) modification;
				write(insert.getStructureRecord(), true, insert.isReturnId(), null, log);
				break;
			case UPDATE:
				write(((StructureCollectionUpdate) modification).getStructureRecord(), false, false, null, log);
				break;
			case DELETE:
				long id = ((StructureCollectionDelete) modification).getId();
				for (String md : metaData.getMolecularDescriptorNames()) {
					update("DELETE FROM " + MDTableHandler.getMDTableName(name, md) + " WHERE cd_id=?", id);
				}
				update("DELETE FROM " + table() + " WHERE cd_id=?", id);
				if (log) {
					getRecordHolder().flush(getCacheProvider());
					getRecordHolder().storeDelete(id, getCacheProvider().getAllRegisteredCaches());
				}
				break;
			case DELETEMULTIPLE:
				// The condition is SQL text written by the caller, so it is used as given.
				String where = " WHERE " + ((StructureCollectionDeleteMultiple) modification).getCondition();
				// The direct holder takes deletes one id at a time, so the matching ids are read first.
				boolean direct = log && getRecordHolder() instanceof CacheUpdateRecordHolderDirectUpdater;
				List<Long> ids = new ArrayList<Long>();
				if (direct) {
					try (PreparedStatement ps = prepare("SELECT cd_id FROM " + table() + where);
							ResultSet rs = ps.executeQuery()) {
						while (rs.next()) {
							ids.add(rs.getLong(1));
						}
					}
				}
				for (String md : metaData.getMolecularDescriptorNames()) {
					update("DELETE FROM " + MDTableHandler.getMDTableName(name, md)
							+ " WHERE cd_id IN (SELECT cd_id FROM " + table() + where + ")");
				}
				update("DELETE FROM " + table() + where);
				if (log) {
					getRecordHolder().flush(getCacheProvider());
					List<String> caches = getCacheProvider().getAllRegisteredCaches();
					if (direct) {
						for (long deleted : ids) {
							getRecordHolder().storeDelete(deleted, caches);
						}
					} else {
						getRecordHolder().storeMultipleDeletes(caches);
					}
				}
				break;
			}
		} catch (SQLException | IOException e) {
			throw new PersistenceException(e);
		}
		metaData.updateValidityTimestamp();
	}

	/**
	 * Inserts or updates one row, then its descriptor rows. mdNames gives the descriptor of each
	 * "i.MD_DATA" value of the record (a null entry: not written); null means the list that
	 * StructureRecordMaker numbered them by, getDescriptorNames(insert). Only the columns the
	 * record changes are written. An insert without an id gets the id that it generated, when the
	 * id is asked for or needed (descriptors, cache records, big LOBs).
	 */
	private void write(StructureRecord record, boolean insert, boolean returnId, List<String> mdNames, boolean log)
			throws PersistenceException, SQLException, IOException {
		List<CollectionFieldType> fields = getFieldMetaData().getFieldList();
		List<String> unchanged = new ArrayList<String>();
		for (CollectionFieldType field : fields) {
			if (record.isUnchanged(field.getName())) {
				unchanged.add(field.getName());
			}
		}
		SqlModificationStatement statement = insert
				? SqlModificationCreator.getModificationStatementForInsert(ch, dbms, name, tempName, fields, unchanged)
				: SqlModificationCreator.getModificationStatementForUpdate(ch, dbms, name, tempName, fields, unchanged);
		try {
			SqlModificationValues values = SqlModificationCreator.getModificationValues(record);
			statement.setValues(values);
			statement.execute();
			boolean bigLobs = SqlModificationStatement.hasBigLobs(SqlModificationCreator.getDbParameters(dbms, ch),
					fields, values);
			int descriptors = record.getMarkushDescriptorCount();
			if (insert && record.getId() == null && (returnId || bigLobs || descriptors > 0
					|| log && getRecordHolder().needsReturnIdOnInsert())) {
				record.setId(statement.getGeneratedId());
			}
			if (bigLobs) {
				statement.updateBigLOBs(record.getId());
			}
			if (descriptors > 0 && mdNames == null) {
				mdNames = getDescriptorNames(insert);
			}
			for (int i = 0; i < descriptors && i < mdNames.size(); i++) {
				if (mdNames.get(i) != null) {
					SqlStructureCollectionMdData md = new SqlStructureCollectionMdData(ch.getConnection(),
							MDTableHandler.getMDTableName(name, mdNames.get(i)), dbms == 1);
					try {
						if (insert) {
							md.insertMdData(record.getId().intValue(), record.getMarkushDescriptor(i));
						} else {
							md.updateMdData(record.getId(), record.getMarkushDescriptor(i));
						}
					} finally {
						md.close();
					}
				}
			}
		} finally {
			statement.close();
		}
		if (log) {
			if (insert) {
				getRecordHolder().storeInsert(record, getCacheProvider());
			} else {
				getRecordHolder().storeUpdate(record, getCacheProvider());
			}
		}
	}

	/**
	 * With force, every row is recalculated; otherwise only when the table holds obsolete data.
	 * Each row's stored structure is made into a record again by StructureRecordMaker and
	 * written back as a logged update, batchSize rows read at a time (0: all). Descriptor data is
	 * rewritten unless generateDescriptors is false, only for targetMolecularDescriptor when it is
	 * given. Returns whether the table was recalculated; a recalculated table then carries the
	 * current table version.
	 */
	public boolean recalculateCollection(boolean force, String targetMolecularDescriptor,
			Map<String, String> configuration, Boolean generateDescriptors, ProgressWriter progressWriter,
			int batchSize) throws PersistenceException {
		try {
			if (!force && RegenerationChecker.isRegenerationNeeded(metaData.getQualifiedCollectionName(),
					new DatabaseProperties(ch, false)) != 1) {
				return false;
			}
			StructureRecordMaker maker = StructureRecordMakerCreator.createStructureRecordMaker(false, ch, name,
					indexedTable, indexedColumn);
			List<String> mdNames = new ArrayList<String>(getDescriptorNames(false));
			for (int i = 0; i < mdNames.size(); i++) {
				if (Boolean.FALSE.equals(generateDescriptors) || targetMolecularDescriptor != null
						&& !targetMolecularDescriptor.equalsIgnoreCase(mdNames.get(i))) {
					mdNames.set(i, null);
				}
			}
			long lastId = Long.MIN_VALUE;
			while (true) {
				List<Long> ids = new ArrayList<Long>();
				List<byte[]> structures = new ArrayList<byte[]>();
				try (PreparedStatement ps = prepare("SELECT cd_id, cd_structure FROM " + table()
						+ " WHERE cd_id>? ORDER BY cd_id", lastId)) {
					ps.setMaxRows(Math.max(batchSize, 0));
					try (ResultSet rs = ps.executeQuery()) {
						while (rs.next()) {
							ids.add(rs.getLong(1));
							structures.add(rs.getBytes(2));
						}
					}
				}
				if (ids.isEmpty()) {
					new DatabaseProperties(ch, false).setTableProperty(metaData.getQualifiedCollectionName(),
							MetaDataConstants.Table.VERSION, VersionInfo.JCHEM_TABLE_VERSION);
					return true;
				}
				for (int i = 0; i < ids.size(); i++) {
					StructureRecord record = getEmptyStructureRecord();
					maker.setId(ids.get(i));
					maker.updateRecord(new MolRecord(structures.get(i), null), record);
					write(record, false, false, mdNames, true);
				}
				lastId = ids.get(ids.size() - 1);
				metaData.updateValidityTimestamp();
			}
		} catch (SQLException | IOException e) {
			throw new PersistenceException(e);
		}
	}

	/**
	 * The number of rows whose CD_PRE_CALCULATED is 1.
	 */
	public int getPrecalculatedRowCount() throws PersistenceException {
		try {
			return (int) queryLong("SELECT COUNT(*) FROM " + table() + " WHERE cd_pre_calculated=?", 1);
		} catch (SQLException e) {
			throw new PersistenceException(e);
		}
	}

	public void resetPreCalculatedValues() throws PersistenceException {
		try {
			update("UPDATE " + table() + " SET cd_pre_calculated=?", 0);
		} catch (SQLException e) {
			throw new PersistenceException(e);
		}
	}

	public void setPreCalculated(long id, boolean flag) throws PersistenceException {
		try {
			update("UPDATE " + table() + " SET cd_pre_calculated=? WHERE cd_id=?", flag ? 1 : 0, id);
		} catch (SQLException e) {
			throw new PersistenceException(e);
		}
	}

	/**
	 * The descriptors of the table; without withNonEnabled only those enabled by their
	 * "UpdateOnInsert" property.
	 */
	public List<String> getDescriptorNames(boolean withNonEnabled) throws PersistenceException {
		List<String> names = new ArrayList<String>();
		for (String md : metaData.getMolecularDescriptorNames()) {
			if (withNonEnabled || metaData.getMdMetaData(md).getMDUpdateOnInsert()) {
				names.add(md);
			}
		}
		return names;
	}

	public Map<String, String> getDescriptorTypes() throws PersistenceException {
		Map<String, String> types = new LinkedHashMap<String, String>();
		for (String md : metaData.getMolecularDescriptorNames()) {
			types.put(md, metaData.getMdMetaData(md).getMDType());
		}
		return types;
	}

	public Map<String, String> getDescriptorSettings() throws PersistenceException {
		Map<String, String> settings = new LinkedHashMap<String, String>();
		for (String md : metaData.getMolecularDescriptorNames()) {
			settings.put(md, metaData.getMdMetaData(md).getMDSettings());
		}
		return settings;
	}

	/**
	 * Writes the change records still held back for the caches.
	 */
	public void flush() throws PersistenceException {
		if (recordHolder != null) {
			recordHolder.flush(getCacheProvider());
		}
	}

	/**
	 * Flushes, then releases the change-record holder. The connection stays open.
	 */
	public void close() throws PersistenceException {
		if (recordHolder != null) {
			flush();
			recordHolder.close();
			recordHolder = null;
		}
	}

	private String table() {
		return tempName == null ? name : tempName;
	}

	private CollectionFieldMetaData getFieldMetaData() throws PersistenceException {
		if (fieldMetaData == null) {
			fieldMetaData = new SqlCollectionPhysicalConfiguration(ch.getConnection(), name)
					.getCollectionFieldMetaData();
		}
		return fieldMetaData;
	}

	private CacheUpdateRecordHolder getRecordHolder() throws PersistenceException {
		if (recordHolder == null) {
			recordHolder = metaData.getCacheUpdaterType().createCacheUpdateRecordHolder(ch,
					metaData.getQualifiedCollectionName(),
					metaData.getRepositoryMetaData().getRepositoryUUID());
		}
		return recordHolder;
	}

	private CacheUpdateRecordHolder.CacheProvider getCacheProvider() throws PersistenceException {
		if (cacheProvider == null) {
			cacheProvider = CacheRegistrationUtil.createCacheProvider(ch, name);
		}
		return cacheProvider;
	}

	private PreparedStatement prepare(String sql, Object... params) throws SQLException {
		PreparedStatement ps = ch.getConnection().prepareStatement(sql);
		for (int i = 0; i < params.length; i++) {
			ps.setObject(i + 1, params[i]);
		}
		return ps;
	}

	private void update(String sql, Object... params) throws SQLException {
		try (PreparedStatement ps = prepare(sql, params)) {
			ps.executeUpdate();
		}
	}

	private long queryLong(String sql, Object... params) throws SQLException {
		try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
			rs.next();
			return rs.getLong(1);
		}
	}
}
