// Stand-in for the vendor toolkit's ReactionFingerprint, written from its callers: the OR of the reactants' and products' fingerprints.
package beldetia.descriptors;

import beldetia.sss.screen.CombinedFingerprint;
import beldetia.struc.Molecule;
import java.io.IOException;
import java.util.Arrays;

/**
 * The hashed path fingerprint of all reactant and product atoms together, that is the OR of
 * theirs, as {@link CombinedFingerprint} computes it with a quarter of the table's hashed columns,
 * the query's bit space; compared by the {@link MetricsType} metrics.
 */
public class ReactionFingerprint extends MolecularDescriptor {
	private RFParameters parameters = new RFParameters();

	public ReactionFingerprint() {
		super(false);
	}

	public RFParameters getParameters() {
		return parameters;
	}

	public void setParameters(RFParameters parameters) {
		this.parameters = parameters;
	}

	@Override
	public void generate(Molecule reaction) throws MDGeneratorException {
		try {
			words = new CombinedFingerprint(0, null, null, (parameters.length + 31) / 32 / 4, parameters.bondCount,
					parameters.bitCount).getCombinedFingerprints(reaction, null, false, false, true, true)[1];
		} catch (IOException | RuntimeException e) {
			throw new MDGeneratorException("Cannot generate the reaction fingerprint: " + e.getMessage(), e);
		}
	}

	/** A stored reaction fingerprint (all the table's hashed columns), folded by {@link #getChemicalHashedFingerprint}. */
	@Override
	public void fromData(byte[] data) {
		super.fromData(data);
		words = getChemicalHashedFingerprint(words, words.length);
	}

	/**
	 * The stored hashed columns of a reaction in the query's bit space: the OR of their four quarters,
	 * each cfpColumnCount / 4 ints long (the query's hashed length on reaction tables).
	 */
	public static int[] getChemicalHashedFingerprint(int[] storedFp, int cfpColumnCount) {
		int n = cfpColumnCount / 4;
		int[] fp = new int[n];
		for (int i = 0; i < 4 * n; i++) {
			fp[i % n] |= storedFp[i];
		}
		return fp;
	}

	public String getName() {
		return "Reaction Fingerprint";
	}

	public int getDefaultMetricIndex() {
		return 0;
	}

	/** @throws IllegalArgumentException on an unknown metric */
	public int getMetricIndex(String name) {
		MetricsType m = MetricsType.of(name);
		if (m == null) {
			throw new IllegalArgumentException("Unknown dissimilarity metric: " + name);
		}
		return m.ordinal();
	}

	public String[] getDissimilarityMetrics() {
		return field(-1);
	}

	public float[] getDefaultDissimilarityMetricThresholds() {
		String[] f = field(4);
		float[] r = new float[f.length];
		for (int i = 0; i < r.length; i++) {
			r[i] = Float.parseFloat(f[i]);
		}
		return r;
	}

	public int[] getDissimilarityMetricsParamNum() {
		return Arrays.stream(field(0)).mapToInt(Integer::parseInt).toArray();
	}

	public String[] getDissimilarityMetricsParamNames() {
		return field(1);
	}

	public String[] getDissimilarityMetricsParamRanges() {
		return field(2);
	}

	public String[] getDissimilarityMetricsParamDefault() {
		return field(3);
	}

	public String[] getDissimilarityMetricsParamHelp() {
		return field(5);
	}

	/** Field i of each user metric's parameter string; -1: the names. */
	private static String[] field(int i) {
		return Arrays.stream(MetricsType.metrics())
				.map(m -> i < 0 ? m.name() : m.getSimpleParamString().split(":")[i]).toArray(String[]::new);
	}
}
