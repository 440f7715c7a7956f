// Stand-in for the vendor toolkit's Standardizer, written from its callers: applies the actions CDK can do.
package beldetia.standardizer;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.openscience.cdk.aromaticity.Aromaticity;
import org.openscience.cdk.aromaticity.ElectronDonation;
import org.openscience.cdk.aromaticity.Kekulization;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import beldetia.search.AromatizationMethod;
import beldetia.struc.Molecule;

/**
 * Config: actions separated by "..", e.g. "aromatize..removeexplicith" (case-insensitive; text after ':'
 * is ignored), or XML whose element names (or ID attributes) are the actions. Done: "aromatize" (daylight
 * model), "dearomatize" (Kekule form), "removeexplicith"; other actions are left alone.
 */
public class Standardizer {
	private static final Aromaticity AROMATICITY = new Aromaticity(ElectronDonation.daylight(),
			Cycles.or(Cycles.all(), Cycles.all(6)));
	private final List<String> actions = new ArrayList<>();

	/** @throws IllegalArgumentException on a malformed configuration */
	public Standardizer(String config) {
		String s = config == null ? "" : config.trim();
		if (s.startsWith("<")) {
			try {
				DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
				db.setErrorHandler(new DefaultHandler());
				NodeList l = db.parse(new InputSource(new StringReader(s))).getElementsByTagName("*");
				for (int i = 0; i < l.getLength(); i++) {
					org.w3c.dom.Element e = (org.w3c.dom.Element) l.item(i);
					actions.add(e.getTagName().toLowerCase());
					actions.add(e.getAttribute("ID").toLowerCase());
				}
			} catch (Exception e) {
				throw new IllegalArgumentException("Malformed standardizer configuration: " + e.getMessage(), e);
			}
		} else if (!s.isEmpty()) {
			for (String a : s.split("\\.\\.", -1)) {
				if (!a.trim().matches("[A-Za-z][\\w-]*(:.*)?")) {
					throw new IllegalArgumentException("Malformed standardizer action \"" + a + "\" in: " + config);
				}
				actions.add(a.trim().split(":")[0].toLowerCase());
			}
		}
	}

	/** Standardizes in place; query (SMARTS) containers are left as they are. */
	public void standardize(Molecule m) {
		if (m.isQuery()) {
			return;
		}
		IAtomContainer c = m.getAtomContainer();
		try {
			for (String a : actions) {
				switch (a) {
				case "aromatize" -> AROMATICITY.apply(c);
				case "dearomatize" -> {
					Kekulization.kekulize(c);
					c.atoms().forEach(x -> x.setIsAromatic(false));
					c.bonds().forEach(x -> x.setIsAromatic(false));
				}
				case "removeexplicith" -> AtomContainerManipulator.suppressHydrogens(c);
				default -> { }
				}
			}
		} catch (CDKException e) {
			// left as it is
		}
	}

	/** GENERAL when the configuration aromatizes, else NONE. */
	public AromatizationMethod getAromatizationMethod() {
		return actions.contains("aromatize") ? AromatizationMethod.GENERAL : AromatizationMethod.NONE;
	}
}
