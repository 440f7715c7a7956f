/*
 * Supplies the connection, an SQL timestamp expression and flags telling which database the
 * modification statements target.
 */
package beldetia.jchem.base.persist.impl.sql.modification;

import java.sql.Connection;

public interface SqlModificationDbParameters
{
    public Connection getConnection();
    
    public String getTimestamp();
    
    public boolean isDbMsSqlServer();
    
    public boolean isDbAccess();
    
    public boolean isDbOracle();
    
    public boolean isDbPostGreSQL();
}
