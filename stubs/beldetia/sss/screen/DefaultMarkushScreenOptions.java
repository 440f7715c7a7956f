// Stand-in for the vendor toolkit's DefaultMarkushScreenOptions, written from its callers: carries no settings.
package beldetia.sss.screen;

import beldetia.sss.search.JChemSearchOptions;

public class DefaultMarkushScreenOptions implements MarkushScreenOptions {
	public DefaultMarkushScreenOptions(JChemSearchOptions options) {
	}
}
