package com.ixrotor.common.log;

/**
 * Plain logger: writes through GEZLoggerManager under the module "SYS" (INFO and above unless
 * that module is given another level).
 */
public class Logger {

	private static final String MODULE = "SYS";

	public static void debug(Object msg) {
		GEZLoggerManager.log(MODULE, GEZLoggerManager.LOGLEVEL_DEBUG, String.valueOf(msg));
	}

	public static void info(Object msg) {
		GEZLoggerManager.log(MODULE, GEZLoggerManager.LOGLEVEL_INFO, String.valueOf(msg));
	}

	public static void warn(Object msg) {
		GEZLoggerManager.log(MODULE, GEZLoggerManager.LOGLEVEL_WARNING, String.valueOf(msg));
	}

	public static void error(Object msg) {
		GEZLoggerManager.log(MODULE, GEZLoggerManager.LOGLEVEL_ERROR, String.valueOf(msg));
	}
}
