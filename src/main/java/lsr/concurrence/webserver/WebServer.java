/*
 * Runs a thread-per-connection HTTP server bound to localhost on the configured port. The accept
 * loop in main hands each socket to a new thread, which reads requests one after another and asks
 * the single shared StaticSite for each response. Each response is written back before the next
 * request is read, so pipelined requests are answered in arrival order. Any exception ends that
 * connection and closes its socket.
 */
package lsr.concurrence.webserver;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.logging.Logger;

import lsr.concurrence.http.HttpRequestStream;
import lsr.concurrence.util.IOUtil;

public final class WebServer {

	public static void main(String[] args) throws IOException {
		int port = Configuration.config.getIntProperty(Configuration.SERVER_PORT, Configuration.DEFAULT_SERVER_PORT);
		final StaticSite site = new StaticSite();
		// A backlog of 0 makes ServerSocket use its default queue length.
		ServerSocket serverSocket = new ServerSocket(port, 0, InetAddress.getByName("localhost"));
		logger.info("Listening on " + serverSocket.getLocalSocketAddress());
		while(true) {
			final Socket socket = serverSocket.accept();
			new Thread(new Runnable() {@Override public void run() {serve(site, socket);}}, "Connection-" + socket.getPort()).start();
		}
	}

	private static void serve(StaticSite site, Socket socket) {
		try {
			HttpRequestStream requests = new HttpRequestStream(socket.getInputStream());
			OutputStream os = new BufferedOutputStream(socket.getOutputStream());
			while(true) {
				site.respondTo(requests.readRequest()).writeTo(os);
				// Flushing after every response sends it at once, instead of leaving it in the
				// buffer while the client waits.
				os.flush();
			}
		} catch (Exception e) {
			logger.info("Closing connection: " + e.getClass().getName() + ":" + e.getMessage());
		} finally {
			IOUtil.close(socket);
		}
	}

	private static final Logger logger = Logger.getLogger(WebServer.class.getName());
}
