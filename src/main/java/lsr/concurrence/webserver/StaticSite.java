/*
 * Answers GET and HEAD requests from files under a root directory, building HttpResponse values.
 * respondTo maps the URI to a file under the root and answers 404 for paths that leave the root or
 * don't exist. A directory URI without a trailing slash gets a 301. Otherwise the response is
 * index.html, a generated listing, or the file's bytes. The root and an optional delay come from
 * the shared Configuration.
 */
package lsr.concurrence.webserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Logger;

import lsr.concurrence.http.HttpRequest;
import lsr.concurrence.http.HttpResponse;
import lsr.concurrence.util.IOUtil;

/**
 * A static website.
 * 
 */
public final class StaticSite {
	/**
	 * SimpleDateFormat isn't thread-safe, so each thread gets its own formatter, which writes HTTP
	 * dates in GMT with US-English names.
	 */
	private static final ThreadLocal<SimpleDateFormat> tLocalDateFormat = new ThreadLocal<SimpleDateFormat>() {
		protected SimpleDateFormat initialValue() {
			SimpleDateFormat format = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.US);
			format.setTimeZone(TimeZone.getTimeZone("GMT"));
			return format;
		}
	};
	
	private final File siteRoot;
	/**
	 * Milliseconds to sleep before each GET response; 0 means no delay.
	 */
	private final int delay;

	public StaticSite() throws IOException {
		this(Configuration.config.getFileProperty(Configuration.SITE_ROOT, Configuration.SITE_ROOT_DEFAULT));
	}
	
	public StaticSite(File root) throws IOException {
		this.siteRoot = root;
		delay = Configuration.config.getIntProperty(Configuration.SITE_DELAY,0);
		if(!siteRoot.exists()) {
			throw new IOException("site.root does not exist");
		}
		logger.config("Site root: " + siteRoot);
	}
	
	/**
	 * File.toURI ends with a slash for an existing directory, so the path resolves inside it:
	 * "a/b.html" against file:/srv/site/ gives /srv/site/a/b.html.
	 */
	private File resolve(File base, String path) {
		return new File(base.toURI().resolve(path));
	}

	public HttpResponse respondTo(HttpRequest request) throws IOException, URISyntaxException {
		logger.fine("Processing request for: " + request.getUri());
		logger.finer("Headers: " + request.getHeaders());
		if(request.getMethod() != HttpRequest.Method.GET && request.getMethod() != HttpRequest.Method.HEAD) {
			return newBadMethod();
		}
		String address = request.getUri();
		// The leading slash is dropped so the path resolves against the site root, not the
		// filesystem root.
		if(address.startsWith("/")) {
			address = address.substring(1);
		}
		URI uri = new URI(address);
		File path = resolve(siteRoot, uri.getRawPath());
		// URI resolution folds ".." segments, so "/../x" against /srv/site/ yields /srv/x, which
		// fails this prefix test and gets 404.
		if(!path.toPath().normalize().startsWith(siteRoot.getAbsoluteFile().toPath().normalize())) {
			return newNotFound(request.getUri());
		}
		logger.finer("Local resource: " + path);
		byte[] body=null;
		if (path.isDirectory()) {
			// Only a URI ending in "/" or the bare root looks for index.html; if it is absent,
			// path stays the directory and a listing is built below.
			if (address.endsWith("/") || address.equals("") ) {
				File index = resolve(path, "index.html");
				if(index.exists()) {
					path = index;
				}
			}
			else {
				// Redirects "/docs" to "/docs/", so relative links in the served page resolve
				// inside that directory.
				return newMovedResponse("/" + address + "/");
			}
		}

		/*
		 * Now check if file exists
		 */
		if(!path.exists()) {
			logger.info("Resource does not exist: " + path);
			return newNotFound(request.getUri());
		}

		if(request.getMethod() == HttpRequest.Method.GET) {
			if(!path.isFile()) {
				/*
				 * Directory listing
				 */
				assert path.isDirectory();
				StringBuilder sb = new StringBuilder();
				// The heading gets a leading slash and no trailing one, so the root shows as "/"
				// and has no ".." entry.
				String dirname = address;
				if(dirname.endsWith("/")) {
					dirname = dirname.substring(0, dirname.length() -1);
				}
				if(!dirname.startsWith("/")) {
					dirname = "/" + dirname;
				}
				sb.append("<html><body><h1>Listing of <em>" + dirname + "</em></h1>");
				sb.append("<ul>");
				if(!dirname.equals("/")) {
					sb.append("<li><a href=\"..\">..</a></li>");
				}
				for(File f : path.listFiles()) {
					String name = f.getName();
					String href = name;
					if(f.isDirectory()) {
						href += "/";
					}
					// Links are relative names with a trailing slash for subdirectories, so
					// following one needs no redirect.
					sb.append("<li><a href=\"" + href + "\">" + name + "</a></li>");
				}
				
				sb.append("</ul></body></body>");
				body = sb.toString().getBytes();
			} else {
				/*
				 * Read resource file
				 */
				body = new byte[(int)path.length()];
				InputStream is = null;
				try {
					is = new FileInputStream(path);
					for(int read = 0; read < body.length; ) {
						 read += is.read(body, read, body.length-read);
					}
				} finally {
					IOUtil.close(is);
				}
			}
			if (delay > 0)
				try {
					Thread.sleep(delay);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			// defaultHeaders already set Content-Length from the body, so fileHeaders keeps that
			// value; Location carries the request URI.
			return new HttpResponse(200, fileHeaders(path, defaultHeaders(request.getUri(), body)), body);
		}
		assert request.getMethod() == HttpRequest.Method.HEAD;
		// With a null body no Content-Length is set here, so fileHeaders fills it from the file
		// length while the body sent is empty.
		return new HttpResponse(200, fileHeaders(path, defaultHeaders(request.getUri(), (byte[])null)), EMPTY_BODY);
	}
	 
	private HttpResponse newMovedResponse(String newLocation) {
		String body = String.format(MOVED_BODY_FORMAT, newLocation);
		return new HttpResponse(301, defaultHeaders(newLocation, body), body);
	}
	private HttpResponse newNotFound(String location) {
		return new HttpResponse(404, defaultHeaders(location, NOT_FOUND_BODY), NOT_FOUND_BODY);
	}
	private HttpResponse newBadMethod() {
		return new HttpResponse(405, defaultHeaders(EMPTY_BODY), EMPTY_BODY);
	}
	
	private Map<String, String> fileHeaders(File resource,
			Map<String, String> headers) throws IOException {
		// Content-type is guessed from the file name and may be null for an unknown extension.
		if (!headers.containsKey("Content-Length")) {
			headers.put("Content-Length", resource.length() + "");
		}
		Date modifiedDate = new Date(resource.lastModified());
		headers.put("Last-Modified", formatDate(modifiedDate));
		String cType = URLConnection.guessContentTypeFromName(resource.getAbsolutePath());
		headers.put("Content-type", cType);
		return headers;
	}
	
	private String formatDate(Date date) {
		return tLocalDateFormat.get().format(date);
	}

	private Map<String, String> defaultHeaders(String location, byte[] body) {
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Server", "Concurrence Web Server");
		headers.put("Date", formatDate(new Date()));
		if (body != null) {
			headers.put("Content-Length", body.length + "");
		}
		if(location != null) {
			headers.put("Location", location);
		}		
		return headers;

	}
	
	/**
	 * String bodies become bytes in the platform charset, so Content-Length counts bytes, not
	 * characters.
	 */
	private Map<String, String> defaultHeaders(String body) {
		return defaultHeaders(null,body.getBytes());
	}
	private Map<String, String> defaultHeaders(String location, String body) {
		return defaultHeaders(location,body.getBytes());		
	}

	private static final String NOT_FOUND_BODY = "Resource not found.\n";
	private static final String EMPTY_BODY = "";
	private static final String MOVED_BODY_FORMAT = "<html><head><title>301 Moved Permanently</title></head>" +
			"<body><h1>Moved Permanently</h1>" +
			"<p>The document has moved <a href=\"%s\">here</a>.</p></body></html>";
	
	private static final Logger logger = Logger.getLogger(StaticSite.class.getName());
	
}
