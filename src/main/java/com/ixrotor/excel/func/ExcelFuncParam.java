/*
 * Holds one parameter of a spreadsheet function: its name, its description and a value string.
 */
package com.ixrotor.excel.func;

public class ExcelFuncParam {
	private String paramName;
	
	private String describe;
	
	/**
	 * Starts empty; the XML loader sets only the name and description, so loaded parameters keep
	 * "".
	 */
	private String paramValue = "";

	public String getParamName() {
		return paramName;
	}

	public void setParamName(String paramName) {
		this.paramName = paramName;
	}

	public String getDescribe() {
		return describe;
	}

	public void setDescribe(String describe) {
		this.describe = describe;
	}

	public String getParamValue() {
		return paramValue;
	}

	public void setParamValue(String paramValue) {
		this.paramValue = paramValue;
	}
}
