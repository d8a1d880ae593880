package com.ixrotor.utils;

import com.runqian.report4.model.ReportDefine;
import com.runqian.report4.usermodel.DataSetConfig;
import com.runqian.report4.usermodel.DataSetMetaData;
import com.runqian.report4.usermodel.SQLDataSetConfig;

import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the result of a common query, the JSON
 * {"sql":[{"value":"condition"}...], "macros":[{"name","value"}...], "args":"a=1;b=2",
 * "groups":[{"name","filters":[{"name","editorArg"}...]}...]}.
 */
public class ParseCommqryResult {

	/**
	 * The parameter and macro values of the query, by name: the filters of the group "参数" (their
	 * editorArg), then the macros, then the args, a later one replacing an earlier one of the same
	 * name. Values that are absent (or the text "null" of a filter) are left out.
	 */
	public Hashtable getParamsTable(JSONObject query) {
		Hashtable<String, String> table = new Hashtable<String, String>();
		if (query == null) {
			return table;
		}
		JSONArray groups = query.optJSONArray("groups");
		for (int i = 0; groups != null && i < groups.length(); i++) {
			JSONObject group = groups.optJSONObject(i);
			if (group == null || !"参数".equals(group.optString("name"))) {
				continue;
			}
			JSONArray filters = group.optJSONArray("filters");
			for (int j = 0; filters != null && j < filters.length(); j++) {
				JSONObject filter = filters.optJSONObject(j);
				if (filter == null || filter.isNull("editorArg") || filter.isNull("name")) {
					continue;
				}
				String value = filter.optString("editorArg");
				if (!"null".equals(value)) {
					table.put(filter.optString("name"), value);
				}
			}
		}
		JSONArray macros = query.optJSONArray("macros");
		for (int i = 0; macros != null && i < macros.length(); i++) {
			JSONObject macro = macros.optJSONObject(i);
			if (macro != null && !macro.isNull("name") && !macro.isNull("value")) {
				table.put(macro.optString("name"), macro.optString("value"));
			}
		}
		String args = query.optString("args");
		if (args != null && args.length() > 0) {
			for (String arg : args.split(";")) {
				int eq = arg.indexOf('=');
				if (eq > 0) {
					table.put(arg.substring(0, eq).trim(), arg.substring(eq + 1));
				}
			}
		}
		return table;
	}

	/**
	 * Adds the query's conditions (sql[].value) to every SQL data set of the report definition: its
	 * query becomes select * from (query) commonQueryTable where (c1) and (c2) ...; the "?" params
	 * keep their order. A query without conditions changes nothing.
	 */
	public void setSqlParam(ReportDefine rd, JSONObject query) {
		if (rd == null || query == null) {
			return;
		}
		JSONArray sql = query.optJSONArray("sql");
		StringBuilder cond = new StringBuilder();
		for (int i = 0; sql != null && i < sql.length(); i++) {
			JSONObject item = sql.optJSONObject(i);
			String value = item == null || item.isNull("value") ? "" : item.optString("value").trim();
			if (value.length() > 0) {
				cond.append(cond.length() == 0 ? "" : " and ").append('(').append(value).append(')');
			}
		}
		DataSetMetaData dsmd = rd.getDataSetMetaData();
		if (cond.length() == 0 || dsmd == null) {
			return;
		}
		for (int i = 0; i < dsmd.getDataSetConfigCount(); i++) {
			DataSetConfig dsc = dsmd.getDataSetConfig(i);
			if (dsc instanceof SQLDataSetConfig && ((SQLDataSetConfig) dsc).getSQL() != null) {
				SQLDataSetConfig sdsc = (SQLDataSetConfig) dsc;
				sdsc.setSQL("select * from (" + sdsc.getSQL() + ") commonQueryTable where " + cond);
			}
		}
	}
}
