/*
 * Turns a pivot report into exported pages. initReportObject chooses where the
 * PivotReportCacheDataManager comes from, based on reportType: the report already shown in the
 * request, a resource report, or a fast report built either from a request or, in a scheduled run,
 * without one. It also fills params "saveAsName". doExport then sizes pages through
 * calculatePerPageCount, unfolds and fetches one window of rows at a time, converts each window to
 * an IReport and passes it to exportPage, which runs the listeners and the exporter. The shared
 * params map carries request, format and reportId in, and index, IReportIndex and saveAsName out.
 */
package com.ixrotor.export.domain;

import com.runqian.mis2.access.UserInfo;
import com.runqian.mis2.util.ResUtil;
import com.runqian.report4.usermodel.IReport;
import com.runqian.report4.usermodel.PageBuilder;
import com.runqian.report4.util.ReportUtils;
import com.ixrotor.common.log.GEZLoggerManager;
import com.ixrotor.common.util.Base64Util;
import com.ixrotor.export.ExportListener;
import com.ixrotor.export.ExportUtils;
import com.ixrotor.export.ExporterClass;
import com.ixrotor.export.ExporterObject;
import com.ixrotor.export.excute.utils.ExportTestPageUtils;
import com.ixrotor.schedule.utils.PathUtils;
import com.ixrotor.show.cache.pivot.PivotReportCacheDataManager;
import com.ixrotor.show.domain.ReportConfigManager;
import com.ixrotor.show.service.IUpdateConfigDoc;
import com.ixrotor.show.service.fast.CustomUpdateConfigDoc;
import com.ixrotor.show.service.pivot.ShowPivotReportService;
import com.ixrotor.show.utils.CommonUtils;
import com.ixrotor.show.utils.ParamUtils;
import com.ixrotor.showReport.IShowReport;
import com.ixrotor.showReport.domain.Report;
import com.ixrotor.showReport.domain.ShowReport;
import com.ixrotor.showReport.utils.ParamUtil;
import com.ixrotor.showReport.utils.ShowReportUtils;
import com.ixrotor.utils.NGRPathUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.servlet.http.HttpServletRequest;

import org.jdom.Document;
import org.json.JSONException;
import org.json.JSONObject;

public class PivotReportObject extends ExporterObject {

