/* Stand-in for the platform's resource helper: names and paths of resources from the table t_res, and the time stamps the platform writes. */
package com.runqian.mis2.util;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ResUtil {

	/**
	 * The name (res_name) of the resource of that id, or null when t_res has none.
	 */
	public static String getResName(String resId) throws SQLException {
		return column("res_name", Integer.valueOf(resId.trim()));
	}

	/**
	 * The server path (res_server_path) of the resource of that id, or null when t_res has none.
	 */
	public static String getResServerPath(int resId) throws SQLException {
		return column("res_server_path", Integer.valueOf(resId));
	}

	/**
	 * The present time as yyyy-MM-dd HH:mm:ss.
	 */
	public static String getSystemTimeNow() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	private static String column(String column, Integer resId) throws SQLException {
		DBAccess dba = new DBAccess();
		try {
			List<Object> params = new ArrayList<Object>();
			params.add(resId);
			ResultSet rs = dba.executeQuery("select " + column + " from t_res where res_id=?", params);
			return rs.next() ? rs.getString(1) : null;
		} finally {
			dba.close();
		}
	}
}
