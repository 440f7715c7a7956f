// Stand-in for the vendor toolkit's CDMarkushUtil, written from its callers.
package beldetia.jchem.db.cdmarkush;

public class CDMarkushUtil {
	public static CDMarkushHandler getDefaultHandler() {
		return new CDMarkushHandler();
	}
}
