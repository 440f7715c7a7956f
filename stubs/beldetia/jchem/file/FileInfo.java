// Stand-in for the vendor toolkit's FileInfo, written from its callers: file format codes.
package beldetia.jchem.file;

public class FileInfo {
	/** 1 for MDL molfile/SD ("mol", "sdf", "mdl"), 2 for "mrv", 7 for "rxn", 0 otherwise. */
	public static int getFormat(String formatName) {
		return switch (formatName.toLowerCase()) {
			case "mol", "sdf", "mdl" -> 1;
			case "mrv" -> 2;
			case "rxn" -> 7;
			default -> 0;
		};
	}
}
