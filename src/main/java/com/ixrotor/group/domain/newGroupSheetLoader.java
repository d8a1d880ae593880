package com.ixrotor.group.domain;

import com.runqian.report4.cache.IReportLoader;
import com.runqian.report4.usermodel.IReport;

/**
 * Hands a definition already in memory (a sheet of a report group) to the report cache.
 */
public class newGroupSheetLoader implements IReportLoader {

	private final IReport define;

	public newGroupSheetLoader(IReport define) {
		this.define = define;
	}

	public IReport load() {
		return define;
	}
}
