package com.ixrotor.ngr.data;

import com.runqian.report4.ide.base.DataSource;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * The data sources the reports name. Made by DataManagerUtils.newDBManager(); release it when done.
 */
public interface IDBManager {

	/**
	 * The data source of that name, with its password as the settings hold it; null or "" names the
	 * platform's data source (sys_datasourceName). Null when the settings have no such data source.
	 */
	DataSource getDataSource(String name);

	/**
	 * The names of the data sources of the settings.
	 */
	List<String> getDataSources(HttpServletRequest request);

	/**
	 * Drops what the manager holds.
	 */
	void release();
}
