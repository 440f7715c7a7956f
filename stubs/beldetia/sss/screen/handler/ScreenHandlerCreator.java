// Stand-in for the vendor toolkit's ScreenHandlerCreator, written from its callers.
package beldetia.sss.screen.handler;

public class ScreenHandlerCreator {
	public ScreenHandler constructScreenHandler() {
		return new ScreenHandler();
	}
}
