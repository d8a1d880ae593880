/*
 * Exports a report group one sub-report per page. initReportObject loads the group definition and
 * sets reportContext, which fetchReports later uses as the base context, so it must run before
 * doExport. doExport then records sheet titles and builds one IReport per group item, either from
 * the report cache or by calculating each item. Listeners may rewrite the page array, and then
 * each page in turn. Each page goes to the exporter in index order, and the first page that fails
 * stops the export.
 */
package com.ixrotor.export.domain;

import com.fendavik.exception.FendavikException;
import com.runqian.report4.cache.CacheManager;
import com.runqian.report4.cache.ReportCache;
import com.runqian.report4.cache.ReportEntry;
import com.runqian.report4.model.CalcReport;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.IReport;
import com.runqian.report4.usermodel.Param;
import com.runqian.report4.usermodel.ParamMetaData;
import com.runqian.report4.usermodel.ReportGroup;
import com.runqian.report4.usermodel.ReportGroupItem;
import com.runqian.report4.usermodel.SubReportConfig;
import com.runqian.report4.usermodel.SubReportMetaData;
import com.runqian.report4.util.ReportUtils;
import com.ixrotor.common.util.Base64Util;
import com.ixrotor.export.ExportListener;
import com.ixrotor.export.ExportUtils;
import com.ixrotor.export.ExporterClass;
import com.ixrotor.export.ExporterObject;
import com.ixrotor.export.excute.utils.ExportTestPageUtils;
import com.ixrotor.group.domain.newGroupSheetLoader;
import com.ixrotor.group.engine.ReportGroupEngine;
import com.ixrotor.showReport.IShowReport;
import com.ixrotor.showReport.domain.Report;
import com.ixrotor.showReport.domain.ShowReport;
import com.ixrotor.showReport.utils.ParamUtil;
import com.ixrotor.showReport.utils.ShowReportUtils;
import com.ixrotor.view.ContextHelper;
import com.ixrotor.view.ReportEngine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONException;

public class GroupObject extends ExporterObject {
	
	/**
	 * Null until getReportObject runs. After that it holds either a fresh empty Context or the
	 * shown report's own context, and it is cloned for every item calculation.
	 */
	private Context reportContext = null;
	/**
	 * Maps each zero-based item index to that item's title. It is rebuilt on every doExport.
	 */
	private Map<Integer, String> sheetNames;//sheet名称

	/**
	 * 初始化报表对象
	 * 
	 * @param params
	 * @return
	 * @throws Exception
	 */
	@Override
	public Object initReportObject(Map params) throws Exception {
		Object report = getReportObject(params);
		return report;
	}

	/**
	 * Casts to ReportGroup, so a non-group or null report throws here; doExport catches that and
	 * returns false.
	 */
	private void initSheetNames(Object report) {
		sheetNames = new HashMap<Integer, String>();
		ReportGroup group = (ReportGroup) report;
		for (int i = 0; i < group.getItemCount(); i++) {
			sheetNames.put(i, group.getItem(i).getTitle());
		}
	}

