/*
 * Part of the reporting engine stand-in's Excel importers (not an engine class of its own): reads
 * the sheets of an .xls or .xlsx workbook with Apache POI into reports of text cells (the text
 * each cell shows in Excel, formulas calculated), with merged areas, column widths and row heights.
 */
package com.runqian.report4.input;

import com.runqian.report4.model.ReportDefine2;
import com.runqian.report4.usermodel.Area;
import com.runqian.report4.usermodel.INormalCell;
import com.runqian.report4.usermodel.IReport;

import java.io.IOException;
import java.io.InputStream;

import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;

public class ExcelSheetReader {

	private final Workbook book;
	private final DataFormatter formatter = new DataFormatter();
	private final FormulaEvaluator evaluator;
	private boolean richText;

	public ExcelSheetReader(InputStream in) throws IOException {
		book = WorkbookFactory.create(in);
		evaluator = book.getCreationHelper().createFormulaEvaluator();
	}

	/**
	 * On: text with bold, italic or underlined runs is read as HTML (b, i, u tags).
	 */
	public void setRichText(boolean richText) {
		this.richText = richText;
	}

	public String[] getSheetNames() {
		String[] names = new String[book.getNumberOfSheets()];
		for (int i = 0; i < names.length; i++) {
			names[i] = book.getSheetName(i);
		}
		return names;
	}

	/**
	 * The sheet as a report of at least one row and column; every value is a string ("" for an
	 * empty cell).
	 */
	public IReport getReport(int sheetIndex) {
		Sheet sheet = book.getSheetAt(sheetIndex);
		int rows = Math.max(sheet.getLastRowNum() + 1, 1);
		int cols = 1;
		for (Row row : sheet) {
			cols = Math.max(cols, row.getLastCellNum());
		}
		for (CellRangeAddress m : sheet.getMergedRegions()) {
			rows = Math.max(rows, m.getLastRow() + 1);
			cols = Math.max(cols, m.getLastColumn() + 1);
		}
		ReportDefine2 rd = new ReportDefine2(rows, cols);
		for (int c = 0; c < cols; c++) {
			rd.getColCell((short) (c + 1)).setColWidth(Math.round(sheet.getColumnWidthInPixels(c)));
		}
		for (int r = 0; r < rows; r++) {
			Row row = sheet.getRow(r);
			float h = row == null ? sheet.getDefaultRowHeightInPoints() : row.getHeightInPoints();
			rd.getRowCell(r + 1).setRowHeight(Math.round(h * 4f / 3f));
			for (int c = 0; c < cols; c++) {
				Cell cell = row == null ? null : row.getCell(c);
				rd.getCell(r + 1, (short) (c + 1)).setValue(text(cell));
			}
		}
		for (CellRangeAddress m : sheet.getMergedRegions()) {
			Area area = new Area(m.getFirstRow() + 1, (short) (m.getFirstColumn() + 1), m.getLastRow() + 1,
					(short) (m.getLastColumn() + 1));
			for (int r = m.getFirstRow(); r <= m.getLastRow(); r++) {
				for (int c = m.getFirstColumn(); c <= m.getLastColumn(); c++) {
					INormalCell nc = rd.getCell(r + 1, (short) (c + 1));
					nc.setMergedArea(area);
				}
			}
		}
		return rd;
	}

	private String text(Cell cell) {
		if (cell == null) {
			return "";
		}
		if (richText && cell.getCellType() == CellType.STRING) {
			return html(cell.getRichStringCellValue());
		}
		return formatter.formatCellValue(cell, evaluator);
	}

	/** The text with its bold, italic and underlined runs marked as HTML. */
	private String html(RichTextString rts) {
		String s = rts.getString();
		int runs = rts.numFormattingRuns();
		if (runs == 0) {
			return escape(s);
		}
		StringBuilder sb = new StringBuilder();
		int first = rts.getIndexOfFormattingRun(0);
		sb.append(escape(s.substring(0, Math.max(first, 0))));
		for (int i = 0; i < runs; i++) {
			int start = rts.getIndexOfFormattingRun(i);
			int end = i + 1 < runs ? rts.getIndexOfFormattingRun(i + 1) : s.length();
			Font font = runFont(rts, i);
			String part = escape(s.substring(start, end));
			if (font != null && font.getBold()) {
				part = "<b>" + part + "</b>";
			}
			if (font != null && font.getItalic()) {
				part = "<i>" + part + "</i>";
			}
			if (font != null && font.getUnderline() != Font.U_NONE) {
				part = "<u>" + part + "</u>";
			}
			sb.append(part);
		}
		return sb.toString();
	}

	private Font runFont(RichTextString rts, int run) {
		if (rts instanceof XSSFRichTextString) {
			return ((XSSFRichTextString) rts).getFontOfFormattingRun(run);
		}
		if (rts instanceof HSSFRichTextString && book instanceof HSSFWorkbook) {
			short idx = ((HSSFRichTextString) rts).getFontOfFormattingRun(run);
			return book.getFontAt(idx);
		}
		return null;
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
