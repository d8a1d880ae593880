package com.ixrotor.cache.h2;

import com.fendavik.exception.FendavikException;
import com.ixrotor.common.log.GEZLoggerManager;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

/**
 * The embedded H2 file database "reportcache" of the report caches, in the web app's temp folder
 * (set by AbstractGezServlet at start; java.io.tmpdir until then).
 */
public class H2Utils {

	private static final String MODULE = "H2";

	private static volatile String dbFolder = null;

	/** The folder of the database files. */
	public static void setDbFolder(String folder) {
		dbFolder = folder;
	}

	private static String url() {
		String folder = dbFolder != null ? dbFolder : System.getProperty("java.io.tmpdir");
		return "jdbc:h2:" + new File(folder, "reportcache").getAbsolutePath();
	}

	/** A new connection; the caller closes it with close(Connection). */
	public Connection getConnection() throws FendavikException {
		try {
			Class.forName("org.h2.Driver");
			return DriverManager.getConnection(url(), "sa", "");
		} catch (Exception e) {
			throw new FendavikException(MODULE, GEZLoggerManager.LOGLEVEL_ERROR, "cannot open " + url(), e, "{}");
		}
	}

	/** Runs a query; the result set stays open until the connection is closed. */
	public ResultSet selectSql(String sql, Connection conn) throws FendavikException {
		try {
			return conn.createStatement().executeQuery(sql);
		} catch (SQLException e) {
			throw new FendavikException(MODULE, GEZLoggerManager.LOGLEVEL_ERROR, "query failed: " + sql, e, "{}");
		}
	}

	/** Runs an update or DDL statement; returns the update count. */
	public int updateSQL(String sql, Connection conn) throws FendavikException {
		Statement st = null;
		try {
			st = conn.createStatement();
			return st.executeUpdate(sql);
		} catch (SQLException e) {
			throw new FendavikException(MODULE, GEZLoggerManager.LOGLEVEL_ERROR, "update failed: " + sql, e, "{}");
		} finally {
			closeQuietly(st);
		}
	}

	/**
	 * Runs the prepared statement sql once per row, in one batch; each row holds the values of the
	 * '?' parameters in order.
	 */
	public void batchInsertSql(String sql, List<List> rows, Connection conn) throws FendavikException {
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(sql);
			for (List row : rows) {
				for (int i = 0; i < row.size(); i++) {
					ps.setObject(i + 1, row.get(i));
				}
				ps.addBatch();
			}
			ps.executeBatch();
		} catch (SQLException e) {
			throw new FendavikException(MODULE, GEZLoggerManager.LOGLEVEL_ERROR, "batch failed: " + sql, e, "{}");
		} finally {
			closeQuietly(ps);
		}
	}

	/** Closes the connection; null is ignored, errors are logged. */
	public void close(Connection conn) {
		if (conn == null) {
			return;
		}
		try {
			conn.close();
		} catch (SQLException e) {
			GEZLoggerManager.log(MODULE, GEZLoggerManager.LOGLEVEL_WARNING, "close failed: " + e);
		}
	}

	private static void closeQuietly(Statement st) {
		if (st != null) {
			try {
				st.close();
			} catch (SQLException e) {
			}
		}
	}
}
