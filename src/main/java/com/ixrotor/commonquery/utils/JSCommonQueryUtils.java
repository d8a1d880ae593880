package com.ixrotor.commonquery.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Questions about a common query (see QryUtil for its form).
 */
public class JSCommonQueryUtils {

	/**
	 * Whether the common query has at least one filter; false when the text is empty or not a
	 * JSON object.
	 */
	public static boolean hasCondition(String qryJson) {
		if (qryJson == null || qryJson.trim().length() == 0) {
			return false;
		}
		try {
			return !QryUtil.filters(new JSONObject(qryJson)).isEmpty();
		} catch (JSONException e) {
			return false;
		}
	}
}
