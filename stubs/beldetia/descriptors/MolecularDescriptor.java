// Stand-in for the vendor toolkit's MolecularDescriptor, written from its callers: a CDK fingerprint as bit words.
package beldetia.descriptors;

import beldetia.sss.screen.CombinedFingerprint;
import beldetia.struc.Molecule;
import java.awt.Color;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.BitSet;
import org.openscience.cdk.fingerprint.CircularFingerprinter;

/**
 * A fingerprint descriptor of {@code length} bits (default 1024). Types (case ignored): "CF" or
 * "ChemicalFingerprint" (the path fingerprint of {@link CombinedFingerprint}, paths of up to {@code depth}
 * bonds, default 7, 2 bits each; it needs no CDK atom types) and
 * "ECFP" or "CircularFingerprint" (CDK ECFP4). The data are the bits as big-endian 32-bit words.
 */
public class MolecularDescriptor {
	private final boolean circular;
	private int length = 1024;
	private int depth = 7;
	private String config;
	int[] words = new int[0];

	MolecularDescriptor(boolean circular) {
		this.circular = circular;
	}

	/** @throws IllegalArgumentException on an unknown type */
	public static MolecularDescriptor newInstance(String type) {
		return switch (String.valueOf(type).toUpperCase()) {
			case "CF", "CHEMICALFINGERPRINT" -> new MolecularDescriptor(false);
			case "ECFP", "CIRCULARFINGERPRINT" -> new MolecularDescriptor(true);
			default -> throw new IllegalArgumentException("Unknown molecular descriptor type: " + type);
		};
	}

	/** Settings "length=N" and "depth=N", separated by ';', ',' or spaces; others are ignored; null keeps the defaults. */
	public void setParameters(String settings) {
		if (settings == null) {
			return;
		}
		for (String kv : settings.split("[;,\\s]+")) {
			String[] p = kv.split("=", 2);
			if (p.length == 2 && p[0].equalsIgnoreCase("length")) {
				length = Integer.parseInt(p[1].trim());
			} else if (p.length == 2 && p[0].equalsIgnoreCase("depth")) {
				depth = Integer.parseInt(p[1].trim());
			}
		}
	}

	/** The metric of {@link #getDissimilarity}, with its parameters, as {@link SimilarityCalculatorFactory#create} takes it. */
	public void setScreeningConfiguration(String config) {
		this.config = config;
	}

	/** ECFP from a copy of the molecule (CDK's circular fingerprinter perceives atom types in place). */
	public void generate(Molecule mol) throws MDGeneratorException {
		try {
			words = new int[(length + 31) / 32];
			if (!circular) {
				words = new CombinedFingerprint(0, null, null, words.length, depth, 2)
						.getCombinedFingerprints(mol, null, false, false, true, true)[1];
				return;
			}
			BitSet bits = new CircularFingerprinter(CircularFingerprinter.CLASS_ECFP4, length)
					.getBitFingerprint(mol.cloneMolecule().getAtomContainer()).asBitSet();
			bits.stream().forEach(k -> words[k >> 5] |= 1 << k);
		} catch (Exception e) {
			throw new MDGeneratorException("Cannot generate the descriptor: " + e.getMessage(), e);
		}
	}

	public byte[] toData() {
		ByteBuffer b = ByteBuffer.allocate(4 * words.length);
		b.asIntBuffer().put(words);
		return b.array();
	}

	public void fromData(byte[] data) {
		words = new int[data.length / 4];
		ByteBuffer.wrap(data).asIntBuffer().get(words);
	}

	/**
	 * By the screening configuration's metric if one is set, else by the user metric of that index in
	 * {@link MetricsType} (0: Tanimoto).
	 * @throws IllegalArgumentException on a bad metric, or data of different lengths
	 */
	public float getDissimilarity(MolecularDescriptor other, int metricIndex) {
		try {
			if (other.words.length != words.length) {
				throw new SimilarityException("Descriptors of different lengths");
			}
			SimilarityCalculator<int[]> c = SimilarityCalculatorFactory.create(
					config != null ? config : MetricsType.metrics()[metricIndex].name(), 0, words.length);
			c.setQueryFingerprint(words);
			return c.getDissimilarity(other.words);
		} catch (ParseException | SimilarityException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** null: no atom sets are colored. */
	public Color[] getAtomSetColors() {
		return null;
	}

	/** null: no atom sets. */
	public int[] getAtomSetIndexes(Molecule mol) {
		return null;
	}

	@Override
	public String toString() {
		return (circular ? "ECFP" : "CF") + InHouseDefaultParser.intArray2String(words);
	}
}
