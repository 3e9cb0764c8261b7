/*
 * Loads settings once from server.properties, resolved against the working directory, into one
 * shared instance. Typed getters fall back to a default given by the caller. If the file is
 * missing or unreadable, only a warning is logged, and every lookup then returns its default.
 */
package lsr.concurrence.webserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Properties;
import java.util.logging.Logger;

import lsr.concurrence.util.IOUtil;

public final class Configuration {
	public static final String SITE_ROOT = "site.root";
	public static final String SITE_ROOT_DEFAULT = "site";

	public static final String SITE_DELAY = "site.delay";
	
	public static final String SERVER_PORT = "server.port";
	public static final int DEFAULT_SERVER_PORT = 8080;
	
	public static final Configuration config = new Configuration("server.properties");

	private final Properties properties = new Properties();

	private Configuration(String filename) {
		InputStream is = null;
		try {
			is = new FileInputStream(filename);
			properties.load(is);
		} catch (IOException e) {
			Logger.getLogger(Configuration.class.getName()).warning("Error reading configuration. Using defaults. Error: " + e);
		} finally {
			IOUtil.close(is);
		}
	}
	
	public String getProperty(String key, String defaultValue) {
		return this.properties.getProperty(key, defaultValue);
	}

	/**
	 * A value that isn't an integer, such as "abc", logs a warning and the default is returned.
	 */
	public int getIntProperty(String key, int defaultValue) {
		int result = defaultValue;
		String v = properties.getProperty(key);
		if(v != null) {
			try {
				result = Integer.parseInt(v);
			} catch (NumberFormatException ex) {
				logger.warning("Invalid value for key: " + key + ": " + v + ". Using default: " + defaultValue);
			}
		}
		return result;
	}

	/**
	 * Tries three readings of the value in turn: a classpath resource relative to StaticSite's
	 * package, an absolute URI, then a plain path. For "site" with no such resource, getResource
	 * returns null and the resulting exception is caught. new URI("site") is relative, so new
	 * File(URI) throws, and the result is new File("site").
	 */
	public File getFileProperty(String key, String defaultValue) {
		String root = getProperty(key, defaultValue);
		File rootFile = null;
		try {
			rootFile = new File(StaticSite.class.getResource(root).toURI());
		} catch (Exception e) {
			try {
				rootFile = new File(new URI(root));
			} catch (Exception e1) {
				rootFile = new File(root);
			}
		}
		return rootFile;
	}
	
	private static final Logger logger = Logger.getLogger(Configuration.class.getName());
}
