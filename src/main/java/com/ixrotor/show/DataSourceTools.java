package com.ixrotor.show;

import com.runqian.base4.util.PwdUtils;
import com.runqian.report4.ide.base.DataSource;
import com.ixrotor.ngr.data.DataManagerUtils;
import com.ixrotor.ngr.data.IDBManager;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * JDBC access to a data source of the settings, by name. close() closes the connections it handed
 * out that are still open.
 */
public class DataSourceTools {

	private final String dataSourceName;
	private final DataSource dataSource;
	private final List<Connection> connections = new ArrayList<Connection>();

	/**
	 * The data source of that name (see IDBManager.getDataSource); a name the settings lack gives
	 * no connection.
	 */
	public DataSourceTools(String dataSourceName) {
		this.dataSourceName = dataSourceName;
		IDBManager dbManager = DataManagerUtils.newDBManager();
		try {
			dataSource = dbManager.getDataSource(dataSourceName);
		} finally {
			dbManager.release();
		}
		if (dataSource != null) {
			// the data source takes its password encrypted
			dataSource.setPassword(PwdUtils.encrypt(dataSource.getPassword()));
		}
	}

	/**
	 * The database type code of the data source (1 Oracle, 0 HSQLDB, ...); 0 when there is none.
	 */
	public int getDBType() {
		return dataSource == null ? 0 : dataSource.getDBType();
	}

	/**
	 * A new connection to the data source.
	 */
	public Connection getConnection() throws Exception {
		if (dataSource == null) {
			throw new SQLException("no data source " + dataSourceName);
		}
		Connection con = dataSource.getConnection();
		connections.add(con);
		return con;
	}

	/**
	 * Closes the connections handed out that are still open.
	 */
	public void close() {
		for (Connection con : connections) {
			try {
				if (!con.isClosed()) {
					con.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		connections.clear();
	}
}
