// Stand-in for the vendor toolkit's MarkushDescriptor, written from its callers: no Markush screen, every target passes.
package beldetia.descriptors;

import beldetia.sss.screen.MarkushScreenOptions;
import beldetia.struc.Molecule;

public class MarkushDescriptor {
	private byte[] data = new byte[0];

	public MarkushDescriptor(MarkushDescriptorParameters parameters) {
	}

	/** Nothing to compute: see {@link #acceptTarget}. */
	public void generateQueryDescriptor(Molecule query, MarkushScreenOptions options) {
	}

	public void fromData(byte[] data) {
		this.data = data;
	}

	/** Always true, so the screen never drops a true hit. */
	public boolean acceptTarget(MarkushDescriptor target) {
		return true;
	}

	public int getDataSize() {
		return data.length;
	}
}
