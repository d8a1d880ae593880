/* Stand-in for the reporting engine's parameter pool: parameter maps kept in memory under a generated id. */
package com.runqian.report4.view;

import java.util.Hashtable;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ParamsPool {

	private static final Map<String, Hashtable> POOL = new ConcurrentHashMap<String, Hashtable>();

	/**
	 * A new id, not used yet.
	 */
	public static String createParamsId() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	public static void put(String id, Hashtable params) {
		if (id != null && params != null) {
			POOL.put(id, params);
		}
	}

	/**
	 * The map put under id, or null.
	 */
	public static Hashtable get(String id) {
		return id == null ? null : POOL.get(id);
	}
}
