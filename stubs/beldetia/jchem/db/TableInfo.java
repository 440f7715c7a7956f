// Stand-in for the vendor toolkit's TableInfo, written from its callers: DDL of structure and log tables.
package beldetia.jchem.db;

import beldetia.jchem.base.persist.PersistenceException;
import beldetia.jchem.base.persist.cache.CacheUpdaterType;
import beldetia.jchem.version.VersionInfo;
import beldetia.util.ConnectionHandler;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class TableInfo implements TableTypeConstants {
	/** An empty molfile. */
	public static final byte[] EMPTY_STRUCTURE_AS_BYTES =
			"\n\n\n  0  0  0  0  0  0  0  0  0  0999 V2000\nM  END\n".getBytes(StandardCharsets.US_ASCII);

	/**
	 * Creates the structure table (cd_fp1..cd_fpN with N = bits/32), records its options in the property
	 * table and creates its cache change log through its CacheUpdaterType. The third argument is not used.
	 */
	public static void createTable(ConnectionHandler ch, StructureTableOptions o, Object unused) throws SQLException {
		Connection c = ch.getConnection();
		int dbms = DatabaseOptions.getDBMSType(c);
		String text = varchar(dbms);
		StringBuilder sb = new StringBuilder("CREATE TABLE ").append(o.name).append(" (cd_id ").append(identity(dbms))
				.append(", cd_structure ").append(blob(dbms)).append(", cd_smiles ").append(text)
				.append(", cd_formula ").append(text).append(", cd_sortable_formula ").append(text)
				.append(", cd_molweight DOUBLE PRECISION, cd_hash INT, cd_flags VARCHAR(20), cd_timestamp ")
				.append(dbms == 2 ? "DATETIME" : "TIMESTAMP").append(", cd_pre_calculated INT DEFAULT 0, ")
				.append(CdTableField.TAUTOMER_HASH_FIELD.getFieldName()).append(" INT");
		for (int i = 1; i <= (o.numberOfBits + 31) / 32; i++) {
			sb.append(", cd_fp").append(i).append(" INT");
		}
		if (o.tableType == TABLE_TYPE_QUERY_STRUCTURES) {
			sb.append(", cd_smarts ").append(text);
		}
		if (o.tableType == TABLE_TYPE_MARKUSH_LIBRARIES) {
			sb.append(", cd_markush ").append(blob(dbms));
		}
		if (o.extraColumns != null && !o.extraColumns.isBlank()) {
			sb.append(", ").append(o.extraColumns);
		}
		execute(c, sb.append(')').toString());

		String t = o.name;
		DatabaseProperties p = new DatabaseProperties(ch, true);
		p.setTableProperty(t, "tableType", String.valueOf(o.tableType));
		p.setTableProperty(t, "fingerprint.numberOfBits", String.valueOf(o.numberOfBits));
		p.setTableProperty(t, "fingerprint.numberOfOnes", String.valueOf(o.numberOfOnes));
		p.setTableProperty(t, "fingerprint.numberOfEdges", String.valueOf(o.numberOfEdges));
		p.setTableProperty(t, "fingerprint.numberOfStrucFPCols", "0");
		p.setTableProperty(t, "version", VersionInfo.JCHEM_TABLE_VERSION);
		p.setTableProperty(t, "validityTimestamp", new Timestamp(System.currentTimeMillis()).toString());
		p.setDuplicateFilteringOption(t, o.duplicateFiltering);
		p.setAbsoluteStereoOption(t, o.absoluteStereo);
		p.setTautomerDuplicateFilteringOption(t, o.tautomerDuplicateFiltering);
		p.setStandardizerConfigOption(t, o.standardizerConfig);
		CacheUpdaterType cut = o.cacheUpdaterType != null ? o.cacheUpdaterType : CacheUpdaterType.getDefaultType();
		p.setTableProperty(t, "cacheUpdaterType", cut.name());
		try {
			cut.createTableScript(c, DatabaseOptions.getFromDatabase(ch), t, 0);
		} catch (PersistenceException e) {
			throw new SQLException(e);
		}
	}

	/** Drops the log table (with its sequence), the descriptor tables, the properties and then the table. */
	public static void deleteTable(ConnectionHandler ch, String table) throws SQLException {
		Connection c = ch.getConnection();
		DatabaseProperties p = new DatabaseProperties(ch, false);
		try {
			if (isTableExists(c, getLogTableName(table))) {
				p.getCacheUpdaterType(table).dropTableScript(ch, c, table);
			}
		} catch (PersistenceException e) {
			throw new SQLException(e);
		}
		for (String d : p.getMolecularDescriptorNames(table)) {
			String md = MDTableHandler.getMDTableName(table, d);
			if (isTableExists(c, md)) {
				DBUtil.dropTable(c, md);
			}
		}
		p.deleteTableProperties(table);
		DBUtil.dropTable(c, table);
	}

	public static boolean isTableExists(ConnectionHandler ch, String table) throws SQLException {
		return isTableExists(ch.getConnection(), table);
	}

	/** Case-insensitive; a name without schema is looked up in the connection's current schema. */
	public static boolean isTableExists(Connection c, String table) throws SQLException {
		String name = table.trim();
		int dot = name.lastIndexOf('.');
		String schema = dot < 0 ? c.getSchema() : name.substring(0, dot);
		name = name.substring(dot + 1);
		DatabaseMetaData md = c.getMetaData();
		for (String pattern : new String[] {name, name.toUpperCase(), name.toLowerCase()}) {
			try (ResultSet rs = md.getTables(null, null, pattern, null)) {
				while (rs.next()) {
					if (name.equalsIgnoreCase(rs.getString("TABLE_NAME"))
							&& (schema == null || schema.equalsIgnoreCase(rs.getString("TABLE_SCHEM")))) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Creates the cache change log table of a structure table, columns in the order
	 * (update_id, update_info, cache_id); on Oracle with a sequence, on Firebird with a generator for update_id.
	 */
	public static void createLogTable(Connection c, DatabaseOptions options, String structTable, int mySqlTableType)
			throws SQLException {
		int dbms = DatabaseOptions.getDBMSType(c);
		String log = getLogTableName(structTable);
		if (dbms == 1) {
			execute(c, "CREATE SEQUENCE " + getLogSequenceName(structTable));
		} else if (dbms == 5) {
			execute(c, "CREATE GENERATOR GEN_" + log + "_UPDATE_ID");
		}
		execute(c, "CREATE TABLE " + log + " (update_id " + (dbms == 1 || dbms == 5 ? "INT NOT NULL PRIMARY KEY" : identity(dbms))
				+ ", update_info VARCHAR(120), cache_id VARCHAR(100))");
	}

	public static String getLogTableName(String structTable) {
		return structTable + "_UL";
	}

	public static String getLogSequenceName(String structTable) {
		return structTable + "_USQ";
	}

	/** Lower-case column names of the structure table's log table, or null when it does not exist. */
	public static List<String> getLogTableColumns(ConnectionHandler ch, String structTable) throws SQLException {
		String log = getLogTableName(structTable);
		if (!isTableExists(ch, log)) {
			return null;
		}
		try (Statement s = ch.getConnection().createStatement();
				ResultSet rs = s.executeQuery("SELECT * FROM " + log + " WHERE 1=0")) {
			ResultSetMetaData md = rs.getMetaData();
			List<String> columns = new ArrayList<>();
			for (int i = 1; i <= md.getColumnCount(); i++) {
				columns.add(md.getColumnName(i).toLowerCase());
			}
			return columns;
		}
	}

	/** Drops the Firebird generator made for the column by createLogTable. */
	public static void cleanupTrigger(ConnectionHandler ch, String table, String column) throws SQLException {
		execute(ch.getConnection(), "DROP GENERATOR GEN_" + table + "_" + column.toUpperCase());
	}

	static String varchar(int dbms) {
		return dbms == 6 || dbms == 7 ? "VARCHAR" : "VARCHAR(4000)";
	}

	private static String blob(int dbms) {
		return dbms == 7 ? "BYTEA" : dbms == 2 ? "VARBINARY(MAX)" : "BLOB";
	}

	private static String identity(int dbms) {
		// H2: an explicit NULL id (an insert that lists every column) also takes the next identity value.
		return dbms == 2 ? "INT IDENTITY PRIMARY KEY" : dbms == 3 ? "INT AUTO_INCREMENT PRIMARY KEY"
				: "INT GENERATED BY DEFAULT AS IDENTITY" + (dbms == 6 ? " DEFAULT ON NULL" : "") + " PRIMARY KEY";
	}

	static void execute(Connection c, String sql) throws SQLException {
		try (Statement s = c.createStatement()) {
			s.executeUpdate(sql);
		}
	}
}
