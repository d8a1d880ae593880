/*
 * Part of the reporting engine stand-in's writers (not an engine class of its own): reads the
 * computed cells of a report in the form the HTML, Excel, Word, PDF, text and flash writers use.
 * Only visible rows and columns count; a merged area is written once, at its first cell.
 */
package com.runqian.report4.view;

import com.runqian.report4.control.ControlUtils;
import com.runqian.report4.model.ReportDefine;
import com.runqian.report4.usermodel.Area;
import com.runqian.report4.usermodel.IColCell;
import com.runqian.report4.usermodel.INormalCell;
import com.runqian.report4.usermodel.IReport;
import com.runqian.report4.usermodel.IRowCell;

import java.util.ArrayList;
import java.util.List;

public class CellGrid {

	/** Sizes used where the report gives none, in pixels. */
	public static final float DEFAULT_COL_WIDTH = 80f;
	public static final float DEFAULT_ROW_HEIGHT = 25f;

	private final IReport report;
	private final int[] rows;
	private final short[] cols;

	public CellGrid(IReport report) {
		this.report = report;
		List<Integer> r = new ArrayList<Integer>();
		for (int i = 1; i <= report.getRowCount(); i++) {
			IRowCell rc = report.getRowCell(i);
			if (rc == null || rc.getRowVisible()) {
				r.add(Integer.valueOf(i));
			}
		}
		List<Short> c = new ArrayList<Short>();
		for (short j = 1; j <= report.getColCount(); j++) {
			IColCell cc = report.getColCell(j);
			if (cc == null || cc.getColVisible()) {
				c.add(Short.valueOf(j));
			}
		}
		rows = new int[r.size()];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = r.get(i).intValue();
		}
		cols = new short[c.size()];
		for (int i = 0; i < cols.length; i++) {
			cols[i] = c.get(i).shortValue();
		}
	}

	public IReport getReport() {
		return report;
	}

	/** Report row numbers of the visible rows, in order. */
	public int[] getRows() {
		return rows;
	}

	/** Report column numbers of the visible columns, in order. */
	public short[] getCols() {
		return cols;
	}

	public INormalCell getCell(int row, short col) {
		return report.getCell(row, col);
	}

	public Object getValue(int row, short col) {
		INormalCell cell = report.getCell(row, col);
		return cell == null ? null : cell.getValue();
	}

	/** The text the cell shows; "" for none. */
	public String getText(int row, short col) {
		INormalCell cell = report.getCell(row, col);
		if (cell == null || cell.getValue() instanceof byte[]) {
			return "";
		}
		String s = ControlUtils.getCellText(report, row, col, false);
		return s == null ? "" : s;
	}

	/**
	 * True for a cell below the first cell of a merged area, in the area's first column (the
	 * cells writers without row spans mark as continuing the area).
	 */
	public boolean isVerticalCover(int row, short col) {
		Area a = area(row, col);
		return a != null && a.getBeginRow() != row && a.getBeginCol() == col;
	}

	/** True for a cell inside a merged area other than the area's first cell. */
	public boolean isCovered(int row, short col) {
		Area a = area(row, col);
		return a != null && (a.getBeginRow() != row || a.getBeginCol() != col);
	}

	/** Number of visible rows the cell spans (1 when not merged). */
	public int getRowSpan(int row, short col) {
		Area a = area(row, col);
		if (a == null) {
			return 1;
		}
		int n = 0;
		for (int i = 0; i < rows.length; i++) {
			if (rows[i] >= a.getBeginRow() && rows[i] <= a.getEndRow()) {
				n++;
			}
		}
		return Math.max(n, 1);
	}

	/** Number of visible columns the cell spans (1 when not merged). */
	public int getColSpan(int row, short col) {
		Area a = area(row, col);
		if (a == null) {
			return 1;
		}
		int n = 0;
		for (int i = 0; i < cols.length; i++) {
			if (cols[i] >= a.getBeginCol() && cols[i] <= a.getEndCol()) {
				n++;
			}
		}
		return Math.max(n, 1);
	}

	/** Column width in pixels. */
	public float getColWidth(short col) {
		IColCell cc = report.getColCell(col);
		float w = cc == null ? 0 : pixels(report, cc.getColWidth());
		return w > 0 ? w : DEFAULT_COL_WIDTH;
	}

	/** Row height in pixels. */
	public float getRowHeight(int row) {
		IRowCell rc = report.getRowCell(row);
		float h = rc == null ? 0 : pixels(report, rc.getRowHeight());
		return h > 0 ? h : DEFAULT_ROW_HEIGHT;
	}

	/**
	 * A size of the report in pixels: the report's unit 0 is pixels, any other millimetres at 72
	 * pixels an inch (the size x 720 / 254).
	 */
	public static float pixels(IReport report, float size) {
		return report instanceof ReportDefine && ((ReportDefine) report).getUnit() != 0 ? size * 720 / 254 : size;
	}

	/** CSS horizontal alignment of the cell's code (-48 left, -47 center, -46 right), or null. */
	public static String hAlign(INormalCell cell) {
		switch (cell.getHAlign()) {
		case -48: return "left";
		case -47: return "center";
		case -46: return "right";
		default: return null;
		}
	}

	/** CSS vertical alignment of the cell's code (-32 top, -31 middle, -30 bottom), or null. */
	public static String vAlign(INormalCell cell) {
		switch (cell.getVAlign()) {
		case -32: return "top";
		case -31: return "middle";
		case -30: return "bottom";
		default: return null;
		}
	}

	private Area area(int row, short col) {
		INormalCell cell = report.getCell(row, col);
		return cell == null ? null : cell.getMergedArea();
	}
}
