/* Stand-in for the reporting engine's Excel 97-2003 (.xls) writer: one sheet per export call, written with Apache POI. */
package com.runqian.report4.view.excel;

import com.runqian.report4.usermodel.IReport;
import com.runqian.report4.usermodel.PageBuilder;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;

public class ExcelReport {

	private final HSSFWorkbook book = new HSSFWorkbook();
	private final SheetWriter writer = new SheetWriter(book);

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

	public void export(IReport report) {
		export((String) null, report);
	}

	public void export(String sheetName, IReport report) {
		writer.write(writer.newSheet(sheetName), report, 0);
	}

	public void export(PageBuilder pages) {
		export((String) null, pages);
	}

	/**
	 * All pages on one sheet, each after the previous one with a page break between them.
	 */
	public void export(String sheetName, PageBuilder pages) {
		Sheet sheet = writer.newSheet(sheetName);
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
	 * Writes the workbook; the stream stays open.
	 */
	public void saveTo(OutputStream out) {
		try {
			book.write(out);
			out.flush();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * The workbook holding the sheets exported so far.
	 */
	public Object createWorkbook() {
		return new org.apache.poi2.hssf.usermodel.HSSFWorkbook(book);
	}
}