	@Override
	public Object initReportObject(Map params) throws Exception {
		// A test request builds no cache manager; doExport's test branch ignores the report object
		// and reads the report file named by "raq" instead.
		if ("test".equals(params.get("requestType"))) {// 测试新功能，直接返回null
			return null;
		}
		HttpServletRequest request = (HttpServletRequest) params.get("request");
		ShowPivotReportService sprc = new ShowPivotReportService();

		// Defaults to 1 when absent. The value is parsed from its string form, so an Integer or a
		// String both work, and non-numeric text throws NumberFormatException.
		int reportType = 1;
		if (params.containsKey("reportType"))
			reportType = Integer.parseInt(String.valueOf(params.get("reportType")));
		PivotReportCacheDataManager cacheDataManager = null;
		ParamUtil.autoDecode((String) params.get("reportName"));
		if (reportType == ExportUtils.CACHE || reportType == ExportUtils.OTHER) {// 从当前报表获取
			// Reuses the manager attached to the pivot config already held for this request. When
			// it has no config JSON yet, getReportConfig is invoked first, but the manager used
			// afterwards is still the one read here.
			cacheDataManager = (PivotReportCacheDataManager) sprc.getPivotReportConfig(request).getCacheDataManager();
			if (cacheDataManager.getReportConfigJSON() == null)
				sprc.getReportConfig(request, null);
			String reportId = ParamUtil.autoDecode(params.get("resID").toString());
			String userId = (String) request.getSession().getAttribute("userId");// 通过请求的session获取用户信息
			// The sys_UserInfo fallback runs only when the session value is the empty string, and
			// the id it finds is stored back under "userId".
			if ("".equals(userId)) {
				Object objUserInfo = request.getSession().getAttribute("sys_UserInfo");
				if (objUserInfo != null) {
					userId = ((UserInfo) objUserInfo).getUserId();
					request.getSession().setAttribute("userId", userId);
				}
			}
			// Naming rule, repeated in each branch: a numeric id is looked up as a resource name
			// and Base64-encoded. Any other id is used as is, and an empty id gives "fastReport"
			// unless the caller already set a name. For example, "abc" makes parseInt throw, id
			// stays null, and saveAsName becomes "abc".
			String id = null;
			try {
				Integer.parseInt(reportId);
				id = ResUtil.getResName(reportId);
			} catch (Exception e) {
			}
			if (id == null || "".equals(id)) {
				if (reportId == null || "".equals(reportId)) {
					if (!params.containsKey("saveAsName")) {
						params.put("saveAsName", "fastReport");
					}
				} else {
					params.put("saveAsName", reportId);
				}
			} else {
				params.put("saveAsName", Base64Util.Base64Encode(id));
			}
		} else if (reportType == ExportUtils.RES) {// 从某个资源报表获取
			// A resource report gets a new manager built from its report define document rather
			// than from any cached state.
			IShowReport iShowReport = ShowReportUtils.newIShowReport(request);
			ShowReport sr = iShowReport.createShowReport(request);
			Report r = sr.getReport();
			String reportId = ParamUtil.autoDecode(sr.getReportId());
			String userId = "";
			Object objUserInfo = request.getSession().getAttribute("sys_UserInfo");
			if (objUserInfo != null) {
				userId = ((UserInfo) objUserInfo).getUserId();
			}
			Map<String, Object> customMap = new HashMap<String, Object>();
			// The "cacheFileDir" request parameter is resolved to an absolute path before it is
			// given to the manager.
			String cacheFileDir = CommonUtils.getAbsolutePath(request, ParamUtils.getParameter(request, "cacheFileDir", true));
			cacheDataManager = new PivotReportCacheDataManager((Document) r.getReportDefine(), cacheFileDir, reportId, userId, customMap);
			sprc.getReportConfigJSON(request, cacheDataManager);
			String id = null;
			try {
				Integer.parseInt(reportId);
				id = ResUtil.getResName(reportId);
			} catch (Exception e) {
			}
			if (id == null || "".equals(id)) {
				if (reportId == null || "".equals(reportId)) {
					if (!params.containsKey("saveAsName")) {
						params.put("saveAsName", "fastReport");
					}
				} else {
					params.put("saveAsName", reportId);
				}
			} else {
				params.put("saveAsName", Base64Util.Base64Encode(id));
			}
		} else if (reportType == ExportUtils.RP || reportType == ExportUtils.AP) {// 快速
			String reportId = ParamUtil.autoDecode((String) params.get("resID"));
			String serverPath = ParamUtil.autoDecode((String) params.get("serverPath"));
			// A missing resID gets a generated one, for example "fast_42_" followed by the current
			// millisecond time.
			if (reportId == null) {
				Random r = new Random();
				reportId = "fast_" + r.nextInt(100) + "_" + System.currentTimeMillis();
			}
			String userId = "";
			if (request != null) {// 从请求获取session
				Object objUserInfo = request.getSession().getAttribute("sys_UserInfo");
				if (objUserInfo != null) {
					userId = ((UserInfo) objUserInfo).getUserId();
				}
				Map<String, Object> customMap = new HashMap<String, Object>();
				String cacheFileDir = CommonUtils.getAbsolutePath(request, ParamUtils.getParameter(request, "cacheFileDir", true));
				// With a request, the fast pivot document is loaded from serverPath alone, using
				// empty id and path arguments.
				cacheDataManager = new PivotReportCacheDataManager(ShowReportUtils.getFastPivotDocument("", "", serverPath), cacheFileDir, reportId, userId, customMap);
				sprc.getReportConfigJSON(request, cacheDataManager);
			} else {// 定时调度获取
				// Scheduled runs take everything from params. "query" must be present, since
				// toString is called on it.
				String cacheFileDir = (String) params.get("cacheFileDir");
				String reportPath = (String) params.get("fastReportDir");
				JSONObject query = new JSONObject(params.get("query").toString());
				Document doc = ShowReportUtils.getFastPivotDocument(reportId, reportPath, serverPath);//这里本身存在快速报表用了自定义报表的一些特性，如果后期快速报表升级有可能出问题
				IUpdateConfigDoc iuc = new CustomUpdateConfigDoc(doc);
				// Fields are switched to select fields and the common query is added before the
				// document is cached; the returned id keys the new manager.
				iuc.changeAllFieldsToSelectField();

				sprc.addCommonQuery(query, doc);
				Map<String, Object> customMap = new HashMap<String, Object>();
				String reportDefineID = ReportConfigManager.getInstance().cacheReportConfig(doc);
				cacheDataManager = new PivotReportCacheDataManager(reportDefineID, cacheFileDir, reportId, userId, customMap);
				// With no request there is no session config, so the JSON is built from the pivot
				// style file. A null result leaves the manager without config JSON.
				if(cacheDataManager.getReportConfigJSON() == null){
					String reportID = String.valueOf(params.get("reportId"));
					String styleFilePath = PathUtils.getAppPhyPath() + NGRPathUtils.getPivotStyleXMLFilePath();
					String jsonStr = sprc.getReportConfigJSON(reportID, "sch", cacheFileDir, styleFilePath, cacheDataManager);
					if (jsonStr != null) {
						JSONObject jo = new JSONObject(jsonStr);
						cacheDataManager.setReportConfigJSON(jo);
					}
				}
			}
			// Unlike the other branches, which overwrite saveAsName, this one keeps any name the
			// caller supplied.
			if (!params.containsKey("saveAsName")) {
				String id = null;
				try {
					Integer.parseInt(reportId);
					id = ResUtil.getResName(reportId);
				} catch (Exception e) {
				}
				if (id == null || "".equals(id)) {
					if (reportId == null || "".equals(reportId)) {
						if (!params.containsKey("saveAsName")) {
							params.put("saveAsName", "fastReport");
						}
					} else {
						params.put("saveAsName", reportId);
					}
				} else {
					params.put("saveAsName", Base64Util.Base64Encode(id));
				}
			}
		}
		GEZLoggerManager.log("SR", GEZLoggerManager.LOGLEVEL_INFO, "导出对象读取成功");
		// Stays null when reportType matches no branch.
		return cacheDataManager;

	}

