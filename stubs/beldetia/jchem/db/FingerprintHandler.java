// Stand-in for the vendor toolkit's FingerprintHandler, written from its callers: a table's fingerprint layout and generator.
package beldetia.jchem.db;

import beldetia.jchem.db.cdmarkush.CDMarkushToDB;
import beldetia.sss.screen.CombinedFingerprint;
import beldetia.standardizer.Standardizer;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;

import java.io.IOException;
import java.sql.SQLException;

/**
 * Fingerprint columns of a structure table: the hashed ("combined") columns, ceil(bits / 32),
 * followed by the structural key columns. Targets are fingerprinted by the same
 * {@link CombinedFingerprint} code as queries.
 */
public class FingerprintHandler {
	/** From the table property fingerprint.numberOfStrucFPCols; 1 when it is not set. */
	public static int getNumberOfStructuralFPColumns(DatabaseProperties dp, String table) throws SQLException {
		String v = dp.getTableProperty(table, "fingerprint.numberOfStrucFPCols");
		return v == null ? 1 : Integer.parseInt(v.trim());
	}

	public static int getNumberOfCombinedFPColumns(DatabaseProperties dp, String table) throws SQLException {
		return (params(dp, table)[0] + 31) / 32;
	}

	/** {bits, ones, edges} of the table. */
	private static int[] params(DatabaseProperties dp, String table) throws SQLException {
		String[] s = dp.getFingerprintParams(table);
		if (s[0] == null) {
			throw new SQLException("No fingerprint settings for table \"" + table + "\"");
		}
		int[] p = new int[3];
		for (int i = 0; i < 3; i++) {
			p[i] = Integer.parseInt(s[i].trim());
		}
		return p;
	}

	/**
	 * The generator of the table's fingerprints. For reaction tables it fills a quarter of the
	 * combined columns, as the query side does; {@link #getFingerprints} repeats it four times.
	 */
	public static CombinedFingerprint getCombinedFingerprint(ConnectionHandler ch, String table, boolean cartridgeMode,
			int structuralFpCols, int combinedFpCols, Standardizer queryStd, boolean isReactionTable)
			throws SQLException, IOException {
		int[] p = params(new DatabaseProperties(ch, false), table);
		return new CombinedFingerprint(structuralFpCols, null, queryStd,
				isReactionTable ? combinedFpCols / 4 : combinedFpCols, p[2], p[1]);
	}

	/**
	 * The target fingerprints {without ring information, with it} to store. On reaction tables
	 * (type 1) the hashed part is repeated four times, so that each quarter of the stored columns
	 * holds the bits of the query-side fingerprint.
	 */
	public static int[][] getFingerprints(Molecule mol, CombinedFingerprint cfp, int tableType, boolean withRings,
			boolean notMarkush, CDMarkushToDB markush) {
		int[][] fps = cfp.getCombinedFingerprints(mol, null, tableType == 4, false, withRings, notMarkush);
		if (tableType == 1) {
			int n = cfp.getFpInts();
			for (int v = 0; v < fps.length; v++) {
				int[] fp = fps[v], wide = new int[fp.length + 3 * n];
				for (int i = 0; i < 4 * n; i++) {
					wide[i] = fp[i % n];
				}
				System.arraycopy(fp, n, wide, 4 * n, fp.length - n);
				fps[v] = wide;
			}
		}
		return fps;
	}
}
