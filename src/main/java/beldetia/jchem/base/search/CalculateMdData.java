package beldetia.jchem.base.search;

import beldetia.descriptors.MDGeneratorException;
import beldetia.descriptors.MolecularDescriptor;
import beldetia.struc.Molecule;

/**
 * Utility class to generate molecular descriptor data.
 * 
 */
public class CalculateMdData {
	/**
	 * A utility method to calculate the given molecular descriptor
	 * for a molecule and return its data.
	 * 
	 * @throws MDGeneratorException
	 */
	public static byte[] calculate(final String mdName, final String settings,
			final Molecule input) throws MDGeneratorException {
		// A new descriptor instance per call. Parameters must be set before generate(), and
		// toData() returns the result of that generation.
		final MolecularDescriptor md = MolecularDescriptor.newInstance(mdName);
		md.setParameters(settings);
		md.generate(input);
		return md.toData();
	}
}
