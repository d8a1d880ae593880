/*
 * Stand-in for the reporting engine's report group engine: calculates the reports of a report
 * group (.rpg), each with its own context made from the group's: a copy of the group context plus
 * the item's params (a constant, or "=expression" over the group's params) and the item's macros
 * (the value of the group macro each is bound to). The item definitions are read when first
 * needed (urlType 0: a file under the report folder of the web application, which the context's
 * session gives; 1: a file path; 2: a URL; 3: the definition in the group).
 */
package com.runqian.report4.view;

import com.runqian.report4.cache.CacheManager;
import com.runqian.report4.model.expression.Expression;
import com.runqian.report4.model.expression.Variant2;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.IReport;
import com.runqian.report4.usermodel.ReportGroup;
import com.runqian.report4.usermodel.ReportGroupItem;
import com.runqian.report4.usermodel.SubReportConfig;
import com.runqian.report4.util.MacroResolver2;
import com.runqian.report4.util.ReportUtils;

import java.io.InputStream;
import java.net.URL;
import java.util.UUID;

public class GroupEngine {

	private final ReportGroup group;
	private final long timeout;
	private final Context[] contexts;
	private final IReport[] defines;
	private final IReport[] reports;

	/**
	 * timeout: how long a calculated report stays in the cache, in milliseconds (as the cache
	 * takes it).
	 */
	public GroupEngine(ReportGroup rg, Context ctx, long timeout) throws Throwable {
		this.group = rg;
		this.timeout = timeout;
		int n = rg.getItemCount();
		contexts = new Context[n];
		defines = new IReport[n];
		reports = new IReport[n];
		Context base = ctx == null ? new Context() : ctx;
		for (int i = 0; i < n; i++) {
			contexts[i] = itemContext(base, rg.getItem(i));
		}
	}

	private static Context itemContext(Context base, ReportGroupItem item) throws Throwable {
		Context ctx = new Context(base);
		String[] names = item.getParamNames();
		String[] values = item.getParamValues();
		for (int i = 0; names != null && values != null && i < Math.min(names.length, values.length); i++) {
			String v = values[i] == null ? null : values[i].trim();
			if (v != null && v.startsWith("=")) {
				String exp = v.substring(1).trim();
				if (base.containsParam(exp)) {
					ctx.setParamValue(names[i], base.getParamValue(exp));
				} else {
					exp = MacroResolver2.replaceMacros(exp, ctx);
					ctx.setParamValue(names[i],
							Variant2.getValue(new Expression(ctx, exp).calculate(ctx, false), false, false));
				}
			} else {
				ctx.setParamValue(names[i], v);
			}
		}
		String[] macros = item.getMacroNames();
		String[] groupMacros = item.getGroupMacroNames();
		for (int i = 0; macros != null && groupMacros != null && i < Math.min(macros.length, groupMacros.length); i++) {
			ctx.setMacroValue(macros[i], base.getMacroValue(groupMacros[i]));
		}
		return ctx;
	}

	public int count() {
		return group.getItemCount();
	}

	/**
	 * The item's html id; "report" and its number (from 1) when it has none.
	 */
	public String getHtmlId(int index) {
		String id = group.getItem(index).getHtmlId();
		return id == null || id.length() == 0 ? "report" + (index + 1) : id;
	}

	public Context getContext(int index) {
		return contexts[index];
	}

	/**
	 * The calculated report of the item.
	 */
	public IReport getReport(int index) throws Throwable {
		return getReport(index, true);
	}

	/**
	 * calc: the calculated report (calculated once), else the item's definition.
	 */
	public IReport getReport(int index, boolean calc) throws Throwable {
		if (defines[index] == null) {
			defines[index] = readDefine(group.getItem(index));
		}
		if (!calc) {
			return defines[index];
		}
		if (reports[index] == null) {
			String name = "group_item_" + UUID.randomUUID().toString().replace("-", "");
			reports[index] = CacheManager.getInstance().cacheReportDefine(name, defines[index])
					.getReportCache(contexts[index], timeout).getReport(false);
		}
		return reports[index];
	}

	/**
	 * Calculates every item.
	 */
	public void calcAll() throws Throwable {
		for (int i = 0; i < count(); i++) {
			reports[i] = getReport(i);
		}
	}

	private IReport readDefine(ReportGroupItem item) throws Exception {
		SubReportConfig src = group.getReportMetaData().getSubReportConfig(item.getName());
		if (src == null) {
			throw new Exception("no report for the group item " + item.getName());
		}
		String url = src.getURL();
		switch (src.getURLType()) {
		case 3:
			return src.getSubReportDefine();
		case 1:
			return ReportUtils.read(url);
		case 2:
			InputStream in = new URL(url).openStream();
			try {
				return ReportUtils.read(in);
			} finally {
				in.close();
			}
		default:
			Context ctx = contexts[0];
			if (ctx == null || ctx.getHttpSession() == null) {
				throw new Exception("no web application to read " + url + " from");
			}
			String path = url.startsWith("/") ? url : "/" + url;
			return ReportUtils.read(ctx.getHttpSession().getServletContext().getRealPath(Context.getMainDir() + path));
		}
	}
}
