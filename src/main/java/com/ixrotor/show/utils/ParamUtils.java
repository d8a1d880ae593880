package com.ixrotor.show.utils;

import com.ixrotor.show.config.ShowConfig;
import com.ixrotor.showReport.utils.ParamUtil;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Request parameters of the report services. A parameter that the request (or map) lacks or
 * leaves empty is taken from the report settings (ShowConfig) under the same name, so that
 * cacheFileDir, fastReportDir, ... fall back to the configured folders.
 */
public class ParamUtils {

	/**
	 * The request parameter, Base64-decoded when decode is true (ParamUtil.autoDecode, which leaves
	 * plain values alone), else the setting of that name, else null. request may be null.
	 */
	public static String getParameter(HttpServletRequest request, String name, boolean decode) {
		String value = request == null ? null : request.getParameter(name);
		return orConfig(name, decode ? decode(value) : value);
	}

	/**
	 * As getParameter, with defaultValue when both the request and the settings lack it.
	 */
	public static String getParameterFromRequest(HttpServletRequest request, String name, boolean decode,
			String defaultValue) {
		String value = getParameter(request, name, decode);
		return isEmpty(value) ? defaultValue : value;
	}

	/**
	 * As getParameter, reading the value from a parameter map (a String[] value gives its first).
	 */
	public static String getParameterFromMap(Map map, String name, boolean decode) {
		Object v = map == null ? null : map.get(name);
		if (v instanceof String[]) {
			String[] values = (String[]) v;
			v = values.length > 0 ? values[0] : null;
		}
		String value = v == null ? null : v.toString();
		return orConfig(name, decode ? decode(value) : value);
	}

	/**
	 * True for null and "".
	 */
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	private static String decode(String value) {
		return value == null ? null : ParamUtil.autoDecode(value);
	}

	private static String orConfig(String name, String value) {
		if (isEmpty(value)) {
			String configured = ShowConfig.getConfigValue(name);
			if (configured != null) {
				return configured;
			}
		}
		return value;
	}
}
