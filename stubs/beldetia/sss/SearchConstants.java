// Stand-in for the vendor toolkit's SearchConstants, written from its callers: the search type names.
package beldetia.sss;

public interface SearchConstants {
	/** Names of the search type codes 0..8 (used in log messages). */
	String[] SEARCH_TYPE_NAMES = {"NO_SCREEN", "NO_ABAS", "SUBSTRUCTURE", "SIMILARITY", "FULL",
			"DUPLICATE", "SUPERSTRUCTURE", "FULL_FRAGMENT", "MARKUSH_MCS"};
}
