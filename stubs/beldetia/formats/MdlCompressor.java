// Stand-in for the vendor toolkit's MdlCompressor, written from its callers: keeps the text as it is.
package beldetia.formats;

import java.io.IOException;

public class MdlCompressor {
	public static final int COMPRESS = 1;

	/** Returns the source unchanged. */
	public static byte[] convert(byte[] src, int mode) throws IOException {
		return src;
	}
}
