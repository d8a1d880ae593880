/* Stand-in for the reporting engine's second HTML writer: the same table as HtmlReport, with the editor option of the newer input scripts. */
package com.runqian.report4.view.html;

import com.runqian.report4.usermodel.IReport;

import javax.servlet.http.HttpServletRequest;

public class HtmlReport5 extends HtmlReport {

	private final String autoHideEditor;

	public HtmlReport5(IReport report, String name, String contextPath, HttpServletRequest request, boolean input) {
		this(report, name, contextPath, request, input, "true");
	}

	/**
	 * autoHideEditor: "true" hides a cell's editor when it loses focus (written as the table's autoHideEditor).
	 */
	public HtmlReport5(IReport report, String name, String contextPath, HttpServletRequest request, boolean input,
			String autoHideEditor) {
		super(report, name, contextPath, request, input);
		this.autoHideEditor = autoHideEditor;
	}

	protected String tableAttributes() {
		return autoHideEditor == null ? "" : " autoHideEditor=\"" + escape(autoHideEditor) + "\"";
	}
}
