// Stand-in for the vendor toolkit's SimilarityCalculator, written from its callers.
package beldetia.descriptors;

/** Compares targets with a query fingerprint. */
public interface SimilarityCalculator<T> {
	void setQueryFingerprint(T query) throws SimilarityException;

	/** 1 - the similarity of the target to the query. */
	float getDissimilarity(T target) throws SimilarityException;
}
