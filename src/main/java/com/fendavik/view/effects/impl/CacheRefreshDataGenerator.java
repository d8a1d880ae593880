package com.fendavik.view.effects.impl;

import com.fendavik.exception.FendavikException;
import com.runqian.report4.cache.ReportCache;
import com.runqian.report4.usermodel.IReport;

import java.util.Map;

/**
 * Refresh type "cache": each cell answers its value in the page's report as it is held in the
 * report cache, without calculating it again.
 */
public class CacheRefreshDataGenerator extends DefaultRefreshDataGenerator {

	@Override
	protected IReport getReport(Map<String, Object> params) throws FendavikException {
		ReportCache cache = getReportCache(params);
		try {
			return cache.getReport(false);
		} catch (Exception e) {
			throw fail("cannot read the cached report", e);
		}
	}
}
