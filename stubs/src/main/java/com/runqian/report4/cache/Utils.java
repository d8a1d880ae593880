/* Stand-in for the reporting engine's cache helpers. */
package com.runqian.report4.cache;

public class Utils {

	/**
	 * The id prefix of the cache manager that made a cache id: the text before its last "_"
	 * (cache ids are "<prefix>_<number>").
	 */
	public static String getIDPrefix(String cacheId) {
		int i = cacheId.lastIndexOf('_');
		return i < 0 ? cacheId : cacheId.substring(0, i);
	}
}
