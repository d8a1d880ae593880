/*
 * Stand-in for the reporting engine's import saver: saves data submitted for a cached input
 * report (e.g. read from a spreadsheet) at once, committed, by the rules WebDataSaverWithSubmit
 * describes.
 */
package com.runqian.report4.input;

import com.runqian.report4.cache.ReportCache;
import com.runqian.report4.cache.ReportEntry;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.input.IInputListener;
import com.runqian.report4.util.ReportUtils2;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WebDataSaver {

	private final String cachedId;
	private final String fileName;
	private final String srcType;
	private final IInputListener listener;
	private final HttpServletRequest request;
	private final HttpServletResponse response;
	private String data;

	/**
	 * cachedId: id of the calculated report in the cache of the report fileName (srcType as the
	 * report tags give it).
	 */
	public WebDataSaver(String cachedId, String fileName, String srcType, IInputListener listener,
			ServletContext application, HttpServletRequest request, HttpServletResponse response) {
		this.cachedId = cachedId;
		this.fileName = fileName;
		this.srcType = srcType;
		this.listener = listener;
		this.request = request;
		this.response = response;
	}

	/**
	 * "B3=\"value\";..." as WebDataSaverWithSubmit reads it.
	 */
	public void setData(String data) {
		this.data = data;
	}

	public void save() throws Throwable {
		ReportEntry entry = ReportUtils2.getReportEntry(fileName, srcType, request, new Context());
		ReportCache cache = cachedId == null ? null : entry.getReportCache(cachedId);
		if (cache == null) {
			throw new Exception("数据保存失败，报表缓存已失效。请刷新页面后重试");
		}
		WebDataSaverWithSubmit saver = new WebDataSaverWithSubmit(cache.getReport(false), cache.getContext(), listener,
				request, response);
		saver.setAutoCommit(true);
		saver.setData(data);
		saver.save();
	}
}
