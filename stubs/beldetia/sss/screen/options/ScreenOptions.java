// Stand-in for the vendor toolkit's ScreenOptions, written from its callers: a marker type.
package beldetia.sss.screen.options;

public interface ScreenOptions {
}
