/* Stand-in for the reporting engine's style registry: the style (CSS) file of each style name a report may use. */
package com.runqian.report4.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StyleConfig {

	private static final StyleConfig INSTANCE = new StyleConfig();

	private final Map<String, String> styleFiles = new ConcurrentHashMap<String, String>();

	private StyleConfig() {
	}

	public static StyleConfig get() {
		return INSTANCE;
	}

	/**
	 * Registers the style file (a path) of a style name, replacing an earlier one.
	 */
	public void setStyleFile(String styleName, String path) {
		if (styleName != null && path != null) {
			styleFiles.put(styleName, path);
		}
	}
}
