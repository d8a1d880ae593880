/* Stand-in for the reporting engine's calculation listener, told before and after a report is calculated. */
package com.runqian.report4.usermodel;

import com.runqian.report4.model.ReportDefine;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface ICalculateListener {

	void setContext(Context ctx, HttpServletRequest request, HttpServletResponse response);

	void setReport(ReportDefine report);

	void beforeCalculate() throws Exception;

	void afterCalculate() throws Exception;
}
