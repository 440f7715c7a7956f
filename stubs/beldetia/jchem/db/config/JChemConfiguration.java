// Stand-in for the vendor toolkit's JChemConfiguration, written from its callers: diagnostics are off.
package beldetia.jchem.db.config;

public class JChemConfiguration {
	private static final JChemConfiguration INSTANCE = new JChemConfiguration();

	public static JChemConfiguration getInstance() {
		return INSTANCE;
	}

	public boolean getDiagnosticsMode() {
		return false;
	}
}