	@Override
	public boolean doExport(Object report, ExporterClass exporter, List<ExportListener> listeners, Map params) {
		if ("test".equals(params.get("requestType"))) {//测试功能
			// Exports the file named by "raq" as a single page with index 0.
			String reportPath = params.get("raq") + "";
			try {
				IReport ir = ReportUtils.read(reportPath);
				int pageIndex = 0;
				exportPage(params, listeners, exporter, ir, pageIndex);
			} catch (Throwable e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}
		boolean hasMore = true;
		HttpServletRequest request = (HttpServletRequest) params.get("request");

		//每页条数
		int perPageCount=calculatePerPageCount(report, params, request);//每页条数

		int pointer = 0;// 导出起始行

		PivotReportCacheDataManager cacheDataManager = (PivotReportCacheDataManager) report;
		ShowPivotReportService sprc = new ShowPivotReportService(request);
		try {
			// Columns are unfolded once. Rows are unfolded per page window inside the loop.
			sprc.unfoldColAll(cacheDataManager);
			int pageIndex = 0;
			int iReportIndex = 0;//for flashPrint 
			//实际导出当前页
			while (hasMore) {
				pageIndex++;
				// pointer is the first data row of this page, and perPageCount is the window size.
				sprc.unfoldRowArea(cacheDataManager, pointer, perPageCount);
				JSONObject reportJSON = new JSONObject();
				if (request != null) {
					reportJSON = sprc.getData(request, cacheDataManager, pointer, 0, perPageCount, 0);
				} else {
					String reportID = String.valueOf(params.get("reportId"));
					reportJSON = sprc.getData(reportID, cacheDataManager, pointer, 0, perPageCount, 0);
				}
				JSONObject configJSON = cacheDataManager.getReportConfigJSON();// 已设值
				// The config JSON must already be set, by initReportObject or by the scheduled
				// branch, before pages can be converted.
				IReport rat = sprc.JSON2Rat(reportJSON, configJSON);

				iReportIndex++;
				if (request != null) {
					rat = sprc.setCornerImage(request, rat);
				} else {
					// Without a request, the corner image is read from the application's physical
					// path plus the configured corner URL.
					String connerImgPath = PathUtils.getAppPhyPath() + "/" + cacheDataManager.getReportConfig().getCornerUrl();
					rat = sprc.setCornerImage(connerImgPath, rat);
				}
				
				//flashPrint 设置打印信息
				if(params.get("format").toString().equals("flash_print")){
					ExportUtils.initPrintInfoForFlashPrint(rat, params);
					params.put("IReportIndex", iReportIndex);
				}
				
				int rowCount = reportJSON.getJSONArray("rowData").length();
				exportPage(params, listeners, exporter, rat, pageIndex);//导出单页
				
				// Each source row yields one value per statistic, so the pointer moves by
				// perPageCount divided by the statistic count. With 100 per page and 2 statistics
				// it advances 50.
				pointer += perPageCount / cacheDataManager.getReportConfig().getStatMap().size();// 若是多统计，每行会有多个统计值
				// Stops on a short page or at the end of the row state. For example, with 230
				// rows, 100 per page and one statistic, pages start at 0, 100 and 200, and the
				// third returns 30 rows, which ends the loop.
				if (rowCount < perPageCount || pointer >= cacheDataManager.getRowState().size()) {
					hasMore = false;
				}
			}
			return true;
		} catch (Throwable e) {
			e.printStackTrace();
			return false;
		}
		
	}
	private int calculatePerPageCount(Object report,Map params,HttpServletRequest request) {
		// Word and flash_print render the first 30 rows and paginate them, and the row count of
		// the first physical page becomes the page size, so one chunk fills one printed page. If
		// that fails, 30 is kept. Other formats read "perPageCount" from the request, defaulting
		// to 100.
		int perPageCount = 100;
		if ("word".equalsIgnoreCase(params.get("format").toString()) || "flash_print".equalsIgnoreCase(params.get("format").toString()) ) {
			//导出word、flashPrint时动态计算每页条数
			perPageCount = 30;
			PivotReportCacheDataManager cacheDataManager = (PivotReportCacheDataManager) report;
			ShowPivotReportService sprc = new ShowPivotReportService(request);
			try {
				sprc.unfoldColAll(cacheDataManager);
				sprc.unfoldRowArea(cacheDataManager, 0, perPageCount);
				JSONObject reportJSON = new JSONObject();
				if (request != null) {
					reportJSON = sprc.getData(request, cacheDataManager, 0, 0, perPageCount, 0);
				} else {
					String reportID = String.valueOf(params.get("reportId"));
					reportJSON = sprc.getData(reportID, cacheDataManager, 0, 0, perPageCount, 0);
				}
				JSONObject configJSON = cacheDataManager.getReportConfigJSON();// 已设值
				IReport rat = sprc.JSON2Rat(reportJSON, configJSON);
				
				IReport ir = rat;
				IReport[] irs =null;
				try {
					PageBuilder pb = new PageBuilder(ir);
					irs = pb.getAllPages();
					perPageCount = irs[0].getRowCount();
				} catch (Throwable e) {
					e.printStackTrace();
				}
				

			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			perPageCount = Integer.parseInt(ParamUtils.getParameterFromRequest(request, "perPageCount", false, "100"));
		}
		return perPageCount;
	}

	private static void exportPage(Map<String, Object> params, List<ExportListener> listeners, ExporterClass exporter, IReport ir, int pageIndex) throws Throwable {

		// Listeners run in list order, each receiving the page returned by the previous one.
		for (ExportListener listener : listeners) {
			ir = listener.modifyPageObject(ir, params);
		}
		// "index" and the suffixed report name tell the exporter which page it is writing.
		params.put("index", pageIndex);
		String reportName = params.get("reportName") + "_" + pageIndex;
		//导出试验用
		if ("yes".equals(params.get("needExportRat"))) {
			// When "needExportRat" is "yes", the page is also written out as a report file under
			// the suffixed name.
			ExportTestPageUtils.exportRat(ir, reportName);
		}
		// For word, the page is split into physical pages, and each is exported separately. The
		// first failure throws, which aborts the whole export.
		if ("word".equalsIgnoreCase(params.get("format").toString())) {
			IReport ir1 = ir;
			IReport[] irs =null;
			PageBuilder pb = new PageBuilder(ir1);
			irs = pb.getAllPages();
			for (IReport subIr : irs) {
				if (!exporter.doExport(subIr, params)) {
					GEZLoggerManager.log("SR", GEZLoggerManager.LOGLEVEL_ERROR, "导出第" + (pageIndex + 1) + "页失败");
					throw new Exception("导出第" + (pageIndex + 1) + "页失败");
				}
			}
		} else {
			if (!exporter.doExport(ir, params)) {
				GEZLoggerManager.log("SR", GEZLoggerManager.LOGLEVEL_ERROR, "导出第" + (pageIndex + 1) + "页失败");
				throw new Exception("导出第" + (pageIndex + 1) + "页失败");
			}
		}
		GEZLoggerManager.log("SR", GEZLoggerManager.LOGLEVEL_INFO, "导出第" + (pageIndex + 1) + "页成功");

	}


}
