/* Stand-in for the reporting engine's group of data set rows; the stand-in has only the root group of all the rows. */
package com.runqian.report4.dataset;

import java.io.Serializable;
import java.util.List;

public class Group implements Serializable {

	private static final long serialVersionUID = 1L;

	private final List<Row> rows;

	Group(List<Row> rows) {
		this.rows = rows;
	}

	/**
	 * The row at index i, counted from 0.
	 */
	public Row getRow(int i) {
		return rows.get(i);
	}
}
