package com.ixrotor.commonquery.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Default values and locks of a common query. A common query is a JSON object, the query part
 * either at its top or under "query", whose filters are listed in groups[].filters[] and in
 * completeFilters[]. A filter has a name, its value in editorArg, and condition "1" when it
 * takes part in the query; it may carry a defaultValue and lock (true: the user cannot change
 * the value).
 */
public class QryUtil {

	/**
	 * The common query with its default values filled in (see procDefaultValueAndLock); an empty
	 * text gives an empty object. Throws when the text is not a JSON object.
	 */
	public static JSONObject getDefaultFilterJSON(String qryJson) throws JSONException {
		if (qryJson == null || qryJson.trim().length() == 0) {
			return new JSONObject();
		}
		return new JSONObject(procDefaultValueAndLock(qryJson, qryJson));
	}

	/**
	 * Applies the defaults and locks of the defining query defineJson to the query qryJson, filters
	 * matched by name: a locked filter gets the defined value (its defaultValue, else its
	 * editorArg); a filter without a value gets the defaultValue. A filter given a value takes part
	 * in the query. A text that is empty or not a JSON object is answered unchanged.
	 */
	public static String procDefaultValueAndLock(String qryJson, String defineJson) {
		if (qryJson == null || qryJson.trim().length() == 0) {
			return qryJson;
		}
		JSONObject qry;
		try {
			qry = new JSONObject(qryJson);
		} catch (JSONException e) {
			return qryJson;
		}
		JSONObject define = qry;
		if (defineJson != null && !defineJson.equals(qryJson)) {
			try {
				define = new JSONObject(defineJson);
			} catch (JSONException e) {
				define = qry;
			}
		}
		Map<String, JSONObject> defined = new HashMap<String, JSONObject>();
		for (JSONObject f : filters(define)) {
			defined.put(f.optString("name"), f);
		}
		try {
			for (JSONObject f : filters(qry)) {
				JSONObject d = defined.get(f.optString("name"));
				if (d == null) {
					d = f;
				}
				String defaultValue = d.optString("defaultValue");
				if ("true".equals(d.optString("lock"))) {
					String value = isEmpty(defaultValue) ? d.optString("editorArg") : defaultValue;
					f.put("editorArg", value);
					f.put("lock", true);
					if (!isEmpty(value)) {
						f.put("condition", "1");
					}
				} else if (isEmpty(f.optString("editorArg")) && !isEmpty(defaultValue)) {
					f.put("editorArg", defaultValue);
					f.put("condition", "1");
				}
			}
		} catch (JSONException e) {
			return qryJson;
		}
		return qry.toString();
	}

	/**
	 * The filters of a common query, from its top and from its "query" part.
	 */
	static List<JSONObject> filters(JSONObject json) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		addFilters(json, list);
		JSONObject query = json.optJSONObject("query");
		if (query != null) {
			addFilters(query, list);
		}
		return list;
	}

	private static void addFilters(JSONObject json, List<JSONObject> list) {
		JSONArray groups = json.optJSONArray("groups");
		for (int i = 0; groups != null && i < groups.length(); i++) {
			JSONObject group = groups.optJSONObject(i);
			if (group != null) {
				addAll(group.optJSONArray("filters"), list);
			}
		}
		addAll(json.optJSONArray("completeFilters"), list);
	}

	private static void addAll(JSONArray array, List<JSONObject> list) {
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject f = array.optJSONObject(i);
			if (f != null) {
				list.add(f);
			}
		}
	}

	private static boolean isEmpty(String value) {
		return value == null || value.length() == 0 || "null".equals(value);
	}
}
