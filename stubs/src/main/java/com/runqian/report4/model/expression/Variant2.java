/* Stand-in for the reporting engine's value helper: values of expressions, as values and as text. */
package com.runqian.report4.model.expression;

import java.math.BigDecimal;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

/**
 * The stand-in's expressions give plain Java values: numbers, String, Boolean, java.sql.Date, Time,
 * Timestamp, a java.util.List for list(...), or null.
 */
public class Variant2 {

	/**
	 * The plain value of an expression's result: the result itself, as the stand-in's expressions
	 * give plain values already.
	 */
	public static Object getValue(Object value, boolean b1, boolean b2) {
		return value;
	}

	/**
	 * A value as text: "" for null; dates as yyyy-MM-dd, times as HH:mm:ss, other dates as
	 * yyyy-MM-dd HH:mm:ss; decimals without exponent; list elements joined by ",".
	 */
	public static String toString(Object value) {
		if (value == null) {
			return "";
		}
		if (value instanceof Collection) {
			StringBuilder sb = new StringBuilder();
			for (Iterator it = ((Collection) value).iterator(); it.hasNext();) {
				sb.append(toString(it.next()));
				if (it.hasNext()) {
					sb.append(',');
				}
			}
			return sb.toString();
		}
		return text(value);
	}

	/**
	 * A value formatted by a pattern: a number by a DecimalFormat pattern (as "#,##0.00"), a date
	 * by a SimpleDateFormat pattern (as "yyyy-MM-dd"); any other value as text. null gives "".
	 * A bad pattern throws an IllegalArgumentException.
	 */
	public static String format(Object value, String pattern) {
		if (value == null) {
			return "";
		}
		if (pattern == null || pattern.length() == 0) {
			return toString(value);
		}
		if (value instanceof Number) {
			Object n = value instanceof BigDecimal ? value : new BigDecimal(value.toString());
			return new DecimalFormat(pattern).format(n);
		}
		if (value instanceof Date) {
			return new SimpleDateFormat(pattern).format((Date) value);
		}
		return toString(value);
	}

	/** A single value as text, null for null (the form str() gives). */
	static String text(Object value) {
		if (value == null) {
			return null;
		}
		if (value instanceof java.sql.Date) {
			return new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
		}
		if (value instanceof Time) {
			return new SimpleDateFormat("HH:mm:ss").format((Date) value);
		}
		if (value instanceof Timestamp || value instanceof Date) {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
		}
		if (value instanceof BigDecimal) {
			return ((BigDecimal) value).toPlainString();
		}
		return value.toString();
	}
}
