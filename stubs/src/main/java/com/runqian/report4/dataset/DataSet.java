/* Stand-in for the reporting engine's data set: an in-memory table of named, typed columns and rows of values. */
package com.runqian.report4.dataset;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Rows and columns are numbered from 1, except where said: getColNames, getColTitles and getColType
 * answer arrays indexed by column number (slot 0 unused, null or 0), getRowData(r) the row's own
 * array of values (index 0 for column 1), changes to which are changes to the data set;
 * getColInfo(i) and the root group's getRow(i) count from 0.
 */
public class DataSet implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private final List<ColInfoBase> cols;
	private final List<Row> rows;
	private transient Group rootGroup;

	public DataSet(String name) {
		this(0, 0, name);
	}

	/**
	 * An empty data set; rowCount and colCount are only the expected sizes (columns and rows are
	 * added with addCol/addColInfo and addRow).
	 */
	public DataSet(int rowCount, int colCount, String name) {
		this.name = name;
		cols = new ArrayList<ColInfoBase>(Math.max(colCount, 4));
		rows = new ArrayList<Row>(Math.max(rowCount, 10));
	}

	public String getDataSetName() {
		return name;
	}

	public void setDataSetName(String name) {
		this.name = name;
	}

	/**
	 * Adds a column of that name (its title too), of no given data type. Rows already there get a
	 * null value in it (and a new array of values).
	 */
	public void addCol(String colName) {
		ColInfoBase ci = new ColInfoBase();
		ci.setColName(colName);
		ci.setColTitle(colName);
		addColInfo(ci);
	}

	/**
	 * Adds a column as described by ci, which the data set keeps.
	 */
	public void addColInfo(ColInfoBase ci) {
		cols.add(ci);
		for (Row r : rows) {
			r.widen(cols.size());
		}
	}

	public int getColCount() {
		return cols.size();
	}

	/**
	 * The description of column i counted from 0, or null when there is none.
	 */
	public ColInfoBase getColInfo(int i) {
		return i >= 0 && i < cols.size() ? cols.get(i) : null;
	}

	/**
	 * Name of column c, or null for a number the data set has no column of.
	 */
	public String getColName(int c) {
		return c >= 1 && c <= cols.size() ? cols.get(c - 1).getColName() : null;
	}

	public String[] getColNames() {
		String[] names = new String[cols.size() + 1];
		for (int c = 1; c <= cols.size(); c++) {
			names[c] = cols.get(c - 1).getColName();
		}
		return names;
	}

	/**
	 * Number of the column of that name (the same spelling first, else the first whose name differs
	 * only in case), or 0.
	 */
	public int getColNo(String colName) {
		if (colName == null) {
			return 0;
		}
		for (int c = 1; c <= cols.size(); c++) {
			if (colName.equals(cols.get(c - 1).getColName())) {
				return c;
			}
		}
		for (int c = 1; c <= cols.size(); c++) {
			if (colName.equalsIgnoreCase(cols.get(c - 1).getColName())) {
				return c;
			}
		}
		return 0;
	}

	public String[] getColTitles() {
		String[] titles = new String[cols.size() + 1];
		for (int c = 1; c <= cols.size(); c++) {
			titles[c] = cols.get(c - 1).getColTitle();
		}
		return titles;
	}

	/**
	 * Sets the titles from an array like getColTitles answers; slots past the columns are ignored.
	 */
	public void setColTitles(String[] titles) {
		for (int c = 1; titles != null && c < titles.length && c <= cols.size(); c++) {
			cols.get(c - 1).setColTitle(titles[c]);
		}
	}

	/**
	 * The data type codes (see usermodel.Types) by column number.
	 */
	public int[] getColType() {
		int[] types = new int[cols.size() + 1];
		for (int c = 1; c <= cols.size(); c++) {
			types[c] = cols.get(c - 1).getDataType();
		}
		return types;
	}

	/**
	 * Sets the data types from an array like getColType answers; slots past the columns are ignored.
	 */
	public void setColType(int[] types) {
		for (int c = 1; types != null && c < types.length && c <= cols.size(); c++) {
			cols.get(c - 1).setDataType((byte) types[c]);
		}
	}

	/**
	 * Adds a row of null values at the end and answers it.
	 */
	public Row addRow() {
		Row r = new Row(this, rows.size() + 1, cols.size());
		rows.add(r);
		return r;
	}

	/**
	 * Adds a row of null values at the end (its number is getRowCount()).
	 */
	public void addRowData() {
		addRow();
	}

	public int getRowCount() {
		return rows.size();
	}

	/**
	 * Row r's own array of values: index 0 holds column 1.
	 */
	public Object[] getRowData(int r) {
		return rows.get(r - 1).values();
	}

	/**
	 * The value at row r, column c; null for a column number the data set has no column of.
	 */
	public Object getData(int r, int c) {
		return rows.get(r - 1).getData(c);
	}

	public void setData(int r, int c, Object value) {
		rows.get(r - 1).setData(c, value);
	}

	/**
	 * The group of all the rows, in order.
	 */
	public Group getRootGroup() {
		if (rootGroup == null) {
			rootGroup = new Group(rows);
		}
		return rootGroup;
	}
}
