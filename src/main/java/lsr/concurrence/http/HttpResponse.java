/*
 * Holds an immutable HTTP/1.1 response with a status code, headers and body bytes. It writes
 * itself to a stream with CRLF line ends, or renders as text with newlines and no body for logs
 * and assertions. Both outputs share one head builder, so the status line and header format stay
 * the same in each.
 */
package lsr.concurrence.http;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class HttpResponse {
	private final int status;
	private final Map<String, String> headers;
	private final byte[] body;

	public HttpResponse(int status, Map<String, String> headers, byte[] body) {
		this.status = status;
		// The caller's map is copied into a new HashMap and wrapped read-only, so later changes to
		// the argument do not show here. Headers come out in HashMap iteration order.
		this.headers = Collections.unmodifiableMap(new HashMap<String, String>(headers));
		this.body = body;
	}

	public HttpResponse(int status, Map<String, String> headers, String body) {
		// Encodes the text with the platform default charset.
		this(status, headers, body.getBytes());
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	/**
	 * Writes the status line, the headers, a blank line and the body.
	 */
	public void writeTo(OutputStream os) throws IOException {
		// Each head line already ends in CRLF, so the extra CRLF forms the blank line that ends
		// the header block.
		os.write((head(HttpRequest.CRLF) + HttpRequest.CRLF).getBytes());
		os.write(body);
	}

	private String head(String lineEnd) {
		StringBuilder sb = new StringBuilder();
		sb.append("HTTP/1.1 " + status + " " + reason() + lineEnd);
		for(Map.Entry<String, String> e : headers.entrySet()) {
			// Entries with a null value are left out of the output.
			if(e.getValue() != null) {
				sb.append(e.getKey() + ": " + e.getValue() + lineEnd);
			}
		}
		return sb.toString();
	}

	private String reason() {
		switch(status) {
		case 200: return "OK";
		case 301: return "Moved Permanently";
		case 404: return "Not Found";
		case 405: return "Method Not Allowed";
		// Any other status gets an empty reason, giving a status line such as "HTTP/1.1 500 " with
		// a trailing space.
		default: return "";
		}
	}

	@Override
	public String toString() {
		// Omits the closing blank line and the body, and ends lines with \n only.
		return head("\n");
	}
}
