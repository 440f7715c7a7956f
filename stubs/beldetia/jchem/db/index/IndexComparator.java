// Stand-in for the vendor toolkit's IndexComparator, written from its callers: compares prepared structures of query and target.
package beldetia.jchem.db.index;

import beldetia.jchem.base.search.context.SContext;

import java.util.Arrays;
import java.util.Objects;

public class IndexComparator {

	/** True when the query entry's prepared SMILES and flags equal the target entry's. */
	public static boolean smilesEquals(SContext ctx) {
		IMolIndexEntry q = ctx.getQueryIndexEntry();
		IMolIndexEntry t = ctx.getTargetIndexEntry();
		return q.getSmiles() != null && Arrays.equals(q.getSmiles(), t.getSmiles())
				&& Objects.equals(String.valueOf(q.getFlags()), String.valueOf(t.getFlags()));
	}
}
