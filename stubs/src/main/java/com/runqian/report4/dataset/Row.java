/* Stand-in for the reporting engine's data set row. */
package com.runqian.report4.dataset;

import com.runqian.base4.util.ReportError;
import com.runqian.report4.model.expression.Expression;
import com.runqian.report4.usermodel.Context;

import java.io.Serializable;

/**
 * Columns are numbered from 1.
 */
public class Row implements Serializable {

	private static final long serialVersionUID = 1L;

	private final DataSet dataSet;
	private final int rowNo;
	private Object[] data;

	Row(DataSet dataSet, int rowNo, int colCount) {
		this.dataSet = dataSet;
		this.rowNo = rowNo;
		this.data = new Object[colCount];
	}

	public DataSet getDataSet() {
		return dataSet;
	}

	/**
	 * The row's number in its data set, from 1.
	 */
	public int getRowNo() {
		return rowNo;
	}

	/**
	 * The value of column c; null for a column number the data set has no column of.
	 */
	public Object getData(int c) {
		return c >= 1 && c <= data.length ? data[c - 1] : null;
	}

	public void setData(int c, Object value) {
		if (c < 1 || c > data.length) {
			throw new ReportError("data set " + dataSet.getDataSetName() + " has no column " + c);
		}
		data[c - 1] = value;
	}

	/**
	 * Whether the row meets the condition: exp calculated on this row (its field names are this
	 * row's values) gives true.
	 */
	public boolean test(Expression exp, Context ctx) {
		Object v = exp.calculate(this, ctx);
		if (v instanceof Boolean) {
			return ((Boolean) v).booleanValue();
		}
		return v != null && Boolean.parseBoolean(v.toString());
	}

	/** The row's own array of values. */
	Object[] values() {
		return data;
	}

	/** Makes room for the columns added after the row. */
	void widen(int colCount) {
		if (data.length < colCount) {
			Object[] d = new Object[colCount];
			System.arraycopy(data, 0, d, 0, data.length);
			data = d;
		}
	}
}
