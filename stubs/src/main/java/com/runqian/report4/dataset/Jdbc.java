/* Part of the reporting engine stand-in (not an engine class of its own): the JDBC work shared by the SQL and stored procedure data set factories. */
package com.runqian.report4.dataset;

import com.runqian.base4.util.ReportError;
import com.runqian.base4.util.SQLTool;
import com.runqian.mis2.util.ReadConfInfo;
import com.runqian.report4.model.expression.Expression;
import com.runqian.report4.model.expression.Variant2;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.DataSetConfig;
import com.runqian.report4.usermodel.DataSourceConfig;
import com.runqian.report4.usermodel.IConnectionFactory;
import com.runqian.report4.usermodel.Types;
import com.runqian.report4.util.MacroResolver2;

import java.io.UnsupportedEncodingException;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * The data source of a data set is the one its config names, else the context's default, else the
 * one named by the setting sys_datasourceName. Its connection is the context's open connection of
 * that name (left open), else a new one from the context's connection factory of that name (closed
 * when the data set is made).
 */
class Jdbc {

	private final Context ctx;
	private final String dsName;
	private final DataSourceConfig dsConfig;
	private Connection conn;
	private boolean ownConnection;

	Jdbc(Context ctx, DataSetConfig dsc) {
		this.ctx = ctx;
		String name = dsc.getDataSourceName();
		if (name == null || name.trim().length() == 0) {
			name = ctx.getDefDataSourceName();
		}
		if (name == null || name.trim().length() == 0) {
			name = ReadConfInfo.getProperty("sys_datasourceName");
		}
		dsName = name;
		dsConfig = ctx.getDataSourceConfig(name);
	}

	Connection connect() {
		conn = ctx.getConnection(dsName);
		if (conn != null) {
			return conn;
		}
		IConnectionFactory factory = ctx.getConnectionFactory(dsName);
		if (factory == null) {
			throw new ReportError("no data source " + dsName);
		}
		try {
			conn = factory.getConnection();
		} catch (Exception e) {
			throw error("cannot connect to the data source " + dsName, e);
		}
		ownConnection = true;
		return conn;
	}

	/** Closes the connection if it was opened here. */
	void close() {
		if (ownConnection && conn != null) {
			try {
				conn.close();
			} catch (SQLException ignore) {
			}
		}
		conn = null;
	}

	int dbType() {
		return dsConfig == null ? 0 : dsConfig.getDBType();
	}

	/** The SQL with the macros of the context put in, in the database charset when asked. */
	String sql(String sql) {
		if (sql == null) {
			throw new ReportError("the data set has no SQL");
		}
		sql = MacroResolver2.replaceMacros(sql, ctx);
		if (dsConfig != null && dsConfig.getNeedTranSentence()) {
			sql = convert(sql, dsConfig.getClientCharset(), dsConfig.getDBCharset());
		}
		return sql;
	}

	/** The value of a param expression. */
	Object param(String exp) {
		if (exp == null || exp.trim().length() == 0) {
			return null;
		}
		return Variant2.getValue(new Expression(ctx, exp).calculate(ctx, false), false, false);
	}

	/** Binds value at index, turned into the database charset when asked. */
	void bind(PreparedStatement ps, int index, Object value, byte dataType) throws SQLException {
		if (dsConfig != null && dsConfig.getNeedTranContent()) {
			SQLTool.setObject(dbType(), ps, index, value, dsConfig.getDBCharset(), dsConfig.getClientCharset());
		} else {
			SQLTool.setObject(dbType(), ps, index, value, dataType);
		}
	}

	/**
	 * A data set named name of the records of rs from 0-based record begin to end (-1: to the last).
	 */
	DataSet read(ResultSet rs, String name, int begin, int end) throws SQLException {
		ResultSetMetaData md = rs.getMetaData();
		int n = md.getColumnCount();
		DataSet ds = new DataSet(name);
		for (int c = 1; c <= n; c++) {
			ColInfoBase ci = new ColInfoBase();
			ci.setColName(md.getColumnLabel(c));
			ci.setColTitle(md.getColumnLabel(c));
			ci.setDataType(Types.getTypeBySQLType(md.getColumnType(c)));
			ds.addColInfo(ci);
		}
		int index = 0;
		while ((end < 0 || index <= end) && rs.next()) {
			if (index >= begin) {
				Row row = ds.addRow();
				for (int c = 1; c <= n; c++) {
					row.setData(c, value(rs.getObject(c)));
				}
			}
			index++;
		}
		return ds;
	}

	/** A value read from the database, as the pages take it. */
	Object value(Object v) throws SQLException {
		if (v instanceof Clob) {
			Clob clob = (Clob) v;
			v = clob.getSubString(1, (int) clob.length());
		}
		if (v instanceof String && dsConfig != null && dsConfig.getNeedTranContent()) {
			v = convert((String) v, dsConfig.getDBCharset(), dsConfig.getClientCharset());
		}
		return v;
	}

	/** A 0-based record number of a row window; dflt when not given. */
	static int rowNo(String text, int dflt) {
		if (text == null || text.trim().length() == 0) {
			return dflt;
		}
		return Integer.parseInt(text.trim());
	}

	static ReportError error(String message, Exception cause) {
		ReportError e = new ReportError(message + ": " + cause.getMessage());
		e.initCause(cause);
		return e;
	}

	/** s as written in charset from, read in charset to; s itself when either is not given. */
	private static String convert(String s, String from, String to) {
		if (from == null || to == null || from.equalsIgnoreCase(to)) {
			return s;
		}
		try {
			return new String(s.getBytes(from), to);
		} catch (UnsupportedEncodingException e) {
			throw error("unknown charset", e);
		}
	}
}
