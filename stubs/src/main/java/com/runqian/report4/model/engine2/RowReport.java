/* Stand-in for the reporting engine's calculated line report (report type 1), addressed row by row. */
package com.runqian.report4.model.engine2;

import com.runqian.report4.model.ReportDefine;
import com.runqian.report4.model.engine.ExtCellSet;

public class RowReport extends ExtCellSet {

	private static final long serialVersionUID = 1L;

	public RowReport() {
	}

	protected ReportDefine newReport() {
		return new RowReport();
	}

	/**
	 * The row of that number (from 1).
	 */
	public ExtRow getExtRow(int row) {
		return new ExtRow(this, row);
	}

	/**
	 * Makes the given cell of the given row the one expressions are calculated for.
	 */
	public void setCurrent(ExtRow row, SrcCell cell) {
		setCurrent(cell.getCell());
	}
}
