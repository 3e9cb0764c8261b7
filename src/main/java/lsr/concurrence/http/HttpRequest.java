/*
 * Holds one request line and its headers as an immutable value that only code in this package can
 * build. Callers read the method, URI, version and headers through the getters.
 */
package lsr.concurrence.http;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class HttpRequest {
	public static final String CRLF = "\r\n";

	public enum Method {
		OPTIONS, GET, HEAD, POST, PUT, DELETE, TRACE, CONNECT
	};

	private final Method method;
	private final String uri;
	private final String version;
	private final Map<String, String> headers;

	/**
	 * Any method other than GET or HEAD throws IllegalArgumentException. The headers are copied
	 * and wrapped as unmodifiable, so later changes to the caller's map don't show here.
	 */
	HttpRequest(Method method, String uri, String version,
			HashMap<String, String> headers) {
		if(method != Method.GET && method != Method.HEAD) {
			throw new IllegalArgumentException("Method " + method
					+ " is not supported");
		}
		this.method = method;
		this.uri = uri;
		this.version = version;
		this.headers = Collections.unmodifiableMap(new HashMap<String, String>(headers));
	}

	/**
	 * @return the uri
	 */
	public String getUri() {
		return uri;
	}

	/**
	 * @return the version
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * @return the method
	 */
	public Method getMethod() {
		return method;
	}
	
	public String getHeader(String key) {
		return headers.get(key);
	}


	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(method + " " + uri + " HTTP/" + version + "\n");
		for(Map.Entry<String, String> e : headers.entrySet()) {
			sb.append(e.getKey() + ": " + e.getValue() + "\n");
		}
		return sb.toString();
	}

	public Map<String, String> getHeaders() {
		return headers;
	}
}
