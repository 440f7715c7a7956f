// Stand-in for the vendor toolkit's ScreenHandler, written from its callers: hands out the byte descriptor screen.
package beldetia.sss.screen.handler;

public class ScreenHandler {
	private final ScreenHandlerBytes bytesHandler = new ScreenHandlerBytes();

	public ScreenHandlerBytes getBytesHandler() {
		return bytesHandler;
	}
}
