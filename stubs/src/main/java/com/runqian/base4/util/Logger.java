/* Stand-in for the reporting engine's logger: static calls handed on to java.util.logging. */
package com.runqian.base4.util;

import java.util.logging.Level;

public class Logger {

	private static final java.util.logging.Logger LOG = java.util.logging.Logger.getLogger("report");

	public static void debug(Object msg) {
		LOG.fine(String.valueOf(msg));
	}

	public static void debug(Object msg, Throwable t) {
		LOG.log(Level.FINE, String.valueOf(msg), t);
	}

	public static void info(Object msg) {
		LOG.info(String.valueOf(msg));
	}

	public static void error(Object msg) {
		LOG.severe(String.valueOf(msg));
	}
}
