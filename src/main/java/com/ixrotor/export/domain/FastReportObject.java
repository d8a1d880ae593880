/*
 * Builds a fast-report data cache and exports it page by page through a pluggable exporter.
 * initReportObject picks one of several sources by reportType: the session's existing cache, a
 * resource report definition, or a pivot document built with or without a live request. It then
 * fills the manager's config JSON if absent, chooses a saveAsName and caches the data. doExport
 * receives that manager as its report object and walks the cached rows in chunks of perPageCount.
 * Each chunk is turned into JSON, optionally reshaped for grouping, converted to an IReport and
 * passed to exportPage, which runs the listeners and the exporter. A "test" requestType bypasses
 * the cache and exports one report read from the "raq" path.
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
import com.ixrotor.show.cache.fast.FastReportCacheDataManager;
import com.ixrotor.show.domain.ReportConfigManager;
import com.ixrotor.show.domain.fast.FastReportConfig;
import com.ixrotor.show.service.IUpdateConfigDoc;
import com.ixrotor.show.service.ShowReportService;
import com.ixrotor.show.service.fast.CustomUpdateConfigDoc;
import com.ixrotor.show.service.fast.ShowFastReportService;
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
import org.jdom.Element;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unchecked")
public class FastReportObject extends ExporterObject {

	@Override
	public Object initReportObject(Map params) throws Exception {
		// Test requests build no manager; doExport handles them by reading the "raq" path itself.
		if("test".equals(params.get("requestType"))){
			return null;
		}
		HttpServletRequest request = (HttpServletRequest) params.get("request");

		// Defaults to 1 when absent; a non-numeric value throws NumberFormatException out of this
		// method.
		int reportType = 1;
		if (params.containsKey("reportType")) {
			reportType = Integer.parseInt(String.valueOf(params.get("reportType")));
		}
		ParamUtil.autoDecode((String) params.get("reportName"));
		
		FastReportCacheDataManager cacheDataManager = null;

		// This branch reuses the manager already held by the session-backed FastReportConfig
		// instead of building a new one.
		if(reportType == ExportUtils.CACHE || reportType == ExportUtils.OTHER){
			String userId = (String) request.getSession().getAttribute("userId");
			// userId 为空就重新获取
			if ("".equals(userId) || userId == null) {
				Object userInfo = request.getSession().getAttribute("sys_UserInfo");
				if (userInfo != null) {
					userId = ((UserInfo) userInfo).getUserId();
					request.getSession().setAttribute("userId", userId);
				}
			}
			ShowFastReportService sfrc = new ShowFastReportService();
			FastReportConfig fastReportConfig = sfrc.getFastReportConfig(request);
			cacheDataManager = (FastReportCacheDataManager)fastReportConfig.getCacheDataManager();

			// Config JSON is computed once and stored on the manager, so doExport and later calls
			// reuse it.
			JSONObject configJSON = cacheDataManager.getReportConfigJSON();
			if (configJSON == null) {
				configJSON = sfrc.getConfigJson(fastReportConfig, request);
				cacheDataManager.setReportConfigJSON(configJSON);
			}
			String reportId = ParamUtil.autoDecode(params.get("resID").toString());

			String resName = null;
			// Only numeric ids are looked up as resources: parseInt throws for an id such as
			// "abc", leaving resName null. Failures of getResName are swallowed the same way.
			try{
				Integer.parseInt(reportId);
				resName = ResUtil.getResName(reportId);
			}catch(Exception exx){
			}
			if (resName != null) {
				params.put("saveAsName", Base64Util.Base64Encode(resName));
			} else{
				params.put("saveAsName", params.get("resID"));
			}
			
			try {
				// Data is cached only when refresh is "no" or the format is flash_print; a failure
				// here is printed and the manager is still returned.
				String refreshData = ParamUtils.getParameter(request, "refresh", false);
				if ("no".equals(refreshData)||params.get("format").toString().equals("flash_print")) {
					sfrc.cacheData(cacheDataManager, 10000);
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		else{
			// Builds a fresh manager from the request's report definition, which
			// ReportConfigManager registers to produce the definition id.
			if(reportType == ExportUtils.RES){
			IShowReport iShowReport = ShowReportUtils.newIShowReport(request);
			ShowReport sr = iShowReport.createShowReport(request);
			Report r = sr.getReport();

			String reportId = ParamUtil.autoDecode(sr.getReportId());
			String userId = "";
			Object userInfo = request.getSession().getAttribute("sys_UserInfo");
			if (userInfo != null) {
				userId = ((UserInfo) userInfo).getUserId();
			}
			
			Map<String,Object> customMap = new HashMap<String,Object>();

			String cacheFileDir = CommonUtils.getAbsolutePath(request, ParamUtils.getParameter(request, "cacheFileDir", true));
			ShowFastReportService sfrc = new ShowFastReportService();
			String reportDefinedId = ReportConfigManager.getInstance().cacheReportConfig((Document)r.getReportDefine());
			cacheDataManager = new FastReportCacheDataManager(reportDefinedId, cacheFileDir, reportId, userId, customMap);
			
			JSONObject configJSON = cacheDataManager.getReportConfigJSON();
			if (configJSON == null) {
				configJSON = sfrc.getConfigJson(cacheDataManager.getReportConfig(), request);
				cacheDataManager.setReportConfigJSON(configJSON);
			}
			
			String resName = null;
			try{
				Integer.parseInt(reportId);
				resName = ResUtil.getResName(reportId);
			}catch(Exception exx){
			}
			// Precedence is Base64 resource name, then reportId, then "fastReport" only when the
			// caller supplied no saveAsName.
			if (resName != null && !"".equals(resName)) {
				params.put("saveAsName", Base64Util.Base64Encode(resName));
			} else{
				if(reportId != null && !"".equals(reportId)){
					params.put("saveAsName", reportId);
				}else if(!params.containsKey("saveAsName")){
					params.put("saveAsName", "fastReport");
				}
			}
			
			// Unlike the cache branch, this one always caches data before returning.
			sfrc.cacheData(cacheDataManager, 10000);
			
			}else if(reportType == ExportUtils.RP || reportType == ExportUtils.AP){
				
				// With no resID a random id is generated, such as "fast_42_" followed by the
				// current milliseconds.
				String reportId = ParamUtil.autoDecode((String) params.get("resID"));
				String serverPath = ParamUtil.autoDecode((String) params.get("serverPath"));
				if(reportId == null){
					Random r = new Random();
					reportId = "fast_" + r.nextInt(100) + "_" + System.currentTimeMillis();
				}
				String userId = "";
				ShowFastReportService sfrc = new ShowFastReportService();
				// With a request, the pivot document comes from serverPath alone, and the user
				// comes from the session.
				if(request != null){
					Object userInfo = request.getSession().getAttribute("sys_UserInfo");
					if (userInfo != null) {
						userId = ((UserInfo) userInfo).getUserId();
					}
					Map<String,Object> customMap = new HashMap<String,Object>();

					String cacheFileDir = CommonUtils.getAbsolutePath(request, ParamUtils.getParameter(request, "cacheFileDir", true));
					cacheDataManager = new FastReportCacheDataManager(ReportConfigManager.getInstance().cacheReportConfig(ShowReportUtils.getFastPivotDocument("", "",serverPath)), cacheFileDir, reportId, userId, customMap);
					
					JSONObject configJSON = cacheDataManager.getReportConfigJSON();
					if (configJSON == null) {
						configJSON = sfrc.getConfigJson(cacheDataManager.getReportConfig(), request);
						cacheDataManager.setReportConfigJSON(configJSON);
					}
				}else{
					// 如果没有 request 会报错，空指针，所以自己赋值一些信息
					String cacheFileDir = (String) params.get("cacheFileDir");
					// Without a request every input comes from params; this reportId replaces the
					// resID-based or generated one, and "query" must be present or toString throws
					// NullPointerException.
					reportId = (String) params.get("reportId");
					String reportPath = (String) params.get("fastReportDir");
					serverPath = (String) params.get("serverPath");
					JSONObject query = new JSONObject(params.get("query").toString());
					Document doc = ShowReportUtils.getFastPivotDocument(reportId, reportPath,serverPath);
					IUpdateConfigDoc iuc = new CustomUpdateConfigDoc(doc);
					// Fields are converted and the query attached before the document is
					// registered, so the cached definition includes both changes.
					iuc.changeAllFieldsToSelectField();
					addQueryIfPresent(query, doc);
					
					Map<String,Object> customMap = new HashMap<String,Object>();

					String reportDefineID = ReportConfigManager.getInstance().cacheReportConfig(doc);
					cacheDataManager = new FastReportCacheDataManager(reportDefineID, cacheFileDir, reportId, userId, customMap);
					
					JSONObject configJSON = cacheDataManager.getReportConfigJSON();
					if (configJSON == null) {
						// The request-based getConfigJson cannot be used here, so the style file
						// is located from the application's physical path.
						String styleFilePath = PathUtils.getAppPhyPath() + NGRPathUtils.getFastStyleXMLFilePath();
						configJSON = sfrc.getConfigJson(cacheDataManager.getReportConfig(), styleFilePath);
						cacheDataManager.setReportConfigJSON(configJSON);
					}
				}
				
				// A caller-supplied saveAsName is kept here, whereas the resource branch
				// overwrites it whenever a resource name or reportId exists.
				if(!params.containsKey("saveAsName")) {
					String resName = null;
					try {
						Integer.parseInt(reportId);
						resName = ResUtil.getResName(reportId);
					} catch(Exception exx) {
					}
					if (resName != null && !"".equals(resName)) {
						params.put("saveAsName", Base64Util.Base64Encode(resName));
					} else{
						if(reportId != null && !"".equals(reportId)){
							params.put("saveAsName", reportId);
						}else if(!params.containsKey("saveAsName")){
							params.put("saveAsName", "fastReport");
						}
					}
				}
				sfrc.cacheData(cacheDataManager, 10000);
			}
		}

		GEZLoggerManager.log("SR", GEZLoggerManager.LOGLEVEL_INFO, "导出对象读取成功");
		// Stays null when reportType matches none of the handled types.
		return cacheDataManager;
	}
	/**
	 * Only a query carrying an "sql" key is applied; any error is printed and the document is left
	 * unchanged.
	 */
	private void addQueryIfPresent(JSONObject query, Document doc) {
		if(query != null && query.length() > 0){
			try{
				if(query.has("sql")){
					addCommonQueryToDoc(query, doc);
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	/**
	 * Each sql entry's value is rewritten in place, then the single commonQueryCondition element
	 * is replaced with the Base64 of the whole updated query JSON.
	 */
	protected void addCommonQueryToDoc(JSONObject query, Document doc) {
		try {
			JSONArray sqlJSON = query.getJSONArray("sql");
			for(int i = 0;i < sqlJSON.length();i++){
				JSONObject jsonObjMcro = (JSONObject)sqlJSON.get(i);
				String value = jsonObjMcro.getString("value");
				// With a table named "orders", "orders.amount > 5" becomes "amount > 5".
				value = removePrefix(value, doc);
				jsonObjMcro.put("value", value);
			}
			doc.getRootElement().removeChild("commonQueryCondition");

			Element root = doc.getRootElement();
			Element commonQuery = new Element("commonQueryCondition");
			commonQuery.setText(Base64Util.Base64Encode(query.toString()));
			root.addContent(commonQuery);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	@SuppressWarnings("unused")
	protected String removePrefix(String value, Document doc) {
		Element root = doc.getRootElement();
		Element datasets = root.getChild("datasets");
		Element dataset = null;
		if (datasets != null) {
			dataset =  datasets.getChild("dataset");
		} else {
			dataset =  root.getChild("dataset");
		}

		List<Element> tableList = dataset.getChildren("table");
		for (Element table : tableList) {
			String tableName = table.getAttributeValue("name");
			// This is literal text replacement, so every occurrence of the name followed by a dot
			// is removed anywhere in the value.
			value = value.replace(tableName + ".", "");
		}
		return value;
	}
	/**
	 * Reports failure by returning false rather than throwing, except for errors from
	 * computePerPageCount, which runs outside the try.
	 */
	@Override
	public boolean doExport(Object report, ExporterClass exporter, List<ExportListener> listeners, Map params) {
		if("test".equals(params.get("requestType"))){
			String reportPath = params.get("raq")+"";
			try{
				IReport ir = ReportUtils.read(reportPath);
				exportPage(params, listeners, exporter, ir, 0);
			}catch(Throwable e){
				e.printStackTrace();
				return false;
			}
			return true;
		}
		boolean b = true;
		HttpServletRequest request = (HttpServletRequest) params.get("request");
		// pointer is the first row of the next chunk. pageIndex counts exported pages.
		// iReportIndex counts every IReport built, including a final empty chunk that is not
		// exported.
		int pointer = 0;
		FastReportCacheDataManager cacheDataManager = (FastReportCacheDataManager)report;
		ShowFastReportService sfrc = new ShowFastReportService();

		int pageIndex = 0;
		int perPageCount = computePerPageCount(report, params, request);

		int iReportIndex = 0;
		while(b){
			try{
				// The area must be unfolded for this row range before getData can read it.
				sfrc.unfoldArea(cacheDataManager, pointer, perPageCount); //展开数据区域
				JSONObject reportJSJON = sfrc.getData(cacheDataManager, pointer, perPageCount, 0);
				// rowCount is taken before any group reshaping, so the loop decisions use the raw
				// chunk size.
				int rowCount = reportJSJON.getJSONArray("rowData").length();
				JSONObject configJSON = cacheDataManager.getReportConfigJSON();
				if(configJSON == null){
					configJSON = sfrc.getConfigJson(cacheDataManager.getReportConfig(), request);
				}
				String result = CommonUtils.replaceEmptyStr(reportJSJON.toString());
				// 根据样式进行处理
				int statPosition = 0;
				int groupStyle = 0;
				if(configJSON.has("groupStyle")){
					groupStyle = configJSON.getInt("groupStyle");
				}
				if(configJSON.has("statPosition")){
					statPosition = configJSON.getInt("statPosition");
				}
				// Styles 3 and above are reshaped by handlerGroupStyle; styles 4 and 6 also drop
				// group header rows.
				if(groupStyle >= 3){
					ShowFastReportService sfrs = new ShowFastReportService();
					reportJSJON = new JSONObject(sfrs.handlerGroupStyle(result,groupStyle,statPosition));
				}
				if(groupStyle == 4||groupStyle == 6){
					hiddenGroup(reportJSJON);
				}

				IReport rat = sfrc.JSON2Rat(reportJSJON, configJSON);
				iReportIndex++;

				// The first chunk is exported even when empty, so an empty report still yields one
				// page; a later empty chunk ends the loop without exporting.
				if(rowCount > 0 || pointer == 0){
					pointer += perPageCount;
					//快速报表打印时初始化打印信息
					if(params.get("format").toString().equals("flash_print")){
						ExportUtils.initPrintInfoForFlashPrint(rat,params);
						params.put("IReportIndex",iReportIndex);
					}
					exportPage(params, listeners, exporter, rat, pageIndex);
					// With perPageCount 100 and 250 rows, pages start at 0, 100 and 200. The third
					// chunk has 50 rows, fewer than 100, so the loop stops after exporting three
					// pages.
					if(rowCount < perPageCount || pointer >= cacheDataManager.getRowState().size()){
						b = false;
					}
					pageIndex++;
				}else{
					b = false;
				}
			}catch(JSONException e){
				e.printStackTrace();
				return false;
			}catch(Exception e){
				e.printStackTrace();
				return false;
			} catch (Throwable e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}
	/**
	 * Removes every row whose cells include one with s == 1 and groupRow[0] "yes", together with
	 * the same index in "data". It then decrements i so the row shifted into that slot is checked,
	 * and breaks because xArray no longer matches index i.
	 */
	public static void hiddenGroup(JSONObject reportJSON) throws JSONException{
		JSONArray array = reportJSON.getJSONArray("rowData");
		JSONArray data = reportJSON.getJSONArray("data");
		for(int i=0;i<array.length();i++){
			JSONArray xArray = array.getJSONArray(i);
			for(int j=0;j<xArray.length();j++){
				JSONObject obj = xArray.getJSONObject(j);
				if(obj.has("s") && (obj.has("groupRow"))
						&& obj.getInt("s") == 1 && obj.getJSONArray("groupRow").get(0).equals("yes")){
					reportJSON.put("rowData", array = ShowReportService.removeAt(array, i));
					reportJSON.put("data", data = ShowReportService.removeAt(data, i));
					i--;
					break;
				}
			}
		}
	}
	/**
	 * For word and flash_print, a 30-row sample is rendered and paginated, and the first physical
	 * page's row count minus 2 becomes the chunk size; on any failure it stays 30. Other formats
	 * read the perPageCount request parameter, defaulting to 100.
	 */
	private int computePerPageCount(Object report, Map params, HttpServletRequest request) {
		int perPageCount = 100;
		if("word".equalsIgnoreCase(params.get("format").toString()) || "flash_print".equalsIgnoreCase(params.get("format").toString())){
			perPageCount = 30;
			FastReportCacheDataManager cacheDataManager = (FastReportCacheDataManager)report;
			ShowFastReportService sfrc = new ShowFastReportService();
			try{
				sfrc.unfoldArea(cacheDataManager, 0, perPageCount);
				JSONObject reportJSJON = sfrc.getData(cacheDataManager, 0, perPageCount, 0);
				JSONObject configJSON = cacheDataManager.getReportConfigJSON();
				if(configJSON == null){
					configJSON = sfrc.getConfigJson(cacheDataManager.getReportConfig(), request);
				}
				IReport rat = sfrc.JSON2Rat(reportJSJON, configJSON);
				IReport[] irs = null;
				IReport ir = null;
				try {
					rat.getPrintSetup();
					ir = rat;
					PageBuilder pb = new PageBuilder(ir);
					irs = pb.getAllPages();
					// If the first page holds 40 rows, chunks become 38 rows.
					perPageCount = irs[0].getRowCount()-2;
				} catch (Throwable exx) {
				}
				
			}catch(JSONException e){
				e.printStackTrace();
			}catch(Exception e){
				e.printStackTrace();
			}

		}
		else{
			// A non-numeric value throws NumberFormatException; zero or negative values fall back
			// to 100.
			perPageCount = Integer.parseInt(ParamUtils.getParameterFromRequest(request, "perPageCount", false, "100"));
			if (perPageCount <= 0) {
				perPageCount = 100;
			}
		}
		return perPageCount;
	}

	/**
	 * Listeners run in order, each receiving the previous listener's result. "index" is set in
	 * params before the exporter runs.
	 */
	private static void exportPage(Map<String, Object> params, List<ExportListener> listeners, ExporterClass exporter,
								   IReport ir, int pageIndex) throws Throwable {
		for (ExportListener listener : listeners) {
			ir = listener.modifyPageObject(ir, params);
		}
		params.put("index", pageIndex);
		String reportName = params.get("reportName") + "_" + pageIndex;
		if ("yes".equals(params.get("needExportRat"))) {
			// When needExportRat is "yes", the page is also saved under reportName plus "_" plus
			// pageIndex, for example "sales_0".
			ExportTestPageUtils.exportRat(ir, reportName);
		}

		// Word output is split into physical pages, and each is passed to the exporter separately.
		if ("word".equalsIgnoreCase(params.get("format").toString())) {
			IReport[] irs = null;
			PageBuilder pb = new PageBuilder(ir);
			irs = pb.getAllPages();
			for(IReport subIr: irs) {
				// A false return logs and throws, which doExport turns into a false result for the
				// whole export.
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