	/**
	 * 开始导出
	 * 
	 * @param report
	 * @param exporter
	 * @param listeners
	 * @param params
	 */
	@Override
	public boolean doExport(Object report, ExporterClass exporter, List<ExportListener> listeners, Map params){
		IReport[] irs = null;
		try {
			// Any exception while preparing pages is printed and makes doExport return false
			// before any page is exported.
			initSheetNames(report);
			params.put("sheetNames", sheetNames);//放入前台sheet名称
			irs = fetchReports(report, null, params, listeners);
			// Reads irs[0], so a group with no items throws here and the export returns false.
			ExportUtils.initPrintInfoForFlashPrint(irs[0], params);
		} catch (Exception e1) {
			e1.printStackTrace();
			return false;
		}

		int pageCount = 0;
		if (irs != null && irs.length > 0) {
			pageCount = irs.length;
		} else if (params.containsKey("maxPageNum")) {
			// A maxPageNum that fails to parse is ignored and leaves pageCount at 0, so no page is
			// exported and true is returned.
			try {
				pageCount = Integer.parseInt(params.get("maxPageNum").toString());
			} catch (Exception e) {
			}
		}
		try {
			exportPages(params, listeners, exporter, irs, pageCount);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 分页后导出,不做任何处理,直接导出
	 * 
	 * @param params
	 * @param listeners
	 * @param exporter
	 * @param irs
	 * @param pageCount
	 */
	private static void exportPages(Map<String, Object> params, List<ExportListener> listeners,
			ExporterClass exporter, IReport[] irs, int pageCount) throws Exception {

		// Exactly one page marks the export as single-sheet.
		if (pageCount == 1) {
			params.put("isOneSheet", true);// 只有一页数据,报表导出时只用sheet1
		}

		String reportName = ParamUtil.autoDecode(params.get("reportName") + "");
		if ("yes".equals(params.get("needExportRat"))) {
			ExportTestPageUtils.exportRat(irs, reportName);
		}
		// Each page is passed through the listeners in list order, and each listener receives the
		// previous one's result. "index" holds the zero-based page number, but the error text uses
		// a one-based number: for example, failure at i = 2 reports page 3.
		for (int i = 0; i < pageCount; i++) {
			IReport ir = getPage(irs, params, i);

			for (ExportListener listener : listeners) {
				ir = listener.modifyPageObject(ir, params);
			}
			params.put("index", i);
			if (!exporter.doExport(ir, params)) {
				throw new Exception("导出第" + (i + 1) + "页失败");
			}
		}
	}
	
	/**
	 * Returns the i-th page, so irs must hold at least pageCount entries.
	 */
	private static IReport getPage(IReport[] irs, Map<String, Object> params, int i) {
		IReport ir = irs[i];
		return ir;
	}


	/**
	 * 取出对应的页数的报表
	 * 
	 * @param report
	 * @param irs
	 * @param params
	 * @param listeners
	 * @return
	 * @throws Exception
	 */
	@SuppressWarnings("deprecation")
	private IReport[] fetchReports(Object report, IReport[] irs, Map<String, Object> params,
			List<ExportListener> listeners) throws Exception {
		ReportGroup group = (ReportGroup) report;
 		irs = new IReport[group.getItemCount()];

		// Cached pages are used only when reportNames (a comma list in Base64) and cacheIds (a
		// plain comma list) both have as many entries as the group has items. For example, 3 items
		// with "a,b,c" and "1,2,3" take item i from cache (reportNames[i], cacheIds[i]). If
		// anything throws part way, needCalc stays true and every item is recalculated.
		boolean needCalc = true;
		try {
			Object temp = params.get("reportNames");
			String[] reportNames = null, cacheIds = null;
			if (temp != null) {
				temp = Base64Util.Base64Decode(temp.toString());
				reportNames = temp.toString().split(",");
				temp = params.get("cacheIds");
				if (temp != null) {
					cacheIds = temp.toString().split(",");
					if (cacheIds.length == reportNames.length && cacheIds.length == group.getItemCount()) {
						CacheManager cm = CacheManager.getInstance();
						for (int i = 0; i < group.getItemCount(); i++) {
							ReportCache cache = cm.getReportCache(reportNames[i], cacheIds[i]);
							irs[i] = cache.getReport();
						}
						needCalc = false;
					}
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		if (needCalc) {
			HttpServletRequest request = null;
			if (params.containsKey("request")) {
				request = (HttpServletRequest) params.get("request");
			}
			//修改相对路径，程序中无法处理相对路径的问题
			group = loadSubReportDefines(group);
			// Cross-domain groups are calculated through the group engine; all others load and
			// calculate each item from its own definition.
			ReportGroupEngine groupEngine = new ReportGroupEngine(group, reportContext);
			if (groupEngine.isCrossDomainGroup()) {
				irs = calcReportsByEngine(group, reportContext, groupEngine);
			} else {
				irs = calcReportsByRequest(group, reportContext, request);
			}
		}
		// Listeners may replace the whole array. Every element is dereferenced afterwards, so the
		// result must have no null slots.
		for (ExportListener listener : listeners) {
			irs = listener.modifyPages(report, irs, params);
		}
		for (IReport ir : irs) {
			ir.getExportConfig().setFullyPaged(false);
		}
		return irs;
	}
	
	// 修改报表定义文件为绝对路径
	private ReportGroup loadSubReportDefines(ReportGroup group) {
		// Loads each item's definition from its config URL and stores it on the config with URL
		// type 3. The group is changed in place and the same object is returned. If an item fails
		// to load, the error is printed and that item's config is left as it was.
		for (int i = 0; i < group.getItemCount(); i++) {
			ReportGroupItem item = group.getItem(i);
			SubReportMetaData rmd = group.getReportMetaData();
			SubReportConfig config = rmd.getSubReportConfig(item.getName());
			IReport report = null;
			try {
				report = (IReport) ShowReportUtils.getReportDefineWithPath(config.getURL(), 4);
				config.setURLType((byte) 3);
				config.setSubReportDefine(report);
			} catch (FendavikException e) {
				e.printStackTrace();
			}

		}
		return group;
	}

	/**
	 * A time of 0 is passed to every cache lookup. A null entry leaves that slot null. A
	 * JSONException is printed and swallowed, leaving the slot null, while any other exception
	 * stops the whole calculation.
	 */
	private IReport[] calcReportsByRequest(ReportGroup group, Context context, HttpServletRequest req) throws Exception {
		long time = 0;
		IReport[] reports = new IReport[group.getItemCount()];
		SubReportConfig config;
		ReportEntry entry;
		ReportCache cache;
		SubReportMetaData rmd = group.getReportMetaData();
		for (int i = 0; i < group.getItemCount(); i++) {
			ReportGroupItem item = group.getItem(i);
			try {
				config = rmd.getSubReportConfig(item.getName());
				entry = createReportEntry(config, req);
				if (entry == null)
					continue;
				Context ctx = buildContext(context,
						buildParamMetaData(group, item.getParamNames(), item.getParamValues()),
						buildMacroMap(item.getMacroNames(), item.getGroupMacroNames()));
				cache = entry.getReportCache(ctx, time);
				reports[i] = cache.getReport(false);
			} catch (Exception e) {
				e.printStackTrace();
				if (!(e instanceof JSONException)) {
					throw e;
				}
			}
		}
		return reports;
	}

	private ReportEntry createReportEntry(SubReportConfig config, HttpServletRequest req) throws Exception {
		ReportEntry entry = null;
		CacheManager cm = CacheManager.getInstance();
		Random r = new Random();
		// The name joins the current milliseconds and a random 0 to 99 with no separator; for
		// example, 10000 and 7 give "item_100007". Any existing entry with that name is deleted so
		// the new loader is used.
		String entryName = "item_" + System.currentTimeMillis() + r.nextInt(100);
		if (cm.hasReportEntry(entryName)) {
			cm.deleteReportEntry(entryName);
		}
		IReport report = null;
		report = (IReport) ShowReportUtils.getReportDefineWithPath(config.getURL(), 4);
		newGroupSheetLoader localGroupSheetLoader = new newGroupSheetLoader(report);
		entry = cm.getReportEntry(entryName, localGroupSheetLoader);
		return entry;
	}

	/**
	 * The engine's calc result is read by item position, so it must hold at least as many entries
	 * as the group has items. Here a JSONException is swallowed without printing and leaves that
	 * slot null.
	 */
	private IReport[] calcReportsByEngine(ReportGroup group, Context context, ReportGroupEngine groupEngine)
			throws Exception {
		long time = 0;
		IReport[] reports = new IReport[group.getItemCount()];
		List<ReportEntry> entryList = groupEngine.calc();
		group.getReportMetaData();
		for (int i = 0; i < group.getItemCount(); i++) {
			ReportGroupItem item = group.getItem(i);
			try {
				ReportEntry entry = entryList.get(i);
				Context ctx = buildContext(context,
						buildParamMetaData(group, item.getParamNames(), item.getParamValues()),
						buildMacroMap(item.getMacroNames(), item.getGroupMacroNames()));
				ReportCache cache = null;
				cache = entry.getReportCache(ctx, time);

				reports[i] = cache.getReport(false);
			} catch (Exception e) {
				if (!(e instanceof JSONException)) {
					throw e;
				}
			}
		}
		return reports;
	}

	/**
	 * Works on a clone of the base context, with the session copied across, so items do not share
	 * calculated values. Static parameters are computed first. Each macro pair then copies the
	 * clone's value for the group macro named in the map value to the report macro named in the
	 * key: for example, {m1 -> gm} gives m1 the value of gm.
	 */
	private Context buildContext(Context context, ParamMetaData params, Map macros) throws Exception {
		Context rptContext = ContextHelper.clone(context);
		rptContext.setHttpSession(context.getHttpSession());
		CalcReport.calcStaticParam(params, rptContext);
		for (Iterator it = macros.keySet().iterator(); it.hasNext();) {
			String reportMacroName = (String) it.next();
			String macroValue = rptContext.getMacroValue((String) macros.get(reportMacroName));
			rptContext.setMacroValue(reportMacroName, macroValue);
		}
		return rptContext;
	}

	/**
	 * Pairs names with values by position, up to the shorter array. Null arrays give an empty map,
	 * and a repeated name keeps its last value.
	 */
	private Map buildMacroMap(String[] names, String[] values) {
		Map<String, String> map = new HashMap<String, String>();
		if (names != null && values != null) {
			int len = Math.min(names.length, values.length);
			for (int i = 0; i < len; i++) {
				map.put(names[i], values[i]);
			}
		}
		return map;
	}

	/**
	 * Builds one parameter per name/expression pair, up to the shorter array, using the group's
	 * parameters as a lookup table from name to value.
	 */
	private ParamMetaData buildParamMetaData(ReportGroup group, String[] names, String[] exps) {
		ParamMetaData pmd = new ParamMetaData();
		ParamMetaData gpmd = group.getParamMetaData();
		List<String> gpNames = new ArrayList<String>();
		List<String> gpValues = new ArrayList<String>();
		if (gpmd != null) {
			for (int i = 0; i < gpmd.getParamCount(); i++) {
				Param p = gpmd.getParam(i);
				gpNames.add(p.getParamName());
				gpValues.add(p.getValue());
			}
		}
		byte pType;
		if (names != null && exps != null) {
			int len = Math.min(names.length, exps.length);
			for (int i = 0; i < len; i++) {
				String pName = names[i];
				String pValue = exps[i];
				if (pValue != null) {
					pValue = pValue.trim();
				}
				// 以"="开头的为表达式参数(1),否则为常量参数(0)
				pType = pValue != null && pValue.startsWith("=") ? (byte) 1 : (byte) 0;
				if (pType == 1) {
					pValue = pValue.substring(1);
				}

				// If the value, with any leading "=" removed, names a group parameter, that
				// parameter's value is used instead. For example, "=region" with group parameter
				// region = "east" gives an expression parameter valued "east", while "5" with no
				// match stays the constant "5". With duplicate group names, the first match wins.
				if (gpNames.contains(pValue)) {
					pmd.addParam(pName, "", pType, (byte) 11, (short) 0, (short) 0, false, null, gpValues.get(gpNames
							.indexOf(pValue)));
				} else {
					pmd.addParam(pName, "", pType, (byte) 11, (short) 0, (short) 0, false, null, pValue);
				}
			}
		}
		return pmd;
	}

	/**
	 * 读取要导出的报表或者报表组
	 * 
	 * @param params
	 * @return
	 * @throws Exception
	 */
	private Object getReportObject(Map<String, Object> params) throws Exception {
		Object report = null;
		// A missing reportType means 1, and a non-numeric value throws.
		int reportType = 1;
		if (params.containsKey("reportType")) {
			reportType = Integer.parseInt((String) params.get("reportType"));
		}

		String reportName = Base64Util.Base64Decode((String) params.get("reportName"));// 报表(报表组)名称
		// 获取报表上下文参数
		reportContext = new Context();

		// In this case, both the definition and the context come from a ShowReport built from the
		// request.
		if (reportType == ExportUtils.RES) { // 服务器上的报表
			HttpServletRequest req = (HttpServletRequest) params.get("request");
			IShowReport iShowReport = ShowReportUtils.newIShowReport(req);
			ShowReport sr = iShowReport.createShowReport(req);
			Report r = sr.getReport();
			report = r.getReportDefine();
			reportContext = r.getContext();
		} else if (reportType == ExportUtils.RP || reportType == ExportUtils.AP) { // 服务器上的报表,用路径的方式
			Object path = ParamUtil.autoDecode((String) params.get("serverPath"));
			if (path == null || "".equals(path)) {
				return null;
			}
			report = ShowReportUtils.getReportDefineWithPath(path.toString(), 32);

			// With no reportName given, it is taken from the path's last segment without its
			// extension: "/a/b/sales.raq" gives "sales".
			if (reportName == null || "".equals(reportName)) {
				String temp = path.toString();
				if (temp.lastIndexOf("/") >= 0) {
					temp = temp.substring(temp.lastIndexOf("/") + 1);
				}
				if (temp.lastIndexOf(".") >= 0) {
					temp = temp.substring(0, temp.lastIndexOf("."));
				}
				params.put("reportName", temp);
			}
		} else if (reportType == ExportUtils.OTHER) {
			report = null;
		} else if (reportType == ExportUtils.CACHE && "test".equals(params.get("requestType"))) {
			String reportPath = params.get("raq") + "";
			report = ReportUtils.read(reportPath);
		}
		return report;

	}

	/**
	 * The result of hasFCGraph is not kept. Exceptions are printed, and the same report is always
	 * returned.
	 */
	private static IReport prepareReport(IReport report) {
		try {
			ReportEngine.hasFCGraph(report);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return report;
	}

	
	/**
	 * 把路径字符串path(相对路径)合并到fileName(绝对路径)上
	 * @param path 相对路径
	 * @param fileName 绝对路径
	 * @return 合成的字符串
	 */
	private static String resolvePath(String path, String fileName){
		// Blanks every fileName segment that matches any path segment, then appends each segment
		// after a "/". For example, path "a/b" and fileName "b/c.raq" give "a/b//c.raq".
		String[] path1 = path.split("/");
		String[] path2 = fileName.split("/");
		for(int i=0;i<path2.length;i++){
			for(String str1:path1){
				if(str1.equals(path2[i])){
					path2[i]="";
				}
			}
			path +="/"+path2[i];
		}
		return path;
	}
}
