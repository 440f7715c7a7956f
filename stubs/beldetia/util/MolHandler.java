// Stand-in for the vendor toolkit's MolHandler, written from its callers: parses structures and, in query mode, SMARTS with CDK.
package beldetia.util;

import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

import org.openscience.cdk.interfaces.IPseudoAtom;
import org.openscience.cdk.isomorphism.matchers.QueryAtomContainer;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smarts.Smarts;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

public class MolHandler {
	/** Syntax that only SMARTS has (checked on the text before the first blank). */
	private static final Pattern SMARTS_ONLY = Pattern.compile("[~,;&!$?*]|\\[#");
	private Molecule mol;
	private boolean queryMode;

	public MolHandler() {
	}

	public MolHandler(byte[] src) throws MolFormatException {
		this(src, false);
	}

	public MolHandler(byte[] src, boolean queryMode) throws MolFormatException {
		this.queryMode = queryMode;
		setMolecule(new String(src, StandardCharsets.UTF_8));
	}

	public MolHandler(Molecule mol) {
		this.mol = mol;
	}

	public void setQueryMode(boolean queryMode) {
		this.queryMode = queryMode;
	}

	/**
	 * Parses any MolImporter format. In query mode a text that is not plain SMILES (SMARTS-only syntax,
	 * a parse error, or wildcard/R atoms) becomes a CDK QueryAtomContainer through Smarts.parse.
	 */
	public void setMolecule(String s) throws MolFormatException {
		String t = s.trim().split("\\s", 2)[0];
		if (!queryMode || s.contains("M  END") || s.contains("$RXN")) {
			mol = MolImporter.importMol(s);
			return;
		}
		if (!SMARTS_ONLY.matcher(t).find()) {
			try {
				Molecule m = MolImporter.importMol(s);
				boolean pseudo = false;
				for (var a : m.getAtomContainer().atoms()) {
					pseudo |= a instanceof IPseudoAtom;
				}
				if (!pseudo) {
					mol = m;
					return;
				}
			} catch (MolFormatException e) {
				// parsed as SMARTS below
			}
		}
		QueryAtomContainer q = new QueryAtomContainer(SilentChemObjectBuilder.getInstance());
		if (!Smarts.parse(q, t)) {
			throw new MolFormatException("Cannot read query: " + Smarts.getLastErrorMesg());
		}
		mol = new Molecule(q);
		mol.setInputFormat("smarts");
	}

	public Molecule getMolecule() {
		return mol;
	}
}
