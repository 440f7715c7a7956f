// Stand-in for the vendor toolkit's DatabaseProperties, written from its callers: a key/value property table.
package beldetia.jchem.db;

import beldetia.jchem.base.persist.cache.CacheUpdaterType;
import beldetia.util.ConnectionHandler;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.Vector;

/**
 * Table (prop_name VARCHAR primary key, prop_value VARCHAR). Keys: global ones as they are; per table
 * "table.&lt;TABLE&gt;.&lt;key&gt;" with the table name upper-cased and without schema; chemical terms
 * "table.&lt;TABLE&gt;.chemterm.&lt;COLUMN&gt;"; descriptor settings "table.&lt;TABLE&gt;.md.&lt;descriptor&gt;.&lt;key&gt;".
 * Booleans are "true"/"false". Reads of a missing table give null; the first write creates it.
 */
public class DatabaseProperties {
	private static final String[] MD_FIXED_KEYS = {"Settings", "Type", "Comment", "UpdateOnInsert"};
	private final ConnectionHandler ch;
	private final String table;
	private final int dbms;
	private boolean exists;

	/** With create, the property table is made now if missing; otherwise on the first write. */
	public DatabaseProperties(ConnectionHandler ch, boolean create) throws SQLException {
		this.ch = ch;
		table = ch.getPropertyTable();
		dbms = DatabaseOptions.getDBMSType(ch.getConnection());
		if (create) {
			createIfMissing();
		}
	}

	public String getPropertyTableName() {
		return table;
	}

	public int getDbmsType() {
		return dbms;
	}

	public boolean isUsePreparedStatement() {
		return true;
	}

	public boolean isDatabaseReadonly() throws SQLException {
		return bool(getProperty("database.readonly"));
	}

