// Stand-in for the vendor toolkit's QueryTargetStandardizer, written from its callers: one Standardizer for queries and targets.
package beldetia.util.standardizer;

import beldetia.jchem.base.persist.StructureCollectionType;
import beldetia.search.AromatizationMethod;
import beldetia.standardizer.Standardizer;

/** Queries and targets go through the same Standardizer, so that they match consistently. */
public class QueryTargetStandardizer {
	private final Standardizer std;

	private QueryTargetStandardizer(Standardizer std) {
		this.std = std;
	}

	public QueryTargetStandardizer(QueryTargetStandardizer other) {
		this(other.std);
	}

	public Standardizer getQueryStandardizer() {
		return std;
	}

	public AromatizationMethod getAromatizationMethod() {
		return std.getAromatizationMethod();
	}

	public void standardizeQuery(beldetia.struc.Molecule m) {
		std.standardize(m);
	}

	public void standardizeTarget(beldetia.struc.Molecule m) {
		std.standardize(m);
	}

	/** Table and search type are accepted; the standardization does not depend on them. */
	public static class Builder {
		private Standardizer std;

		public Builder tableType(StructureCollectionType type) {
			return this;
		}

		public Builder searchType(int type) {
			return this;
		}

		public Builder targetStandardizer(Standardizer std) {
			this.std = std;
			return this;
		}

		public QueryTargetStandardizer create() {
			return new QueryTargetStandardizer(std);
		}
	}
}
