package beldetia.jchem.base.persist.impl;

/**
 * Metadata of one table column: name, store type (a java.sql.Types code), maximum size and
 * auto-increment flag. A maximum size never set means no limit.
 */
public abstract class CollectionFieldType {

	private String name;

	private int storeType;

	private int maxSize = Integer.MAX_VALUE;

	private boolean autoIncrement;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getStoreType() {
		return storeType;
	}

	public void setStoreType(int storeType) {
		this.storeType = storeType;
	}

	public int getMaxSize() {
		return maxSize;
	}

	public void setMaxSize(int maxSize) {
		this.maxSize = maxSize;
	}

	public boolean isAutoIncrement() {
		return autoIncrement;
	}

	public void setAutoIncrement(boolean autoIncrement) {
		this.autoIncrement = autoIncrement;
	}
}
