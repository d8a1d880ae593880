package com.ixrotor.view.listener;

import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.DataSourceConfig;
import com.runqian.report4.usermodel.input.IInputListener;
import com.runqian.report4.usermodel.input.InputSQL;
import com.ixrotor.view.ViewReportServlet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Input listener of the duplicate-key check (ViewReportServlet actions 28 and 29). The check saves
 * the submitted data with this listener and saving by the listener on: nothing is written, the
 * statements are collected into ViewReportServlet.cacheMap under the report's cache id, as a list
 * of {"input": InputSQL, "dsc": DataSourceConfig of its data source}; action 29 runs them later.
 */
public class KeyRepeatListener implements IInputListener {

	/**
	 * Cache id -> the input listener named by the page, kept while its check runs.
	 */
	public static Map<String, String> listeners = Collections.synchronizedMap(new HashMap<String, String>());

	/**
	 * Nothing has been written during the check, so there is nothing to do.
	 */
	public void afterCommit() throws Exception {
	}

	/**
	 * Called by the saver, when it saves by the listener, with the statements it made instead of
	 * running them: they replace the list kept for the request's cacheId.
	 */
	public void saveData(List<InputSQL> sqls, Context ctx, HttpServletRequest request) throws Exception {
		List<Object> list = new ArrayList<Object>();
		for (InputSQL sql : sqls) {
			String dsName = sql.getDsName();
			if (dsName == null || "".equals(dsName)) {
				dsName = ctx.getDefDataSourceName();
			}
			Map<Object, Object> m = new HashMap<Object, Object>();
			m.put("input", sql);
			DataSourceConfig dsc = ctx.getDataSourceConfig(dsName);
			m.put("dsc", dsc);
			list.add(m);
		}
		ViewReportServlet.cacheMap.put(request.getParameter("cacheId"), list);
	}
}
