/*
 * Runs report exports and batch print jobs, and builds grouped cache files for fast reports. The
 * servlet entry points gather request parameters, session attributes, a browser code and the
 * request and response into one map, then hand it to export or batchExport. export loads its
 * listeners, exporter and export object by the class names ExportConfig gives for the export and
 * object types. It then runs them in a fixed order: the listeners adjust the parameters, the
 * report is built and adjusted, the save directory is resolved, the output is opened, the exporter
 * runs start, export and end, and the listeners are notified. cacheData fetches each grouping
 * level through SQLDataSetDataEngine and records row ranges and row states on the cache manager.
 */
package com.ixrotor.export;

import com.runqian.mis2.sysmanage.resmanage.domain.ResInfo;
import com.runqian.mis2.sysmanage.resmanage.persistence.ResDao;
import com.runqian.mis2.util.DBAccess;
import com.runqian.report4.usermodel.IReport;
import com.runqian.report4.usermodel.PrintSetup;
import com.runqian.report4.util.ReportUtils;
import com.ixrotor.common.log.GEZLoggerManager;
import com.ixrotor.common.util.Base64Util;
import com.ixrotor.export.config.ExportConfig;
import com.ixrotor.export.excute.FlashPrinter;
import com.ixrotor.show.cache.fast.FastReportCacheDataManager;
import com.ixrotor.show.config.ShowConfig;
import com.ixrotor.show.data.engine.IDataEngine;
import com.ixrotor.show.data.engine.SQLDataSetDataEngine;
import com.ixrotor.show.domain.fast.FastReportConfig;
import com.ixrotor.show.utils.ArrayUtils;
import com.ixrotor.showReport.utils.ParamUtil;
import com.ixrotor.showReport.utils.ShowReportUtils;
import com.ixrotor.view.ViewConfig;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"rawtypes","unused","unchecked"})
public class ExportUtils {

	/**
	 * Writes the page of the given index of a paged export as HTML to path. The first page makes
	 * the file; each later page is written to a temporary file and added to its end, so the file
	 * holds every page.
	 */
	public static void exportPageToHTML(String path, IReport report, String charset, int index) throws Exception {
		// Index 0 creates or overwrites the target file, so a paged export must send page 0 first.
		if (index == 0) {
			ReportUtils.exportToHTML(path, report, charset, 1.0F);
			return;
		}
		// ReportUtils.exportToHTML takes a path, not a stream, so each later page is rendered into
		// its own temporary file before it is added to the target.
		File page = File.createTempFile("page", ".html");
		try {
			ReportUtils.exportToHTML(page.getPath(), report, charset, 1.0F);
			// The true flag opens the target in append mode, which keeps the pages already
			// written.
			OutputStream out = new FileOutputStream(path, true);
			try {
				Files.copy(page.toPath(), out);
			} finally {
				out.close();
			}
		} finally {
			// Deleting in finally removes the temporary page even when rendering or copying
			// throws.
			page.delete();
		}
	}

	/**
	 * Writes the page of the given index of a paged export as a rat file. A rat file holds one
	 * report: the first page goes to path, each later page beside it with "_" and its page number
	 * before the extension (a.rat, a_2.rat, a_3.rat).
	 */
	public static void exportPageToRat(String path, IReport report, int index) throws Exception {
		// Page numbers are index + 1, so index 2 of "a.rat" gives "a_3.rat". The pattern only
		// matches a trailing ".rat", so any other path is used unchanged for every index.
		ReportUtils.write(index == 0 ? path : path.replaceAll("\\.rat$", "_" + (index + 1) + ".rat"), report);
	}
	// These are report-type codes, written as decimal strings into the "reportType" parameter.
	// Only CACHE and RP are set in this class.
	public static int CACHE = 1;
	public static int RP = 2;
	public static int AP = 3;
	public static int OTHER = 4;
	public static int RES = 5;
	
	// Builds the parameter map and delegates. excelFormat falls back to "openxml" when it is
	// absent, null, or the literal string "null".
	public static String export(HttpServletRequest request,String exportType,String objectType,HttpServletResponse response){
		Map<String,Object> params = getRequestParams(request);
		
		if(!params.containsKey("excelFormat") || params.get("excelFormat")==null || "null".equals(params.get("excelFormat"))){
			params.put("excelFormat", "openxml");
		}
		// UserAgent holds "IE", "FF", "SF" or null. openOutputStream reads it to pick how the
		// download file name is encoded.
		params.put("UserAgent", getUserAgent(request));
		params.put("request", request);
		// Whether the "response" key is present decides whether openOutputStream streams to the
		// browser or writes to a file.
		params.put("response", response);
		
		// The array is sized after every put, so each key=value pair has a slot for the debug log.
		Object[] ops = new Object[params.size()];
		Iterator<String> it = params.keySet().iterator();
		int i = 0;
		while(it.hasNext()){
			String key = it.next();
			ops[i] = key+"="+params.get(key);
			i++;
		}
		com.ixrotor.common.log.GEZLoggerManager.logEnterMethod("SR", com.ixrotor.common.log.GEZLoggerManager.LOGLEVEL_DEBUG, "接收导出参数", ops);
		
		return export(params,exportType,objectType);
	}
	
