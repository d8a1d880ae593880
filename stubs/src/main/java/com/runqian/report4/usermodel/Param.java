/* Stand-in for the reporting engine's report parameter definition. */
package com.runqian.report4.usermodel;

import java.io.Serializable;

/**
 * Param type 0: a value given from outside, the value here being its default; param type 1: an
 * expression, the value here being its text, calculated before the report. The data type is one of
 * the Types codes.
 */
public class Param implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String paramName;
	private final String description;
	private final byte paramType;
	private final byte dataType;
	private String value;

	Param(String paramName, String description, byte paramType, byte dataType, String value) {
		this.paramName = paramName;
		this.description = description;
		this.paramType = paramType;
		this.dataType = dataType;
		this.value = value;
	}

	public String getParamName() {
		return paramName;
	}

	public String getDescription() {
		return description;
	}

	public byte getParamType() {
		return paramType;
	}

	public byte getDataType() {
		return dataType;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
