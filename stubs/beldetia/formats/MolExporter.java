// Stand-in for the vendor toolkit's MolExporter, written from its callers: writes SMILES, SMARTS and molfiles with CDK.
package beldetia.formats;

import java.io.IOException;
import java.io.StringWriter;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.io.MDLRXNWriter;
import org.openscience.cdk.io.MDLV2000Writer;
import org.openscience.cdk.smarts.Smarts;
import org.openscience.cdk.smiles.SmiFlavor;
import org.openscience.cdk.smiles.SmilesGenerator;

import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

public class MolExporter {
	/**
	 * fmt "smiles", "cxsmiles", "smarts", "cxsmarts" (the SMILES of a plain molecule), "mol", "sdf" or
	 * "mrv"/"rxn" (a molfile, or an RXN file for reactions). A query is always written as SMARTS.
	 */
	public static String exportToFormat(Molecule m, String fmt) throws IOException {
		String f = fmt.toLowerCase();
		try {
			if (m.isQuery()) {
				return Smarts.generate(m.getAtomContainer());
			}
			switch (f) {
			case "smiles", "cxsmiles", "smarts", "cxsmarts": {
				SmilesGenerator g = new SmilesGenerator(SmiFlavor.Isomeric | SmiFlavor.UseAromaticSymbols
						| (f.startsWith("cx") ? SmiFlavor.CxSmiles : 0));
				return m instanceof RxnMolecule r ? g.create(r.getReaction()) : g.create(m.getAtomContainer());
			}
			case "mol", "sdf", "mrv", "rxn": {
				StringWriter w = new StringWriter();
				if (m instanceof RxnMolecule r) {
					try (MDLRXNWriter x = new MDLRXNWriter(w)) {
						x.write(r.getReaction());
					}
				} else {
					try (MDLV2000Writer x = new MDLV2000Writer(w)) {
						x.write(m.getAtomContainer());
					}
				}
				return f.equals("sdf") ? w + "$$$$\n" : w.toString();
			}
			default:
				throw new IOException("Unsupported format: " + fmt);
			}
		} catch (CDKException | RuntimeException e) {
			throw new IOException("Cannot export to " + fmt + ": " + e.getMessage(), e);
		}
	}
}
