/* Stand-in for the reporting engine's SQL statement made from submitted input data. */
package com.runqian.report4.usermodel.input;

import java.io.Serializable;
import java.util.Map;

public class InputSQL implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String dsName;
	private final String sql;
	private final Object[] params;
	private final Map<String, String> keyInputValuesMap;

	/**
	 * Made by whatever turns submitted input into SQL: the data source name (null for the default
	 * one), the statement with ? markers, their values, and the key fields with their submitted
	 * values.
	 */
	public InputSQL(String dsName, String sql, Object[] params, Map<String, String> keyInputValuesMap) {
		this.dsName = dsName;
		this.sql = sql;
		this.params = params;
		this.keyInputValuesMap = keyInputValuesMap;
	}

	public String getDsName() {
		return dsName;
	}

	public String getSql() {
		return sql;
	}

	public Object[] getParams() {
		return params;
	}

	public Map<String, String> getKeyInputValuesMap() {
		return keyInputValuesMap;
	}
}
