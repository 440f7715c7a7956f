// Stand-in for the vendor toolkit's TableTypeConstants, written from its callers: structure table type codes.
package beldetia.jchem.db;

public interface TableTypeConstants {
	int TABLE_TYPE_MOLECULES = 0;
	int TABLE_TYPE_REACTIONS = 1;
	int TABLE_TYPE_ANY_STRUCTURES = 2;
	int TABLE_TYPE_MARKUSH_LIBRARIES = 3;
	int TABLE_TYPE_QUERY_STRUCTURES = 4;
}
