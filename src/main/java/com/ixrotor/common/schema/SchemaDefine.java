package com.ixrotor.common.schema;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * A named parameter preset ("schema"): parameters given as "a=1&amp;b=2", kept under an id in
 * SchemaPool.
 */
public class SchemaDefine {

	private final Map<String, String> attributes = new LinkedHashMap<String, String>();

	/**
	 * @param params "name=value" pairs joined by '&amp;'; a pair without '=' gives an empty value.
	 *            Values are taken as written (no URL decoding).
	 */
	public SchemaDefine(String params) {
		if (params == null) {
			return;
		}
		for (String pair : params.split("&")) {
			if (pair.length() == 0) {
				continue;
			}
			int eq = pair.indexOf('=');
			if (eq < 0) {
				attributes.put(pair, "");
			} else {
				attributes.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
	}

	/** A copy of the preset's parameters. */
	public Map<String, String> getAttributes() {
		return new HashMap<String, String>(attributes);
	}

	/**
	 * The preset's parameters with the request's parameters (first values) put over them.
	 */
	public Map<String, String> merge(HttpServletRequest request) {
		Map<String, String> merged = getAttributes();
		Enumeration<String> names = request.getParameterNames();
		while (names.hasMoreElements()) {
			String name = names.nextElement();
			merged.put(name, request.getParameter(name));
		}
		return merged;
	}
}
