/* Stand-in for the reporting engine's segment set: "name=value" segments of a delimited string, by name. */
package com.runqian.base4.util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class SegmentSet {

	private final Map<String, String> segs = new LinkedHashMap<String, String>();

	/**
	 * Splits s on delim (as ArgumentTokenizer does), each segment at its first '='. A segment with no
	 * '=' has the value "", empty segments are skipped; trim trims names and values.
	 */
	public SegmentSet(String s, boolean trim, char delim) {
		ArgumentTokenizer at = new ArgumentTokenizer(s, delim);
		while (at.hasMoreTokens()) {
			String seg = at.nextToken();
			if (trim) {
				seg = seg.trim();
			}
			if (seg.length() == 0) {
				continue;
			}
			int pos = seg.indexOf('=');
			String name = pos < 0 ? seg : seg.substring(0, pos);
			String value = pos < 0 ? "" : seg.substring(pos + 1);
			if (trim) {
				name = name.trim();
				value = value.trim();
			}
			segs.put(name, value);
		}
	}

	public Set<String> keySet() {
		return segs.keySet();
	}

	public String get(String name) {
		return segs.get(name);
	}
}
