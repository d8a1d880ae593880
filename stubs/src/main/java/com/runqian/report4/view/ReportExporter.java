/*
 * Stand-in for the reporting engine's report exporter. The types its callers use all write an
 * Excel .xlsx workbook (with Apache POI): 21-23 Excel 2007, 24-26 Office Open XML; 22 and 25 put
 * each page of a report after the previous one with a page break, 23 and 26 write text values
 * starting with "=" as formulas.
 */
package com.runqian.report4.view;

import com.runqian.report4.usermodel.IReport;
import com.runqian.report4.usermodel.PageBuilder;
import com.runqian.report4.view.excel.SheetWriter;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class ReportExporter {

	private final OutputStream out;
	private final byte type;
	private final SXSSFWorkbook book = new SXSSFWorkbook(500);
	private final SheetWriter writer = new SheetWriter(book);

	public ReportExporter(OutputStream out, byte type) {
		if (type < 21 || type > 26) {
			throw new IllegalArgumentException("export type " + type);
		}
		this.out = out;
		this.type = type;
		writer.setFormulas(type == 23 || type == 26);
	}

	/**
	 * Adds a sheet holding the report (paged types: page after page).
	 */
	public void addSheet(IReport report, String sheetName) {
		Sheet sheet = writer.newSheet(sheetName);
		if (type != 22 && type != 25) {
			writer.write(sheet, report, 0);
			return;
		}
		PageBuilder pages = new PageBuilder(report);
		int next = 0;
		int count = pages.getPageCount();
		for (int i = 1; i <= count; i++) {
			next = writer.write(sheet, pages.getPage(i), next);
			if (i < count && next > 0) {
				sheet.setRowBreak(next - 1);
			}
		}
	}

	/**
	 * Writes the workbook to the stream; the stream stays open.
	 */
	public void save() throws IOException {
		try {
			book.write(out);
			out.flush();
		} finally {
			book.dispose();
		}
	}
}
