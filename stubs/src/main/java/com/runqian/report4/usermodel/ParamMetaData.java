/* Stand-in for the reporting engine's list of report parameter definitions. */
package com.runqian.report4.usermodel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ParamMetaData implements Serializable {

	private static final long serialVersionUID = 1L;

	private final List<Param> params = new ArrayList<Param>();

	public ParamMetaData() {
	}

	/**
	 * Adds a param. The edit style, its width, the list flag and the edit config are what a param
	 * form would show; the stand-in keeps none of them.
	 */
	public void addParam(String name, String description, byte paramType, byte dataType, short editStyle,
			short editWidth, boolean isList, Object editConfig, String value) {
		params.add(new Param(name, description, paramType, dataType, value));
	}

	public int getParamCount() {
		return params.size();
	}

	public Param getParam(int index) {
		return params.get(index);
	}

	/**
	 * The param of that name, or null.
	 */
	public Param getParam(String name) {
		for (int i = 0; i < params.size(); i++) {
			if (params.get(i).getParamName().equals(name)) {
				return params.get(i);
			}
		}
		return null;
	}

	public boolean containsParam(String name) {
		return getParam(name) != null;
	}
}
