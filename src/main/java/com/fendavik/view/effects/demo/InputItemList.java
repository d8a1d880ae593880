package com.fendavik.view.effects.demo;

import com.fendavik.exception.FendavikException;
import com.fendavik.view.effects.IListOperationsGenerator;
import com.fendavik.view.effects.IRefreshDataGenerator;
import com.ixrotor.common.log.GEZLoggerManager;
import com.runqian.mis2.util.DBAccess;

import java.sql.ResultSet;
import java.util.Collections;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Demo list source and list operation (ViewReportServlet actions 41 and 42, named by className and
 * actionClass): the items of demo_input_items of the group named by the request parameter grp, as
 * {columns, rows}; the operation deletes the item named by the request parameter id and answers
 * {removed: the number of rows deleted}.
 */
public class InputItemList implements IRefreshDataGenerator, IListOperationsGenerator {

	public JSONObject generate(Map<String, Object> params) throws FendavikException {
		HttpServletRequest request = (HttpServletRequest) params.get("request");
		DBAccess dba = new DBAccess();
		try {
			ResultSet rs = dba.executeQuery("select ITEM_ID, NAME, QTY from demo_input_items where GRP = ? order by ITEM_ID",
					Collections.singletonList(request.getParameter("grp")));
			JSONArray rows = new JSONArray();
			while (rs.next()) {
				rows.put(new JSONObject().put("ITEM_ID", rs.getInt(1)).put("NAME", rs.getString(2)).put("QTY", rs.getInt(3)));
			}
			return new JSONObject().put("columns", new JSONArray().put("ITEM_ID").put("NAME").put("QTY")).put("rows", rows);
		} catch (Exception e) {
			throw new FendavikException("VR", GEZLoggerManager.LOGLEVEL_ERROR, "cannot list the items", e, null);
		} finally {
			dba.close();
		}
	}

	public JSONObject doAction(Map<String, Object> params) {
		HttpServletRequest request = (HttpServletRequest) params.get("request");
		DBAccess dba = new DBAccess();
		try {
			int removed = dba.executeUpdate("delete from demo_input_items where ITEM_ID = ?",
					Collections.singletonList(Integer.valueOf(request.getParameter("id"))));
			return new JSONObject().put("removed", removed);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		} finally {
			dba.close();
		}
	}
}
