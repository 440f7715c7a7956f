package beldetia.jchem.base.persist;

import beldetia.jchem.base.persist.impl.AdditionalColumnImpl;
import beldetia.jchem.base.persist.impl.CollectionFieldType;
import beldetia.jchem.base.persist.impl.CollectionPhysicalConfiguration;
import beldetia.jchem.base.persist.impl.sql.SqlCollectionPhysicalConfiguration;
import beldetia.jchem.base.persist.impl.sql.SqlStructureCollectionImpl;
import beldetia.jchem.base.persist.impl.sql.SqlStructureCollectionMetaData;
import beldetia.jchem.base.persist.impl.sql.SqlStructureRepositoryImpl;
import beldetia.jchem.base.persist.impl.sql.SqlStructureRepositoryMetaData;
import beldetia.jchem.base.persist.impl.sql.modification.SqlCollectionFieldType;
import beldetia.jchem.base.persist.impl.sql.modification.SqlStructureCollectionMdData;
import beldetia.jchem.db.DatabaseOptions;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.util.ConnectionHandler;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Every method here returns the SQL-backed implementation, while callers see only the interface
 * types. Each call builds a new object.
 */
public abstract class PersistenceObjectFactory {

	public static AdditionalColumn createAdditionalColumn() {
		return new AdditionalColumnImpl();
	}

	public static CollectionFieldType createCollectionFieldType() {
		// Returns the SQL subtype of CollectionFieldType.
		return new SqlCollectionFieldType();
	}

	public static StructureCollection createStructureCollection(final ConnectionHandler connectionHandler,
			final String collectionName, final String indexedTable, final String indexedColumn,
			final String tempCollectionName, final boolean regenerateMode) throws PersistenceException {
		// Besides the name, this form takes the indexed table and column, a temporary collection
		// name and a regenerate flag.
		return new SqlStructureCollectionImpl(connectionHandler, collectionName, indexedTable, indexedColumn,
				tempCollectionName, regenerateMode);
	}

	public static StructureCollection createStructureCollection(final ConnectionHandler connectionHandler,
			final String collectionName) throws PersistenceException {
		return new SqlStructureCollectionImpl(connectionHandler, collectionName);
	}

	public static StructureRepository createStructureRepository(final ConnectionHandler connectionHandler) {
		return new SqlStructureRepositoryImpl(connectionHandler);
	}

	/**
	 * Takes a raw Connection, unlike the other factory methods, which take a ConnectionHandler.
	 */
	public static CollectionPhysicalConfiguration createCollectionPhysicalConfiguration(
			final Connection connection, final String collectionName) {
		return new SqlCollectionPhysicalConfiguration(connection, collectionName);
	}

	public static StructureCollectionMetaData createStructureCollectionMetaData(
			final ConnectionHandler connectionHandler, final boolean indexTable, final String collectionName)
			throws PersistenceException {
		return new SqlStructureCollectionMetaData(connectionHandler, indexTable, collectionName);
	}

	public static StructureCollectionMetaData createStructureCollectionMetaData(final DatabaseProperties dbProps,
			final String collectionName) throws PersistenceException {
		return new SqlStructureCollectionMetaData(dbProps, collectionName);
	}

	public static StructureCollectionMdData createStructureCollectionMdData(
			final ConnectionHandler connectionHandler, final String collectionName) {
		// The connection is taken from the handler once, here. The boolean is true only when
		// DatabaseOptions reports DBMS type code 1.
		return new SqlStructureCollectionMdData(connectionHandler.getConnection(), collectionName,
				DatabaseOptions.getDBMSType(connectionHandler) == 1);
	}

	public static StructureRepositoryMetaData createRepositoryMetaData(final ConnectionHandler connectionHandler)
			throws SQLException {
		// Builds fresh DatabaseProperties on every call. Unlike its neighbours, this method throws
		// SQLException, not PersistenceException.
		return new SqlStructureRepositoryMetaData(new DatabaseProperties(connectionHandler, false));
	}

}
