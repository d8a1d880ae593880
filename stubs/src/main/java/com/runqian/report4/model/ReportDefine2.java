/* Stand-in for the reporting engine's report definition built in code, of a given size. */
package com.runqian.report4.model;

public class ReportDefine2 extends ReportDefine {

	private static final long serialVersionUID = 1L;

	/**
	 * A report of rowCount rows and colCount columns of empty cells.
	 */
	public ReportDefine2(int rowCount, int colCount) {
		super(rowCount, colCount);
	}

	private ReportDefine2() {
	}

	protected ReportDefine newReport() {
		return new ReportDefine2();
	}
}
