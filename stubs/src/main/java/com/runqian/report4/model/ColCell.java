/* Part of the reporting engine stand-in's report model (not an engine class of its own): the column header cell of a report column. */
package com.runqian.report4.model;

import com.runqian.report4.usermodel.IColCell;

import java.io.Serializable;

public class ColCell implements IColCell, Serializable {

	private static final long serialVersionUID = 1L;

	private float colWidth;
	private boolean colVisible = true;

	public ColCell(float colWidth) {
		this.colWidth = colWidth;
	}

	public ColCell copy() {
		ColCell c = new ColCell(colWidth);
		c.colVisible = colVisible;
		return c;
	}

	public float getColWidth() {
		return colWidth;
	}

	public void setColWidth(float width) {
		this.colWidth = width;
	}

	public boolean getColVisible() {
		return colVisible;
	}

	public void setColVisible(boolean visible) {
		this.colVisible = visible;
	}
}
