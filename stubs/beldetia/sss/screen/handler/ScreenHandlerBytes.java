// Stand-in for the vendor toolkit's ScreenHandlerBytes, written from its callers: describes no molecule, so the extra screen stays off.
package beldetia.sss.screen.handler;

import beldetia.sss.screen.options.ScreenOptions;
import beldetia.struc.Molecule;

/**
 * The optional descriptor screen that follows fingerprint screening. This stand-in supports no
 * molecule: both generators throw {@link UnsupportedMoleculeException}, which every caller takes
 * as "no descriptor", so screening rests on the fingerprints alone.
 */
public class ScreenHandlerBytes {
	public byte[] generateQueryDescriptor(Molecule query, ScreenOptions options) throws UnsupportedMoleculeException {
		throw new UnsupportedMoleculeException("No descriptor screen");
	}

	public byte[] generateTargetDescriptor(Molecule target) throws UnsupportedMoleculeException {
		throw new UnsupportedMoleculeException("No descriptor screen");
	}

	/** Accepts every target (never reached while no descriptor is generated). */
	public boolean accept(byte[] query, byte[] target, ScreenOptions options) {
		return true;
	}

	/** Keeps in {@code into} what both descriptors require (nothing to do here). */
	public void intersect(byte[] into, byte[] other) {
	}
}
