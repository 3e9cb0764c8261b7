/*
 * Drives a load test against the local web server. It opens the requested number of crawler
 * workers to the configured port and walks the configured site root for regular files. Each file's
 * path, relative to that root, goes into a bounded queue the workers share. One end marker per
 * worker follows the paths, then the main thread joins every worker and prints the timed
 * Statistics.
 */
package lsr.concurrence.client;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.logging.Logger;

import lsr.concurrence.webserver.Configuration;

public class Client {

	private int nthreads;
	private int pipelevel;

	/**
	 * Optional arguments: the first is the worker count and the second the maximum requests in
	 * flight per connection. Both default to 2, and a non-numeric value throws
	 * NumberFormatException.
	 */
	public static void main(String[] args) throws InterruptedException, UnknownHostException, IOException, URISyntaxException {		
		int nthreads=2;
		int pipelevel=2;
		System.out.println(Arrays.toString(args));
		if(args.length>0) {
			nthreads=Integer.parseInt(args[0]);
		}
		if(args.length>1) {
			pipelevel=Integer.parseInt(args[1]);
		}
		new Client(nthreads, pipelevel).run();
	}
	
	public Client(int nthreads, int pipelevel) {
		this.nthreads = nthreads;
		this.pipelevel = pipelevel;
	}

	private void run() throws URISyntaxException, UnknownHostException, IOException, MalformedURLException, InterruptedException {
		logger.info("Client threads: "+nthreads+", Max pipelining: "+pipelevel);
		HttpCrawlerWorker[] crawlers = new HttpCrawlerWorker[nthreads];
		// With capacity 16, put blocks once 16 paths are waiting, so the listing runs at most that
		// far ahead of the senders.
		ArrayBlockingQueue<String> queue = new ArrayBlockingQueue<String>(16);
		Statistics statistics = new Statistics();
		
		URI base = new URI("http://localhost:"+Configuration.config.getIntProperty(Configuration.SERVER_PORT, Configuration.DEFAULT_SERVER_PORT)+"/");
		for (int i=0; i<crawlers.length; i++) {			
			crawlers[i] = new HttpCrawlerWorker(base.toURL(), pipelevel, queue, statistics);
			crawlers[i].start();
		}
		
		File siteRoot = Configuration.config.getFileProperty(Configuration.SITE_ROOT, Configuration.SITE_ROOT_DEFAULT);
		URI root = siteRoot.toURI();
		List<File> files = listFilesRecursively(siteRoot, new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				return !pathname.isDirectory();
			}
		});
		
		// The clock starts only after every worker has connected, so connection setup is outside
		// the measured total.
		statistics.start();		
		for (File f : files) {
			// For example, root file:/srv/site/ and file /srv/site/img/a.png give "img/a.png".
			queue.put(root.relativize(f.toURI()).toString());
		}
		for (int i = 0; i < crawlers.length; i++) {
			queue.put(HttpCrawlerWorker.SENTINEL);
		}
		for (int i = 0; i < crawlers.length; i++) {
			crawlers[i].waitForTermination();
		}
		statistics.end();
		
		System.out.println("Finished. Results:\n"+statistics.toString());		
	}
	
	/**
	 * Returns matching entries at every depth. Directories are descended whether or not the filter
	 * accepts them, and a root that is not a directory gives an empty list.
	 */
	private static List<File> listFilesRecursively(File root, FileFilter filter) {
		ArrayList<File> rv = new ArrayList<File>();
		
		if(!root.isDirectory())
			return rv;
		
		for (File file : root.listFiles()) {
			if(filter.accept(file)) rv.add(file);
			if(file.isDirectory()) rv.addAll(listFilesRecursively(file, filter));
		}
				
		return rv;
	}

	private final static Logger logger = Logger.getLogger(Client.class.getName());
}
