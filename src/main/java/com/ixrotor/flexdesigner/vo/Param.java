package com.ixrotor.flexdesigner.vo;

/**
 * A named parameter value of a data set or common query; the type is the data type code, as text.
 */
public class Param {

	private String paramName;
	private String paramType;
	private String value;

	public String getParamName() {
		return paramName;
	}

	public void setParamName(String paramName) {
		this.paramName = paramName;
	}

	/**
	 * Sets the data type code (getDataType gives it back).
	 */
	public void setParamType(String paramType) {
		this.paramType = paramType;
	}

	/**
	 * The data type code set by setParamType.
	 */
	public String getDataType() {
		return paramType;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
