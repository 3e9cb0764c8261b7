/*
 * Runs one persistent HTTP/1.1 connection as two threads. The writer takes paths from the shared
 * queue and sends pipelined GET requests, and the reader parses the responses in send order. Both
 * threads share pendingRequests and writerFinished under condVariable, which caps requests in
 * flight at pipelineLevel. They also share pendingReqsQueue, which pairs each response with its
 * path. The constructor opens the socket, start launches both threads, and waitForTermination
 * joins them.
 */
package lsr.concurrence.client;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import lsr.concurrence.http.HttpRequest;
import lsr.concurrence.http.HttpResponse;
import lsr.concurrence.http.HttpResponseStream;

public class HttpCrawlerWorker  {
	public static final String SENTINEL = "KILL_MARKER";
	
	/**
	 * Shared by all workers so each gets a distinct id, which appears in its thread names and so
	 * in the report.
	 */
	private static final AtomicInteger sequencer = new AtomicInteger();
	
	private final int id = sequencer.getAndIncrement();
	private final Statistics stats;
	/**
	 * A blocking deque, so the writer can add and the reader remove from separate threads.
	 */
	private final Deque<String> pendingReqsQueue = new LinkedBlockingDeque<String>();
	
	private final Thread readerThread = new Thread(new Runnable() {@Override public void run() {reader0();}},"Reader-"+id);
	private final Thread writerThread = new Thread(new Runnable() {@Override public void run() {writer0();}},"Writer-"+id);

	private final int pipelineLevel;
	private final Object condVariable = new Object();
	
	private boolean writerFinished = false;
	private int pendingRequests = 0;
	
	private final BlockingQueue<String> queue;
	
	// Network resources
	private final Socket socket;
	private final InputStream is;
	private final BufferedWriter writer;
	private final URL url;
	
    /**
     * Connects at once. A URL with no explicit port uses 80, and a connection failure makes the
     * constructor throw.
     */
    public HttpCrawlerWorker(URL base, int pipelineLevel, BlockingQueue<String> queue, Statistics statistics) throws UnknownHostException, IOException {
    	this.pipelineLevel = pipelineLevel;
		this.queue  = queue;
		this.stats = statistics;
		this.url = base;

    	int port = url.getPort();
    	if(port == -1) 
    		port = 80;
    	
    	logger.info("Connecting to "+url.getHost()+":"+port);
    
    	// Open network connection
    	socket = new Socket(url.getHost(), port);
    	is = socket.getInputStream();
    	writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));    
	}
    
    public void start() {
    	writerThread.start();
    	readerThread.start();   
    }

    protected void reader0() {
    	HttpResponseStream stream = new HttpResponseStream(is);
    	try {
    		running:
    		while(true) {
    			synchronized (condVariable) {
    				// Sleeps until a request is outstanding or the writer is done. The reader
    				// leaves only after the writer has finished and every sent request has been
    				// answered.
    				while(!writerFinished && pendingRequests==0) {
    					condVariable.wait();
    				}
    				if(writerFinished && pendingRequests==0) break running;
    			}
    			
    			assert pendingRequests > 0 : "pendingRequests: "+pendingRequests; // post: pendingRequests > 0

    			// Reads a response from the stream
    			HttpResponse response = stream.readResponse();
    			logger.info("Received response: "+response);
    			
    			// Responses arrive in the order the requests were sent
    			String resource = pendingReqsQueue.remove();
    			stats.responseRcvd(resource);

    			synchronized (condVariable) {
    				// Frees a pipeline slot and wakes the writer if it is waiting for one.
    				pendingRequests--;
    				condVariable.notify();
    			}
    			
    			Map<String, String> headers = response.getHeaders();
    			String closeKey = headers.get("Connection");
    			// A server that closes the connection ends both threads. Interrupting the writer
    			// wakes it if it is blocked in wait or take.
    			if(closeKey!=null && closeKey.equals("close")) {
    				logger.info("\"Connection: close\" header found. Terminating.");
    				writerThread.interrupt();
    				break;
    			}
    		}
    	} catch (InterruptedException e) {
    		logger.warning("Terminating: "+e.getClass().getName()+":"+e.getMessage());
    	} catch (IOException e) {
    		logger.warning("Terminating: "+e.getClass().getName()+":"+e.getMessage());
    	} finally {
    		logger.info("Terminating: no more responses to read.");
    		// Runs on every exit path, so a writer waiting for slots is woken and the socket is
    		// released.
    		writerThread.interrupt();
    		close();
    	}
    }
    
    
    protected void writer0() {
    	try {
    		running:
    		while (true) {
    			// Wait for pipelining slots
    			synchronized (condVariable) {
    				// post: pendingRequests <= pipelineLevel
    				while(pendingRequests == pipelineLevel) {
    					condVariable.wait();
    				}
    			}
    			
    			assert pendingRequests <= pipelineLevel : "pendingRequests: "+pendingRequests+", pipelineLevel: "+pipelineLevel; 
    			
    			// Blocks until Client supplies a path. The slot check comes first, so a path is
    			// taken only when it can be sent.
    			String resource = queue.take();
    			// Compares identity with the constant. The markers Client queues are this same
    			// String object.
    			if(resource==SENTINEL) {
    				logger.info("Terminating: no more requests to send.");
    				break running;
    			}
    					
    			// Creates a request
    			String path = url.getPath();
    			if(!path.endsWith("/")) path = path + "/";
    			// For example, base path "/" and resource "img/a b.png" give "/img/a%20b.png";
    			// only spaces are escaped.
    			path = path + (resource.startsWith("/") ? resource.substring(1) : resource);
    			path = path.replace(" ", "%20");
    			
    			Map<String,String> headers = new HashMap<String,String>();
    			headers.put("Host", url.getHost());
    			headers.put("User-Agent", "LSR test client");
    			headers.put("Connection", "keep-alive");

    			logger.info("Sending request: "+path);
    			
    			// Added before the request is written. The reader reads only after pendingRequests
    			// is raised below, so the matching entry is already here.
    			pendingReqsQueue.add(resource);
    			stats.requestSent(resource); 
    			
    			writer.append("GET "+path+" HTTP/1.1"+HttpRequest.CRLF);
    			for (Map.Entry<String, String> e :headers.entrySet()) {
    				writer.append(e.getKey()+": "+e.getValue()+HttpRequest.CRLF);
    			}
    			writer.append(HttpRequest.CRLF);
    			writer.flush(); // send stuff
    			
    			synchronized (condVariable) {
    				// Raised only after flush, so the reader never waits for a response to a
    				// request that is still buffered.
    				pendingRequests++;
    				condVariable.notify();
    			}
    		}
    	} catch (InterruptedException e) {
    		logger.warning("Terminating: "+e.getClass().getCanonicalName()+":"+e.getMessage());
    	} catch (IOException e) {
    		logger.warning("Terminating: "+e.getClass().getCanonicalName()+":"+e.getMessage());
    	} finally {
    		// Set on every exit, including interrupts and write errors, so the reader stops once
    		// the outstanding responses are drained.
    		synchronized (condVariable) {
    			writerFinished=true;
    			condVariable.notify();
    		}
    	}
    }
    
	private void close() {
		try {
			socket.close();
		} catch (IOException e) {
			logger.fine("Exception closing the connection. Ignoring. "+e.getMessage());
		}
	}
    
	/**
	 * Returns once both threads have ended. By then the reader has closed the socket on its way
	 * out.
	 */
	public void waitForTermination() throws InterruptedException {
		readerThread.join();
		writerThread.join();
	}

	private final static Logger logger = Logger.getLogger(HttpCrawlerWorker.class.getName());
	
}
