package com.ixrotor.common.log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Module logger. Each module (e.g. "SR") has a level, set by addLogOutput; a message under the
 * module's level is dropped. A module without an output logs at INFO and above. Lines go to
 * System.out, WARNING and ERROR lines to System.err.
 */
public class GEZLoggerManager {

	public static final String LOGLEVEL_DEBUG = "DEBUG";
	public static final String LOGLEVEL_INFO = "INFO";
	public static final String LOGLEVEL_WARNING = "WARNING";
	public static final String LOGLEVEL_ERROR = "ERROR";

	/** Levels in rising order. */
	private static final String[] LEVELS = { LOGLEVEL_DEBUG, LOGLEVEL_INFO, LOGLEVEL_WARNING, LOGLEVEL_ERROR };

	private static final int DEFAULT_LEVEL = 1;

	/** module -> its output */
	private static final Map<String, Output> outputs = new ConcurrentHashMap<String, Output>();

	private static class Output {
		final String name;
		final int level;

		Output(String name, int level) {
			this.name = name;
			this.level = level;
		}
	}

	/**
	 * Gives a module its output: lines are tagged with outputName, and only messages at level or
	 * above are written. Only the console is supported: folder must be empty.
	 * @param module module name
	 * @param folder folder of a log file; must be empty
	 * @param outputName tag written on each line
	 * @param level DEBUG, INFO, WARNING (or WARN) or ERROR, in any case
	 * @param append kept for the callers; there is no file to append to
	 */
	public static void addLogOutput(String module, String folder, String outputName, String level, boolean append) {
		if (folder != null && folder.length() > 0) {
			throw new IllegalArgumentException("log files are not supported: " + folder);
		}
		int lvl = levelIndex(level);
		if (lvl < 0) {
			throw new IllegalArgumentException("unknown log level: " + level);
		}
		outputs.put(key(module), new Output(outputName == null || outputName.length() == 0 ? key(module) : outputName, lvl));
	}

	/**
	 * Removes the module's output; the module falls back to INFO.
	 */
	public static void removeLogOutput(String module) {
		outputs.remove(key(module));
	}

	/**
	 * Writes msg if level is not under the module's level. An unknown level is always written.
	 */
	public static void log(String module, String level, String msg) {
		Output out = outputs.get(key(module));
		int min = out == null ? DEFAULT_LEVEL : out.level;
		int lvl = levelIndex(level);
		if (lvl >= 0 && lvl < min) {
			return;
		}
		String tag = out == null ? key(module) : out.name;
		String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())
				+ " [" + tag + "][" + level + "] " + msg;
		if (lvl >= 2 || lvl < 0) {
			System.err.println(line);
		} else {
			System.out.println(line);
		}
	}

	/**
	 * Logs msg followed by the given values, e.g. a method's arguments or its result.
	 */
	public static void logEnterMethod(String module, String level, String msg, Object... args) {
		StringBuilder sb = new StringBuilder(String.valueOf(msg));
		if (args != null && args.length > 0) {
			sb.append(" [");
			for (int i = 0; i < args.length; i++) {
				if (i > 0) {
					sb.append(", ");
				}
				sb.append(String.valueOf(args[i]));
			}
			sb.append(']');
		}
		log(module, level, sb.toString());
	}

	private static String key(String module) {
		return module == null ? "" : module;
	}

	/** Index in LEVELS, or -1. */
	private static int levelIndex(String level) {
		if (level == null) {
			return -1;
		}
		String l = level.trim().toUpperCase();
		if ("WARN".equals(l)) {
			l = LOGLEVEL_WARNING;
		}
		for (int i = 0; i < LEVELS.length; i++) {
			if (LEVELS[i].equals(l)) {
				return i;
			}
		}
		return -1;
	}
}
