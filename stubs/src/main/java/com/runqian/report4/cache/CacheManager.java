/* Stand-in for the reporting engine's cache manager: the report entries of this server by name. */
package com.runqian.report4.cache;

import com.runqian.base4.util.ReportError;
import com.runqian.report4.usermodel.IReport;
import com.runqian.report4.util.ReportUtils;

import java.io.File;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One manager per server. Cache ids are "<prefix>_<number>", the prefix naming this server; there is
 * no cluster, so a "remote" entry is a local one.
 */
public class CacheManager {

	private static final CacheManager INSTANCE = new CacheManager();

	private final String idPrefix = Long.toString(System.currentTimeMillis(), 36);
	private final AtomicLong lastId = new AtomicLong();
	private final Map<String, ReportEntry> entries = new LinkedHashMap<String, ReportEntry>();
	private volatile String reportHome;

	private CacheManager() {
	}

	public static CacheManager getInstance() {
		return INSTANCE;
	}

	String newCacheId() {
		return idPrefix + "_" + lastId.incrementAndGet();
	}

	public String getIDPrefix() {
		return idPrefix;
	}

	/**
	 * The cluster this server belongs to; null, as the stand-in runs alone.
	 */
	public Cluster getCluster() {
		return null;
	}

	/**
	 * Keeps define under name, replacing an entry of that name.
	 */
	public synchronized ReportEntry cacheReportDefine(String name, IReport define) {
		ReportEntry entry = new ReportEntry(this, name, define);
		entries.put(name, entry);
		return entry;
	}

	/**
	 * The folder of the report files, set by the engine's servlet at start.
	 */
	public void setReportHome(String dir) {
		reportHome = dir;
	}

	/**
	 * The entry of that name; when there is none, the report file of that name under the report
	 * folder is read and kept; else null.
	 */
	public synchronized ReportEntry getReportEntry(String name) {
		ReportEntry entry = entries.get(name);
		if (entry == null && reportHome != null && name != null && new File(reportHome, name).isFile()) {
			try {
				entry = cacheReportDefine(name, ReportUtils.read(new File(reportHome, name).getPath()));
			} catch (Exception e) {
				throw new ReportError("cannot read the report " + name + ": " + e.getMessage());
			}
		}
		return entry;
	}

	/**
	 * The entry of that name, made with the definition loader gives when there is none.
	 */
	public synchronized ReportEntry getReportEntry(String name, IReportLoader loader) {
		ReportEntry entry = entries.get(name);
		if (entry == null) {
			IReport define;
			try {
				define = loader.load();
			} catch (Exception e) {
				throw new ReportError("cannot load the report " + name + ": " + e.getMessage());
			}
			entry = cacheReportDefine(name, define);
		}
		return entry;
	}

	/**
	 * The entry of that name on any server of the cluster, or null; here, the local one.
	 */
	public ReportEntry getRemoteReportEntry(String name) {
		return getReportEntry(name);
	}

	public synchronized boolean hasReportEntry(String name) {
		return entries.containsKey(name);
	}

	public synchronized void deleteReportEntry(String name) {
		entries.remove(name);
	}

	/**
	 * The entries by name: a copy.
	 */
	public synchronized Map getReportEntries() {
		return new LinkedHashMap<String, ReportEntry>(entries);
	}

	/**
	 * The cache cacheId of the entry name, or null.
	 */
	public ReportCache getReportCache(String name, String cacheId) {
		ReportEntry entry = getReportEntry(name);
		return entry == null ? null : entry.getReportCache(cacheId);
	}
}
