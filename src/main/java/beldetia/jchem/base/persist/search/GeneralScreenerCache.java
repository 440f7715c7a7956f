package beldetia.jchem.base.persist.search;

/**
 * Screener cache whose entries are TargetCollection.StructureWithFlags. It adds a CFP column
 * count.
 */
public interface GeneralScreenerCache  extends ScreenerCache<TargetCollection.StructureWithFlags>{

   /**
     * _style and _source must be known before setting cfpCount.
     * @param cfpCount number of CFP columns
     */
    public void setCfpColumnCount(int cfpCount);

}
