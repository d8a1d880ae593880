package com.ixrotor.javadbf;

import com.runqian.report4.usermodel.Area;
import com.runqian.report4.usermodel.INormalCell;
import com.runqian.report4.usermodel.IReport;
import com.runqian.report4.util.ReportParser;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.util.Date;

public class Utils {

	/** Row type of a data row */
	private static final int DATA_ROW = -91;
	/** Charset of DBFBase, to measure text fields */
	private static final Charset CHARSET = Charset.forName("GB2312");
	private static final int MAX_TEXT_LENGTH = 254;
	private static final int MAX_NUMBER_LENGTH = 19;
	private static final int MAX_DECIMALS = 15;

	/**
	 * Makes one field per column: the name from the row above the data area, the type and
	 * size from the values of the data rows (numbers N, booleans L, dates D, anything else C).
	 */
	public static void setFields(IReport report, int colCount, DBFField[] fields) {
		ReportParser rp = new ReportParser(report);
		Area area = rp.getDataField();
		int beginRow = area.getBeginRow();
		int endRow = area.getEndRow();
		for (int col = 1; col <= colCount; col++) {
			String name = null;
			if (beginRow > 1) {
				INormalCell title = report.getCell(beginRow - 1, (short) col);
				if (title != null && title.getValue() != null) {
					name = title.getValue().toString();
				}
			}
			byte type = 0;
			int textLength = 0;
			int intDigits = 1;
			int decimals = 0;
			for (int row = beginRow; row <= endRow; row++) {
				if (report.getRowCell(row).getRowType() != DATA_ROW) {
					continue;
				}
				INormalCell cell = report.getCell(row, (short) col);
				Object value = cell == null ? null : cell.getValue();
				if (value == null) {
					continue;
				}
				byte valueType;
				if (value instanceof Number) {
					valueType = DBFField.FIELD_TYPE_N;
					BigDecimal number = new BigDecimal(value.toString()).stripTrailingZeros();
					int scale = Math.max(0, number.scale());
					int digits = Math.max(1, number.precision() - number.scale()) + (number.signum() < 0 ? 1 : 0);
					intDigits = Math.max(intDigits, digits);
					decimals = Math.max(decimals, scale);
				} else if (value instanceof Boolean) {
					valueType = DBFField.FIELD_TYPE_L;
				} else if (value instanceof Date) {
					valueType = DBFField.FIELD_TYPE_D;
				} else {
					valueType = DBFField.FIELD_TYPE_C;
				}
				type = (type == 0 || type == valueType) ? valueType : DBFField.FIELD_TYPE_C;
				textLength = Math.max(textLength, value.toString().getBytes(CHARSET).length);
			}
			if (type == DBFField.FIELD_TYPE_N && intDigits > MAX_NUMBER_LENGTH) {
				type = DBFField.FIELD_TYPE_C;
			}
			if (type == DBFField.FIELD_TYPE_N) {
				// decimals give way to the integer digits
				decimals = Math.min(decimals, MAX_DECIMALS);
				if (decimals > 0 && intDigits + 1 + decimals > MAX_NUMBER_LENGTH) {
					decimals = Math.max(0, MAX_NUMBER_LENGTH - intDigits - 1);
				}
				int length = decimals > 0 ? intDigits + 1 + decimals : intDigits;
				fields[col - 1] = new DBFField(name, type, length, decimals);
			} else if (type == DBFField.FIELD_TYPE_L) {
				fields[col - 1] = new DBFField(name, type, 1, 0);
			} else if (type == DBFField.FIELD_TYPE_D) {
				fields[col - 1] = new DBFField(name, type, 8, 0);
			} else {
				// no value to measure (a definition whose cells hold expressions): the widest text
				int length = textLength == 0 ? MAX_TEXT_LENGTH : Math.min(textLength, MAX_TEXT_LENGTH);
				fields[col - 1] = new DBFField(name, DBFField.FIELD_TYPE_C, length, 0);
			}
		}
	}
}
