/* Stand-in for the chart engine's logger: static calls handed on to java.util.logging. */
package com.raq.common;

public class Logger {

	private static final java.util.logging.Logger LOG = java.util.logging.Logger.getLogger("chart");

	public static void info(Object msg) {
		LOG.info(String.valueOf(msg));
	}

	public static void error(Object msg) {
		LOG.severe(String.valueOf(msg));
	}
}
