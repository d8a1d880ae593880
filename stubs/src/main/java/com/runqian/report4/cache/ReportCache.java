/* Stand-in for the reporting engine's report cache: one calculation of a report entry's definition with one context, kept by id. */
package com.runqian.report4.cache;

import com.runqian.base4.util.ReportError;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.Engine;
import com.runqian.report4.usermodel.IReport;
import com.runqian.report4.usermodel.PagerInfo;
import com.runqian.report4.usermodel.PrintSetup;

/**
 * The report is calculated on first use (getReport, getPagerCache), once; a calculation stopped by
 * interrupt is not started again. A cache not used for longer than its timeout (in milliseconds;
 * 0 or less: no limit) is dropped by its entry.
 */
public class ReportCache {

	private final ReportEntry entry;
	private final String id;
	private final long timeout;
	private Context context;
	private IReport report;
	private long createTime;
	private volatile long lastAccessTime;
	private volatile Engine engine;
	/** A calculation of this cache was stopped: it is not started again. */
	private volatile boolean interrupted;
	private PagerCache pagerCache;

	/**
	 * A cache to calculate with ctx.
	 */
	ReportCache(ReportEntry entry, String id, Context ctx, long timeout) {
		this.entry = entry;
		this.id = id;
		this.context = ctx;
		this.timeout = timeout;
		this.lastAccessTime = System.currentTimeMillis();
	}

	/**
	 * A cache of a report calculated elsewhere.
	 */
	ReportCache(ReportEntry entry, String id, IReport report) {
		this(entry, id, (Context) null, 0L);
		this.report = report;
		this.createTime = System.currentTimeMillis();
	}

	public String getId() {
		return id;
	}

	public ReportEntry getReportEntry() {
		return entry;
	}

	/**
	 * The context of the calculation, or null once released.
	 */
	public Context getContext() {
		return context;
	}

	/**
	 * Drops the context; the calculated report stays.
	 */
	public void releaseContext() {
		context = null;
	}

	/**
	 * When the report was calculated (milliseconds), 0 if it is not yet.
	 */
	public long createTime() {
		return createTime;
	}

	/**
	 * When the report was last asked for (milliseconds).
	 */
	public long lastAccessTime() {
		return lastAccessTime;
	}

	boolean isExpired(long now) {
		return timeout > 0 && now - lastAccessTime > timeout;
	}

	/**
	 * The calculated report, calculating it first if need be.
	 */
	public IReport getReport() {
		return getReport(false);
	}

	/**
	 * The calculated report, calculating it first if need be; copy: a copy of it.
	 */
	public IReport getReport(boolean copy) {
		IReport r = calculated();
		return copy ? (IReport) r.deepClone() : r;
	}

	private synchronized IReport calculated() {
		lastAccessTime = System.currentTimeMillis();
		if (report == null) {
			if (context == null) {
				throw new ReportError("the cache " + id + " has lost its context");
			}
			if (interrupted) {
				throw new ReportError("the calculation was interrupted");
			}
			engine = new Engine(entry.getReportDefine(), context);
			try {
				report = engine.calc();
			} finally {
				engine = null;
			}
			createTime = System.currentTimeMillis();
		}
		return report;
	}

	/**
	 * Stops a calculation going on; it ends with a ReportError, and so does any later attempt to
	 * calculate this cache.
	 */
	public void interrupt() {
		Engine e = engine;
		if (e != null) {
			interrupted = true;
			e.interrupt();
		}
	}

	/**
	 * The pages of the report's own print setup.
	 */
	public synchronized PagerCache getPagerCache() {
		IReport r = calculated();
		if (pagerCache == null) {
			PrintSetup ps = r.getPrintSetup();
			pagerCache = new PagerCache(r, new PagerInfo(ps == null ? new PrintSetup() : ps));
		}
		return pagerCache;
	}

	/**
	 * The pages of the given settings.
	 */
	public PagerCache getPagerCache(PagerInfo pagerInfo) {
		return new PagerCache(calculated(), pagerInfo);
	}

	/**
	 * The pages of the report's print setup on paper of the given width and height (millimetres).
	 */
	public PagerCache getPagerCache(float width, float height) {
		IReport r = calculated();
		PrintSetup ps = r.getPrintSetup();
		PagerInfo pi = new PagerInfo(ps == null ? new PrintSetup() : ps);
		pi.setPaperSize(width, height);
		return new PagerCache(r, pi);
	}
}
