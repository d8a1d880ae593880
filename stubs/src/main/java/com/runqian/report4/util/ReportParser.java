/* Stand-in for the reporting engine's report reader helper: visibility, sizes, merges and the data rows of a calculated report. */
package com.runqian.report4.util;

import com.runqian.report4.usermodel.Area;
import com.runqian.report4.usermodel.IColCell;
import com.runqian.report4.usermodel.INormalCell;
import com.runqian.report4.usermodel.IReport;
import com.runqian.report4.usermodel.IRowCell;
import com.runqian.report4.view.CellGrid;

public class ReportParser {

	private final IReport report;

	public ReportParser(IReport report) {
		this.report = report;
	}

	public short getColCount() {
		return report.getColCount();
	}

	public float getColWidth(short col) {
		IColCell cc = report.getColCell(col);
		return cc == null ? 0f : CellGrid.pixels(report, cc.getColWidth());
	}

	public boolean isRowVisible(int row) {
		IRowCell rc = report.getRowCell(row);
		return rc != null && rc.getRowVisible();
	}

	public boolean isColVisible(short col) {
		IColCell cc = report.getColCell(col);
		return cc != null && cc.getColVisible();
	}

	/**
	 * Sum of the heights of the visible rows.
	 */
	public float getReportHeight() {
		float h = 0f;
		for (int r = 1; r <= report.getRowCount(); r++) {
			if (isRowVisible(r)) {
				h += CellGrid.pixels(report, report.getRowCell(r).getRowHeight());
			}
		}
		return h;
	}

	/**
	 * Sum of the widths of the visible columns.
	 */
	public float getReportWidth() {
		float w = 0f;
		for (short c = 1; c <= report.getColCount(); c++) {
			if (isColVisible(c)) {
				w += getColWidth(c);
			}
		}
		return w;
	}

	public INormalCell getCell(int row, short col) {
		return report.getCell(row, col);
	}

	/**
	 * Whether the cell lies in a merged area of more than one cell.
	 */
	public boolean isMerged(int row, short col) {
		INormalCell cell = report.getCell(row, col);
		return cell != null && cell.isMerged();
	}

	/**
	 * The merged area of the cell, or null.
	 */
	public Area getMergedArea(int row, short col) {
		INormalCell cell = report.getCell(row, col);
		return cell == null ? null : cell.getMergedArea();
	}

	/**
	 * Whether the cell is the first of its merged area: the top left cell, or with visibleOnly the
	 * first cell of the area in a visible row and column.
	 */
	public boolean isMergedFirstCell(int row, short col, boolean visibleOnly) {
		Area a = getMergedArea(row, col);
		if (a == null) {
			return false;
		}
		if (!visibleOnly) {
			return row == a.getBeginRow() && col == a.getBeginCol();
		}
		for (int r = a.getBeginRow(); r <= a.getEndRow(); r++) {
			if (!isRowVisible(r)) {
				continue;
			}
			for (short c = a.getBeginCol(); c <= a.getEndCol(); c++) {
				if (isColVisible(c)) {
					return r == row && c == col;
				}
			}
		}
		return false;
	}

	/**
	 * The rows from the first to the last data row (row type -91), all columns; the whole report
	 * when it has no data row.
	 */
	public Area getDataField() {
		int first = 0;
		int last = 0;
		for (int r = 1; r <= report.getRowCount(); r++) {
			IRowCell rc = report.getRowCell(r);
			if (rc != null && rc.getRowType() == -91) {
				if (first == 0) {
					first = r;
				}
				last = r;
			}
		}
		if (first == 0) {
			first = 1;
			last = report.getRowCount();
		}
		return new Area(first, (short) 1, last, report.getColCount());
	}
}
