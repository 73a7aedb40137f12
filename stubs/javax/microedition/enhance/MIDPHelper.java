// Stand-in for the phone vendor's resource helper, which no registry serves:
// aj(path) gives the resource at that classpath path, read whole into memory.
package javax.microedition.enhance;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class MIDPHelper {

	/**
	 * The resource read whole, so that a single read gets all of a payload; null when there is
	 * none.
	 */
	public static InputStream aj(String path) throws IOException {
		InputStream in = MIDPHelper.class.getResourceAsStream(path);
		if (in == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		in.close();
		return new ByteArrayInputStream(out.toByteArray());
	}
}
