/* Stand-in for the reporting engine's data types: their codes and the conversions to them. */
package com.runqian.report4.usermodel;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * The data type codes, as the project's code reads them (numbers up to 7, dates 8 to 10, text 11):
 * 0 not given (text kept as it is), 1 int (Integer), 2 long (Long), 3 short (Short),
 * 4 big integer (BigInteger), 5 float (Float), 6 double (Double), 7 decimal (BigDecimal),
 * 8 date (java.sql.Date, yyyy-MM-dd), 9 time (java.sql.Time, HH:mm:ss),
 * 10 date and time (java.sql.Timestamp, yyyy-MM-dd HH:mm:ss), 11 string, 12 boolean.
 * Any other code keeps the text as it is.
 */
public class Types {

	/**
	 * The text as a value of the data type: null for null, and for blank text of a type other than
	 * text. Text that does not convert throws an IllegalArgumentException (a NumberFormatException
	 * for numbers).
	 */
	public static Object getProperData(byte type, String text) {
		if (text == null) {
			return null;
		}
		if (type == 0 || type == 11 || type < 0 || type > 12) {
			return text;
		}
		String s = text.trim();
		if (s.length() == 0) {
			return null;
		}
		switch (type) {
		case 1:
			return Integer.valueOf(s);
		case 2:
			return Long.valueOf(s);
		case 3:
			return Short.valueOf(s);
		case 4:
			return new BigInteger(s);
		case 5:
			return Float.valueOf(s);
		case 6:
			return Double.valueOf(s);
		case 7:
			return new BigDecimal(s);
		case 8:
			return Date.valueOf(s.length() > 10 ? s.substring(0, 10) : s);
		case 9:
			return Time.valueOf(s.length() == 5 ? s + ":00" : s);
		case 10:
			return Timestamp.valueOf(s.length() <= 10 ? s + " 00:00:00" : s);
		default:
			if (!"true".equalsIgnoreCase(s) && !"false".equalsIgnoreCase(s)) {
				throw new IllegalArgumentException("not a boolean: " + s);
			}
			return Boolean.valueOf(s);
		}
	}

	/**
	 * The data type code of a JDBC type (java.sql.Types); 0 for a type without one.
	 */
	public static byte getTypeBySQLType(int sqlType) {
		switch (sqlType) {
		case java.sql.Types.INTEGER:
			return 1;
		case java.sql.Types.BIGINT:
			return 2;
		case java.sql.Types.SMALLINT:
		case java.sql.Types.TINYINT:
			return 3;
		case java.sql.Types.REAL:
			return 5;
		case java.sql.Types.FLOAT:
		case java.sql.Types.DOUBLE:
			return 6;
		case java.sql.Types.NUMERIC:
		case java.sql.Types.DECIMAL:
			return 7;
		case java.sql.Types.DATE:
			return 8;
		case java.sql.Types.TIME:
		case java.sql.Types.TIME_WITH_TIMEZONE:
			return 9;
		case java.sql.Types.TIMESTAMP:
		case java.sql.Types.TIMESTAMP_WITH_TIMEZONE:
			return 10;
		case java.sql.Types.CHAR:
		case java.sql.Types.VARCHAR:
		case java.sql.Types.LONGVARCHAR:
		case java.sql.Types.NCHAR:
		case java.sql.Types.NVARCHAR:
		case java.sql.Types.LONGNVARCHAR:
		case java.sql.Types.CLOB:
		case java.sql.Types.NCLOB:
			return 11;
		case java.sql.Types.BOOLEAN:
		case java.sql.Types.BIT:
			return 12;
		default:
			return 0;
		}
	}
}
