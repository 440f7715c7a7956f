// Stand-in for the vendor toolkit's ConnectionHandler, written from its callers: holds a JDBC connection.
package beldetia.util;

import java.sql.Connection;

public class ConnectionHandler {
	private Connection connection;
	private String propertyTable = "JChemProperties";

	public ConnectionHandler() {
	}

	public ConnectionHandler(Connection connection) {
		this.connection = connection;
	}

	public Connection getConnection() {
		return connection;
	}

	public void setConnection(Connection connection) {
		this.connection = connection;
	}

	public String getPropertyTable() {
		return propertyTable;
	}

	public void setPropertyTable(String propertyTable) {
		this.propertyTable = propertyTable;
	}
}
