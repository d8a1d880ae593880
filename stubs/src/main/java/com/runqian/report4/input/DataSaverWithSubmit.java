/* Stand-in for the reporting engine's data saver connections: commits, rolls back and closes the connections a submit opened (data source name -> connection). */
package com.runqian.report4.input;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;

public class DataSaverWithSubmit {

	/**
	 * Commits every connection of the map.
	 */
	public static void commitAll(HashMap conns) {
		for (Iterator it = conns.values().iterator(); it.hasNext();) {
			Connection conn = (Connection) it.next();
			try {
				conn.commit();
			} catch (SQLException e) {
				throw new IllegalStateException("commit failed", e);
			}
		}
	}

	/**
	 * Rolls back every connection of the map; a failure is printed and the others still roll back.
	 */
	public static void rollbackAll(HashMap conns) {
		for (Iterator it = conns.values().iterator(); it.hasNext();) {
			Connection conn = (Connection) it.next();
			try {
				conn.rollback();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Closes every connection of the map and empties it.
	 */
	public static void closeAllCon(HashMap conns) {
		for (Iterator it = conns.values().iterator(); it.hasNext();) {
			Connection conn = (Connection) it.next();
			try {
				conn.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		conns.clear();
	}
}
