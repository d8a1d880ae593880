/* Stand-in for the reporting engine's SQL data set definition: a query with "?" params and an optional row window. */
package com.runqian.report4.usermodel;

import com.runqian.report4.dataset.SQLDataSetFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Each param is an expression (calculated with the context, see Expression) with a data type
 * (Types) and binds the next "?" of the SQL, in addParam order. A param whose value is a list binds
 * one "?" per element.
 * beginRow/endRow: 0-based numbers of the first and last record kept; empty: from the first /
 * to the last (an endRow below 1 also keeps to the last).
 */
public class SQLDataSetConfig extends DataSetConfig {

	private static final long serialVersionUID = 1L;

	private String sql;
	private final List<String> paramExps = new ArrayList<String>();
	private final List<Byte> paramTypes = new ArrayList<Byte>();
	private String beginRow;
	private String endRow;

	public SQLDataSetConfig() {
		setFactoryClass(SQLDataSetFactory.class.getName());
	}

	public String getSQL() {
		return sql;
	}

	public void setSQL(String sql) {
		this.sql = sql;
	}

	/**
	 * Adds a param: its expression (a param name is an expression giving that param's value) and
	 * data type.
	 */
	public void addParam(String exp, byte dataType) {
		paramExps.add(exp);
		paramTypes.add(Byte.valueOf(dataType));
	}

	public int getParamCount() {
		return paramExps.size();
	}

	public String getParamExp(int index) {
		return paramExps.get(index);
	}

	public byte getParamType(int index) {
		return paramTypes.get(index).byteValue();
	}

	public String getBeginRow() {
		return beginRow;
	}

	public void setBeginRow(String beginRow) {
		this.beginRow = beginRow;
	}

	public String getEndRow() {
		return endRow;
	}

	public void setEndRow(String endRow) {
		this.endRow = endRow;
	}
}
