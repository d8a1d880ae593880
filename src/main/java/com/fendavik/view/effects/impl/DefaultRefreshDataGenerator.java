package com.fendavik.view.effects.impl;

import com.fendavik.exception.FendavikException;
import com.fendavik.view.effects.IRefreshDataGenerator;
import com.runqian.report4.cache.CacheManager;
import com.runqian.report4.cache.ReportCache;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.Engine;
import com.runqian.report4.usermodel.INormalCell;
import com.runqian.report4.usermodel.IReport;
import com.ixrotor.common.log.GEZLoggerManager;
import com.ixrotor.common.util.Base64Util;
import com.ixrotor.view.cache.ViewReportCacheManager;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Refresh type "self", also the fallback of the other types: the report of the page is
 * calculated again with its context, and each cell answers its new value. Cells are named as in
 * the report ("B3": column letters, then the row number).
 */
public class DefaultRefreshDataGenerator implements IRefreshDataGenerator {

	protected static final String MODULE = "VR";

	public JSONObject generate(Map<String, Object> params) throws FendavikException {
		return cellValues(getReport(params), (JSONObject) params.get("cells"));
	}

	/**
	 * The report whose cells answer: the page's report calculated again.
	 */
	protected IReport getReport(Map<String, Object> params) throws FendavikException {
		ReportCache cache = getReportCache(params);
		try {
			IReport define = cache.getReportEntry().getReportDefine();
			Context ctx = cache.getContext();
			if (ctx == null) {
				ctx = ViewReportCacheManager.getVRCacheContext((String) params.get("vrCacheId"), define);
			}
			if (ctx == null) {
				throw fail("the report's context is gone, reload the page", null);
			}
			return new Engine(define, ctx).calc();
		} catch (FendavikException e) {
			throw e;
		} catch (Exception e) {
			throw fail("cannot calculate the report", e);
		}
	}

	/**
	 * The page's report cache, from the parameters reportName (Base64) and cacheId.
	 */
	protected ReportCache getReportCache(Map<String, Object> params) throws FendavikException {
		String reportName = Base64Util.Base64Decode((String) params.get("reportName"));
		String cacheId = (String) params.get("cacheId");
		ReportCache cache = null;
		try {
			cache = CacheManager.getInstance().getReportCache(reportName, cacheId);
		} catch (Exception e) {
			throw fail("cannot read the report cache", e);
		}
		if (cache == null) {
			throw fail("the report cache has expired, reload the page", null);
		}
		return cache;
	}

	/**
	 * The value of each named cell of report; a name that is not a cell of it is left out.
	 */
	protected JSONObject cellValues(IReport report, JSONObject cells) throws FendavikException {
		JSONObject result = new JSONObject();
		if (cells == null) {
			return result;
		}
		try {
			for (Iterator it = cells.keys(); it.hasNext();) {
				String cellId = (String) it.next();
				INormalCell cell = getCell(report, cellId);
				if (cell != null) {
					result.put(cellId, toJsonValue(cell.getValue()));
				}
			}
		} catch (JSONException e) {
			throw fail("cannot write the cell values", e);
		}
		return result;
	}

	/**
	 * The cell of report named like "B3", or null.
	 */
	protected static INormalCell getCell(IReport report, String name) {
		String s = name == null ? "" : name.trim().toUpperCase();
		int i = 0;
		int col = 0;
		while (i < s.length() && s.charAt(i) >= 'A' && s.charAt(i) <= 'Z') {
			if (col <= Short.MAX_VALUE) {
				col = col * 26 + (s.charAt(i) - 'A' + 1);
			}
			i++;
		}
		if (i == 0 || i == s.length() || col > Short.MAX_VALUE) {
			return null;
		}
		int row;
		try {
			row = Integer.parseInt(s.substring(i));
		} catch (NumberFormatException e) {
			return null;
		}
		if (row < 1 || row > report.getRowCount() || col > report.getColCount()) {
			return null;
		}
		return report.getCell(row, (short) col);
	}

	/**
	 * A value as JSON writes it: numbers, booleans and text as they are, null as null, others as
	 * their text.
	 */
	protected static Object toJsonValue(Object value) {
		if (value == null) {
			return JSONObject.NULL;
		}
		if (value instanceof Number || value instanceof Boolean || value instanceof String) {
			return value;
		}
		return value.toString();
	}

	protected static FendavikException fail(String message, Throwable cause) {
		return new FendavikException(MODULE, GEZLoggerManager.LOGLEVEL_ERROR, message, cause, null);
	}
}
