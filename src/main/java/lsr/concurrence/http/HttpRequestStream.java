/*
 * Parses HTTP requests from a byte stream, one per readRequest call, so several requests can be
 * read in order from one connection. The request line gives the method, URI and version, and
 * header lines follow up to a blank line; the result is built with the package-private HttpRequest
 * constructor.
 */
package lsr.concurrence.http;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class HttpRequestStream {
	
	private final BufferedReader reader;

	public HttpRequestStream(InputStream is) {
		reader = new BufferedReader(new InputStreamReader(is));
	}
	
	public HttpRequest readRequest() throws IOException {
		String line;
		// Skips blank lines before the request line; a null from readLine marks the end of the
		// stream.
		do {
			line = reader.readLine();
		} while("".equals(line));
		
		if(line == null) {
			throw new IOException("Other side closed connection.");
		}
		
		try {
			logger.info("Request: " + line);
			StringTokenizer st = new StringTokenizer(line);
			// An unknown method name makes valueOf throw IllegalArgumentException, as does the
			// HttpRequest constructor for methods other than GET and HEAD; the catch below turns
			// both into IOException.
			HttpRequest.Method method = HttpRequest.Method.valueOf(st.nextToken());
			String uri = st.nextToken();
			String version = st.nextToken().substring(5); // substring because format is HTTP/1.1

			HashMap<String, String> headersTemp = new HashMap<String, String>();
			while (true) {
				line = reader.readLine();
				if(line == null) {
					throw new IOException("Other side closed connection.");
				}
				if("".equals(line)) {
					// end of request 
					break;
				}
				int i = line.indexOf(":");
				// The name is the text before the first colon and the value is everything after
				// it, both trimmed; a repeated header keeps its last value.
				headersTemp.put(line.substring(0, i).trim(), line.substring(
						i + 1).trim());
			}
			
			return new HttpRequest(method, uri, version, headersTemp);
			
		} catch (IllegalArgumentException iae) {
			/*
			 * Parsing error
			 */
			logger.log(Level.WARNING, "Error parsing request", iae);
			throw new IOException("Error parsing request.", iae);
		}
	}

	private static final Logger logger = Logger.getLogger(HttpRequestStream.class.getName());
}
