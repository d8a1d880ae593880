package com.fendavik.view.effects.impl;

import com.fendavik.exception.FendavikException;
import com.fendavik.view.effects.AbstractReportEffectGenerator;
import com.fendavik.view.effects.DefaultReportEffectGenerator;
import com.runqian.mis2.util.DBAccess;
import com.runqian.report4.usermodel.IByteMap;
import com.runqian.report4.usermodel.INormalCell;
import com.runqian.report4.usermodel.IReport;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Refresh type "sql": each cell answers the rows of the query "sql" in the detail of its effect
 * (see DefaultReportEffectGenerator) in the page's report definition, run on the platform's
 * database. The query is taken from the definition only, never from the request. The data of a
 * cell is an array of rows, the column names first. A cell without such a query is left out.
 */
public class SQLRefreshDataGenerator extends DefaultRefreshDataGenerator {

	@Override
	public JSONObject generate(Map<String, Object> params) throws FendavikException {
		JSONObject result = new JSONObject();
		JSONObject cells = (JSONObject) params.get("cells");
		if (cells == null) {
			return result;
		}
		IReport define;
		try {
			define = getReportCache(params).getReportEntry().getReportDefine();
		} catch (FendavikException e) {
			throw e;
		} catch (Exception e) {
			throw fail("cannot read the report definition", e);
		}
		AbstractReportEffectGenerator effects = new DefaultReportEffectGenerator();
		DBAccess dba = new DBAccess();
		try {
			for (Iterator it = cells.keys(); it.hasNext();) {
				String cellId = (String) it.next();
				INormalCell cell = getCell(define, cellId);
				IByteMap props = cell == null ? null : cell.getCustomPropertiesMap();
				Object effect = props == null ? null : props.get(AbstractReportEffectGenerator.EFFECT_KEY);
				if (effect == null) {
					continue;
				}
				String sql = effects.getEffectDetail(new JSONObject(effect.toString())).optString("sql");
				if (sql.trim().length() == 0) {
					continue;
				}
				result.put(cellId, rows(dba.executeQuery(sql)));
			}
		} catch (Exception e) {
			throw fail("cannot run the query of a cell", e);
		} finally {
			dba.close();
		}
		return result;
	}

	private static JSONArray rows(ResultSet rs) throws Exception {
		JSONArray rows = new JSONArray();
		ResultSetMetaData md = rs.getMetaData();
		int cols = md.getColumnCount();
		JSONArray header = new JSONArray();
		for (int c = 1; c <= cols; c++) {
			header.put(md.getColumnLabel(c));
		}
		rows.put(header);
		while (rs.next()) {
			JSONArray row = new JSONArray();
			for (int c = 1; c <= cols; c++) {
				row.put(toJsonValue(rs.getObject(c)));
			}
			rows.put(row);
		}
		rs.close();
		return rows;
	}
}
