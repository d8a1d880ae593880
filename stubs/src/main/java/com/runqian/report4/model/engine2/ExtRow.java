/* Stand-in for the reporting engine's row of a calculated line report. */
package com.runqian.report4.model.engine2;

import com.runqian.report4.model.engine.ExtCell;

public class ExtRow {

	private final RowReport report;
	private final int row;

	ExtRow(RowReport report, int row) {
		this.report = report;
		this.row = row;
	}

	/**
	 * The cell of the row in column col.
	 */
	public SrcCell getCell(short col) {
		return new SrcCell((ExtCell) report.getCell(row, col));
	}
}
