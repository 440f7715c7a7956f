// Stand-in for the vendor toolkit's CDMarkushHandler, written from its callers: stores a structure as its own CXSMILES.
package beldetia.jchem.db.cdmarkush;

import beldetia.formats.MolExporter;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class CDMarkushHandler {
	/** The Markush data of a prepared structure: its CXSMILES, which keeps the aromaticity (no enumeration). */
	public CDMarkushToDB createData(Molecule mol) {
		try {
			return new CDMarkushToDB(MolExporter.exportToFormat(mol, "cxsmiles").getBytes(StandardCharsets.US_ASCII));
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
