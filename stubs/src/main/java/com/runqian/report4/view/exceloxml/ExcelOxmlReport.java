/*
 * Stand-in for the reporting engine's Office Open XML (.xlsx) group writer, written with Apache
 * POI's streaming workbook: the sheets are made one by one (createGroupSheet), the rows still held
 * in memory are then put out (createGroupShareString), and toGroupWrite writes the file to the
 * stream given to setGroupStream.
 */
package com.runqian.report4.view.exceloxml;

import com.runqian.report4.usermodel.IReport;
import com.runqian.report4.view.excel.SheetWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class ExcelOxmlReport {

	private final SXSSFWorkbook book = new SXSSFWorkbook(null, 500, true, true);
	private final SheetWriter writer = new SheetWriter(book);
	private OutputStream groupStream;
	/** Sheet that one-sheet mode appends to, and its next free row. */
	private Sheet current;
	private int nextRow;

	/**
	 * Zoom of the sheets, in percent.
	 */
	public void setDispRatio(int ratio) {
		writer.setZoom(ratio);
	}

	/**
	 * On: text values starting with "=" are written as formulas.
	 */
	public void setFomulaExported(boolean exported) {
		writer.setFormulas(exported);
	}

	/**
	 * The stream toGroupWrite writes to.
	 */
	public void setGroupStream(OutputStream out) {
		this.groupStream = out;
	}

	/**
	 * Adds a sheet holding the report.
	 */
	public void createGroupSheet(IReport report, String sheetName) {
		current = writer.newSheet(sheetName);
		nextRow = writer.write(current, report, 0);
	}

	/**
	 * One-sheet mode: the first report starts the sheet, each next one goes below the previous.
	 */
	public void createGroupSheet(IReport report, String sheetName, boolean first, boolean last) {
		if (first || current == null) {
			current = writer.newSheet(sheetName);
			nextRow = 0;
		}
		nextRow = writer.write(current, report, nextRow);
		if (last) {
			flush();
		}
	}

	/**
	 * Puts out the rows of all sheets still held in memory.
	 */
	public void createGroupShareString() {
		flush();
	}

	/**
	 * Adds one page: on one sheet in one-sheet mode (the first page starts it), else on a sheet of
	 * its own; then puts out the rows held in memory.
	 */
	public void createGroupShareString(IReport page, boolean isFirstPage, boolean endPage, boolean isOneSheet) {
		if (isOneSheet) {
			createGroupSheet(page, null, isFirstPage, endPage);
		} else {
			createGroupSheet(page, null);
		}
		flush();
	}

	/**
	 * Writes the workbook to the group stream; the stream stays open.
	 */
	public void toGroupWrite() {
		try {
			saveTo(groupStream);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Adds a sheet holding the report.
	 */
	public void export(String sheetName, IReport report) {
		createGroupSheet(report, sheetName);
	}

	/**
	 * Writes the workbook; the stream stays open.
	 */
	public void saveTo(OutputStream out) throws IOException {
		try {
			book.write(out);
			out.flush();
		} finally {
			book.dispose();
		}
	}

	private void flush() {
		try {
			for (int i = 0; i < book.getNumberOfSheets(); i++) {
				((SXSSFSheet) book.getSheetAt(i)).flushRows();
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
