/* Stand-in for the reporting engine's registered edit style: an edit style code above 20 declared by a report. */
package com.runqian.report4.usermodel.input;

import java.io.Serializable;

public class RegisteredEditStyle implements Serializable {

	private static final long serialVersionUID = 1L;

	private final byte code;

	/**
	 * Used by the report reader.
	 */
	public RegisteredEditStyle(byte code) {
		this.code = code;
	}

	/**
	 * Read by the registry.
	 */
	public byte getCode() {
		return code;
	}
}
