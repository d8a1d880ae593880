/* Stand-in for the reporting engine's unchecked error. */
package com.runqian.base4.util;

public class ReportError extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ReportError(String message) {
		super(message);
	}
}
