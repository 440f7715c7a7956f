/*
 * Names the id, date and descriptor columns and gives the field list that statements are built
 * from.
 */
package beldetia.jchem.base.persist.impl.sql.modification;

import java.util.List;

public interface SqlModificationFields
{
    public String getIdFieldName();
    
    public String getDateFieldName();
    
    public String getDescriptorFieldName();
    
    public List getFieldList();
}
