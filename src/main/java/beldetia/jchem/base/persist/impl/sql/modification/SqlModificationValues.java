/*
 * Supplies one row's values, forced SQL types, unchanged flags and required column names to the
 * statement binder.
 */
package beldetia.jchem.base.persist.impl.sql.modification;

import java.util.List;

public interface SqlModificationValues
{
    public List getRequiredFieldNameList();
    
    public boolean isUnchanged(String fieldName);

    public Object getValue(String fieldName);
    
    public Object getType(String fieldName);
}
