// Stand-in for the vendor toolkit's MolImporter, written from its callers: reads molfiles, RXN files and SMILES with CDK.
package beldetia.formats;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IChemObjectBuilder;
import org.openscience.cdk.interfaces.IReaction;
import org.openscience.cdk.io.MDLRXNV2000Reader;
import org.openscience.cdk.io.MDLRXNV3000Reader;
import org.openscience.cdk.io.MDLV2000Reader;
import org.openscience.cdk.io.MDLV3000Reader;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmilesParser;

import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

public class MolImporter {
	public static Molecule importMol(byte[] src) throws MolFormatException {
		return importMol(new String(src, StandardCharsets.UTF_8));
	}

	/** Auto-detects an RXN file, a molfile (first record), a reaction SMILES (with '>') or a (CX)SMILES. */
	public static Molecule importMol(String text) throws MolFormatException {
		IChemObjectBuilder b = SilentChemObjectBuilder.getInstance();
		Molecule m;
		String fmt;
		try {
			boolean v3 = text.contains("V3000");
			if (text.contains("$RXN")) {
				StringReader in = new StringReader(text);
				IReaction r = v3 ? new MDLRXNV3000Reader(in).read(b.newReaction())
						: new MDLRXNV2000Reader(in).read(b.newReaction());
				m = new RxnMolecule(r);
				fmt = "rxn";
			} else if (v3 || text.contains("V2000") || text.contains("M  END")) {
				StringReader in = new StringReader(text);
				IAtomContainer c = v3 ? new MDLV3000Reader(in).read(b.newAtomContainer())
						: new MDLV2000Reader(in).read(b.newAtomContainer());
				m = new Molecule(c);
				fmt = "mol";
			} else {
				String s = text.trim();
				SmilesParser sp = new SmilesParser(b);
				m = s.split("\\s", 2)[0].indexOf('>') >= 0 ? new RxnMolecule(sp.parseReactionSmiles(s))
						: new Molecule(sp.parseSmiles(s));
				fmt = s.contains(" |") ? "cxsmiles" : "smiles";
			}
		} catch (CDKException | RuntimeException e) {
			throw new MolFormatException("Cannot read structure: " + e.getMessage(), e);
		}
		m.setInputFormat(fmt);
		return m;
	}
}
