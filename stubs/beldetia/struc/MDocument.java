// Stand-in for the vendor toolkit's MDocument, written from its callers: keeps atom set colours, draws nothing.
package beldetia.struc;

import java.util.HashMap;
import java.util.Map;

public class MDocument {
	private final Map<Integer, Integer> atomSetRGB = new HashMap<>();

	public MDocument(Molecule m) {
	}

	public void setAtomSetRGB(int set, int rgb) {
		atomSetRGB.put(set, rgb);
	}
}
