package com.fendavik.view.effects.impl;

import com.fendavik.exception.FendavikException;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.Engine;
import com.runqian.report4.usermodel.INormalCell;
import com.runqian.report4.usermodel.IReport;
import com.runqian.report4.util.ReportUtils;
import com.ixrotor.schedule.utils.PathUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Refresh type "report": each cell answers the value of a cell of another report. The settings of
 * a cell name the report file "raq" (under the report folder, Context.getMainDir()) and its
 * "cell" (by default the same name as the cell refreshed). The other report is calculated with
 * the request's parameters as its params, once for all cells that refer to it.
 */
public class ReferenceReportRefreshDataGenerator extends DefaultRefreshDataGenerator {

	@Override
	public JSONObject generate(Map<String, Object> params) throws FendavikException {
		JSONObject result = new JSONObject();
		JSONObject cells = (JSONObject) params.get("cells");
		if (cells == null) {
			return result;
		}
		Map<String, IReport> reports = new HashMap<String, IReport>();
		try {
			for (Iterator it = cells.keys(); it.hasNext();) {
				String cellId = (String) it.next();
				JSONObject settings = cells.optJSONObject(cellId);
				String raq = settings == null ? "" : settings.optString("raq");
				if (raq.length() == 0) {
					continue;
				}
				IReport report = reports.get(raq);
				if (report == null) {
					report = calc(raq, params);
					reports.put(raq, report);
				}
				String cellName = settings.optString("cell");
				INormalCell cell = getCell(report, cellName.length() > 0 ? cellName : cellId);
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
	 * The report file raq calculated with the request's parameters; it must lie in the report
	 * folder.
	 */
	private IReport calc(String raq, Map<String, Object> params) throws FendavikException {
		try {
			File dir = new File(PathUtils.getAppPhyPath() + Context.getMainDir()).getCanonicalFile();
			File file = new File(dir, raq).getCanonicalFile();
			if (!file.getPath().startsWith(dir.getPath() + File.separator)) {
				throw fail("the report " + raq + " is not in the report folder", null);
			}
			IReport define = ReportUtils.read(file.getPath());
			Context ctx = new Context();
			for (Map.Entry<String, Object> e : params.entrySet()) {
				if (e.getValue() instanceof String) {
					ctx.setParamValue(e.getKey(), e.getValue());
				}
			}
			return new Engine(define, ctx).calc();
		} catch (FendavikException e) {
			throw e;
		} catch (Exception e) {
			throw fail("cannot calculate the report " + raq, e);
		}
	}
}
