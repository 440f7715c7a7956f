// Stand-in for the vendor toolkit's DefaultScreenOptions, written from its callers: carries no settings.
package beldetia.sss.screen.options;

import beldetia.sss.search.JChemSearchOptions;

public class DefaultScreenOptions implements ScreenOptions {
	public DefaultScreenOptions(JChemSearchOptions options) {
	}
}
