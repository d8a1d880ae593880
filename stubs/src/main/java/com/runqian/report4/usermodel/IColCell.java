/* Stand-in for the reporting engine's column header cell: width and visibility of a report column. */
package com.runqian.report4.usermodel;

public interface IColCell {

	float getColWidth();

	void setColWidth(float width);

	boolean getColVisible();
}
