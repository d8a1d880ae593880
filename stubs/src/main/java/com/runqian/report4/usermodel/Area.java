/* Stand-in for the reporting engine's cell area: first and last row and column, all inclusive and 1-based. */
package com.runqian.report4.usermodel;

import java.io.Serializable;

public class Area implements Serializable {

	private static final long serialVersionUID = 1L;

	private int beginRow;
	private short beginCol;
	private int endRow;
	private short endCol;

	public Area(int beginRow, short beginCol, int endRow, short endCol) {
		this.beginRow = beginRow;
		this.beginCol = beginCol;
		this.endRow = endRow;
		this.endCol = endCol;
	}

	public int getBeginRow() {
		return beginRow;
	}

	public short getBeginCol() {
		return beginCol;
	}

	public int getEndRow() {
		return endRow;
	}

	public void setEndRow(int endRow) {
		this.endRow = endRow;
	}

	public short getEndCol() {
		return endCol;
	}

	public void setEndCol(short endCol) {
		this.endCol = endCol;
	}
}
