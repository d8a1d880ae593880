package com.ixrotor.view.input;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

import com.fendavik.view.effects.IListOperationsGenerator;
import com.fendavik.view.effects.IRefreshDataGenerator;

/** A page's own list source and list operation, named by class in actions 41 and 42. */
public class ItemList implements IRefreshDataGenerator, IListOperationsGenerator {

	public JSONObject generate(Map<String, Object> params) {
		try {
			JSONArray rows = new JSONArray();
			rows.put(new JSONObject().put("ID", "1").put("NAME", "Pen"));
			rows.put(new JSONObject().put("ID", "2").put("NAME", "Ink"));
			return new JSONObject().put("columns", new JSONArray().put("ID").put("NAME")).put("rows", rows);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public JSONObject doAction(Map<String, Object> params) {
		try {
			return new JSONObject().put("removed", ((HttpServletRequest) params.get("request")).getParameter("id"));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
