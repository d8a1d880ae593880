/* Stand-in for the reporting engine's string helper. */
package com.runqian.base4.util;

public class StringUtils {

	/**
	 * Replaces every occurrence of find (plain text, not a pattern); null or empty input is returned as is.
	 */
	public static String replace(String src, String find, String rep) {
		if (src == null || find == null || find.length() == 0) {
			return src;
		}
		return src.replace(find, rep == null ? "" : rep);
	}
}
