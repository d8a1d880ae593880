/* Part of the reporting engine stand-in's report model (not an engine class of its own): the row header cell of a report row. */
package com.runqian.report4.model;

import com.runqian.report4.usermodel.IRowCell;

import java.io.Serializable;

public class RowCell implements IRowCell, Serializable {

	private static final long serialVersionUID = 1L;

	private byte rowType;
	private float rowHeight;
	private boolean rowVisible = true;

	public RowCell(float rowHeight) {
		this.rowHeight = rowHeight;
	}

	public RowCell copy() {
		RowCell c = new RowCell(rowHeight);
		c.rowType = rowType;
		c.rowVisible = rowVisible;
		return c;
	}

	/**
	 * -91 a data row, 0 any other row.
	 */
	public byte getRowType() {
		return rowType;
	}

	public void setRowType(byte rowType) {
		this.rowType = rowType;
	}

	public float getRowHeight() {
		return rowHeight;
	}

	public void setRowHeight(float height) {
		this.rowHeight = height;
	}

	public boolean getRowVisible() {
		return rowVisible;
	}

	public void setRowVisible(boolean visible) {
		this.rowVisible = visible;
	}
}
