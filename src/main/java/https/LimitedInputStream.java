/*
 * Byte stream over source that passes the first limit bytes through unconditionally, then ends at
 * the first moment source reports no bytes available.
 */
package https;

import java.io.IOException;
import java.io.InputStream;

/**
 * InputStream that reads unconditionally up to a set limit and afterwards
 * only while bytes are available.
 */
public final class LimitedInputStream extends InputStream {

	/** Number of bytes to read before checking availability. */
	public long limit;

	/** Number of bytes that have been returned. */
	public long count;

	/** Stream from which to fetch bytes. */
	public InputStream source;

	@Override
	public int read() throws IOException {
		if (count < limit) {
			++count;
			return source.read();
		} else {
			// A pause in arrival after the limit reads as end of stream.
			return source.available() == 0 ? -1 : source.read(); 
		}
	}
}
