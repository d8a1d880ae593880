/* Stand-in for the reporting engine's listener of a spreadsheet import into an input report. */
package com.runqian.report4.usermodel.input;

import com.runqian.report4.usermodel.IReport;

public interface IExcelListener {

	/**
	 * The calculated report being filled and the sheet read from the spreadsheet.
	 */
	void setReports(IReport report, IReport sheet);

	void process() throws Exception;
}
