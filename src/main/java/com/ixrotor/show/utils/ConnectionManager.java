/*
 * Opens a JDBC connection for a named data source from a new DB manager, passing the stored
 * password through PwdUtils.encrypt first. The manager is released whether or not this succeeds,
 * and any failure becomes a RuntimeException naming the data source.
 */
package com.ixrotor.show.utils;

import com.runqian.base4.util.PwdUtils;
import com.runqian.report4.ide.base.DataSource;
import com.ixrotor.common.log.Logger;
import com.ixrotor.ngr.data.DataManagerUtils;
import com.ixrotor.ngr.data.IDBManager;

import java.sql.Connection;

public abstract class ConnectionManager {
	public static Connection getConnection(String dataSourceName) {
		Connection con = null;
		IDBManager dbMgr = null;
		try {
			dbMgr = DataManagerUtils.newDBManager();
			DataSource ds = dbMgr.getDataSource(dataSourceName);
			ds.setPassword(PwdUtils.encrypt(ds.getPassword()));
			con = ds.getConnection();
			Logger.debug("获取连接成功");
		} catch (Exception e) {
			Logger.debug("获取连接失败");
			throw new RuntimeException("获取连接失败: " + dataSourceName, e);
		} finally {
			if (dbMgr != null) {
				dbMgr.release();
			}

		}

		return con;
	}
}
