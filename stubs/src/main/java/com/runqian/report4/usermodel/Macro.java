/* Stand-in for the reporting engine's report macro definition: a named text put into SQL and expressions. */
package com.runqian.report4.usermodel;

import java.io.Serializable;

/**
 * Macro type 0: a value given from outside, the value here being its default; macro type 1: an
 * expression, the value here being its text, calculated before the report.
 */
public class Macro implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String macroName;
	private final String description;
	private final byte type;
	private final String macroValue;

	Macro(String macroName, String description, byte type, String macroValue) {
		this.macroName = macroName;
		this.description = description;
		this.type = type;
		this.macroValue = macroValue;
	}

	public String getMacroName() {
		return macroName;
	}

	public String getDescription() {
		return description;
	}

	public byte getType() {
		return type;
	}

	public String getMacroValue() {
		return macroValue;
	}
}
