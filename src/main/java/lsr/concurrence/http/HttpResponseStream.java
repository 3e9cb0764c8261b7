/*
 * Reads HTTP responses from a stream whose lines end in CRLF: first the status line, then headers
 * up to a blank line, then a body whose size comes from Content-Length. Lines are read byte by
 * byte from the same stream as the body, so no body bytes are consumed early. Pushback lets
 * readToCRLF look at the byte after a carriage return and put it back.
 */
package lsr.concurrence.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.HashMap;
import java.util.Scanner;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HttpResponseStream {
	
	private final PushbackInputStream is;
	
	
	public HttpResponseStream(InputStream in) {
		if(in instanceof PushbackInputStream) {
			this.is = (PushbackInputStream)in;
		} else {
			this.is = new PushbackInputStream(in);
		}
	}
	
	public HttpResponse readResponse() throws IOException {
		String line;
		do {
			line = readToCRLF(is);
		} while("".equals(line));
		
		if(line == null) {
			throw new IOException("Other side closed connection.");
		}
	
		// The first token is the version and the second the numeric status, so "HTTP/1.1 404 Not
		// Found" gives 404.
		Scanner sc = new Scanner(line);
		String version = sc.next();
		assert version.equals("HTTP/1.1");
		int statuscode = sc.nextInt();
		
		
		try {
			HashMap<String, String> headersTemp = new HashMap<String, String>();
			while (true) {
				line = readToCRLF(is);
				if(line == null) {
					throw new IOException("Other side closed connection.");
				}
				if("".equals(line)) {
					// end of request 
					break;
				}
				int i = line.indexOf(":");
				headersTemp.put(line.substring(0, i).trim(), line.substring(
						i + 1).trim());
			}
			// The lookup is case-sensitive. A non-numeric value throws NumberFormatException, an
			// IllegalArgumentException, which ends up as IOException.
			String cLengthValue = headersTemp.get("Content-Length");
			if(cLengthValue == null) {
				throw new IOException("No \"Content-Length\" header found. Closing connection.");
			}
			int cLength = Integer.parseInt(cLengthValue);
			byte[] body = new byte[cLength];
			// Reads are repeated because one call may return fewer bytes than asked: for
			// Content-Length 10 and reads of 4 then 6, read goes 0, 4, 10.
			for (int read = 0; read != cLength; ) {
				int n = is.read(body, read, cLength - read);
				if(n == -1) {
					throw new IOException("Other side closed connection.");
				}
				read += n;
			}
			
			return new HttpResponse(statuscode, headersTemp, body);
			
		} catch (IllegalArgumentException iae) {
			/*
			 * Parsing error
			 */
			logger.log(Level.WARNING, "Error parsing request", iae);
			throw new IOException("Error parsing request.", iae);
		}
		
	}
	
	/**
	 * Returns the line without its CRLF, with each byte cast to a char. It returns null only when
	 * the stream ends before any byte is read; otherwise the partial last line is returned.
	 */
	private static String readToCRLF(PushbackInputStream is) throws IOException {
		StringBuilder sb = new StringBuilder();
		int c = -1;
	out:while(true) {
			c = is.read();
			switch(c) {
			case -1:
				// end of stream with nothing read
				if(sb.length() == 0) {
					return null;
				}
				break out;
			// For a CR not followed by LF, the next byte is pushed back and control falls through
			// to default, so the CR stays in the line.
			case '\r':
				int c2 = is.read();
				if(c2 == '\n') {
					//End of line
					break out;
				} else {
					is.unread(c2);
				}
			default: 
				sb.append((char)c);
			}
		}
		return sb.toString();
	}

	private static final Logger logger = Logger.getLogger(HttpResponseStream.class.getName());
}
