/*
 * Collects per-resource timings for one run. start fixes a zero point, requestSent and
 * responseRcvd stamp each resource's record with milliseconds since then, and end stores the
 * total. toString sorts the records and reports each latency together with the mean.
 */
package lsr.concurrence.client;

import java.util.Arrays;
import java.util.Formatter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lsr.concurrence.util.IOUtil;

import org.apache.commons.math.stat.descriptive.DescriptiveStatistics;

public class Statistics {
	/**
	 * threadName is captured at construction, on the writer thread that calls requestSent, so rows
	 * group by connection.
	 */
	static final class Record implements Comparable<Record> {
		public final String resource;
		public final long requestSent;
		public final String threadName;
		public long responseRcvd;
		
		public Record(String res, long reqSentTS) {
			this.resource = res;
			this.requestSent = reqSentTS;
			this.threadName = Thread.currentThread().getName();
		}
		public Record(String res) {
			this(res, System.currentTimeMillis());
		}
		@Override
		public int compareTo(Record o) {
			int res = this.threadName.compareTo(o.threadName);
			if(res==0)
				res = (int)(this.requestSent - o.requestSent);
			if(res==0)
				res = (int)(this.responseRcvd - o.responseRcvd);
			return res;
		}
	}
	/**
	 * Static, so every Statistics instance shares one map keyed by resource path. A resource sent
	 * twice replaces its earlier record.
	 */
	private static final Map<String, Record> events = new ConcurrentHashMap<String, Record>();
	private long startTS;
	private long duration;
	
	public void start() {
		startTS = System.currentTimeMillis();
	}
	public void requestSent(String res) {
		assert !events.containsKey(res);
		events.put(res, new Record(res, currentRelativeTime()));
	}
	public void responseRcvd(String res) {
		Record r = events.get(res);
		assert r!=null;
		r.responseRcvd = currentRelativeTime();
	}
	public void end() {
		assert this.duration==0;
		this.duration = currentRelativeTime();
	}
	
	
	@Override
	public String toString() {
		DescriptiveStatistics ds = new DescriptiveStatistics();
		StringBuilder sb = new StringBuilder();
		Formatter formatter = null;
		try {
			formatter = new Formatter(sb);
			Record[] finished = events.values().toArray(new Record[events.size()]);
			Arrays.sort(finished);
			for (Record r : finished) {				
				// A request whose response never arrived keeps responseRcvd at 0, so its latency
				// value is negative.
				ds.addValue(r.responseRcvd-r.requestSent);
				formatter.format("[%s] %4d->%4d (%3d): %20s\n", r.threadName, r.requestSent, r.responseRcvd, r.responseRcvd-r.requestSent, r.resource);
			}
			formatter.format("Total: %dms, Average response time: %4dms\n", duration, Math.round(ds.getMean()));
		} finally {
			IOUtil.close(formatter);
		}
		return sb.toString();
	}
	/**
	 * Milliseconds since start; for example, starting at 1000 and reading at 1250 gives 250.
	 */
	private long currentRelativeTime() {
		assert startTS!=0;
		return System.currentTimeMillis() - startTS;
	}
}
