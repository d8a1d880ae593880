package com.ixrotor.view.cache;

import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.IReport;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The contexts of the viewed reports, kept by id (the page's vrCacheId). The engine's report
 * cache lets go of an idle context (ContextCleaner); the page's later requests get it back here.
 * An entry is dropped by removeCache or, once unused for the given time, by removeByTime.
 */
public class ViewReportCacheManager {

	private static final Map<String, Entry> CACHE = new ConcurrentHashMap<String, Entry>();

	private static class Entry {
		final Context ctx;
		volatile long lastAccess;

		Entry(Context ctx) {
			this.ctx = ctx;
			this.lastAccess = System.currentTimeMillis();
		}
	}

	/**
	 * Keeps the context; answers its new id.
	 */
	public static String cacheViewReport(Context ctx) {
		String id = "vr_" + UUID.randomUUID().toString().replace("-", "");
		CACHE.put(id, new Entry(ctx));
		return id;
	}

	/**
	 * Drops the entry; true when there was one.
	 */
	public static boolean removeCache(String vrCacheId) {
		if (vrCacheId == null) {
			return false;
		}
		return CACHE.remove(vrCacheId) != null;
	}

	/**
	 * The context kept under the id for the report rpt, or null when the id is null or unknown
	 * (the page must then be reloaded). The entry counts as used now.
	 */
	public static Context getVRCacheContext(String vrCacheId, IReport rpt) {
		if (vrCacheId == null) {
			return null;
		}
		Entry e = CACHE.get(vrCacheId);
		if (e == null) {
			return null;
		}
		e.lastAccess = System.currentTimeMillis();
		return e.ctx;
	}

	/**
	 * Drops the entries not used for more than ms milliseconds.
	 */
	public static void removeByTime(long ms) {
		long limit = System.currentTimeMillis() - ms;
		for (Iterator<Entry> it = CACHE.values().iterator(); it.hasNext();) {
			if (it.next().lastAccess < limit) {
				it.remove();
			}
		}
	}
}
