/* Stand-in for the reporting engine's chart settings of a cell: chart type and, for a custom chart, its class and parameter. */
package com.runqian.report4.usermodel.graph;

import java.io.Serializable;

public class GraphProperty implements Serializable {

	private static final long serialVersionUID = 1L;

	private byte type;
	private String customClass = "";
	private String customParam = "";

	/**
	 * Chart type; -1 is a custom chart.
	 */
	public byte getType() {
		return type;
	}

	public void setType(byte type) {
		this.type = type;
	}

	/**
	 * The class (an ICustomGraphHtml) that draws a custom chart.
	 */
	public String getCustomClass() {
		return customClass;
	}

	public void setCustomClass(String customClass) {
		this.customClass = customClass;
	}

	/**
	 * The text handed to a custom chart's class.
	 */
	public String getCustomParam() {
		return customParam;
	}

	public void setCustomParam(String customParam) {
		this.customParam = customParam;
	}
}
