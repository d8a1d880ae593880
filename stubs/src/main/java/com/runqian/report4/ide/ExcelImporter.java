/* Stand-in for the reporting engine's Excel 97-2003 (.xls) importer: the sheets of a workbook as reports, read with Apache POI. */
package com.runqian.report4.ide;

import com.runqian.report4.input.ExcelSheetReader;
import com.runqian.report4.usermodel.IReport;

import java.io.IOException;
import java.io.InputStream;

public class ExcelImporter {

	private final ExcelSheetReader reader;

	public ExcelImporter(InputStream in) throws IOException {
		reader = new ExcelSheetReader(in);
	}

	/**
	 * On: text with bold, italic or underlined runs is read as HTML.
	 */
	public void setExportRichText(boolean richText) {
		reader.setRichText(richText);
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
