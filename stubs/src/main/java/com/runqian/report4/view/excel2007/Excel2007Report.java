/* Stand-in for the reporting engine's Excel 2007 (.xlsx) writer: one sheet per export call, written with Apache POI. */
package com.runqian.report4.view.excel2007;

import com.runqian.report4.usermodel.IReport;
import com.runqian.report4.view.excel.SheetWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;

import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class Excel2007Report {

	private final SXSSFWorkbook book = new SXSSFWorkbook(500);
	private final SheetWriter writer = new SheetWriter(book);

	/**
	 * On: text values starting with "=" are written as formulas.
	 */
	public void setFomulaExported(boolean exported) {
		writer.setFormulas(exported);
	}

	public void export(String sheetName, IReport report) {
		writer.write(writer.newSheet(sheetName), report, 0);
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
		} finally {
			book.dispose();
		}
	}
}
