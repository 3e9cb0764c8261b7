/*
 * Closes a resource quietly: null is ignored, and an IOException from close is logged at fine
 * level and never rethrown.
 */
package lsr.concurrence.util;

import java.io.Closeable;
import java.io.IOException;
import java.util.logging.Logger;

public final class IOUtil {

	public static void close(Closeable c) {
		if(c == null) {
			return;
		}
		try {
			c.close();
		} catch (IOException e) {
			logger.fine("Exception closing " + c + ". Ignoring. " + e.getMessage());
		}
	}

	private static final Logger logger = Logger.getLogger(IOUtil.class.getName());
}
