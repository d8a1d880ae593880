/* Stand-in for the engine's private copy of the spreadsheet library's .xls workbook: hands on to Apache POI. */
package org.apache.poi2.hssf.usermodel;

import java.io.IOException;
import java.io.OutputStream;

public class HSSFWorkbook {

	private final org.apache.poi.hssf.usermodel.HSSFWorkbook book;

	public HSSFWorkbook(org.apache.poi.hssf.usermodel.HSSFWorkbook book) {
		this.book = book;
	}

	/**
	 * Writes the workbook as an .xls file; the stream stays open.
	 */
	public void write(OutputStream out) throws IOException {
		book.write(out);
	}
}
