// Stand-in for org.velrolor.osm (an early OpenStreetMap-for-Android map library, not served by any
// Maven repository): stream copy and close. Written from the callers in this project.
package org.velrolor.osm.tileprovider;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtils {
	public static final int IO_BUFFER_SIZE = 8 * 1024;

	/** Copies everything from in to out; returns the byte count. */
	public static long copy(final InputStream in, final OutputStream out) throws IOException {
		long total = 0;
		final byte[] b = new byte[IO_BUFFER_SIZE];
		int read;
		while ((read = in.read(b)) != -1) {
			out.write(b, 0, read);
			total += read;
		}
		return total;
	}

	/** Closes the stream, ignoring a null stream and any error. */
	public static void closeStream(final Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (final IOException e) {
				// nothing to do
			}
		}
	}
}
