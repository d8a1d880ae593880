package com.fendavik.exception;

import com.ixrotor.common.log.GEZLoggerManager;

/**
 * Checked error of the platform's modules. It logs itself through GEZLoggerManager when built,
 * so an exception that is built but not thrown still leaves a log line.
 */
public class FendavikException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * @param module where the error happened; used as the log module
	 * @param level a GEZLoggerManager.LOGLEVEL_* value
	 * @param message what went wrong
	 * @param cause the underlying error, or null
	 * @param detail a short JSON detail such as {"id": 8}, or null
	 */
	public FendavikException(String module, String level, String message, Throwable cause, String detail) {
		super(message, cause);
		StringBuilder sb = new StringBuilder(String.valueOf(message));
		if (cause != null) {
			sb.append(" (").append(cause).append(')');
		}
		if (detail != null && detail.length() > 0 && !"{}".equals(detail)) {
			sb.append(' ').append(detail);
		}
		GEZLoggerManager.log(module, level, sb.toString());
	}
}
