/* Stand-in for the reporting engine's report entry: a report definition kept in the cache under a name, with its calculations (ReportCache) by id. */
package com.runqian.report4.cache;

import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.IReport;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class ReportEntry {

	private final CacheManager manager;
	private final String name;
	private final IReport define;
	private final Map<String, ReportCache> caches = new LinkedHashMap<String, ReportCache>();

	ReportEntry(CacheManager manager, String name, IReport define) {
		this.manager = manager;
		this.name = name;
		this.define = define;
	}

	public String getReportName() {
		return name;
	}

	public IReport getReportDefine() {
		return define;
	}

	/**
	 * A new cache, to calculate the definition with ctx; timeout in milliseconds (0 or less: kept
	 * until deleted).
	 */
	public ReportCache getReportCache(Context ctx, long timeout) {
		ReportCache cache = new ReportCache(this, manager.newCacheId(), ctx, timeout);
		synchronized (caches) {
			dropExpired();
			caches.put(cache.getId(), cache);
		}
		return cache;
	}

	/**
	 * The cache of that id, or null when there is none or it has expired.
	 */
	public ReportCache getReportCache(String cacheId) {
		synchronized (caches) {
			dropExpired();
			return caches.get(cacheId);
		}
	}

	public void deleteReportCache(String cacheId) {
		synchronized (caches) {
			caches.remove(cacheId);
		}
	}

	/**
	 * The caches by id: a copy.
	 */
	public Map getReportCaches() {
		synchronized (caches) {
			return new LinkedHashMap<String, ReportCache>(caches);
		}
	}

	/**
	 * Keeps a report calculated elsewhere as a new cache of this entry.
	 */
	public ReportCache cacheReport(IReport report) {
		ReportCache cache = new ReportCache(this, manager.newCacheId(), report);
		synchronized (caches) {
			caches.put(cache.getId(), cache);
		}
		return cache;
	}

	private void dropExpired() {
		long now = System.currentTimeMillis();
		for (Iterator<ReportCache> it = caches.values().iterator(); it.hasNext();) {
			if (it.next().isExpired(now)) {
				it.remove();
			}
		}
	}
}
