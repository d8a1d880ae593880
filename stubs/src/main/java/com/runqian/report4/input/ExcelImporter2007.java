/* Stand-in for the reporting engine's Excel 2007 (.xlsx) importer: the sheets of a workbook as reports, read with Apache POI. */
package com.runqian.report4.input;

import com.runqian.report4.usermodel.IReport;

import java.io.IOException;
import java.io.InputStream;

public class ExcelImporter2007 {

	private final ExcelSheetReader reader;

	/**
	 * richText: not null reads text with bold, italic or underlined runs as HTML.
	 */
	public ExcelImporter2007(InputStream in, String richText) throws IOException {
		reader = new ExcelSheetReader(in);
		reader.setRichText(richText != null);
	}

	public String[] getSheetNames() {
		return reader.getSheetNames();
	}

	/**
	 * The sheet (0-based) as a report of text cells.
	 */
	public IReport getReport(int sheetIndex) {
		return reader.getReport(sheetIndex);
	}
}
