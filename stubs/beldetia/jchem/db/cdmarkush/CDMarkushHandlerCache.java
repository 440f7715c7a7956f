// Stand-in for the vendor toolkit's CDMarkushHandlerCache, written from its callers: parses stored Markush data.
package beldetia.jchem.db.cdmarkush;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;

public class CDMarkushHandlerCache {
	public enum ThreadSafety { SYNCHRONIZED }

	public enum CacheBehavior { CACHEFIRST }

	public CDMarkushHandlerCache(ThreadSafety threadSafety, CacheBehavior cacheBehavior) {
	}

	/** Parses cd_markush bytes; unreadable data throws IllegalArgumentException. */
	public CDMarkushFromDB parseWithCompatibleHandler(byte[] data) {
		try {
			return new CDMarkushFromDB(MolImporter.importMol(data));
		} catch (MolFormatException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
