/* Stand-in for the reporting engine's built-in data set definition: the columns and rows are held in the config itself. */
package com.runqian.report4.usermodel;

import com.runqian.report4.dataset.BuiltinDataSetFactory;

/**
 * The arrays are 0-based: column i has name colNames[i], title colTitles[i] and data type
 * colTypes[i] (Types); values[r][i] is the text of row r's value of column i, turned into the
 * column's data type when the data set is made.
 */
public class BuiltinDataSetConfig extends DataSetConfig {

	private static final long serialVersionUID = 1L;

	private String[] colNames;
	private String[] colTitles;
	private byte[] colTypes;
	private String[][] values;
	private boolean cacheData;

	public BuiltinDataSetConfig() {
		setFactoryClass(BuiltinDataSetFactory.class.getName());
	}

	public String[] getColNames() {
		return colNames;
	}

	public void setColNames(String[] colNames) {
		this.colNames = colNames;
	}

	public String[] getColTitles() {
		return colTitles;
	}

	public void setColTitles(String[] colTitles) {
		this.colTitles = colTitles;
	}

	public byte[] getColTypes() {
		return colTypes;
	}

	public void setColTypes(byte[] colTypes) {
		this.colTypes = colTypes;
	}

	public String[][] getValues() {
		return values;
	}

	public void setValues(String[][] values) {
		this.values = values;
	}

	/**
	 * Whether the values are kept in the config (they always are in the stand-in; the flag is kept).
	 */
	public void setCacheData(boolean cacheData) {
		this.cacheData = cacheData;
	}
}
