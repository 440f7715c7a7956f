// Stand-in for the vendor toolkit's StructureTableOptions, written from its callers: what TableInfo.createTable makes.
package beldetia.jchem.db;

import beldetia.jchem.base.persist.cache.CacheUpdaterType;

public class StructureTableOptions {
	public String name;
	/** 0 molecules, 1 reactions, 2 any structures, 3 Markush libraries, 4 query structures. */
	public int tableType;
	/** Fingerprint size: bits (32 per cd_fp column), ones per pattern, path length in edges. */
	public int numberOfBits = 512;
	public int numberOfOnes = 2;
	public int numberOfEdges = 6;
	public boolean duplicateFiltering;
	public boolean absoluteStereo;
	public boolean tautomerDuplicateFiltering;
	/** Null means the default standardization. */
	public String standardizerConfig;
	/** Null means CacheUpdaterType.getDefaultType(). */
	public CacheUpdaterType cacheUpdaterType;
	/** Column definitions appended to the CREATE TABLE, e.g. "name VARCHAR(100), price DOUBLE PRECISION". */
	public String extraColumns;

	public StructureTableOptions() {
	}

	public StructureTableOptions(String name, int tableType) {
		this.name = name;
		this.tableType = tableType;
	}
}
