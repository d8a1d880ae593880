/* Stand-in for the reporting engine's text writer: the shown text of the computed cells, a line per row. */
package com.runqian.report4.view.text;

import com.runqian.report4.usermodel.IReport;
import com.runqian.report4.view.CellGrid;

public class TextFile {

	private final IReport report;
	private final String separator;
	private final String lineBreak;

	/**
	 * separator goes between the cells of a row, lineBreak after each row.
	 */
	public TextFile(IReport report, String separator, String lineBreak) {
		this.report = report;
		this.separator = separator == null ? "\t" : separator;
		this.lineBreak = lineBreak == null ? "\r\n" : lineBreak;
	}

	/**
	 * The visible rows and columns; a cell covered by a merged area is empty.
	 */
	public String toString() {
		CellGrid grid = new CellGrid(report);
		int[] rows = grid.getRows();
		short[] cols = grid.getCols();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < rows.length; i++) {
			for (int j = 0; j < cols.length; j++) {
				if (j > 0) {
					sb.append(separator);
				}
				if (!grid.isCovered(rows[i], cols[j])) {
					sb.append(grid.getText(rows[i], cols[j]));
				}
			}
			sb.append(lineBreak);
		}
		return sb.toString();
	}
}
