// Stand-in for the vendor toolkit's MarkushScreeningType, written from its callers.
package beldetia.sss.search.options;

public enum MarkushScreeningType { FINGERPRINT, ATOMSTAT }
