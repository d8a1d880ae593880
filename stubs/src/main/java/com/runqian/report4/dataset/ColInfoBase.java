/* Stand-in for the reporting engine's description of a data set column: name, title and data type. */
package com.runqian.report4.dataset;

import java.io.Serializable;

public class ColInfoBase implements Serializable {

	private static final long serialVersionUID = 1L;

	private String colName;
	private String colTitle;
	private byte dataType;

	public String getColName() {
		return colName;
	}

	public void setColName(String colName) {
		this.colName = colName;
	}

	public String getColTitle() {
		return colTitle;
	}

	public void setColTitle(String colTitle) {
		this.colTitle = colTitle;
	}

	/**
	 * The data type code (see usermodel.Types); 0 when not given.
	 */
	public byte getDataType() {
		return dataType;
	}

	public void setDataType(byte dataType) {
		this.dataType = dataType;
	}
}