	// Prepares the parameters the same way as export, but runs them as a batch flash print through
	// batchExport.
	public static String batchflashPrint(HttpServletRequest request,String exportType,String objectType,HttpServletResponse response){
		Map<String,Object> params = getRequestParams(request);
		
		if(!params.containsKey("excelFormat") || params.get("excelFormat")==null || "null".equals(params.get("excelFormat"))){
			params.put("excelFormat", "openxml");
		}
		params.put("UserAgent", getUserAgent(request));
		params.put("request", request);
		params.put("response", response);
		
		Object[] ops = new Object[params.size()];
		Iterator<String> it = params.keySet().iterator();
		int i = 0;
		while(it.hasNext()){
			String key = it.next();
			ops[i] = key+"="+params.get(key);
			i++;
		}
		com.ixrotor.common.log.GEZLoggerManager.logEnterMethod("SR", com.ixrotor.common.log.GEZLoggerManager.LOGLEVEL_DEBUG, "接收导出参数",ops	);
		
		return batchExport(params,exportType);
	}
	
	// Uses the "complex" export object type.
	public static String export(HttpServletRequest request,String exportType,HttpServletResponse response){
		return export(request,exportType,"complex",response);
	}
	/**
	 * 获取请求参数
	 * @param request
	 * @return
	 */
	private static Map<String,Object> getRequestParams(HttpServletRequest request){
		// Starts empty so that, if prepareParams throws, the caller still gets a usable map. The
		// exception is only printed.
		Map<String,Object> params = new HashMap<String,Object>();
		try{
			params = new HashMap<String,Object>
									(ShowReportUtils.prepareParams(request));
			// Normalizes saveAsName to Base64 text. The value is decoded with autoDecode and
			// re-encoded. If that matches the raw value, the raw value is taken to be Base64
			// already and left as is. Otherwise the raw value itself is Base64-encoded.
			if(params.get("saveAsName")!=null){
				String tmp = ParamUtil.autoDecode(params.get("saveAsName").toString());
				String saveAsName = params.get("saveAsName").toString();
				if(!saveAsName.equals(Base64Util.Base64Encode(tmp))){
					saveAsName = Base64Util.Base64Encode(saveAsName);
					params.put("saveAsName", saveAsName);
				}
			}
			// Session attributes are copied after the request parameters, so a session attribute
			// replaces a request parameter of the same name.
			HttpSession session = request.getSession();
			@SuppressWarnings("rawtypes")
			Enumeration e = session.getAttributeNames();
			while(e.hasMoreElements()){
				String name = (String)e.nextElement();
				Object value = session.getAttribute(name);
				params.put(name,value);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return params;
	}
	
	private static String getUserAgent(HttpServletRequest request){
		// The checks run in order and the first match wins. An agent containing "safari" but
		// neither "msie" nor "firefox" is reported as SF. A missing header, or one with no match,
		// gives null.
		String UserAgent = request.getHeader("USER-AGENT");
		if(UserAgent!=null){
			UserAgent = UserAgent.toLowerCase();
			if (UserAgent.indexOf("msie") >= 0)
				return "IE";
			if (UserAgent.indexOf("firefox") >= 0)
				return "FF";
			if (UserAgent.indexOf("safari") >= 0)
				return "SF";
		}
		return null;
	}
	
	//导出
	public static String export(Map<String,Object> params,String exportType,String objectType){
		// createExporter and createExportObject return null when their configured class cannot be
		// loaded or instantiated.
		List<ExportListener> listeners = createListeners(exportType);
		ExporterClass exporter = createExporter(exportType);
		ExporterObject exportObject = createExportObject(objectType);
		
		// Each listener receives the map returned by the one before it, in configured order, and
		// may return a different map.
		for(ExportListener listener:listeners){
			params = listener.modifyParams(params);
		}
		
		boolean flag = true;
		Object report = null;
		try {
			// If building fails, report stays null and the listeners below still receive it.
			report = exportObject.initReportObject(params);
		} catch (Exception e2) {
			e2.printStackTrace();
		}
		
		// The listeners may replace the report object. The final object is the one passed to
		// setRemoteSaveHome, which must run before any output path is derived from remoteSaveHome.
		for(ExportListener listener:listeners){
			report = listener.modifyReportObject(report,params);
		}
		
		//从业务系统中获取各文件导出到打印服务器时的路径
		setRemoteSaveHome(params, exportType, exporter,report);
		
		OutputStream os = null;
		// Export types ending in "flash_print" open no stream, so the exporter starts with a null
		// stream.
		if(!exportType.endsWith("flash_print")){
			try {
				os = openOutputStream(report,params,exportType,listeners,exporter);
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		
		GEZLoggerManager.log("SR", GEZLoggerManager.LOGLEVEL_INFO, "开始导出文件");
		// If start fails, doExport and exportEnd are skipped and the result becomes a warning.
		// exportEndListener still runs for every listener.
		boolean started = exporter.exportStart(params, os);
		if(!started){
			try{
				throw new Exception("导出类启动失败");
			}catch(Exception e){
				e.printStackTrace();
			}
			flag = false;
		}else{
			flag = exportObject.doExport(report, exporter,listeners,params);
		}

		if(started && !exporter.exportEnd(params)){
			try{
				throw new Exception("导出失败");
			}catch(Exception e){
				e.printStackTrace();
			}
			flag = false;
		}
		
		for(ExportListener listener:listeners){
			listener.exportEndListener(params);
		}
			
		GEZLoggerManager.log("SR", GEZLoggerManager.LOGLEVEL_INFO, "导出文件结束");
		
		// A JSON result is returned only for remote exports ("yes" or "true") or when no response
		// is in the map. A browser download returns null because the file has already been
		// streamed. The path is recomputed in the same way openOutputStream computed it, so both
		// name the same file.
		if("yes".equals(params.get("remote"))
				|| "true".equals(params.get("remote"))
				|| !params.containsKey("response")){
			String path = getExportPath(report,exporter,params,exportType);
			
			JSONObject json = new JSONObject();
			try {
				// On success the JSON is
				// {"result":"success","remoteExportDir":p,"status":"success","path":p}. On failure
				// it is only {"result":"warning"}.
				if(flag){
					json.put("result","success");	
					json.put("remoteExportDir", path);
					json.put("status", "success");
					json.put("path", path);
				}else{
					json.put("result","warning");
				}
				return json.toString();
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
		}
		return null;
		
	}
	/**
	 * 从业务系统中获取各文件导出到打印服务器时的路径
	 * @param params
	 * @param exportType
	 * @param exporter
	 * @param report
	 */
	private static void setRemoteSaveHome(Map<String,Object> params,String exportType,ExporterClass exporter,Object report){
		// Flash print needs no save directory, so remoteSaveHome is set to an empty string for it.
		if(!exportType.endsWith("flash_print")){
			String fatherId = String.valueOf(params.get("sys_Fid"));
			//非数字的父节点编号按 null 处理，避免拼入 SQL
			if(!fatherId.matches("-?\\d+")){
				fatherId = "null";
			}
			// The lookup key is the export file name up to its first dot, so "sales.q1.xlsx"
			// becomes "sales".
			String reportName = exporter.exportFileName(report,params,exportType);
			reportName = reportName.substring(0,reportName.indexOf("."));
			
			DBAccess dba = null;
			String reportSetPath = "";
			try {
				dba = new DBAccess();	
				// Matches the resource row with the same parent and name. Single quotes in the
				// name are doubled for the SQL literal.
				String sql = "select SYS_BACK2 from t_res where res_fatherid="+fatherId+" and res_name='"+reportName.replace("'", "''")+"'";
				ResultSet rs = dba.executeQuery(sql);
				// Resolution order: the "remoteSaveHome" field of the row's SYS_BACK2 JSON, then
				// ViewConfig.getRemoteSaveHome() when that field, the column or the row is
				// missing. If an exception occurs, reportSetPath keeps its value at that point.
				if(rs.next()){
					String SYS_BACK2 = rs.getString("SYS_BACK2");
					if(SYS_BACK2 == null || "".equals(SYS_BACK2)){
						reportSetPath = ViewConfig.getRemoteSaveHome();
					}else{
						JSONObject viewSetJson = new JSONObject(SYS_BACK2);
						reportSetPath = viewSetJson.has("remoteSaveHome")?viewSetJson.getString("remoteSaveHome"):ViewConfig.getRemoteSaveHome();
					}
				}else{
					reportSetPath = ViewConfig.getRemoteSaveHome();
				}
				rs.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				dba.close();
			}
			
			// An empty result removes the key instead of storing "", so a value set earlier does
			// not linger.
			if(!"".equals(reportSetPath)){
				params.put("remoteSaveHome", reportSetPath);
			}else{
				params.remove("remoteSaveHome");
			}
		}else{
			params.put("remoteSaveHome", "");
		}
	}
	
	// printJson is Base64 of a JSON array. Each element needs resID and serverPath, and may carry
	// raqCacheId, raqName and exportObject. One FlashPrinter prints every report built from the
	// array.
	public static String batchExport(Map<String,Object> params,String exportType){
		List<ExportListener> listeners = createListeners(exportType);
		ExporterClass exporter = new FlashPrinter();
		String json = Base64Util.Base64Decode((String) params.get("printJson"));
		List<Object> reportList = new ArrayList<Object>();
		List<String> cacheIdList = new ArrayList<String>();
		if(json != null && !"".equals(json)){
			DBAccess dba = new DBAccess();
			try {
				JSONArray printJsonObj = new JSONArray(json);
				for(int i =0; i < printJsonObj.length(); i++){
					JSONObject printObj = printJsonObj.getJSONObject(i);
					String resID = printObj.getString("resID");
					String serverPath = printObj.getString("serverPath");
					String cacheId = printObj.has("raqCacheId") ? printObj.getString("raqCacheId") : "";
					String raqName = printObj.has("raqName") ? printObj.getString("raqName") : "";
					String exportObjectType = printObj.has("exportObject") ? printObj.getString("exportObject") : "complex";
					Map<String,String> paramsMap = new HashMap<String,String>();
					// An entry with a cache id is built from cached data. Any other entry resolves
					// its path from the resource id. If neither gives a path, no reportType is set
					// for it.
					if(!"".equals(cacheId)){
						paramsMap.put("reportType", String.valueOf(CACHE));
						paramsMap.put("reportName", raqName);
						paramsMap.put("cacheId", cacheId);
					} else{
						try {
							serverPath = getServerPath(dba,resID,serverPath);
						} catch (Throwable e) {
							//取不到资源路径时沿用传入的路径
						}
						if(serverPath != null && !serverPath.equals("")){
							paramsMap.put("reportType", String.valueOf(RP));
							paramsMap.put("serverPath", serverPath);
						}
					}
					
					ExporterObject exportObject = createExportObject(exportObjectType);
					
					// The same params map is reused for every entry, so these keys are cleared
					// first. Otherwise a previous entry's report type, name, path or cache id
					// would carry over into this one.
					params.remove("reportType");
					params.remove("reportName");
					params.remove("serverPath");
					params.remove("cacheId");
					params.putAll(paramsMap);
						
					for(ExportListener listener:listeners){
						params = listener.modifyParams(params);
					}
					
					Object report = null;
					try {
						report = exportObject.initReportObject(params);
					} catch (Exception e2) {
						e2.printStackTrace();
					}
					
					for(ExportListener listener:listeners){
						report = listener.modifyReportObject(report,params);
					}
					
					// Entries whose report could not be built are dropped rather than stopping the
					// batch.
					if(report != null){
						reportList.add(report);
					}
					
					if(params.containsKey("raqCacheId")){
						cacheIdList.add((String)params.get("raqCacheId"));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} finally{
				if(dba != null)
					dba.close();
			}
		}
		
		// Only IReport instances are printed. Report objects of any other class are left out here.
		List<IReport> reportListObj = toIReportList(reportList);
		// Copies the first report's orientation, layout, pager style, paper and paper size to
		// every later report, so the whole batch prints with one page setup.
		if(reportListObj.size()>=1){
			PrintSetup printSetup=reportListObj.get(0).getPrintSetup();
			for(int i=1;i<reportListObj.size();i++){
				IReport obj =reportListObj.get(i);
				obj.getPrintSetup().setOrientation(printSetup.getOrientation());
				obj.getPrintSetup().setLayout(printSetup.getLayout());
				obj.getPrintSetup().setPagerStyle(printSetup.getPagerStyle());
				obj.getPrintSetup().setPaper(printSetup.getPaper());
				obj.getPrintSetup().setPaperHeight(printSetup.getPaperHeight());
				obj.getPrintSetup().setPaperWidth(printSetup.getPaperWidth());
			}
		}
		
		List<IReport> page = new ArrayList<IReport>(reportListObj);

		// No output stream is opened; FlashPrinter receives null and each report in turn.
		exporter.exportStart(params, null);
		
		for(IReport ireport : page){
			exporter.doExport(ireport, params);
		}

		if(!exporter.exportEnd(params)){
			try{
				throw new Exception("导出失败");
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		for(ExportListener listener:listeners){
			listener.exportEndListener(params);
		}
			
		GEZLoggerManager.log("SR", GEZLoggerManager.LOGLEVEL_INFO, "导出文件结束");
		
		// Always returns null. The outcome reaches the caller only through the exporter and the
		// listeners.
		return null;
	}
	
	/**
	 * 获取批量打印参数，其中含缓存报表的name,cacheid
	 * @return
	 */
	public static String getBatchJsonWithCache(HttpServletRequest request, HttpServletResponse response){
		// Returns the print JSON with each entry enriched: "exportObject" comes from the entry's
		// reportType code. For complex entries, "raqCacheId" and a Base64 "raqName" are added when
		// building the report left them in params. batchExport later reads these fields. A missing
		// or empty printJson returns "[]".
		Map params =  prepareExportParams(request, response);
		List<ExportListener> listeners = createListeners("flash_print");
		
		String json = Base64Util.Base64Decode((String) params.get("printJson"));
		JSONArray printJsonObj = new JSONArray();
		
		if(json == null || "".equals(json)){
			return printJsonObj.toString();
		}
		
		DBAccess dba = new DBAccess(); //用来直接获取服务器路径
		try {
			printJsonObj = new JSONArray(json);
			
			for(int i =0; i < printJsonObj.length(); i++){
				JSONObject printObj  = printJsonObj.getJSONObject(i);
				
				// getOperType reads this code, and unknown codes fall back to "complex".
				String objectType = printObj.getString("reportType"); //报表类型编号
				String resID = printObj.getString("resID");
				String serverPath = printObj.getString("serverPath");
				Map<String,String> paramsMap = new HashMap<String,String>();
				try {
					serverPath = getServerPath(dba,resID,serverPath);
				} catch (Throwable e) {
					//取不到资源路径时沿用传入的路径
				}
				if(serverPath != null && !serverPath.equals("")){
					paramsMap.put("reportType", String.valueOf(RP));
					paramsMap.put("serverPath", serverPath);
				}
				
				String operType = getOperType(objectType);
				ExporterObject exportObject = createExportObject(operType);
				// The entry object is changed in place. put(i, ...) below stores it back at the
				// same index.
				printObj.put("exportObject", operType);
				if(operType.equals("complex")){
					params.remove("reportType");
					params.remove("serverPath");
					params.remove("raqCacheId");
					params.remove("raqName");
					params.putAll(paramsMap);
					for(ExportListener listener:listeners){
						params = listener.modifyParams(params);
					}
					Object report = null;
					try {
						// The built report is not kept. The call is made only for what it and the
						// listeners leave in params, such as raqCacheId.
						report = exportObject.initReportObject(params);
					} catch (Exception e2) {
						e2.printStackTrace();
					}
					
					if(params.containsKey("raqCacheId")){
						printObj.put("raqCacheId", params.get("raqCacheId"));
						printObj.put("raqName", Base64Util.Base64Encode((String)params.get("raqName")));
					}
				}
				
				printJsonObj.put(i,printObj);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} finally{
			if(dba != null)
				dba.close();
		}
		return printJsonObj.toString();
		
	}
	/**
	 * 获取报表路径
	 * @param dba
	 * @param resID
	 * @param serverPath
	 * @return
	 * @throws Throwable 
	 */
	private static String getServerPath(DBAccess dba,String resID,String serverPath) throws Throwable{
		// A null or empty resID returns the given path unchanged. Otherwise the path comes from
		// the resource record, and any failure is thrown so the caller can keep the original path.
		if(resID != null && !resID.equals("")){
			ResDao resDao = new ResDao();
			ResInfo res =  resDao.getResInfoVO(resID, dba);
			serverPath = res.getResServerPath();
		}
		return serverPath;
	}
	/**
	 * 获取导出工具类型，简单或是复杂报表方式导出
	 * @param objectType 报表的类型：简单、分组、复杂、双向
	 * @return
	 */
	private static String getOperType(String objectType){
		// Any code outside the four mapped ones yields "complex".
		String rtnStr = "complex";
		if("18".equals(objectType)){//复杂
			rtnStr = "complex";
		}else if("12".equals(objectType)){//简单
			rtnStr = "fast";
		} else if("14".equals(objectType)){//双向
			rtnStr = "pivot";
		} else if("32".equals(objectType)){//分组			
			rtnStr = "group";
		}
		return rtnStr;
	}
	
	// Keeps list order and skips elements that are not IReport, including nulls.
	private static List<IReport> toIReportList(List<Object> reportList){
		List<IReport> rtnSet = new ArrayList<IReport>();
		for(Object obj : reportList){
			if(obj instanceof IReport){
				rtnSet.add((IReport) obj);
			}
		}
		return rtnSet;
	}
	
	// Looks up the implementing class name for the object type in ExportConfig. Any failure is
	// printed and null is returned.
	private static ExporterObject createExportObject(String objectType){
		String className = ExportConfig.getExportObject(objectType);
		ExporterObject objectClass = null;
		try{
			com.ixrotor.common.log.GEZLoggerManager.log("SR", com.ixrotor.common.log.GEZLoggerManager.LOGLEVEL_DEBUG, "实例化导出对象类"+className);
			objectClass = (ExporterObject)Class.forName(className).newInstance();
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return objectClass;
	}
	
	// Same as the three-argument export with the "complex" object type. The JSON result is
	// discarded.
	public static void export(Map<String,Object> params,String exportType){
		export(params,exportType,"complex");
	}
	
	private static OutputStream openOutputStream(Object report,Map<String,Object> params,String exportType,
					List<ExportListener> listeners,ExporterClass exporter) throws FileNotFoundException, IOException{
		OutputStream os = null;
		// Remote exports, and calls without a response, write to remoteSaveHome plus the plain
		// file name. FileOutputStream overwrites an existing file of that name.
		if("yes".equals(params.get("remote"))||"true".equals(params.get("remote"))
				|| !params.containsKey("response")){
			String path = getExportPath(report,exporter,params,exportType);
			os = new FileOutputStream(path);
		}else{
			HttpServletResponse response = (HttpServletResponse) params.get("response");
			// reset clears any headers and buffered body set earlier, so only the download headers
			// below are sent.
			response.reset();
			String fileName = exporter.exportFileName(report,params,exportType);
			// Firefox gets the raw UTF-8 bytes relabeled as ISO-8859-1. Safari gets URL encoding
			// with parentheses restored, so "报表(1).xls" keeps "(1)". Every other agent gets plain
			// URL encoding, where spaces become "+".
			if("FF".equals(params.get("UserAgent")))
				fileName = new String(fileName.getBytes("UTF-8"), "ISO-8859-1");
			else if("SF".equals(params.get("UserAgent")))	
				fileName = URLEncoder.encode(fileName, "UTF-8").replace("%28", "(").replace("%29", ")");
			else
				fileName = URLEncoder.encode(fileName, "UTF-8");
			response.setContentType("multipart/form-data");
			response.setHeader("Content-Disposition", "attachment;filename=" + fileName);
			response.setHeader("Pragma", "No-cache");
			
			os = response.getOutputStream();
		}
		/*将输出流交由监听器处理，如果监听器返回的输出流不为空，
		 * 则以监听器返回的输出流作为后续流程的输出流
		 * 否则仍使用上述环节产生的输出流 */
		for(ExportListener listener:listeners){
			// Listeners run in order, and each receives the stream returned by the one before it,
			// so wrappers nest.
			OutputStream tempOs = listener.modifyOutputStream(report,os,params);
			if(tempOs!=null){
				os = tempOs;
			}
		}
		return os;
	}
		
	private static ExporterClass createExporter(String exportType){
		// The exporter class comes from ExportConfig for the export type. Any failure leaves null,
		// which the caller then uses.
		String exportClass = ExportConfig.getExportClass(exportType);
		ExporterClass exporter = null;
		try {
			GEZLoggerManager.log("SR", GEZLoggerManager.LOGLEVEL_DEBUG, "实例化导出类"+exportClass);
			exporter = (ExporterClass) Class.forName(exportClass).newInstance();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return exporter;
	}
		
	private static List<ExportListener> createListeners(String exportType){
		String[] exportListeners = null;
		// The configured listener value is a semicolon-separated list of class names, so
		// "a.L1;b.L2" yields two listeners in that order. A class that fails to load is skipped,
		// and the rest are still created.
		if(ExportConfig.getExportListener(exportType).indexOf(";")!=-1){
			exportListeners = ExportConfig.getExportListener(exportType).split(";");
		}else{
			exportListeners = new String[]{ExportConfig.getExportListener(exportType)};
		}
		
		List<ExportListener> listeners = new ArrayList<ExportListener>();
		for(int i=0;i<exportListeners.length;i++){
			ExportListener listener = null;
			try {
				listener = (ExportListener)Class.forName(exportListeners[i]).newInstance();
				listeners.add(listener);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return listeners;
	}
	
	private static String getExportPath(Object report,ExporterClass exporter,Map<String,Object> params,String exportType){
		// Creates the save directory if it is missing, then joins it with the file name.
		// "../x/r.xlsx" becomes home + separator + "r.xlsx".
		String path = (String)params.get("remoteSaveHome");
		File fileDir = new File(path);
		if(!fileDir.exists() && !fileDir.isDirectory()){    
		    fileDir.mkdirs();    
		}
		String fileName = toPlainFileName(exporter.exportFileName(report,params,exportType));
		return path+File.separator+fileName;
	}
	
	private static String toPlainFileName(String fileName){
		if(fileName == null){
			return null;
		}
		// Uses whichever separator, '/' or '\', comes last, so a name with either kind of
		// directory part is reduced to its final segment.
		int idx = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
		return idx >= 0 ? fileName.substring(idx + 1) : fileName;
	}
	
	public static void initPrintInfoForFlashPrint(Object report ,Map params){
		FlashPrinter.initPrintInfoForFlashPrint(report,params);
	}
	
	// Prepares the same map as the export entry points, including the "openxml" default and
	// browser code, but without the debug log.
	private static Map<String,Object> prepareExportParams(HttpServletRequest request, HttpServletResponse response){
		Map<String,Object> params = getRequestParams(request);
		if(!params.containsKey("excelFormat") || params.get("excelFormat")==null || "null".equals(params.get("excelFormat"))){
			params.put("excelFormat", "openxml");
		}
		params.put("UserAgent", getUserAgent(request));
		params.put("request", request);
		params.put("response", response);
		
		Object[] ops = new Object[params.size()];
		return params;
	}
	
	// Nothing is cached when there are no group fields or when the row or column maximum is 0.
	public static void cacheData(FastReportCacheDataManager cacheDataManager) throws Exception {
		FastReportConfig config = cacheDataManager.getReportConfig();
		if(config.getGroupFields().size() <= 0){
			return;
		}
		int maxRowCount = config.getMaxRowCount();
		int maxColCount = config.getMaxColCount();
		if(maxRowCount * maxColCount == 0){
			return;
		}
		// The product is widened to long before the comparison. For example, 1000 rows × 20
		// columns = 20000; with a maxCellCount of 50000 this takes the multi-level path, and
		// otherwise only level 0 is cached.
		boolean bool = new Long((long) maxRowCount * maxColCount) < Long.parseLong(ShowConfig.getConfigValue("maxCellCount"));
		// Row state must be initialized before either caching path inserts into it.
		cacheDataManager.initRowState();
		if(bool){
			cacheMultiLevel(cacheDataManager);
		} else{
			cacheSingleLevel(cacheDataManager);
		}
	}
	
	// Caches only grouping level 0, fetched without paging. For a nonzero statPosition, the grand
	// total row is appended and marked with row state -2. A single index record then covers the
	// whole block.
	private static void cacheSingleLevel(FastReportCacheDataManager cacheDataManager)
			throws Exception {
		FastReportConfig config = cacheDataManager.getReportConfig();
		int statPosition = config.getStatPosition();
		
		Object[][] orgiData = fetchData(config, 0, 0, 0,"");
		
		if(statPosition != 0){ //0 普通，1 小计置前，2小计置后
			Object[][] orgiTotalData = fetchTotalData(cacheDataManager);
			// Takes the total row below the header of the total data and appends it after the
			// level rows.
			orgiData = ArrayUtils.concat(orgiData, ArrayUtils.subArray(orgiTotalData, 1, 1));
			cacheDataManager.insertRowState(-1, cacheDataManager.getRowState().size(), 1
					, (byte) -2);
		} 
		cacheDataManager.addRowIndexRecode(0, 0, orgiData.length - 1, 0);
		cacheDataManager.writeCacheFile(orgiData, 0);
	}
	
	// One level per group field, plus a detail level when details are shown. Two group fields with
	// details give levels 0, 1 and 2. Each level is written to its own cache file.
	private static void cacheMultiLevel(FastReportCacheDataManager cacheDataManager) throws Exception {
		FastReportConfig config = cacheDataManager.getReportConfig();
		int statPosition = config.getStatPosition();//0 普通，1 小计置前，2小计置后
		int levelCount = config.getGroupFields().size();
		if(config.isShowDetails()) {
			levelCount ++;
		}
		for (int level = 0; level < levelCount; level++) {
			Object[][] orgiData = fetchData(config, level, 0, 0,"");
			// At level 0, statPositions 1 and 2 take the same steps: the grand total row is
			// appended last and marked -2.
			if(level == 0){//针对第一层级小计单独处理
				if(statPosition == 0){
					cacheDataManager.addRowIndexRecode(0, 0, orgiData.length - 1, statPosition);
				} else if(statPosition == 1){
					Object[][] orgiTotalData = fetchTotalData(cacheDataManager);
					orgiData = ArrayUtils.concat(orgiData, ArrayUtils.subArray(orgiTotalData, 1, 1));
					cacheDataManager.insertRowState(-1, cacheDataManager.getRowState().size(), 1
							, (byte) -2);
					cacheDataManager.addRowIndexRecode(0, 0, orgiData.length - 1, statPosition);
				} else if(statPosition == 2){
					Object[][] orgiTotalData = fetchTotalData(cacheDataManager);
					orgiData = ArrayUtils.concat(orgiData, ArrayUtils.subArray(orgiTotalData, 1, 1));
					cacheDataManager.insertRowState(-1, cacheDataManager.getRowState().size(), 1
							, (byte) -2);
					cacheDataManager.addRowIndexRecode(0, 0, orgiData.length - 1, statPosition);
				}
			} else {
				recordLevelRows(cacheDataManager, orgiData, level, statPosition);
			}
			
			cacheDataManager.writeCacheFile(orgiData, level);
		}
	}
	
	// Walks rows from index 1, since row 0 is the header, and counts runs of consecutive rows
	// whose leading `level` columns match. For rows A, A, B at level 1 with statPosition 0, it
	// records (1, 0, 2) and then (1, 2, 1). Each finished run replaces the row-state entry at
	// begin with count entries for this level.
	private static void recordLevelRows(FastReportCacheDataManager cacheDataManager, Object[][] orgiData, int level, int statPosition){
		int begin = 0;    //第一行是标题
		if(statPosition == 1) {
			begin = level - 1;				
		}
		int count = 1;
		Object[] v1 = null;
		Object[] v2 = null;
		// The loop ends early once begin is -1, which means getNextRowNo found no slot left.
		for (int i = 1; i < orgiData.length && begin >= 0; i++) {
			v1 = ArrayUtils.subArray(orgiData[i], 0, level);
			if (i < orgiData.length - 1) {
				v2 = ArrayUtils.subArray(orgiData[i + 1], 0, level);
			} else{
				v2 = null;
			}
			if (ArrayUtils.equals(v1, v2)) {
				count ++;
			} else {
				cacheDataManager.addRowIndexRecode(level, begin, count, statPosition);
				cacheDataManager.getRowState().remove(begin);
				if(statPosition == 0) {
					cacheDataManager.insertRowState(level, begin, count);
					begin += count;
				} else if(statPosition == 1) {//先插入明细，再把汇总插在明细之前
					cacheDataManager.insertRowState(level, begin, count);
					cacheDataManager.insertRowState(0, begin, 1,
							(byte) -1); 
					begin = getNextRowNo(begin + count + 1, cacheDataManager.getRowState());
				} else if(statPosition == 2) {//先插入明细，再把汇总插在明细之后
					cacheDataManager.insertRowState(level, begin, count);
					cacheDataManager.insertRowState(0, begin + count, 1,
							(byte) -1); 
					begin = getNextRowNo(begin + count + 1, cacheDataManager.getRowState());
				}
				count = 1;
			}
		}
	}
	
    // Returns the first index at or after `index` whose state byte is non-negative, skipping
    // subtotal (-1) and total (-2) markers, or -1 if there is none. For states [0, -1, 0] and
    // index 1 it returns 2.
    protected static int getNextRowNo( int index,  List<Byte[]> rowState){
		for(int i = index; i < rowState.size(); i++){
			if(rowState.get(i)[0].byteValue() >= 0)
				return i;
		}
		return -1;
	}

	private static Object[][] fetchTotalData(FastReportCacheDataManager cacheDataManager)
			throws Exception {
		// The grand total is computed once and kept on the manager for later calls.
		Object[][] rlt = cacheDataManager.getRowTotalData();
		if (rlt != null) {
			return rlt;
		}
		FastReportConfig config = cacheDataManager.getReportConfig();
		config.initQueryConfig();
		
		Map<String,String> selects = config.getSelects();
		List<String> groups = config.getGroups();
		Map<String,String> statMap = config.getStatMap();
		if(config.getGroupFields().size() > 0){
			for (int i = 0; i < config.getGroupFields().size(); i++) {
				// Group fields are selected as "empty", so the total row shows only the stat
				// columns.
				selects.put(config.getGroupFields().get(i), "empty");
			}
			selects.putAll(statMap);
			groups.add(config.getGroupFields().get(0));
			List<String> gs = config.getGroups();
			// The query runs with no grouping so it yields one grand total row. The saved list,
			// which now includes the first group field, is restored afterwards.
			config.setGroups(new ArrayList<String>());
			IDataEngine engine = new SQLDataSetDataEngine();
			rlt = engine.fetch(config);
			config.setGroups(gs);
			// Labels the total row's first cell with the header text followed by " 总计".
			rlt[1][0] =  rlt[0][0] + " 总计";
			cacheDataManager.setRowTotalData(rlt);
			return rlt;
		}
		return new Object[][]{};
	}
	
	private static Object[][] fetchData(FastReportConfig config, int level, int begin, int length
					,String condition) throws Exception {
		config.initQueryConfig();
		
		List<String> groupFields = config.getGroupFields();
		List<String> selectFields = config.getSelectFields();
		Map<String,String> stats = config.getStatMap();
		Map<String,String> orderMap = config.getOrderMap();
		
		Object[][] orgiData = null;
		// Below the detail level, the group fields up to `level` are selected and grouped, deeper
		// group fields are selected as "empty", and the stats are added. At the detail level,
		// nothing is grouped and every group and select field is selected.
		if(level < groupFields.size()) {
			Map<String,String> selects = config.getSelects();
			for (int i = 0; i < groupFields.size(); i++) {
				if(i <= level){
					selects.put(groupFields.get(i), null);
				} else{
					selects.put(groupFields.get(i), "empty");
				}
			}
			selects.putAll(stats);
			List<String>  groups = config.getGroups();
			for (int i = 0; i < groupFields.size(); i++) {
				if(i <= level){
					groups.add(groupFields.get(i));
				}else{
					break;
				}
			}
			
			Map<String,String> orders = config.getOrders();
			orders.putAll(orderMap);
			
			// Every call in this class passes begin 0, length 0 and an empty condition, so end
			// becomes -1 and no condition list is set.
			config.setBegin(begin);
			config.setLength(length);
			config.setEnd(begin + length - 1);
			
			config.setConditions(getConditionList(condition));
			
			IDataEngine engine = new SQLDataSetDataEngine();
			orgiData = engine.fetch(config);
		} else {
			Map<String,String> selects = config.getSelects();
			config.setGroups(new ArrayList<String>());
			for (int i = 0; i < groupFields.size(); i++) {
				selects.put(groupFields.get(i), null);
			}
			for (int i = 0; i < selectFields.size(); i++) {
				selects.put(selectFields.get(i), null);
			}
			
			Map<String,String> orders = config.getOrders();
			orders.putAll(orderMap);
			
			config.setBegin(begin);
			config.setLength(length);
			config.setEnd(begin + length - 1);
			config.setConditions(getConditionList(condition));
			
			IDataEngine engine = new SQLDataSetDataEngine();
			orgiData = engine.fetch(config);
		}
		return orgiData;
	}
	
	// "a=1&b=null&c" gives ["a='1'", "b is null", "c"]. Empty parts are skipped, and a null or
	// blank string returns null. In "a=x=y", only "a" and "x" are used.
	protected static ArrayList<String> getConditionList(String condition){
		if(condition == null || "".equals(condition.trim())){
			return null;
		}
		ArrayList<String> result = new ArrayList<String>();
		String[] conditionArr = condition.split("&");
		for(int i = 0; i< conditionArr.length; i++){
			if(conditionArr[i] == null || "".equals(conditionArr[i])){
				continue;
			}
			String[] condArr = conditionArr[i].split("=");
			String condStr = null;
			if(condArr.length > 1){
				if(condArr[1] == null || "null".equalsIgnoreCase(condArr[1].trim())){
					condStr = condArr[0] + " is null";
				} else{
					condStr = condArr[0] + "='" + condArr[1] + "'";
				}
				result.add(condStr);
			} else{
				result.add(conditionArr[i]);
			}
		}
		return result;
	}
	
	
}
