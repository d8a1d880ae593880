/* Stand-in for the chart engine's parameter values: the named parameters of a chart. */
package com.raq.chartengine.params;

import java.util.LinkedHashMap;
import java.util.Map;

public class ParamValues {

	private final Map<String, Object> values = new LinkedHashMap<String, Object>();

	/**
	 * The chart's parameters by name (the live map).
	 */
	public Map<String, Object> getValues() {
		return values;
	}
}
