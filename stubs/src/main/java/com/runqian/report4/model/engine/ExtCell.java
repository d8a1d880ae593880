/* Stand-in for the reporting engine's cell of a calculated report, knowing its place in the report. */
package com.runqian.report4.model.engine;

import com.runqian.report4.model.NormalCell;

public class ExtCell extends NormalCell {

	private static final long serialVersionUID = 1L;

	private int row;
	private short col;

	public ExtCell() {
	}

	public void setRow(int row) {
		this.row = row;
	}

	public short getCol() {
		return col;
	}

	public void setCol(short col) {
		this.col = col;
	}
}
