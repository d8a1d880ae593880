/* Stand-in for the reporting engine's SQL helper: binds a value on a prepared statement by its type. */
package com.runqian.base4.util;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

public class SQLTool {

	/**
	 * Binds value at index. The value's own Java type chooses the setter (null binds SQL NULL); the
	 * database type and the declared data type are not needed for that.
	 */
	public static void setObject(int dbType, PreparedStatement ps, int index, Object value, byte dataType)
			throws SQLException {
		if (value == null) {
			ps.setNull(index, Types.NULL);
		} else if (value instanceof String) {
			ps.setString(index, (String) value);
		} else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
			ps.setInt(index, ((Number) value).intValue());
		} else if (value instanceof Long) {
			ps.setLong(index, ((Long) value).longValue());
		} else if (value instanceof BigDecimal) {
			ps.setBigDecimal(index, (BigDecimal) value);
		} else if (value instanceof BigInteger) {
			ps.setBigDecimal(index, new BigDecimal((BigInteger) value));
		} else if (value instanceof Double || value instanceof Float) {
			ps.setDouble(index, ((Number) value).doubleValue());
		} else if (value instanceof Boolean) {
			ps.setBoolean(index, ((Boolean) value).booleanValue());
		} else if (value instanceof java.sql.Date) {
			ps.setDate(index, (java.sql.Date) value);
		} else if (value instanceof Time) {
			ps.setTime(index, (Time) value);
		} else if (value instanceof Timestamp) {
			ps.setTimestamp(index, (Timestamp) value);
		} else if (value instanceof java.util.Date) {
			ps.setTimestamp(index, new Timestamp(((java.util.Date) value).getTime()));
		} else if (value instanceof byte[]) {
			ps.setBytes(index, (byte[]) value);
		} else {
			ps.setObject(index, value);
		}
	}

	/**
	 * Binds value at index; a string is first turned from the client charset into the database
	 * charset when both are given and differ.
	 */
	public static void setObject(int dbType, PreparedStatement ps, int index, Object value, String dbCharset,
			String clientCharset) throws SQLException {
		if (value instanceof String && dbCharset != null && clientCharset != null
				&& !dbCharset.equalsIgnoreCase(clientCharset)) {
			try {
				value = new String(((String) value).getBytes(clientCharset), dbCharset);
			} catch (UnsupportedEncodingException e) {
				throw new SQLException("unknown charset: " + e.getMessage(), e);
			}
		}
		setObject(dbType, ps, index, value, (byte) 0);
	}
}
