/* Stand-in for the reporting engine's row header cell: height, visibility and kind of a report row. */
package com.runqian.report4.usermodel;

/**
 * Row type -91 marks a data row (made by expanding a data set field); other rows have type 0.
 */
public interface IRowCell {

	byte getRowType();

	float getRowHeight();

	void setRowHeight(float height);

	boolean getRowVisible();
}
