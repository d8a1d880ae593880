/* Stand-in for the reporting engine's cell of a row of a calculated line report. */
package com.runqian.report4.model.engine2;

import com.runqian.report4.model.engine.ExtCell;

public class SrcCell {

	private final ExtCell cell;

	SrcCell(ExtCell cell) {
		this.cell = cell;
	}

	ExtCell getCell() {
		return cell;
	}
}
