// Stand-in for the vendor toolkit's HomologyTranslationOption, written from its callers.
package beldetia.sss.search.options;

public enum HomologyTranslationOption { NONE }
