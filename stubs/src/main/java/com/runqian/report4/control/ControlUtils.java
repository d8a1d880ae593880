/* Stand-in for the reporting engine's cell text helper. */
package com.runqian.report4.control;

import com.runqian.report4.model.NormalCell;
import com.runqian.report4.usermodel.INormalCell;
import com.runqian.report4.usermodel.IReport;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ControlUtils {

	/**
	 * The text of a cell, or null when there is no such cell. With edit, the value as typed in an
	 * input cell; otherwise the text shown: the display value when set, else the value in the cell's
	 * format (a DecimalFormat pattern for numbers, a SimpleDateFormat one for dates). A null value
	 * gives "".
	 */
	public static String getCellText(IReport report, int row, short col, boolean edit) {
		INormalCell cell = report.getCell(row, col);
		if (cell == null) {
			return null;
		}
		Object value = cell.getValue();
		if (value instanceof byte[]) {
			return "";
		}
		if (!edit && cell instanceof NormalCell) {
			NormalCell nc = (NormalCell) cell;
			if (nc.getDispValue() != null) {
				return nc.getDispValue();
			}
			String format = nc.getFormat();
			if (format != null && format.length() > 0 && value != null) {
				try {
					if (value instanceof Number) {
						return new DecimalFormat(format).format(value);
					}
					if (value instanceof Date) {
						return new SimpleDateFormat(format).format((Date) value);
					}
				} catch (IllegalArgumentException e) {
					// a pattern of the other kind: the plain text below
				}
			}
		}
		return value == null ? "" : value.toString();
	}
}
