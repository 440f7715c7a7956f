// Stand-in for the vendor toolkit's UpdateHandlerMetaData, written from its callers: a snapshot of a table's settings.
package beldetia.jchem.db;

import beldetia.jchem.base.persist.PersistenceException;
import beldetia.jchem.base.persist.StructureCollection;
import beldetia.jchem.base.persist.StructureCollectionMetaData;
import beldetia.jchem.base.persist.StructureCollectionType;
import beldetia.standardizer.Standardizer;
import beldetia.util.standardizer.StandardizerUtil;

import java.util.Map;
import java.util.TreeMap;

public class UpdateHandlerMetaData {
	private final StructureCollection collection;
	private final StructureCollectionType type;
	private final String standardizerConfig;
	private final int structuralFPColumns;
	private final int combinedFPColumns;
	private final boolean compressedStructureFieldSupported;
	private final String[] chemTermColumns;
	private final Map<String, String> chemTerms = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

	/** Reads everything from the metadata once; the flag is not used. */
	public UpdateHandlerMetaData(StructureCollectionMetaData md, StructureCollection collection, boolean unused)
			throws PersistenceException {
		this.collection = collection;
		type = md.getCollectionType();
		standardizerConfig = md.getStandardizerConfig();
		structuralFPColumns = md.getNumberOfStructuralFPColumns();
		combinedFPColumns = md.getNumberOfCombinedFPColumns();
		compressedStructureFieldSupported = md.isCompressedStructureFieldSupported();
		chemTermColumns = md.getChemTermColumns();
		for (String c : chemTermColumns) {
			chemTerms.put(c, md.getChemTermForColumn(c));
		}
	}

	public StructureCollection getStructureCollection() {
		return collection;
	}

	public StructureCollectionType getCollectionType() {
		return type;
	}

	public int getTableType() {
		return type.getTableTypeConstant();
	}

	public boolean isReactionTable() {
		return type.isReaction();
	}

	public boolean isQueryTable() {
		return type.isQuery();
	}

	public boolean isMarkushTable() {
		return type.isMarkush();
	}

	/** A new standardizer of the table's configuration, or of the default one. */
	public Standardizer getStandardizer() {
		return new Standardizer(standardizerConfig != null ? standardizerConfig : StandardizerUtil.DEFAULT_STANDARDIZER_CONFIG);
	}

	public int getNumberOfStructuralFPColumns() {
		return structuralFPColumns;
	}

	public int getNumberOfCombinedFPColumns() {
		return combinedFPColumns;
	}

	public boolean isCompressedStructureFieldSupported() {
		return compressedStructureFieldSupported;
	}

	public String[] getChemTermColumns() {
		return chemTermColumns;
	}

	public String getChemTermForColumn(String column) {
		return chemTerms.get(column);
	}
}
