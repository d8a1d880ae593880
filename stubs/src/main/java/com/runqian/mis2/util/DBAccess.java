/* Stand-in for the platform's database access: one JDBC connection to the database named in the settings (db.driver, db.url, db.user, db.password). */
package com.runqian.mis2.util;

import com.runqian.base4.util.SQLTool;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class DBAccess {

	private Connection conn;
	/** Statements opened here; close() closes them with their result sets. */
	private final List<Statement> statements = new ArrayList<Statement>();

	/**
	 * The connection is opened on first use.
	 */
	public DBAccess() {
	}

	/**
	 * The connection of this access, opened if needed. close() closes it.
	 */
	public Connection getConnectionFromDBA() throws SQLException {
		if (conn == null || conn.isClosed()) {
			String driver = ReadConfInfo.getProperty("db.driver");
			if (driver != null && driver.length() > 0) {
				try {
					Class.forName(driver);
				} catch (ClassNotFoundException e) {
					throw new SQLException("JDBC driver not found: " + driver, e);
				}
			}
			String password = ReadConfInfo.getProperty("db.password");
			conn = DriverManager.getConnection(ReadConfInfo.getProperty("db.url"),
					ReadConfInfo.getProperty("db.user"), password == null ? "" : password);
		}
		return conn;
	}

	/**
	 * Runs a query; the result set stays open until close().
	 */
	public ResultSet executeQuery(String sql) throws SQLException {
		Statement st = getConnectionFromDBA().createStatement();
		statements.add(st);
		return st.executeQuery(sql);
	}

	/**
	 * Runs a query with the list's values bound to its "?" in order; the result set stays open until close().
	 */
	public ResultSet executeQuery(String sql, List params) throws SQLException {
		return prepare(sql, params).executeQuery();
	}

	/**
	 * Runs an insert, update or delete with the list's values bound to its "?"; answers the row count.
	 */
	public int executeUpdate(String sql, List params) throws SQLException {
		return prepare(sql, params).executeUpdate();
	}

	/**
	 * Closes the statements and the connection. Errors are ignored.
	 */
	public void close() {
		for (Statement st : statements) {
			try {
				st.close();
			} catch (SQLException ignore) {
			}
		}
		statements.clear();
		if (conn != null) {
			try {
				conn.close();
			} catch (SQLException ignore) {
			}
			conn = null;
		}
	}

	/**
	 * Licence check of a platform function: no licence is held, so always false.
	 */
	public static boolean checkFunction(byte function) {
		return false;
	}

	private PreparedStatement prepare(String sql, List params) throws SQLException {
		PreparedStatement ps = getConnectionFromDBA().prepareStatement(sql);
		statements.add(ps);
		if (params != null) {
			for (int i = 0; i < params.size(); i++) {
				// no declared type here: the value's own Java type decides
				SQLTool.setObject(0, ps, i + 1, params.get(i), (byte) 0);
			}
		}
		return ps;
	}
}
