/*
 * Column-wise context that also carries the dissimilarity given at construction, used by
 * getDissimiliraty, toString and SimilarityComparator ordering.
 */
package beldetia.jchem.base.search.context;

public class ColumnwiseSimilaritySearchContext extends ColumnwiseSearchContext {

    private final float dissimilarity;
    
    public ColumnwiseSimilaritySearchContext(InputContext configContext, int index, float dissimilarity) {
       super(configContext, index);
       this.dissimilarity = dissimilarity;
    }

    @Override
    public float getDissimiliraty() {
        return dissimilarity;
    }

    @Override
    public String toString() {
        // For example CDID 12 with dissimilarity 0.25 gives CWSSC#12:0.25.
        return "CWSSC#" + getCDID() + ":" + getDissimiliraty();
    }
    
}
