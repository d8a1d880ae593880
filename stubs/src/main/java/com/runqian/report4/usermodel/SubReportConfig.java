/* Stand-in for the reporting engine's sub-report (or group item) reference: where its definition comes from. */
package com.runqian.report4.usermodel;

import java.io.Serializable;

/**
 * URL types: 0 a path under the report folder (Context.getMainDir()), 1 a local file path, 2 an
 * http URL, 3 the definition held here (getSubReportDefine).
 */
public class SubReportConfig implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final String url;
	private byte urlType;
	private IReport subReportDefine;

	/**
	 * Used by the report reader.
	 */
	public SubReportConfig(String name, String url, byte urlType) {
		this.name = name;
		this.url = url;
		this.urlType = urlType;
	}

	public String getName() {
		return name;
	}

	public String getURL() {
		return url;
	}

	public byte getURLType() {
		return urlType;
	}

	public void setURLType(byte urlType) {
		this.urlType = urlType;
	}

	public IReport getSubReportDefine() {
		return subReportDefine;
	}

	public void setSubReportDefine(IReport define) {
		this.subReportDefine = define;
	}
}
