/*
 * Integration tests run the web server in-process and talk to it over real sockets. They send raw
 * pipelined requests and compare the replies with files under the site folder. They also run a
 * full crawl by the client, a crawler worker whose connection the server closes, and the client as
 * a separate JVM started from an empty folder. The server is started once for the whole class and
 * shared by every test, so all tests depend on the configured port being free.
 */
package lsr.concurrence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.LinkedBlockingQueue;

import lsr.concurrence.client.Client;
import lsr.concurrence.client.HttpCrawlerWorker;
import lsr.concurrence.client.Statistics;
import lsr.concurrence.http.HttpResponse;
import lsr.concurrence.http.HttpResponseStream;
import lsr.concurrence.webserver.Configuration;
import lsr.concurrence.webserver.WebServer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts the web server once, as its main does, on the configured port, in a daemon thread.
 */
public class ServerAndClientTest {
	/**
	 * Read the same way WebServer.main reads it, so the tests connect where the server listens.
	 */
	private static final int PORT = Configuration.config.getIntProperty(Configuration.SERVER_PORT, Configuration.DEFAULT_SERVER_PORT);

	@BeforeClass
	public static void startServer() throws Exception {
		Thread server = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					WebServer.main(new String[0]);
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
		});
		// Daemon, so the endless accept loop does not keep the JVM alive after the tests finish.
		server.setDaemon(true);
		server.start();
		// Polls until a connection succeeds: up to 51 attempts with 50 sleeps of 100 ms, about 5
		// seconds, then the last failure is rethrown.
		for(int i = 0; ; i++) {
			try {
				new Socket("localhost", PORT).close();
				return;
			} catch (IOException e) {
				if(i == 50) throw e;
				Thread.sleep(100);
			}
		}
	}

	private static String site(String file) throws IOException {
		// Reads a file from the site folder of the working directory, decoded with the default
		// charset, for comparison with response bodies.
		return new String(Files.readAllBytes(Paths.get("site", file)));
	}

	/**
	 * Re-serializes a parsed response, so its head and body can be checked as one wire-format
	 * string.
	 */
	private static String text(HttpResponseStream stream) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		stream.readResponse().writeTo(bytes);
		return bytes.toString();
	}

	@Test(timeout = 10000)
	public void answersPipelinedRequestsInOrderThenClosesOnUnsupportedMethod() throws Exception {
		Socket socket = new Socket("localhost", PORT);
		try {
			OutputStream os = socket.getOutputStream();
			// All seven requests are written before any reply is read, so the server must answer
			// them in order on one connection. The POST comes last because the connection is
			// expected to close on it.
			for(String req : new String[] {"GET /notes.txt", "GET /sub/deep", "GET /", "GET /sub/", "GET /missing.txt", "GET /my%20file.txt", "POST /"}) {
				os.write((req + " HTTP/1.1\r\nHost: localhost\r\n\r\n").getBytes());
			}
			os.flush();
			HttpResponseStream stream = new HttpResponseStream(socket.getInputStream());

			String r = text(stream);
			assertTrue(r, r.startsWith("HTTP/1.1 200 OK\r\n") && r.endsWith("\r\n\r\n" + site("notes.txt")));

			// Parsed as an object rather than as text, so its Location header can be checked. A
			// directory path without a trailing slash should redirect to the slash form.
			HttpResponse moved = stream.readResponse();
			assertTrue(moved.toString(), moved.toString().startsWith("HTTP/1.1 301 "));
			assertEquals("/sub/deep/", moved.getHeaders().get("Location"));

			r = text(stream);
			assertTrue(r, r.startsWith("HTTP/1.1 200 OK\r\n") && r.endsWith("\r\n\r\n" + site("index.html")));

			// The /sub/ reply is expected to be a generated listing with relative links to its
			// entries.
			r = text(stream);
			assertTrue(r, r.startsWith("HTTP/1.1 200 OK\r\n") && r.contains("Listing of <em>/sub</em>")
					&& r.contains("<a href=\"deep/\">deep</a>") && r.contains("<a href=\"page.txt\">page.txt</a>"));

			r = text(stream);
			assertTrue(r, r.startsWith("HTTP/1.1 404 Not Found\r\n"));

			r = text(stream);
			// The %20 in the path must be decoded to a space for "my file.txt" to be found.
			assertTrue(r, r.startsWith("HTTP/1.1 200 OK\r\n") && r.endsWith("\r\n\r\n" + site("my file.txt")));

			// Once the POST closes the connection, reading another response must fail with an
			// IOException.
			try {
				stream.readResponse();
				fail("The server should close the connection on a POST");
			} catch (IOException expected) {
			}
		} finally {
			socket.close();
		}
	}

	@Test(timeout = 20000)
	public void clientCrawlsEveryFileOfTheSite() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		PrintStream out = System.out;
		// The client reports on System.out, so output is captured here, and finally restores the
		// real stream even if main throws.
		System.setOut(new PrintStream(bytes, true));
		try {
			Client.main(new String[] {"2", "2"});
		} finally {
			System.setOut(out);
		}
		String printed = bytes.toString();
		for(String file : new String[] {"index.html", "notes.txt", "my%20file.txt", "sub/page.txt", "sub/deep/deep.txt"}) {
			// Each file name must appear right-aligned in a 20-character field before a newline;
			// for example, "notes.txt" (9 characters) is preceded by 11 spaces.
			assertTrue(printed, printed.contains("): " + String.format("%20s", file) + "\n"));
		}
		assertTrue(printed, printed.contains("\nTotal: "));
	}

	@Test(timeout = 10000)
	public void workerEndsWhenTheServerClosesTheConnection() throws Exception {
		LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<String>();
		// The test expects the server to close the connection on this first path, so "unsent.txt"
		// is never fetched. It passes only if waitForTermination returns within the timeout
		// instead of hanging.
		queue.add("100%");
		queue.add("unsent.txt");
		Statistics statistics = new Statistics();
		statistics.start();
		HttpCrawlerWorker worker = new HttpCrawlerWorker(new URL("http://localhost:" + PORT + "/"), 1, queue, statistics);
		worker.start();
		worker.waitForTermination();
	}

	@Test(timeout = 20000)
	public void clientRunsWithDefaultsWithoutServerProperties() throws Exception {
		// A fresh empty temp folder as the working directory gives the child client no server
		// properties to find, so it must run on defaults.
		File folder = Files.createTempDirectory("noconfig").toFile();
		Process client = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				Client.class.getName(), "1", "1").directory(folder).redirectErrorStream(true).start();
		// Stderr is merged into stdout and read to the end before waitFor, so a full pipe cannot
		// block the child process.
		String printed = new String(client.getInputStream().readAllBytes());
		assertEquals(printed, 0, client.waitFor());
		assertTrue(printed, printed.contains("\nTotal: "));
		// File.delete removes the folder only if it is empty.
		folder.delete();
	}
}
