/* Stand-in for the reporting engine's configuration manager: makes sure the engine's temporary folder exists. */
package com.runqian.report4.view;

import java.io.File;

public class ReportConfigManagerImpl {

	private static ReportConfigManagerImpl instance;

	private ReportConfigManagerImpl() {
		new File(ReportServlet.tempDir).mkdirs();
	}

	public static synchronized ReportConfigManagerImpl getInstance() {
		if (instance == null) {
			instance = new ReportConfigManagerImpl();
		}
		return instance;
	}
}
