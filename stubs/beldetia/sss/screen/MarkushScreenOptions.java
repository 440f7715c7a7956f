// Stand-in for the vendor toolkit's MarkushScreenOptions, written from its callers: a marker type.
package beldetia.sss.screen;

public interface MarkushScreenOptions {
}