	public String getProperty(String key) throws SQLException {
		if (!tableExists()) {
			return null;
		}
		try (PreparedStatement ps = conn().prepareStatement("SELECT prop_value FROM " + table + " WHERE prop_name=?")) {
			ps.setString(1, key);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}

	/** A null value removes the key. */
	public void setProperty(String key, String value) throws SQLException {
		createIfMissing();
		if (value == null) {
			delete(key);
			return;
		}
		try (PreparedStatement ps = conn().prepareStatement("UPDATE " + table + " SET prop_value=? WHERE prop_name=?")) {
			ps.setString(1, value);
			ps.setString(2, key);
			if (ps.executeUpdate() > 0) {
				return;
			}
		}
		try (PreparedStatement ps = conn().prepareStatement("INSERT INTO " + table + " (prop_name, prop_value) VALUES (?, ?)")) {
			ps.setString(1, key);
			ps.setString(2, value);
			ps.executeUpdate();
		}
	}

	/** Integer.MIN_VALUE when the key is missing. */
	public int getIntProperty(String key) throws SQLException {
		String v = getProperty(key);
		return v == null ? Integer.MIN_VALUE : Integer.parseInt(v.trim());
	}

	public String getTableProperty(String t, String key) throws SQLException {
		return getProperty(tableKey(t, key));
	}

	public void setTableProperty(String t, String key, String value) throws SQLException {
		setProperty(tableKey(t, key), value);
	}

	/** Removes every property of the table, its chemical terms and descriptor settings included. */
	public void deleteTableProperties(String t) throws SQLException {
		for (String k : withPrefix(tableKey(t, "")).keySet()) {
			delete(tableKey(t, k));
		}
	}

	/** 0 (molecules) when not recorded. */
	public int getTableType(String t) throws SQLException {
		String v = getTableProperty(t, "tableType");
		return v == null ? 0 : Integer.parseInt(v.trim());
	}

	/** Tables with a recorded table type, in the stored (upper-case) form. */
	public Vector<String> getStructureTableNames() throws SQLException {
		Vector<String> names = new Vector<>();
		for (String k : withPrefix("table.").keySet()) {
			if (k.endsWith(".tableType") && k.indexOf('.') == k.length() - ".tableType".length()) {
				names.add(k.substring(0, k.indexOf('.')));
			}
		}
		return names;
	}

	/** The name with the current schema on DBMSs that qualify names, in the case the database stores. */
	public String getTableNameWithSchema(String t) throws SQLException {
		String name = t.trim();
		if (name.indexOf('.') < 0 && dbms != 6 && dbms != 2 && conn().getSchema() != null) {
			name = conn().getSchema() + "." + name;
		}
		DatabaseMetaData md = conn().getMetaData();
		return md.storesUpperCaseIdentifiers() ? name.toUpperCase() : md.storesLowerCaseIdentifiers() ? name.toLowerCase() : name;
	}

	/** {numberOfBits, numberOfOnes, numberOfEdges}; [0] is null for an unknown table. */
	public String[] getFingerprintParams(String t) throws SQLException {
		return new String[] {getTableProperty(t, "fingerprint.numberOfBits"), getTableProperty(t, "fingerprint.numberOfOnes"),
				getTableProperty(t, "fingerprint.numberOfEdges")};
	}

	public void setDuplicateFilteringOption(String t, boolean value) throws SQLException {
		setTableProperty(t, "duplicateFiltering", String.valueOf(value));
	}

	public boolean isDuplicateFilteringOption(String t) throws SQLException {
		return bool(getTableProperty(t, "duplicateFiltering"));
	}

	public void setAbsoluteStereoOption(String t, boolean value) throws SQLException {
		setTableProperty(t, "absoluteStereo", String.valueOf(value));
	}

	public void setTautomerDuplicateFilteringOption(String t, boolean value) throws SQLException {
		setTableProperty(t, "tautomerDuplicateFiltering", String.valueOf(value));
	}

	public boolean isTautomerDuplicateFilteringEnabled(String t) throws SQLException {
		return bool(getTableProperty(t, "tautomerDuplicateFiltering"));
	}

	public void setStandardizerConfigOption(String t, String config) throws SQLException {
		setTableProperty(t, "standardizerConfig", config);
	}

	/** CacheUpdaterType.getDefaultType() when not recorded. */
	public CacheUpdaterType getCacheUpdaterType(String t) throws SQLException {
		String v = getTableProperty(t, "cacheUpdaterType");
		return v == null ? CacheUpdaterType.getDefaultType() : CacheUpdaterType.valueOf(v.trim());
	}

	/** Creates the cache registration table (cache_id, registration_time) if needed and returns its name. */
	public String setCacheRegistrationTableName() throws SQLException {
		String name = table + "_CR";
		if (!TableInfo.isTableExists(conn(), name)) {
			TableInfo.execute(conn(), "CREATE TABLE " + name + " (cache_id VARCHAR(100) NOT NULL PRIMARY KEY, registration_time "
					+ (dbms == 2 ? "DATETIME" : "TIMESTAMP") + ")");
		}
		setProperty("cache.registration_table", name);
		return name;
	}

	/** Null until setCacheRegistrationTableName has run. */
	public String getCacheRegistrationTableName() throws SQLException {
		return getProperty("cache.registration_table");
	}

	public String[] getChemTermColumns(String t) throws SQLException {
		return withPrefix(tableKey(t, "chemterm.")).keySet().toArray(new String[0]);
	}

	public String getChemTermForColumn(String t, String column) throws SQLException {
		return getTableProperty(t, "chemterm." + column.toUpperCase());
	}

	public void setChemTermForColumn(String t, String column, String expression) throws SQLException {
		setTableProperty(t, "chemterm." + column.toUpperCase(), expression);
	}

	public void deleteChemTermForColumn(String t, String column) throws SQLException {
		setChemTermForColumn(t, column, null);
	}

	public boolean isChemTermColumnDefined() throws SQLException {
		return isScopeUsed(".chemterm.");
	}

	public boolean isMolecularDescriptorDefined() throws SQLException {
		return isScopeUsed(".md.");
	}

	/** Descriptors with at least one setting, sorted. */
	public String[] getMolecularDescriptorNames(String t) throws SQLException {
		TreeSet<String> names = new TreeSet<>();
		for (String k : withPrefix(tableKey(t, "md.")).keySet()) {
			names.add(k.substring(0, k.lastIndexOf('.')));
		}
		return names.toArray(new String[0]);
	}

	public String getMDTableProperty(String t, String descriptor, String key) throws SQLException {
		return getTableProperty(t, "md." + descriptor + "." + key);
	}

	public void setMDTableProperty(String t, String descriptor, String key, String value) throws SQLException {
		setTableProperty(t, "md." + descriptor + "." + key, value);
	}

	public void deleteMDTableProperty(String t, String descriptor, String key) throws SQLException {
		setMDTableProperty(t, descriptor, key, null);
	}

	public Properties getMdProperties(String t, String descriptor) throws SQLException {
		Properties p = new Properties();
		p.putAll(withPrefix(tableKey(t, "md." + descriptor + ".")));
		return p;
	}

	/** The descriptor's setting keys besides Settings, Type, Comment and UpdateOnInsert. */
	public String[] getMDConfigs(String t, String descriptor) throws SQLException {
		TreeSet<String> keys = new TreeSet<>(withPrefix(tableKey(t, "md." + descriptor + ".")).keySet());
		keys.removeAll(List.of(MD_FIXED_KEYS));
		return keys.toArray(new String[0]);
	}

	private static String tableKey(String t, String key) {
		String name = t.trim();
		return "table." + name.substring(name.lastIndexOf('.') + 1).toUpperCase() + "." + key;
	}

	private static boolean bool(String v) {
		return "true".equalsIgnoreCase(v) || "1".equals(v);
	}

	private boolean isScopeUsed(String scope) throws SQLException {
		for (String k : withPrefix("table.").keySet()) {
			if (k.indexOf('.') == k.indexOf(scope)) {
				return true;
			}
		}
		return false;
	}

	/** Keys starting with the prefix, the prefix cut off, sorted, with their values. */
	private Map<String, String> withPrefix(String prefix) throws SQLException {
		Map<String, String> m = new TreeMap<>();
		if (tableExists()) {
			try (PreparedStatement ps = conn().prepareStatement("SELECT prop_name, prop_value FROM " + table);
					ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					String k = rs.getString(1);
					if (k.startsWith(prefix) && rs.getString(2) != null) {
						m.put(k.substring(prefix.length()), rs.getString(2));
					}
				}
			}
		}
		return m;
	}

	private void delete(String key) throws SQLException {
		try (PreparedStatement ps = conn().prepareStatement("DELETE FROM " + table + " WHERE prop_name=?")) {
			ps.setString(1, key);
			ps.executeUpdate();
		}
	}

	private boolean tableExists() throws SQLException {
		return exists || (exists = TableInfo.isTableExists(conn(), table));
	}

	private void createIfMissing() throws SQLException {
		if (!tableExists()) {
			TableInfo.execute(conn(), "CREATE TABLE " + table + " (prop_name VARCHAR(200) NOT NULL PRIMARY KEY, prop_value "
					+ TableInfo.varchar(dbms) + ")");
			exists = true;
			setProperty("propertytable.identifier", "PT_ID_" + UUID.randomUUID());
		}
	}

	private Connection conn() {
		return ch.getConnection();
	}
}
