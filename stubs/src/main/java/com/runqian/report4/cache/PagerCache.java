/* Stand-in for the reporting engine's paging cache: the pages of a calculated report for one set of paging settings. */
package com.runqian.report4.cache;

import com.runqian.report4.usermodel.IReport;
import com.runqian.report4.usermodel.PageBuilder;
import com.runqian.report4.usermodel.PagerInfo;

public class PagerCache {

	private final IReport report;
	private final PagerInfo pagerInfo;
	private PageBuilder pageBuilder;

	PagerCache(IReport report, PagerInfo pagerInfo) {
		this.report = report;
		this.pagerInfo = pagerInfo;
	}

	public PagerInfo getPagerInfo() {
		return pagerInfo;
	}

	/**
	 * The page builder of the report, made once.
	 */
	public synchronized PageBuilder getPageBuilder() {
		if (pageBuilder == null) {
			pageBuilder = new PageBuilder(report, pagerInfo);
		}
		return pageBuilder;
	}
}
