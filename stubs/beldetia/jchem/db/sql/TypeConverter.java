// Stand-in for the vendor toolkit's TypeConverter, written from its callers: JDBC type codes to the DBMS's type names.
package beldetia.jchem.db.sql;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

public class TypeConverter {
	private final Connection connection;

	public TypeConverter(Connection connection) {
		this.connection = connection;
	}

	/** The first type name DatabaseMetaData.getTypeInfo gives for a java.sql.Types code, or null. */
	public String getLocalTypeByCode(int code) throws SQLException {
		try (ResultSet rs = connection.getMetaData().getTypeInfo()) {
			while (rs.next()) {
				if (rs.getInt("DATA_TYPE") == code) {
					return rs.getString("TYPE_NAME");
				}
			}
		}
		return null;
	}
}
