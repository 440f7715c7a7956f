// Stand-in for the vendor toolkit's DatabaseTools, written from its callers: reads LOB columns as bytes.
package beldetia.util;

import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DatabaseTools {
	/** The whole value of a binary or text column as bytes (text as ASCII), or null for SQL NULL. */
	public static byte[] readBytes(ResultSet rs, int col) throws SQLException {
		Object o = rs.getObject(col);
		if (o instanceof Blob b) {
			return b.getBytes(1, (int) b.length());
		}
		if (o instanceof Clob c) {
			o = c.getSubString(1, (int) c.length());
		}
		if (o instanceof String s) {
			return s.getBytes(StandardCharsets.US_ASCII);
		}
		return (byte[]) o;
	}
}
