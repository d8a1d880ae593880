/* Stand-in for the reporting engine's report group item: one report of a group, with the params and macros it takes from the group. */
package com.runqian.report4.usermodel;

import java.io.Serializable;
import java.util.Map;

/**
 * getParamValues()[i] is the value of the item's param getParamNames()[i]: a constant, or an
 * expression over the group's params when it begins with "=". The item's macro getMacroNames()[i]
 * takes the value of the group macro getGroupMacroNames()[i].
 */
public class ReportGroupItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final String title;
	private final String htmlId;
	private final String[] paramNames;
	private final String[] paramValues;
	private final String[] macroNames;
	private final String[] groupMacroNames;
	private final Map customProperties;

	/**
	 * Used by the report group reader; name is the name of the item's sub-report config.
	 */
	public ReportGroupItem(String name, String title, String htmlId, String[] paramNames, String[] paramValues,
			String[] macroNames, String[] groupMacroNames, Map customProperties) {
		this.name = name;
		this.title = title;
		this.htmlId = htmlId;
		this.paramNames = paramNames;
		this.paramValues = paramValues;
		this.macroNames = macroNames;
		this.groupMacroNames = groupMacroNames;
		this.customProperties = customProperties;
	}

	public String getName() {
		return name;
	}

	public String getTitle() {
		return title;
	}

	public String getHtmlId() {
		return htmlId;
	}

	public String[] getParamNames() {
		return paramNames;
	}

	public String[] getParamValues() {
		return paramValues;
	}

	public int getParamCount() {
		return paramNames.length;
	}

	public String[] getMacroNames() {
		return macroNames;
	}

	public String[] getGroupMacroNames() {
		return groupMacroNames;
	}

	/**
	 * Custom properties (name -> value), or null.
	 */
	public Map getCustomProperties() {
		return customProperties;
	}
}
