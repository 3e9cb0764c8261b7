/*
 * Checks that readResponse throws an IOException for a response that has no Content-Length header.
 * It must also throw when the input ends before the declared body length is reached.
 */
package lsr.concurrence.http;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.Test;

public class HttpResponseStreamTest {

	@Test(expected = IOException.class)
	public void refusesResponseWithoutContentLength() throws IOException {
		new HttpResponseStream(new ByteArrayInputStream("HTTP/1.1 200 OK\r\nServer: x\r\n\r\nbody".getBytes())).readResponse();
	}

	@Test(expected = IOException.class)
	public void refusesBodyCutShortByClosedConnection() throws IOException {
		// Declares 10 body bytes but supplies only 4 before the input ends.
		new HttpResponseStream(new ByteArrayInputStream("HTTP/1.1 200 OK\r\nContent-Length: 10\r\n\r\nbody".getBytes())).readResponse();
	}
}
