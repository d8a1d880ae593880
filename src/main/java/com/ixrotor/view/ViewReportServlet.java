/*
 * Serves the spreadsheet-style report front end through one endpoint. doGet hands every request to
 * doPost, which reads the integer "action" parameter. File-streaming actions go to
 * handleDirectResponse; every other action goes through dispatch, whose JSON result is printed as
 * UTF-8 text. The handlers share the report engine's CacheManager entries (keyed by report name
 * and cacheId), ShowReport beans looked up by bean name, view-report contexts cached under a
 * vrCacheId, and the static cacheMap that the key-repeat submit flow reads by cacheId. init must
 * run first: it loads both configuration files, may preload report definitions, and starts the
 * context cleaner that destroy stops.
 */
package com.ixrotor.view;

import com.fendavik.exception.FendavikException;
import com.fendavik.styleutils.StylesUtil;
import com.fendavik.tools.util.GezDebugUtils;
import com.fendavik.tools.util.GezPerformance;
import com.fendavik.view.effects.IListOperationsGenerator;
import com.fendavik.view.effects.IRefreshDataGenerator;
import com.runqian.base4.util.SQLTool;
import com.runqian.mis2.access.UserInfo;
import com.runqian.mis2.util.DBAccess;
import com.runqian.mis2.util.ReadConfInfo;
import com.runqian.report4.cache.CacheManager;
import com.runqian.report4.cache.ReportCache;
import com.runqian.report4.cache.ReportEntry;
import com.runqian.report4.dataset.DataSet;
import com.runqian.report4.dataset.SQLDataSetFactory;
import com.runqian.report4.model.ReportDefine;
import com.runqian.report4.model.engine.ExtNormalCell;
import com.runqian.report4.model.expression.Expression;
import com.runqian.report4.usermodel.Area;
import com.runqian.report4.usermodel.ByteMap;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.DataSetConfig;
import com.runqian.report4.usermodel.DataSourceConfig;
import com.runqian.report4.usermodel.IByteMap;
import com.runqian.report4.usermodel.IColCell;
import com.runqian.report4.usermodel.IConnectionFactory;
import com.runqian.report4.usermodel.INormalCell;
import com.runqian.report4.usermodel.IReport;
import com.runqian.report4.usermodel.IRowCell;
import com.runqian.report4.usermodel.Macro;
import com.runqian.report4.usermodel.MacroMetaData;
import com.runqian.report4.usermodel.Param;
import com.runqian.report4.usermodel.ParamMetaData;
import com.runqian.report4.usermodel.ReportGroup;
import com.runqian.report4.usermodel.SubReportConfig;
import com.runqian.report4.usermodel.SubReportMetaData;
import com.runqian.report4.usermodel.input.InputSQL;
import com.runqian.report4.util.ReportParser;
import com.runqian.report4.view.ParamsPool;
import com.runqian.report4.view.ReportServlet;
import com.runqian.report4.view.ServletMappings;
import com.runqian.report4.view.html.HtmlReport5;
import com.ixrotor.common.loadresource.SourceUtil;
import com.ixrotor.common.log.GEZLoggerManager;
import com.ixrotor.common.log.Logger;
import com.ixrotor.common.servlet.AbstractGezServlet;
import com.ixrotor.common.util.Base64Util;
import com.ixrotor.excel.func.ExcelFuncUtils;
import com.ixrotor.group.domain.newGroupSheetLoader;
import com.ixrotor.mis2.resourcetree.ResourceCacheOperator;
import com.ixrotor.mis2.resourcetree.ResourceInfo;
import com.ixrotor.ngr.data.managers.DataSetTools;
import com.ixrotor.schedule.utils.PathUtils;
import com.ixrotor.show.utils.ParamUtils;
import com.ixrotor.showReport.IShowReport;
import com.ixrotor.showReport.cache.CacheReportDefineClass;
import com.ixrotor.showReport.custom.CustomJsGroupUtil;
import com.ixrotor.showReport.custom.CustomerLink;
import com.ixrotor.showReport.custom.TreeReportUtil;
import com.ixrotor.showReport.domain.Report;
import com.ixrotor.showReport.domain.ShowReport;
import com.ixrotor.showReport.domain.ViewReport;
import com.ixrotor.showReport.record.SRPerfRecord;
import com.ixrotor.showReport.utils.ParamUtil;
import com.ixrotor.showReport.utils.PerformanceTestUtil;
import com.ixrotor.showReport.utils.ShowReportCacheUtils;
import com.ixrotor.showReport.utils.ShowReportUtils;
import com.ixrotor.utils.CellContentComparator;
import com.ixrotor.utils.NumberUtils;
import com.ixrotor.utils.ParseCommqryResult;
import com.ixrotor.view.cache.ViewReportCacheManager;
import com.ixrotor.view.listener.KeyRepeatListener;
import com.ixrotor.view.listener.ViewReportListener;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 提供电子表格的servlet
 */
public class ViewReportServlet extends AbstractGezServlet {

	private static final long serialVersionUID = 1L;

	public static final String MODULE_VIEWREPORT = "VR";

	/**
	 * Fallback used when "action" is missing or is not an integer. dispatch has no case for 0, so
	 * such a request ends in the default branch and returns an error result.
	 */
	public static final int ACTION_INVALID = 0;

	/**
	 * ACTION_INIT_CACHE and ACTION_REFRESH_CACHE share the value 1, and dispatch handles that
	 * value in its single ACTION_REFRESH_CACHE case.
	 */
	public static final int ACTION_INIT_CACHE = 1;
	public static final int ACTION_REFRESH_CACHE = 1;
	/**
	 * Values the client posts as "action". doPost sends the ones listed in DIRECT_RESPONSE_ACTIONS
	 * to handleDirectResponse and all others to dispatch. A value with no dispatch case ends in
	 * the invalid-action error.
	 */
	public static final int ACTION_GET_CELLS_NUMBER = 2;
	public static final int ACTION_CALC_REPORT = 3;
	public static final int ACTION_GET_HTML = 4;
	public static final int ACTION_BREAK = 5;
	public static final int ACTION_LOCAL_EXPORT = 6;
	public static final int ACTION_REMOTE_EXPORT = 7;
	public static final int ACTION_PRINT = 8;
	public static final int ACTION_REMOTE_PRINT = 9;
	public static final int ACTION_SUBMIT = 10;
	
	/** 导入Excel */
	public static final int ACTION_IMPORT_EXCEL = 11;

	/**
	 * Of the group actions, 21 is answered by handleDirectResponse, 22 returns only a success
	 * status, and 25 runs submitDatas. 23 and 24 have no dispatch case, so they fall into the
	 * default error branch.
	 */
	public static final int ACTION_GROUP_LOCAL_EXPORT = 21;
	public static final int ACTION_GROUP_REMOTE_EXPORT = 22;
	public static final int ACTION_GROUP_PRINT = 23;
	public static final int ACTION_GROUP_REMOTE_PRINT = 24;
	public static final int ACTION_GROUP_SUBMIT = 25;

	public static final int ACTION_REPORT_RESIZE = 26;
	public static final int ACTION_REFRESH_TABLE = 27;

	/**
	 * Regular expression for a literal "||", used by submitDatas to split the datas parameter. The
	 * backslashes are required because an unescaped | is the regex alternation operator.
	 */
	public static final String DATA_SEPARATOR = "\\|\\|";

	/** 写判定关键字 */
	public static final int ACTION_SUBMIT_KEYREPEAT = 28;

	/** 写判定插入数据 */
	public static final int ACTION_SUBMIT_INSERT = 29;

	/** 导出数据量状态 */
	public static final int ACTION_EXPORT_STATU = 30;
	
	/** 参数暂存 */
	private static final int ACTION_SAVE_PARAMS = 31;
	
	/** 按查询条件刷新报表缓存 */
	private static final int ACTION_REFRESH_REPORT_CACHE = 311;
	
	/** 移除报表缓存 */
	private static final int ACTION_REMOVE_REPORT_ENTRY = 32;
	
	/** 上传Excel，选择要导入的工作表 */
	private static final int ACTION_SELECT_EXCEL_FILE = 33;
	
	/** 上传Excel */
	public static final int ACTION_UPLOADEXCEL = 34;

	/**
	 * Column actions 35 to 38 work on a report already held in the CacheManager: dragging a
	 * column, sorting by a column, reading sort directions, and resolving a hyperlink.
	 */
	public static final int ACTION_EXCHANGE_COLUMN = 35;

	public static final int ACTION_SORT_COLUMN = 36;

	public static final int ACTION_GET_SORT_STATUS = 37;

	public static final int ACTION_GET_REPORT_LINK = 38;

	/** 移除srcache缓存*/
	public static final int ACTION_REMOVE_SRCACHE = 39;

	/** 移除vrcache缓存*/
	public static final int ACTION_REMOVE_VRCACHE = 40;

	/** 通过资源ID获取报表HTML */
	public static final int ACTION_GET_HTML_BY_RESID = 43;

	/** 刷新数据*/
	public static final int ACTION_EFFECT_REFRESH = 41;
	/** 执行列表操作*/
	public static final int ACTION_EFFECT_OPERATIONS = 42;

	/** 根据参数名获取参数值  */
	public static final int ACTION_REPORTPARAM_VALUE = 88;

	/**
	 * 90 returns a tree-report code from TreeReportUtil, and 91 saves or loads a user's custom
	 * grouping.
	 */
	public static final int ACTION_TREEREPORT_CALC = 90;

	public static final int ACTION_CUSTOM_GROUP = 91;

	/**
	 * Batch submit of several fill-in reports; it is handled by submitBatchReports and commits
	 * once.
	 */
	public static final int ACTION_SUBMIT_ALL = 100;



	/** 以文件流的方式反馈客户端的动作id（需获取二进制流）*/
	private static final int[] DIRECT_RESPONSE_ACTIONS = new int[] {
		ACTION_LOCAL_EXPORT,
		ACTION_GROUP_LOCAL_EXPORT
	};

	/**
	 * Process-wide map created in init. checkKeyRepeat and submitInsertData read it by cacheId and
	 * cast each value to a List of Maps holding an InputSQL under "input" and a DataSourceConfig
	 * under "dsc". It is a plain HashMap and is replaced whenever init runs.
	 */
	public static Map<String, Object> cacheMap = null ;
	/**
	 * Resolves configFile and reportConfig from the servlet's own init parameters first and the
	 * context parameters second, maps them to real paths, and initialises ViewConfig and
	 * ReportConfig. Any Throwable is printed and swallowed, so one failing step skips every later
	 * step while the servlet still starts.
	 */
	@Override
	public void init() throws ServletException {
		super.init();
		cacheMap = new HashMap<String, Object>();
		Logger.info("view report servlet initing...");
		String configFile = null;
		try {
			// getInitParameter is wrapped so that any exception leaves configFile null, which
			// makes the context-level parameter apply instead.
			try {
				configFile = this.getInitParameter("configFile");
			} catch (Exception e) {
			}
			if (configFile == null)
				configFile = getServletContext().getInitParameter("configFile");
			
			configFile = PathUtils.getGezRealPath(this.getServletContext(), configFile);
			
			ViewConfig.init(configFile);
			
			String reportConfig = null;
			try {
				reportConfig = this.getInitParameter("reportConfig");
			} catch (Exception e) {
			}
			if (reportConfig == null)
				reportConfig = getServletContext().getInitParameter("reportConfig");
			
			reportConfig = PathUtils.getGezRealPath(this.getServletContext(), reportConfig);
			ReportConfig.init(reportConfig ) ;
			
			Map<String, String> map = SourceUtil.loadReportConfig();
			// useReportCache is true when alwaysReloadDefine is "yes". In that case the cache
			// table setup and the preloading of definitions are both skipped.
			boolean useReportCache = "yes".equals(map.get("alwaysReloadDefine"));
			if(!useReportCache ){
				//初始化定制表：存放报表rdfile放入缓存
				CacheReportDefineClass.initReportDefineCacheTable();
				//提前读取报表rdfile放入缓存
				CacheReportDefineClass.cacheReportDefine();
			}
			
			// Starts the background cleaner. destroy stops it, so these two calls must stay
			// paired.
			ContextCleaner.start();
			
			// Both export-config XML files go through the same ExcelFuncUtils.init: first the
			// shipped file, then the custom one.
			ExcelFuncUtils.init(PathUtils.getGezRealPath(this.getServletContext(), "/mis2/vrsr/config/jsExportExcelConfig.xml"));
			ExcelFuncUtils.init(PathUtils.getGezRealPath(this.getServletContext(), "/mis2/custom/vrsr/customerJsExportExcelConfig.xml"));
			
			Logger.info("view report servlet inited!");
			
			String isGez = ReadConfInfo.getPropery("conf_appType");
			// Default style groups are written to CSS only when conf_appType is "1".
			if("1".equals(isGez)){
				StylesUtil.defaultStyleGroupWrite2CSS();
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs the parent destroy, then stops the cleaner that init started.
	 */
	@Override
	public void destroy() {
		super.destroy();
		ContextCleaner.stop();
	}

	/**
	 * GET and POST share one handler, so any action can be sent either way.
	 */
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		doPost(req, resp);
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {

		// Integer.parseInt throws on null or on text such as "abc". Such values become
		// ACTION_INVALID, and the client receives an error JSON instead of a servlet exception.
		int action = 0;
		try {
			action = Integer.parseInt(req.getParameter("action"));
		} catch (Exception e) {
			action = ACTION_INVALID;
		}

		// Direct-response actions write their own output: a file stream, a forward, or raw JSON.
		// For all other actions the charset is set before getWriter is called, because the servlet
		// API ignores a charset set after the writer is obtained.
		if (isDirectResponseAction(action)) {
			handleDirectResponse(action, req, resp);
		} else {
			resp.setCharacterEncoding("utf-8");
			String result = dispatch(action, req, resp);
			PrintWriter writer = resp.getWriter();
			writer.print(result);
		}
	}

	/**
	 * 该动作是否直接向客户端输出响应内容
	 * @param action
	 * @return
	 */
	private boolean isDirectResponseAction(int action) {
		// Arrays.binarySearch only works on a sorted array. DIRECT_RESPONSE_ACTIONS holds 6 and 21
		// in ascending order, so any new entry must keep that order or lookups can miss it. A
		// non-negative index means the action is listed.
		return Arrays.binarySearch(DIRECT_RESPONSE_ACTIONS, action) >= 0 ;
	}

	/**
	 * Decodes reportName from Base64 and reads cacheId once for all cases, then runs the handler
	 * for the action. Handlers that return a new JSONObject replace result, and "status" true is
	 * added to whatever they return. Any Throwable is printed and reported as status false plus
	 * the error object, so the HTTP call itself does not fail here.
	 */
	private String dispatch(int action, HttpServletRequest req,
			HttpServletResponse resp) {
		JSONObject result = new JSONObject();

		String reportName = Base64Util.Base64Decode(req.getParameter("reportName"));
		String cacheId = req.getParameter("cacheId");

		try {
			switch (action) {
			// Deletes the cached definition stored under the report name; cacheId plays no part in
			// the deletion.
			case ACTION_REMOVE_REPORT_ENTRY:// 移除报表缓存
				removeReportEntry(reportName, cacheId);
				break;
			case ACTION_REFRESH_TABLE: // 刷新报表
				result = getPageData(reportName, cacheId, req);
				break;
			case ACTION_REMOTE_EXPORT: // 异步导出
				String format = req.getParameter("format");
				ReportExporter re = new ReportExporter(reportName, cacheId,
						format);
				// Writes the export to a file on the server and returns its path for the client to
				// fetch.
				String path = re.toRemoteFile(req, resp);
				result.put("path", path);
				break;
			case ACTION_PRINT: // 打印前准备缓存
				// Returns either the existing cacheId or a new one created from a listener's
				// BeforeExport result; the client prints from whichever id comes back.
				result.put("cacheId", prepareExport(reportName, cacheId, req));
				break;
			case ACTION_EXPORT_STATU: // 导出数据量状态
					ReportExporter re2 = new ReportExporter();
					ExportStatu rs = re2.getExportStatu(req.getSession(),
							reportName);
					result.put("exportStatu", rs.toJSON());
				break;
			case ACTION_BREAK: // 计算中断
				ReportEngine.interruptCalc(reportName, cacheId);
				break;
			case ACTION_REPORT_RESIZE: // 报表拉伸
				String cache = resizeReport(reportName, cacheId, req);
				result.put("cacheId", cache);
				break;
			case ACTION_SUBMIT_ALL: // 填报多个报表批量提交
				result = submitBatchReports(req, resp, result);
				break;
			case ACTION_SUBMIT: // 填报提交
				result = submitInput(reportName, cacheId, req, resp, result);
				break;
			// The key check runs a save through KeyRepeatListener. If any collected statement is
			// an update, the client receives keyRepeat=true and decides what to do next. Otherwise
			// the collected inserts run at once with onlyInsert false.
			case ACTION_SUBMIT_KEYREPEAT: // 写判定关键字
				boolean keyRepeat = checkKeyRepeat(reportName, cacheId, req, resp, result);
				if (keyRepeat) {
					result.put("keyRepeat", keyRepeat);
					break;
				}
				submitInsertData(reportName, cacheId, req, resp, result, false);
				break;
			case ACTION_SUBMIT_INSERT:// 写判定插入数据
				// Boolean.valueOf turns a missing parameter into false. When the flag is true, the
				// update statements collected earlier are skipped and only the other statements
				// run.
				boolean onlyInsert = Boolean.valueOf(req
						.getParameter("onlyInsert"));
				submitInsertData(reportName, cacheId, req, resp, result,
						onlyInsert);
				break;
			// Accepted but does nothing beyond the success status.
			case ACTION_GROUP_REMOTE_EXPORT:
				break;
			case ACTION_GROUP_SUBMIT: // 报表组填报提交
				submitDatas(req, result);
				break;
			case ACTION_REFRESH_REPORT_CACHE: // 按查询条件刷新报表缓存
				result = refreshReportCache(req, resp);
				break;
			case ACTION_REPORTPARAM_VALUE:
				result = getParamValue(reportName, cacheId, req);
				break;
			case ACTION_CALC_REPORT: // 计算报表
				result = calcReport(reportName, cacheId, req);
				break;
			case ACTION_GET_HTML: // 获取报表各种操作的HTML与JS
				result = getHtml(reportName, cacheId, req);
				break;
			case ACTION_GET_CELLS_NUMBER: // 获取报表将来计算时的期望格子数
				result = getCellsNumber(req);
				break;
			case ACTION_REFRESH_CACHE: // 刷新/初始化缓存
				// The cacheId returned by the engine replaces the one sent, and it is handed back
				// to the client for later calls.
				cacheId = ReportEngine.refreshCache(reportName, cacheId);
				result.put("cacheId", cacheId);
				break;
			case ACTION_SELECT_EXCEL_FILE: // 上传Excel，选择要导入的工作表
				// These servlets receive the same request and response objects. dispatch still
				// returns its JSON afterwards, and doPost prints it.
				new VRSelectExcelFileServlet().service(req, resp);
				break;
			case ACTION_UPLOADEXCEL: // 上传Excel
				new VRUploadExcelServlet().service(req, resp, getServletConfig(), getServletContext());
				break;
			case ACTION_EXCHANGE_COLUMN: // 交换列
				result = exchangeColumn(req);
				break;
			case ACTION_SORT_COLUMN: // 对列进行排序
				result = sortReportColumn(req);
				break;
			case ACTION_GET_SORT_STATUS: // 获得列的排序状态
				result = getSortStatus(req);
				break;
			case ACTION_GET_REPORT_LINK: // 获得超链接
				result = getReportLink(req);
				break;
			case ACTION_REMOVE_SRCACHE:// 移除srcache缓存
				result = removeReportCache(req);
				break;
			case ACTION_REMOVE_VRCACHE:// 移除vrcache缓存
				result = removeViewReportCache(req);
				break;
			case ACTION_EFFECT_REFRESH:
				result = getRefreshData(reportName, cacheId, req);
				break;
			case ACTION_EFFECT_OPERATIONS:
				result = doListOperation(req);
				break;
			case ACTION_GET_HTML_BY_RESID://通过资源ID获取报表各种操作的HTML与JS
				result = getHtmlByResId(req);
				break;
			case ACTION_TREEREPORT_CALC:
				result = getReportCode(req);
				break;
			case ACTION_CUSTOM_GROUP:
				result = customGroup(req);
				break;
			case ACTION_SAVE_PARAMS:
				result = saveParams(req);
				break;
			default:
				// Unknown actions, including 0 from a parse failure, throw here. The catch below
				// turns that into status false.
				throw new Exception("无效动作标识" + action);
			}
			result.put("status", true);
		} catch (Throwable e) {
			e.printStackTrace();
			try {
				result.put("status", false);
				result.put("error", e);
			} catch(JSONException je){
				je.printStackTrace();
			}
		}
		return result.toString();
	}
	
	/**
	 * Re-runs a report with new query conditions. The Base64 json parameter is parsed, reduced to
	 * its "query" part, and applied as SQL parameters to a deep clone of a stored definition, so
	 * the stored copy stays reusable. Group reports (types 32, 64 or 10010) get one clone per
	 * sub-report in the session; other reports get a fresh cache entry under beanName. A new
	 * report cache and a new view-report cache are then built, the old vrCacheId entry is removed,
	 * and both new ids are returned.
	 */
	private JSONObject refreshReportCache(HttpServletRequest request , HttpServletResponse response) throws JSONException{
		HttpSession session = request.getSession();
		String beanName = request.getParameter("beanName");
		String qryJsonStr = request.getParameter("json");
		qryJsonStr = Base64Util.Base64Decode(qryJsonStr);
		String vrCacheId = request.getParameter("vrCacheId");

		ShowReport sr = ShowReportCacheUtils.getShowReport(beanName);
		JSONObject rtnCacheJson = new JSONObject() ;
		// A ShowReport without a report produces an empty JSON object, so the client receives no
		// cacheId.
		if (sr.getReport() == null) {
			JSONObject jsonObj2 = new JSONObject();
			jsonObj2.put("reportParamsId", 0);
			return new JSONObject();
		}else{
			ReportEntry entry = null;
			sr.getReport().setQryJsonStr(qryJsonStr);
			ViewReport vr = sr.getViewReport();
			Report r = sr.getReport();
	
			JSONObject jsonObj = null;
			ParseCommqryResult pcr = new ParseCommqryResult();
			JSONObject tmpJson = null;
			// If the decoded text is not valid JSON but contains an escaped quote after position
			// 0, the escapes are removed and the first and last characters are cut before parsing
			// again. For example, "{\"a\":1}" with its outer quotes becomes {"a":1}. Without an
			// escaped quote, the second parse throws.
			try {
				tmpJson = new JSONObject(qryJsonStr);
			} catch (Exception e) {
				if (qryJsonStr.indexOf("\\\"") > 0) {
					qryJsonStr = qryJsonStr.replaceAll("\\\\\\\"", "\"");
					qryJsonStr = qryJsonStr.substring(1, qryJsonStr.length() - 1);
				}
				tmpJson = new JSONObject(qryJsonStr);
			}
			// A wrapper object with a "query" member is unwrapped; otherwise the whole object is
			// treated as the query, and getParamsTable turns it into the parameter table.
			jsonObj = tmpJson.has("query") ? tmpJson.getJSONObject("query")
					: tmpJson;
			Hashtable paramsMap = pcr.getParamsTable(jsonObj);
	
			try {
				if (sr.getReportType() == 32
						|| sr.getReportType() == 64||sr.getReportType() == 10010) {
					ReportGroup rg = (ReportGroup) r.getReportDefine();
					SubReportMetaData rmd = rg.getReportMetaData();
					for (int i = 0; i < rmd.getSubReportCount(); i++) {
						SubReportConfig reportConfig = rmd.getSubReportConfig(i);
						reportConfig.getURLType();
						String beantemp = beanName + "_" + reportConfig.getName();
						// The first refresh saves the session definition under beantemp + "_temp".
						// Later refreshes clone from that saved copy, so new conditions are never
						// applied on top of an already parameterised definition.
						ReportDefine rd = (ReportDefine) session.getAttribute(beantemp + "_temp");
						if (rd == null) {
							rd = (ReportDefine) session.getAttribute(beantemp);
							session.setAttribute(beantemp + "_temp", rd);
						}
						CacheManager cm = CacheManager.getInstance();
						if (rd != null) {
							ReportDefine rdClone = (ReportDefine) rd.deepClone();
							// The sub-report's cached entry under its URL is dropped, so the next
							// render rebuilds it from the clone stored in the session.
							cm.deleteReportEntry(reportConfig.getURL());
							pcr.setSqlParam(rdClone, jsonObj);
							session.setAttribute(beantemp, rdClone);
						}
					}
				} else {
					// getReportDefine_clone holds the unparameterised definition. It is filled
					// from the current definition on first use, and every later refresh starts
					// from a deep clone of it.
					ReportDefine rd = (ReportDefine) r.getReportDefine_clone();
					if (rd == null) {
						rd = (ReportDefine) r.getReportDefine() ;
						r.setReportDefine_clone(rd);
					}
					CacheManager cm = CacheManager.getInstance() ;
					// The old entry is deleted before the parameterised clone is cached under the
					// same beanName, so the name maps only to the new definition.
					cm.deleteReportEntry(beanName);
					ReportDefine rdClone = (ReportDefine) rd.deepClone();
					pcr.setSqlParam(rdClone, jsonObj);
					r.setReportDefine(rdClone);
					ViewReportUtils.prepareTotalValid(rdClone) ;
					entry = cm.cacheReportDefine(beanName, rdClone);
				}
				// The context is rebuilt from the raw query JSON and attached to the report before
				// preExeCache receives it, together with the parameter table and the request.
				Context ctx = ViewReportUtils.resetContextByQryJson(r, qryJsonStr) ;
				r.setContext(ctx);
				ReportCache reportCache = ViewReportUtils.preExeCache(entry, vr, ctx, paramsMap, request, response);
				String cacheID = reportCache.getId() ;
				// The old view-report cache is removed and the new context is cached. The client
				// must switch to the returned vrCacheId.
				ViewReportCacheManager.removeCache(vrCacheId);
				String newVrCacheID = ViewReportCacheManager.cacheViewReport(ctx);
				rtnCacheJson.put("cacheId", cacheID);
				rtnCacheJson.put("vrCacheId", newVrCacheID);
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure is wrapped in a RuntimeException, which dispatch reports as status
				// false.
				throw new RuntimeException(e);
			}
		}
		return rtnCacheJson;
	}
	
	/**
	 * 报表组件权限控制，根据资源ID获取报表数据
	 * @param req
	 * @return
	 */
	private JSONObject getHtmlByResId(HttpServletRequest req) {
		// Renders a resource-bound report as one HTML fragment under "html". The fragment holds
		// the scripts, a wrapping div with ids and layout attributes, the report table from
		// HtmlReport5, a hidden submit form, and hidden date/time inputs. On any exception the
		// stack trace is printed and an empty JSON object is returned, which dispatch still marks
		// as success.
		JSONObject rtnJSON  = new JSONObject() ;
		try {
			String appRootPath = req.getContextPath();
			String resID = req.getParameter("resID") ;
			String resPath = req.getParameter("resPath") ;
			String name = Base64Util.Base64Decode(req.getParameter("reportName"));
			// The name is written unescaped into JavaScript identifiers, function bodies and
			// element ids below. It is therefore limited to letters, digits, underscore and $; a
			// missing or non-matching name aborts with IllegalArgumentException.
			if (name == null || !name.matches("[\\p{L}\\p{N}_$]+")) {
				throw new IllegalArgumentException("reportName");
			}
			String params = req.getParameter("params") ;
			JSONObject paramObj = null ;
			// A missing or non-JSON params value gives an empty object. Each member's string value
			// later becomes a static parameter or macro value.
			try {
				paramObj = new JSONObject(params) ;
			} catch (Exception e) {
				paramObj = new JSONObject() ;
			}
			Map<String ,Object> subReportParamMap = new HashMap<String,Object>();
			// JSONObject.getNames returns null for an empty object, which is why the loop
			// condition checks for null.
			String[] subReportParamNameArr = JSONObject.getNames(paramObj);
			for (int i = 0;subReportParamNameArr!=null&&i < subReportParamNameArr.length; i++) {
				String subReportParamName = subReportParamNameArr[i];
				String subReportParamValue = paramObj.getString(subReportParamName) ;
				subReportParamMap.put(subReportParamName, subReportParamValue) ;
			}
			String parentAutoCalc = req.getParameter("parentAutoCalc");
			String overFlow = req.getParameter("overFlow");
			String areaHeight = req.getParameter("areaHeight");
			String areaWidth = req.getParameter("areaWidth");
			
			// Request parameters are copied, then the session, request and resource details are
			// added for the listener callbacks. resType 18 is the same type passed when loading a
			// definition by path in getReportByResource.
			Map<String,Object> requestMap = new HashMap<String,Object>(ParamUtil.getRequestParams(req));
			requestMap.put("session", req.getSession());
			requestMap.put("request", req);
			requestMap.put("resID", resID);
			requestMap.put("resType", 18);
			requestMap.put("serverPath", resPath);
			requestMap.put("raq","-");
			
			IShowReport is = ShowReportUtils.newIShowReport(req);
			ShowReport sr = is.createShowReport(req);
			IReport report = (IReport) sr.getReport().getReportDefine();
			Context ctx = sr.getReport().getContext() ;
			// Static parameters and macros go into the context before the listeners run and before
			// the report is calculated.
			ContextHelper.putStaticParams(ctx, report.getStaticParamMetaData(), subReportParamMap);
			ContextHelper.putStaticMacros(ctx, report.getStaticMacroMetaData(), subReportParamMap);
			ViewReportListener defaultViewReportListener = new DefaultViewReportListener();
			// Both the BeforeClac and BeforeCalc hooks are invoked, in that order. After
			// calculation a second listener instance gets AfterClac and then AfterCalc.
			defaultViewReportListener.BeforeClac(report, ctx, requestMap);
			defaultViewReportListener.BeforeCalc(report, ctx, requestMap);
			ReportEngine reportEngine = ShowReportUtils.calcComplexShowReport(sr) ;
			// Only the first page (index 0) of the calculated engine is rendered.
			report = reportEngine.getPage(null, 0, req) ;

			ViewReportListener defaultListener = new DefaultViewReportListener() ;
			defaultListener.AfterClac(report, ctx, requestMap) ;
			defaultListener.AfterCalc(report, ctx, requestMap);

			boolean inNS = false;
			// Any browser whose user-agent lacks "msie", or that sends no user-agent at all, gets
			// the 4ns variants of the input scripts.
			if(req.getHeader("user-agent") == null || req.getHeader("user-agent").toLowerCase().indexOf("msie") < 0){
				inNS = true;
			}
			// Input and dialog scripts load only for fill-in reports (getInput() non-zero). The
			// line-input script loads only for report type 1.
			boolean isInput = (report.getInput() != 0);
			boolean isLine = report.getReportType()==1;
			String inputJS = inNS ? "input4ns.js" : "input.js";
			String lineInputJS = inNS ? "lineInput4ns.js" : "lineInput.js";
			String rqdialogJS = "rqdialog.js";
			StringBuilder sb = new StringBuilder();
			if(isInput) {
				// Scripts are served through the report servlet's mapping with the file path
				// URL-encoded (%2F for /), using the JSP charset.
				sb.append("<script src=\"" + appRootPath+ ServletMappings.getMapping("com.runqian.report4.view.ReportServlet") +"?action="+ ACTION_SUBMIT + "&file=%2Fcom%2Frunqian%2Freport4%2Finput%2F" + 
						inputJS + "\" charset=\"" + Context.getJspCharset() + "\" type=text/javascript></script>\n");
				sb.append("<script src=\"" + appRootPath+ ServletMappings.getMapping("com.runqian.report4.view.ReportServlet") +"?action="+ ACTION_SUBMIT + "&file=%2Fcom%2Frunqian%2Freport4%2Fview%2Fhtml%2F" +
						rqdialogJS + "\" charset=\"" + Context.getJspCharset() + "\" type=text/javascript></script>\n");
			}
			if(isLine) {
				sb.append("<script src=\"" + appRootPath+ ServletMappings.getMapping("com.runqian.report4.view.ReportServlet") +"?action="+ ACTION_SUBMIT + "&file=%2Fcom%2Frunqian%2Freport4%2Finput%2F" + 
						lineInputJS + "\" charset=\"" + Context.getJspCharset() + "\" type=text/javascript></script>\n");
			}
			sb.append("<script src=\"" + appRootPath  + "/mis2/vrsr/js/vr_input.js" + "\" charset=\"" + Context.getJspCharset() + "\" type=text/javascript></script>\n");
			sb.append("<script type=\"text/javascript\">\n");
			// Per-report global functions are generated, each delegating to a shared vr_input.js
			// helper with the report name bound. For example, the name "sales" yields
			// sales_add_row() calling line_report_effect_add_row('sales','append').
			sb.append("var ").append(name).append("_validOnSubmit = true;").append("\n");
			sb.append("function "+ name + "_add_row(){line_report_effect_add_row('" + name + "','append');}\n");
			sb.append("function "+ name + "_insert_row(){line_report_effect_add_row('" + name + "','insert');}\n");
			sb.append("function "+ name + "_del_selected_rows(submit){line_report_effect_del_selected_rows('" + name + "', submit);}\n");
			sb.append("function "+ name + "_del_row(submit){line_report_effect_del_row('" + name + "',submit);}\n");
			sb.append("function "+ name + "_edit_row(colModel, editType, submit, resID){line_report_effect_edit_row('" + name + "',colModel, editType, submit, resID);}\n");
			sb.append("function "+ name + "_save(validOnSubmit,isAsync){sub_report_effect_submit(null,'" + name + "',validOnSubmit,isAsync);}\n");			
			sb.append("function "+ name + "_reload(params){sub_report_effect_reload('" + name + "',params);}\n");
			sb.append("function "+ name + "_select_all(){line_report_effect_select_all('" + name + "');}\n");
			sb.append("function "+ name + "_unselect_all(){line_report_effect_unselect_all('" + name + "');}\n");
			sb.append("function "+ name + "_reverse_selection(){line_report_effect_reverse_selection('" + name + "');}\n");
			sb.append("</script>\n");
			// Values taken from the request pass through escapeAttr. cache_id and isline are
			// generated on the server, and name has already passed the pattern check.
			sb.append("<div name='" + name + "' ").append(" id='" + name + "_reportDiv' ").append(" resPath='" + escapeAttr(resPath) + "' ")
				.append(" resID='" + escapeAttr(resID) + "' ").append(" isline='" + isLine + "' ").append(" cache_id='" + reportEngine.getCacheId()+ "' ")
				.append(" report_name='" + escapeAttr(reportEngine.getReportName()) + "' ").append(" parentAutoCalc='" + escapeAttr(parentAutoCalc) + "' ")
				.append(" overFlow='" + escapeAttr(overFlow) + "' ").append(" areaHeight='" + escapeAttr(areaHeight) + "' ").append(" areaWidth='" + escapeAttr(areaWidth) + "' ").append(">\n");
			
			HtmlReport5 htmlRpt = new HtmlReport5(report, name, appRootPath, req, true);
			htmlRpt.setContext(ctx);
			htmlRpt.setKey("shang_di");
			
			String html = htmlRpt.generateHtml();
			sb.append(html);
			sb.append("</div>\n");
			// The hidden form posts back to this servlet with ACTION_SUBMIT. It carries the Base64
			// report name and the cacheId that dispatch decodes, and its data field is filled
			// before submit.
			sb.append("<form id=\"" + name + "_submitForm\" name=\"" + name + "_submitForm\" method=\"post\" action=\"" 
					+ appRootPath + ViewConfig.getServletURL() + "?action=" + ACTION_SUBMIT  + "\" report=\"" + name + "\">\n");
			sb.append("<input type=\"hidden\" name=\"reportName\" value=\"").append(Base64Util.Base64Encode(reportEngine.getReportName())).append("\" />\n");
			sb.append("<input type=\"hidden\" name=\"cacheId\" value=\"").append(reportEngine.getCacheId()).append("\" />\n");
			sb.append("<input type=\"hidden\" name=\"inputListener\" value=\"").append("").append("\" />\n");
			sb.append("<input type=\"hidden\" name=\"saveDataByListener\" value=\"no\" />\n");
			sb.append("<input type=\"hidden\" name=\"submitType\" value=\"").append(Base64Util.Base64Encode("")).append("\" />\n");
			sb.append("<input type=\"hidden\" name=\"data\" value=\"\" />\n");
			sb.append("</form>\n");
			
			// Hidden date, time and tree inputs that the input scripts look up by class or id.
			sb.append("<div style=\"display: none;\">\n");
			sb.append("<input type=\"text\" class=\"rqdate\" monthNum=\"1\" name=\"calendar1\"\tstyle=\"\"/>\n");
			sb.append("<input type=\"text\" class=\"rqtime\" monthNum=\"1\" name=\"calendar2\"\tstyle=\"\"/>\n");
			sb.append("<input id=\"oncetree\" type=\"hidden\" value=\"\" onvaluechanged=\"oncetreeChangeHandler()\"/>\n");
			sb.append("<input id=\"oncetree_hidden\" type=\"hidden\" />\n");
			sb.append("</div>\n");
			rtnJSON.put("html", sb.toString()) ;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rtnJSON;
	}
	
	/**
	 * Replaces &, <, >, double quotes and single quotes with HTML entities for quoted attributes.
	 * & is replaced first so entities added later are not escaped again; for example, a'b&c
	 * becomes a&#39;b&amp;c. Null is returned unchanged and then appended as the text "null".
	 */
	private static String escapeAttr(String s) {
		if (s == null) {
			return null;
		}
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

	/**
	 * 从资源表中查询资源的路径并读取报表
	 * @param resID 资源ID
	 * @param resPath 默认的资源路径
	 * @return
	 */
	private IReport getReportByResource(String resID, String resPath) {
		// Finds a resource's definition path from the resource cache first. It queries t_res when
		// the cache throws or gives null, an empty string or "null". The definition is then loaded
		// with type 18; any load failure returns null, so callers must handle a null report.
		String _resServerPath = resPath ;
		try {
			ResourceCacheOperator operator = new ResourceCacheOperator() ;
			ResourceInfo resInfo = operator.getResource(resID) ;
			_resServerPath = resInfo.getResServerPath() ;
		} catch (Exception e) {}
		if(_resServerPath == null || "".equals(_resServerPath) || "null".equals(_resServerPath)) {
			DBAccess dba = new DBAccess();
			try {
				String sql = "select res_server_path from t_res where res_id=?";
				List<Object> list = new ArrayList<Object>();
				list.add(resID) ;
				ResultSet rs = dba.executeQuery(sql, list);
				if(rs.next()) {
					_resServerPath = rs.getString("res_server_path");
				}
			} catch (SQLException e1) {
				e1.printStackTrace();
			}finally{
				if(dba!=null){
					dba.close();
				}
			}
		}
		IReport report = null ;
		try {
			report = (IReport) ShowReportUtils.getReportDefineWithPath(_resServerPath, 18);
		} catch (Exception e) {}
		return report ;
	}
	

	/**
	 * 获取刷新数据
	 * @param reportName
	 * @param cacheId
	 * @param req
	 * @return
	 * @throws Exception
	 */
	private JSONObject getRefreshData(String reportName, String cacheId,
			HttpServletRequest req) throws Exception {
		// When className is given, the request goes to getDatas with the detail-link settings.
		// Otherwise the Base64 "details" object maps cell ids to settings. If any cell has type
		// "dataSet", only dataset tables are returned. If not, cells are grouped by generator
		// class, each generator runs once with all request parameters plus its cells, and the
		// outputs are merged under "refreshData".
		String dataClassName = req.getParameter("className") ;
		JSONArray actions = new JSONArray() ;
		if(req.getParameter("actions") != null) {
			actions = new JSONArray(req.getParameter("actions")) ;
		}
		if(dataClassName != null && dataClassName.trim().length() > 0) {
			JSONObject detailsEvent = new JSONObject(req.getParameter("detailsEvent")) ;
			int idCol = Integer.parseInt(req.getParameter("idCol")) ;
			JSONArray names = new JSONArray(req.getParameter("names")) ;
			return getDatas(dataClassName, detailsEvent, idCol, names, actions, req) ;
		}
		JSONObject rtn = new JSONObject();
		JSONObject rtnJson = new JSONObject() ;
		String details = req.getParameter("details");
		JSONObject detailsObj = new JSONObject();
		if(details!=null&&!"".equals(details)){
			details = Base64Util.Base64Decode(details);
			detailsObj = new JSONObject(details);
		}
		String[] cellNames = JSONObject.getNames(detailsObj);
		if (cellNames == null) {
			cellNames = new String[0];
		}
		Map<String, JSONObject> freshDataGeneratorMap = new HashMap<String, JSONObject>();
		JSONObject dataSetObj = new JSONObject();
		for(String cellID : cellNames){
			JSONObject cellObj = new JSONObject(detailsObj.getString(cellID));
			String dataSet = cellObj.has("type") ? cellObj.getString("type") : "";
			if("dataSet".equals(dataSet)) {
				String dataSourceName = cellObj.has("dataSourceName") ? cellObj.getString("dataSourceName") : "";
				String dataSetName = cellObj.has("dataSetName") ? cellObj.getString("dataSetName") : "";
				Context ctx = DataSetTools.getContext(dataSourceName, dataSetName, req) ;
				DataSetConfig dsc = DataSetTools.getDataSetConfig(dataSourceName, dataSetName) ;
				SQLDataSetFactory sdsf = new SQLDataSetFactory() ;
				DataSet ds = DataSetTools.calcDataSet(ctx, dsc, sdsf, true) ;
				
				List dataSetList = new ArrayList();
				List rowData = new ArrayList();
				
				int colCount = ds.getColCount() ;
				int rowCount = ds.getRowCount() ;

				// Column names are read from index 1 to colCount, then each row m from 1 to
				// rowCount contributes values at indexes 0 to colCount-1 as strings. With 2
				// columns and 3 rows the list is a header row followed by three value rows.
				for(int k=1;k<colCount+1;k++){
					rowData.add(ds.getColNames()[k]) ;
				}
				dataSetList.add(rowData);
				for(int m = 1; m < rowCount+1; m++) {
					rowData = new ArrayList();
					for(int n = 0; n < colCount; n++) {
						rowData.add(ds.getRowData(m)[n].toString());
					}
					dataSetList.add(rowData);
				}
				dataSetObj.put(cellID, dataSetList);
			}
		}
		// Dataset cells take precedence: when any exist, cells of other types in the same request
		// are not processed.
		if(dataSetObj.length() > 0) {
			return rtn.put("refreshData", dataSetObj) ;
		}
		
		for(String cellID : cellNames){
			JSONObject cellObj = new JSONObject(detailsObj.getString(cellID));
			// The cell's type selects a built-in generator class, and "custom" uses the class
			// named in the cell. A missing or unknown type leaves an empty name, which still forms
			// its own group. If instantiating a name fails, createRefreshDataGenerator falls back
			// to the default generator.
			String className = "";
			if(cellObj.has("type")&&"sql".equals(cellObj.getString("type"))){
				className = "com.fendavik.view.effects.impl.SQLRefreshDataGenerator";
			}else if(cellObj.has("type")&&"self".equals(cellObj.getString("type"))){
				className = "com.fendavik.view.effects.impl.DefaultRefreshDataGenerator";
			}else if(cellObj.has("type")&&"report".equals(cellObj.getString("type"))){
				className = "com.fendavik.view.effects.impl.ReferenceReportRefreshDataGenerator";
			}else if(cellObj.has("type")&&"cache".equals(cellObj.getString("type"))){
				className = "com.fendavik.view.effects.impl.CacheRefreshDataGenerator";
			}else if(cellObj.has("type")&&"custom".equals(cellObj.getString("type"))){
				className = cellObj.has("class") ? cellObj.getString("class") : "";
			}else if(cellObj.has("type")&&"random".equals(cellObj.getString("type"))) {
				className = "com.fendavik.view.effects.impl.RandomRefreshDataGenerator";
			}
			if(freshDataGeneratorMap.get(className) != null) {
				freshDataGeneratorMap.get(className).put(cellID, cellObj);
			} else {
				JSONObject json = new JSONObject();
				json.put(cellID, cellObj);
				freshDataGeneratorMap.put(className, json);
			}
		}

		Set<Map.Entry<String, JSONObject>> entrySet = freshDataGeneratorMap.entrySet();
		for(Iterator<Map.Entry<String, JSONObject>> it = entrySet.iterator(); it.hasNext();) {
			Map.Entry<String, JSONObject> entry = it.next() ;
			String className = entry.getKey();
			IRefreshDataGenerator freshDataGenerator = createRefreshDataGenerator(className) ;

			// Each generator gets a fresh map holding the first value of every request parameter,
			// its own group of cells, and the request.
			Map<String, Object> params = new HashMap<>();
            final Enumeration<String> paramNames = req.getParameterNames();
            while ((paramNames != null) && paramNames.hasMoreElements()) {
                final String paramName = paramNames.nextElement();
                params.put(paramName, req.getParameter(paramName));
            }
			params.put("cells", entry.getValue());
			params.put("request", req);

			JSONObject dataJson = freshDataGenerator.generate(params);
			// mergeJson copies keys into rtnJson, so a cell id returned by a later generator
			// overwrites the same id from an earlier one. Generators run in HashMap iteration
			// order.
			rtnJson = mergeJson(rtnJson, dataJson);
		}
		rtn.put("refreshData", rtnJson);
		return rtn;
	}


	/**
	 * 获得数据
	 * @return 结果,是{columns:[],rows:[]}的结构
	 */
	public JSONObject getDatas(String className, JSONObject details, int idCol, JSONArray names, JSONArray actions, HttpServletRequest request) {
		// Instantiates the named generator with only the request as input, then adds links to its
		// rows. If instantiation or generation fails with one of the caught exceptions, datas
		// stays an empty object. addDetailLinks then throws a JSONException on the missing "rows"
		// array, which is printed, and the empty object is returned.
		Map<String, Object> params = new HashMap<String, Object>() ;
		params.put("request", request) ;
		JSONObject datas = new JSONObject() ;
		IRefreshDataGenerator drdg = null;
		try {
			drdg = ViewReportUtils.newInstanceOf(className, IRefreshDataGenerator.class);
			datas = drdg.generate(params) ;
		} catch (FendavikException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		try {
			datas = this.addDetailLinks(datas, details, idCol, names, actions) ;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return datas ;
	}

	/**
	 * 添加操作链接
	 * @param datas 数据
	 * @param details 详细
	 * @param idCol 主键
	 * @param names 表头
	 * @param actions 操作链接
	 * @return
	 * @throws JSONException
	 */
	private JSONObject addDetailLinks(JSONObject datas, JSONObject details,
			int idCol, JSONArray names, JSONArray actions) throws JSONException {
		// For every row, the column names[index - 1] (index is 1-based) becomes a link calling
		// details.onclick with that cell's value. An "action" column is added with a 修改 link using
		// the same handler, followed by one link per entry in actions, each called with the id
		// column names[idCol - 1]. For example, names ["id","name"], index 2 and row
		// {"id":"7","name":"A"} give onclick show('A'), while an action with onclick "del" gets
		// del('7').
		JSONArray rowArray = datas.getJSONArray("rows") ;
		for(int i = 0; i < rowArray.length(); i++) {
			JSONObject colArray = rowArray.getJSONObject(i) ;
			String detailField = colArray.getString(names.getString(details.getInt("index") - 1)) ;
			String detailEvent = details.getString("onclick") ;
			String idField = colArray.getString(names.getString(idCol - 1)) ;
			String showHref = "<a href=\"javascript:void(0)\" onclick=\""
				+ detailEvent + "('" + detailField + "')\">"
				+ detailField + "</a>" ;
			colArray.put(names.getString(details.getInt("index") - 1), showHref) ;
			String href = "<a href=\"javascript:void(0)\" onclick=\""
				+ detailEvent + "('" + detailField + "')\">修改</a>" ;
			for(int j = 0; j < actions.length(); j++) {
				JSONObject action = actions.getJSONObject(j) ;
				href += "&nbsp;&nbsp;<a href=\"javascript:void(0)\" id=\""
				+ action.getString("name") + "\" onclick=\""
				+ action.getString("onclick") + "('" + idField + "')\">"
				+ action.getString("value") + "</a>" ;
			}
			colArray.put("action", href) ;
		}
		return datas ;
	}

	/**
	 * Copies every top-level key of reportCells into rtnObject, overwriting existing keys, and
	 * returns that same rtnObject. Null or empty input leaves it unchanged.
	 */
	private JSONObject mergeJson(JSONObject rtnObject, JSONObject reportCells) throws Exception {
		if(reportCells == null){
			return rtnObject;
		}
		String[] names = JSONObject.getNames(reportCells) ;
		if(names == null){
			names = new String[0] ;
		}
		for(String cellID : names){
			rtnObject.put(cellID, reportCells.get(cellID));
		}
		return rtnObject;
	}

	/**
	 * If the named class cannot be instantiated, DefaultRefreshDataGenerator is used instead. If
	 * that also fails, the method returns null.
	 */
	private IRefreshDataGenerator createRefreshDataGenerator(String className){
		IRefreshDataGenerator ir = null;
		try {
			ir = ViewReportUtils.newInstanceOf(className, IRefreshDataGenerator.class);
		} catch (Exception e) {
			try {
				ir = (IRefreshDataGenerator)Class.forName("com.fendavik.view.effects.impl.DefaultRefreshDataGenerator").newInstance();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		return ir;
	}

	/**
	 * Looks up paramName in order: the cached context, then the default in the definition's
	 * parameter metadata, and finally the string "0" when neither gives a non-null value. A
	 * parameter present in the context but null there falls through to the definition's default.
	 */
	private JSONObject getParamValue(String reportName, String cacheId,
			HttpServletRequest req) throws Exception {
		String paramName = req.getParameter("paramName");
		Object paramValue = null;
		ReportEngine eng = new ReportEngine(reportName, cacheId);
		Context ctx = eng.getContext() ;
		if(ctx.containsParam(paramName)){
			paramValue = ctx.getParamValue(paramName);
		}
		if(paramValue==null){
			IReport ir = ReportEngine.getReport(null,reportName, cacheId, req);
			ParamMetaData pmd = ir.getParamMetaData();
			if(pmd!=null&&pmd.containsParam(paramName)){
				paramValue = pmd.getParam(paramName).getValue();
			}
		}
		if(paramValue==null){
			paramValue = "0";
		}
		JSONObject result = new JSONObject();
		result.put("paramValue", paramValue);
		return result;
	}

	/**
	 * 执行列表操作（自定义）
	 * @param request
	 * @return
	 */
	private JSONObject doListOperation(HttpServletRequest request) {
		// Instantiates the class named by actionClass as a list-operation generator and passes it
		// a map holding only the request. The generator's JSON result becomes the response.
		String actionClass = request.getParameter("actionClass") ;
		IListOperationsGenerator operations = null ;
		if(actionClass != null) {
			try {
				operations = ViewReportUtils.newInstanceOf(actionClass, IListOperationsGenerator.class) ;
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
		Map<String, Object> params = new HashMap<String, Object>() ;
		params.put("request", request) ;
		JSONObject result = operations.doAction(params) ;
		return result ;
	}

	/**
	 * 移除报表缓存
	 *
	 * @param request
	 * @return
	 * @throws Exception
	 */
	private JSONObject removeReportCache(HttpServletRequest request) throws Exception {
		// Counts the end of a show-report session. For group types 32, 64 and 10010, it deletes
		// each sub-report entry named beanName_subName together with the matching session
		// attributes, including the _temp copy that refreshReportCache keeps. The ShowReport cache
		// is then removed. Here cacheId is the ShowReport cache key, not a report cache id.
		SRPerfRecord.showReportEndNum++;
		JSONObject result = new JSONObject();
		String cacheId = request.getParameter("cacheId") ;
		ShowReport sr = ShowReportCacheUtils.getShowReport(cacheId);

		if(sr != null && (sr.getReportType() == 32
				|| sr.getReportType() == 64
				|| sr.getReportType() == 10010)) {
			ReportGroup rg = (ReportGroup) sr.getReport().getReportDefine();
			SubReportMetaData rmd = rg.getReportMetaData();
			for (int i = 0; i < rmd.getSubReportCount(); i++) {
				SubReportConfig reportConfig = rmd.getSubReportConfig(i);
				String entryName = sr.getBeanName() + "_" + reportConfig.getName();
				CacheManager cm = CacheManager.getInstance();
				if (cm.hasReportEntry(entryName)) {
					cm.deleteReportEntry(entryName);
					request.getSession().removeAttribute(entryName);
					request.getSession().removeAttribute(entryName + "_temp");
				}
			}
		}
		result.put("remove", ShowReportCacheUtils.removeCache(cacheId));
		return result;
	}

	/**
	 * 移除viewreport缓存
	 * @param request
	 * @return
	 * @throws Exception
	 */
	private JSONObject removeViewReportCache(HttpServletRequest request) throws Exception {
		// Removes the view-report context cached under vrCacheId and returns the removal result
		// under "remove".
		JSONObject result = new JSONObject();
		String vrCacheId = request.getParameter("vrCacheId") ;
		result.put("remove", ViewReportCacheManager.removeCache(vrCacheId));
		return result;
	}


	/**
	 * 获得超链接
	 * @param request
	 * @return JSONObject
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	private JSONObject getReportLink(HttpServletRequest request) throws Exception
	{
		// A query string in link is split off and placed before hrefParams: link "/a?x=1" with
		// hrefParams "y=2" becomes link "/a" and "x=1&y=2". CustomerLink may rewrite the
		// parameters using all request parameters. putLinkInfo then fills href, isRes and resID,
		// and putHrefParams fills hrefParams.
		String link = request.getParameter("link");
		String hrefParams = request.getParameter("hrefParams");
		Map<String, String> map = getRequestParamMap(request);
		String[] temp = link.split("\\?");
		if(temp.length > 1){
			if(hrefParams != null && !"".equals(hrefParams)) {
				hrefParams = temp[1] + "&" + hrefParams;
    		} else {
    			hrefParams = temp[1];
    		}
			link = temp[0];
    	}

		hrefParams = CustomerLink.modifyHrefParams(link, hrefParams, map);

		JSONObject rtnJo = new JSONObject();

		putLinkInfo(link, rtnJo, request.getContextPath());
		putHrefParams(hrefParams,rtnJo);

		return rtnJo;
	}

	/**
	 * 将通过【hrefParams】参数拼接,保存至【rtnJo】对象
	 * @param hrefParams  hrefparams参数
	 * @param rtnJo       JSONObject
	 */
	private void putHrefParams(String hrefParams, JSONObject rtnJo) throws JSONException {
	    // Splits on & and then on the first = only, so "a=b=c" maps a to "b=c", and a name without
	    // = maps to an empty string. A repeated name keeps its last value. A value is replaced by
	    // its trimmed Base64 decoding only when it has no /, is longer than two characters, is not
	    // numeric, decodes without a carriage return, and re-encodes to exactly the original text.
	    JSONObject params = new JSONObject();
	    if(hrefParams != null && !"".equals(hrefParams)){
			String[] tempParams = hrefParams.split("&");
			String temp;
			for(int i = 0; i < tempParams.length; i++){
				String[] p = tempParams[i].split("=", 2);
				if(p.length > 0) {
					if(p.length > 1) {
						params.put(p[0], p[1]);
						try {
							String value = p[1];
							if(!value.contains("/")&&value.length()>2&&!ParamUtil.isNumeric(value)){
								temp = Base64Util.Base64Decode(p[1]);
								String regex = "\r";
								if(!temp.contains(regex)&&Base64Util.Base64Encode(temp).equals(value)){
									params.put(p[0], temp.trim());
								}
							}
						} catch (Exception e) {
						}
					} else {
						params.put(p[0], "");
					}
				}
			}
	    }
		rtnJo.put("hrefParams", params);
    }

	/**
	 * 将link信息保存至rtnJo
	 * @param link
	 * @param rtnJo
	 * @param contextPath
	 * @throws Exception
	 * @throws JSONException
	 */
    private void putLinkInfo(String link, JSONObject rtnJo, String contextPath) throws Exception, JSONException {
        // A link containing "/link" is a short link: the text after "/link", up to any ?, is
        // looked up in t_hyperlink. Link_IsRes 0 replaces link with the stored Link_Href; any
        // other value returns that href as resID with isRes true. For non-resource or http: links
        // the query string is stripped, and relative mis2 paths get the context path, so
        // "mis2/x.jsp?a=1" under "/app" becomes "/app/mis2/x.jsp".
        boolean isRes = false ;
		String[] tempUrls = link.split("/link");
		if(tempUrls.length > 1) {
			String[] tempLinks = tempUrls[1].split("\\?");
			if(tempLinks[0]!=null&&tempLinks[0].length()>0){
				JSONObject myLinkJSONObject = queryHyperlink("/link" + tempLinks[0]);
				if(myLinkJSONObject.has("Link_IsRes")) {
					if(myLinkJSONObject.getInt("Link_IsRes") == 0 ) {
						if(myLinkJSONObject.has("Link_Href"))
							link = myLinkJSONObject.getString("Link_Href").trim() ;
					} else {
						String resID = myLinkJSONObject.getString("Link_Href").trim() ;
						rtnJo.put("resID", resID);
						isRes = true ;
					}
				}
			}
		}
		if(link.trim().startsWith("http:")||!isRes){//非报表跳转
			if(link.indexOf("?")>0){
				link = link.substring(0,link.indexOf("?")).trim();
			}
			if(!link.trim().startsWith("http:")){//添加contextPath
				if(link.startsWith("/mis2")) {
					link = contextPath + link;
				} else if(link.startsWith("mis2/") ){
					link = contextPath + "/" +link;
				}
			}
		}
		rtnJo.put("href", link);
		rtnJo.put("isRes", isRes);
    }

    /**
     * 获取请求的参数值
     * @param request
     * @return
     */
    private Map<String,String> getRequestParamMap(HttpServletRequest request){
    	// Keeps one value per parameter name; getParameter returns the first value of a repeated
    	// name.
    	Map<String,String> map = new HashMap<String, String>();
		Enumeration names = request.getParameterNames();
		while(names.hasMoreElements()){
			String key = names.nextElement().toString();
			map.put(key, request.getParameter(key));
		}
		return map;
    }


	/**
     * 获得超链接匹配信息
     * @param shortLink 超链短串
     * @return 超链实体
     * @throws Exception
     */
	private JSONObject queryHyperlink(String shortLink) throws Exception
    {
        // Reads the first t_hyperlink row whose Short_Link equals the given text. Link_Descript
        // holds text and an optional number separated by "_|_". The first put stores the text
        // part, and the last put overwrites the same key with the number, or with 1 when there is
        // no separator, so "Sales_|_3" ends as 3. No matching row gives an empty object.
        JSONObject jsonObject = new JSONObject();
        String sql = null;

        DBAccess dba=null;
        ResultSet rs=null;
        try{
        	dba = new DBAccess();
        	sql = "select * from t_hyperlink where Short_Link = ?";
        	List<Object> sqlparams=new ArrayList<Object>();
        	sqlparams.add(shortLink);
        	rs=dba.executeQuery(sql,sqlparams);
        	if(rs.next())
        	{
        		jsonObject.put("Short_Link",rs.getString("Short_Link") );
        	    jsonObject.put("Link_Href",rs.getString("Link_Href") );
        	    jsonObject.put("Link_Name",rs.getString("Link_Name") );
        	    jsonObject.put("Link_Descript",rs.getString("Link_Descript").split("_\\|_")[0] );
        	    jsonObject.put("Link_IsRes",rs.getInt("Link_IsRes") );
        	    jsonObject.put("Link_Descript", rs.getString("Link_Descript").split("_\\|_").length == 1 ? 1 : Integer.parseInt(rs.getString("Link_Descript").split("_\\|_")[1])) ;
        	}
        }
        catch(Exception e)
        {
            throw e;
        }
        finally{
            dba.close();
        }
        return jsonObject;
    }

	/**
	 * 获得排序列的排序状态
	 * @param request
	 * @return
	 * @throws Exception
	 */
	private JSONObject getSortStatus(HttpServletRequest request) throws Exception {
		// Scans rows from 1 for cells whose HTML event is exactly "sortable='true'" and joins
		// their directions (custom property -11) into a comma-separated message such as
		// "asc,desc". A sortable cell without the property gets "asc", which replaces its whole
		// property map. Scanning stops after the first row containing a sortable cell, or once the
		// index reaches getRowCount().
		JSONObject rtnJo = new JSONObject();
		String rtnStr = "";

		String cacheID = ParamUtils.getParameter(request, "cacheId", true);
		String reportName = ParamUtils.getParameter(request, "reportName", true);

		CacheManager cacheMgr = CacheManager.getInstance();
		ReportCache cache = cacheMgr.getReportCache(reportName, cacheID);
		IReport report = cache.getReport(false);
		StringBuffer sb = new StringBuffer();
	    boolean flag = true;
		int rowIndex = 1;
		while (flag) {
			for (short i = 1; i <= report.getColCount(); i++) {
				INormalCell headerCol = report.getCell(rowIndex, i);
				if (headerCol != null && "sortable='true'".equals(headerCol.getHTMLEvent())) {
					flag = false;
					IByteMap byMap = headerCol.getCustomPropertiesMap();
					if (headerCol != null) {
						if (!byMap.containsKey((byte) -11)) {
							ByteMap btMap = new ByteMap();
							btMap.put((byte) -11,"asc");
							headerCol.setCustomPropertiesMap(btMap);
						}
						sb.append(headerCol.getCustomPropertiesMap().get((byte) -11) + ",");
					}
				}
			}
			rowIndex ++ ;
			if(rowIndex >= report.getRowCount()) {
				break ;
			}
		}

		if(sb.length() != 0) {
			rtnStr = sb.substring(0, sb.length() -1 );
		}

		rtnJo.put("status", "success");
		rtnJo.put("message", rtnStr);

		return rtnJo;
	}

	/**
	 * 对报表中指定列进行排序
	 *
	 * @param request
	 *            发送的请求
	 * @return 计算成功或失败的提示的JSONObject
	 * @throws Exception
	 *             可能发生的异常
	 */
	private JSONObject sortReportColumn(HttpServletRequest request)
			throws Exception {
		// Sorts the rows of a cached report by one column. The first sortable cell in the column
		// holds the current direction, "asc" by default. Every cell in the column is tagged with
		// its row number and the exchangeable ones are sorted by content. Each exchangeable row is
		// then refilled, column by column, from the matching source row of a deep clone. Finally
		// the header's stored direction is updated.
		JSONObject rtnJO = new JSONObject();

		String cacheID = ParamUtils.getParameter(request, "cacheId", true);
		String reportName = ParamUtils.getParameter(request, "reportName", true);

		String sortColumnStr = ParamUtils.getParameter(request, "sortColumn",
				true);
		// The client sends a 0-based column, so sortColumn "2" addresses report column 3.
		short sortColumn = (short) (Integer.parseInt(sortColumnStr) + 1);

		CacheManager cacheMgr = CacheManager.getInstance();

		ReportCache cache = cacheMgr.getReportCache(reportName, cacheID);
		if (cache != null) {
			IReport report = cache.getReport(false);
			List<INormalCell> sortList = getColumnCells(report, sortColumn);
			int rowHeader = 0;
			INormalCell ic = null ;
			// Walks down the column from row 1 until it reaches the cell marked sortable; that
			// cell holds the direction.
			do {
				rowHeader ++;
				ic = report.getCell(rowHeader, sortColumn);
			} while(!"sortable='true'".equals(ic.getHTMLEvent()));

			String  sortStatus = readSortStatus(ic, sortColumn);

			// The row tags are set before the deep clone below, so the row numbers that
			// getSortedIndices reads back point at the right rows of copyReport.
			assignSortIndex(sortList);

			// 需要排序的所有的单元格，只有可交换的单元格参与排序
			List<INormalCell> needSortCells = new ArrayList<INormalCell>();
			for (int m = 0; m < sortList.size(); m++) {
				INormalCell cell = sortList.get(m);
				if ("exchangeable='true'".equals(cell.getHTMLEvent())) {
					needSortCells.add(cell);
				}
			}
			List<Integer> sortedCellIndices = getSortedIndices(sortStatus,
					needSortCells);

			IReport copyReport = (IReport) report.deepClone();

			// index advances once per exchangeable row, pairing the k-th exchangeable row with the
			// k-th sorted source row. For example, exchangeable rows 3, 4 and 5 with sorted
			// sources [5,3,4] put old row 5 at row 3, old row 3 at row 4, and old row 4 at row 5.
			int index = 0;
			for (int i = 1; i <= report.getRowCount(); i++) {
				boolean flag = false;
				INormalCell cell = report.getCell(i, sortColumn);
				if ("exchangeable='true'".equals(cell.getHTMLEvent())) {
					flag = true;
					for (short j = 1; j <= report.getColCount(); j++) {
						int rowNo = sortedCellIndices.get(index);
						ExtNormalCell nc = (ExtNormalCell) copyReport
								.getCell(rowNo, j);
						nc.setRow(i);
						nc.setCol(j);
						report.setCell(i, j, nc);
					}
				}
				if (flag) {
					index ++ ;
				}
			}

			// 去除 index 属性。
			clearSortIndex(sortList);
			// The header's property map is replaced by a new one keyed by -11. Its value becomes
			// the opposite of the direction just used only when the map read just before still
			// contains -11; otherwise the value stays null.
			ByteMap sortStatusMap = new ByteMap();
			IByteMap byteMap = ic.getCustomPropertiesMap();
			sortStatusMap.put((byte) -11, null);
			ic.setCustomPropertiesMap(sortStatusMap);
			if (ic != null && byteMap.containsKey((byte) -11)) {
				if ("asc".equals(sortStatus)) {
						sortStatusMap.put((byte) -11, "desc");
				} else {
					sortStatusMap.put((byte) -11, "asc");
				}
			}
			ic.setCustomPropertiesMap(sortStatusMap);
			rtnJO.put("status", "success");
			rtnJO.put("message", "计算成功");
		} else {
			rtnJO.put("status", "fail");
			rtnJO.put("message", "参数错误，没有找到报表对象");
		}
		return rtnJO;
	}

	/**
	 * Replaces each cell's whole custom property map with one holding only -10 mapped to null.
	 * This drops the row tags and any other custom properties on these cells.
	 */
	private void clearSortIndex(List<INormalCell> cells) {
		for (int i = 0; i < cells.size(); i++) {
			ByteMap bm = new ByteMap();
			bm.put((byte) -10, null);
			cells.get(i).setCustomPropertiesMap(bm);
		}
	}

	/**
	 * Sorts the list in place with the ascending or descending content comparator; any other
	 * status leaves the order unchanged. It then returns the -10 row tags in the new order, with 0
	 * for a cell that has no tag.
	 */
	@SuppressWarnings("unchecked")
	private List<Integer> getSortedIndices(String sortStatus,
			List<INormalCell> cells) {
		List<Integer> sortedCellIndices = new ArrayList<Integer>();
		if ("asc".equals(sortStatus)) {
			Collections.sort(cells, new CellContentComparator().new ComparatorCellASC());
		} else if ("desc".equals(sortStatus)) {
			Collections.sort(cells, new CellContentComparator().new ComparatorCellDESC());
		}

		for (int i = 0; i < cells.size(); i++) {
			int value = 0 ;
			INormalCell cell = cells.get(i);
			if (cell != null && cell.getCustomPropertiesMap() != null && cell.getCustomPropertiesMap().containsKey((byte) -10)) {
				value = (Integer) cell.getCustomPropertiesMap().get((byte) -10);
			}
			sortedCellIndices.add(value);
		}
		return sortedCellIndices;
	}

	/**
	 * Tags each cell with its 1-based list position. Because getColumnCells lists rows 1 to
	 * getRowCount() in order, that position equals the row number. The tag replaces the cell's
	 * whole property map.
	 */
	private void assignSortIndex(List<INormalCell> cells) {
		for (int i = 0; i < cells.size(); i++) {
			INormalCell cell = cells.get(i);
			ByteMap byteMap = new ByteMap();
			byteMap.put((byte) -10, i+1);
			cell.setCustomPropertiesMap(byteMap);
		}
	}

	@SuppressWarnings("unchecked")
	private void addProperty(IByteMap map, byte key, Object obj) {
		map.add(key, obj);
	}

	private List<INormalCell> getColumnCells(IReport report, short sortColumn) {
		// Collects the column's cells in row order from row 1 to getRowCount(), one list entry per
		// row.
		List<INormalCell> colCellList = new ArrayList<INormalCell>();

		for (int i = 1; i <= report.getRowCount(); i++) {
			INormalCell cell = report.getCell(i, sortColumn);
			colCellList.add(cell);
		}

		return colCellList;
	}

	/**
	 * @return the sortStatus
	 */
	private String readSortStatus(INormalCell cell, short sortColumn) {
		// Returns the header cell's -11 property, or "asc" when the cell, its map or the key is
		// missing.
		String rtnStr = "asc";
		if (cell != null && cell.getCustomPropertiesMap() != null && cell.getCustomPropertiesMap().containsKey((byte) -11)) {
			rtnStr = (String) cell.getCustomPropertiesMap().get((byte) -11);
		}
		return rtnStr;
	}

	/**
	 * 交换报表中的两列。
	 *
	 * @param request
	 *            请求
	 * @return 处理状态
	 * @throws Exception
	 */
	private JSONObject exchangeColumn(HttpServletRequest request)
			throws Exception {
		// Swaps two columns of a cached report after a header drag; both indexes arrive 0-based
		// and are shifted to 1-based. The first row where either cell is "dragable='true'" counts
		// as the header and is always swapped. If no such row exists, the search stops at the last
		// row, which is then swapped. Rows below are swapped only where both cells are
		// "exchangeable='true'". A missing cache gives status fail.
		JSONObject rtnJo = new JSONObject();
		rtnJo.put("status", "success");// 默认交换成功。
		String sourceIndexStr = ParamUtils.getParameter(request, "dragCellIndex", true);
		String targetIndexStr = ParamUtils.getParameter(request, "targetCellIndex", true);

		String cacheID = ParamUtils.getParameter(request, "cacheId", true);
		String reportName = ParamUtils.getParameter(request, "reportName", true);

		short sourceIndex = (short) (Integer.parseInt(sourceIndexStr) + 1);
		short targetIndex = (short) (Integer.parseInt(targetIndexStr) + 1);
		CacheManager cacheMgr = CacheManager.getInstance();
		ReportCache cache = cacheMgr.getReportCache(reportName, cacheID);
		if (cache != null) {
			int rowIndex = 0 ;
			IReport report = cache.getReport(false);
			boolean flag = true ;
			while(flag) {
				rowIndex ++ ;
				INormalCell sourceCell = report.getCell(rowIndex, sourceIndex);
				INormalCell targetCell = report.getCell(rowIndex, targetIndex);
				if("dragable='true'".equals(sourceCell.getHTMLEvent()) || "dragable='true'"
						.equals(targetCell.getHTMLEvent())) {
					flag = false ;
				}
				if(rowIndex >= report.getRowCount()) {
					break ;
				}
			}
			for (int i = rowIndex; i <= report.getRowCount(); i++) {
				ExtNormalCell _sourceCell = (ExtNormalCell) report.getCell(i,
						sourceIndex);
				ExtNormalCell _targetCell = (ExtNormalCell) report.getCell(i,
						targetIndex);
				if (i == rowIndex) {// 可拖动的表头行单独处理。
					swapCells(sourceIndex, targetIndex, report, i, _sourceCell,
							_targetCell);
				} else if ("exchangeable='true'".equals(_sourceCell
						.getHTMLEvent())
						&& "exchangeable='true'"
								.equals(_targetCell.getHTMLEvent())) {// 表头以下的行需要有exchangeable='true'属性，才能互相交换。
					swapCells(sourceIndex, targetIndex, report, i, _sourceCell,
							_targetCell);
				}
			}
		} else {
			rtnJo.put("status", "fail");
			rtnJo.put("message", "参数错误");
		}
		return rtnJo;
	}

	/**
	 * Exchanges the col values of the two cells through a temporary cell, then stores each cell in
	 * the other's slot of row i, so each cell's column number matches its new place. A source at
	 * column 2 and a target at column 5 end with the source in column 5 and the target in column
	 * 2.
	 */
	private void swapCells(short sourceIndex, short targetIndex, IReport report,
			int i, ExtNormalCell _sourceCell, ExtNormalCell _targetCell) {
		ExtNormalCell tmp = new ExtNormalCell();
		tmp.setCol(_sourceCell.getCol());
		_sourceCell.setCol(_targetCell.getCol());
		_targetCell.setCol(tmp.getCol());
		report.setCell(i, sourceIndex, _targetCell);
		report.setCell(i, targetIndex, _sourceCell);
	}

	/**
	 * 移除报表缓存项
	 * @param reportName
	 * @param cacheId
	 */
	private void removeReportEntry(String reportName,String cacheId){
		// Deletes by report name only; the cacheId argument does not affect which entry is
		// removed.
		CacheManager cm = CacheManager.getInstance() ;
		cm.deleteReportEntry(reportName);
	}

	/**
	 * 该报表在保存前，保存下用户填写的查询条件
	 * @param request
	 * @return
	 * @throws JSONException
	 */
	private JSONObject saveParams(HttpServletRequest request) throws JSONException {
		// Stores query conditions in the report context ahead of a save. It follows
		// refreshReportCache's decode-and-clone steps, but keeps sub-report clones inside the
		// Report rather than the session. For non-group reports, each macro whose type is not 1 is
		// set from the query or from its default. Conditions, query parameters and filters become
		// context parameters, and the parameter table goes into ParamsPool under a new id. Errors
		// in these steps are only printed, and the id is still returned.
		String beanName = request.getParameter("beanName");
		String qryJsonStr = request.getParameter("json");
		qryJsonStr = Base64Util.Base64Decode(qryJsonStr);

		ShowReport sr = ShowReportCacheUtils.getShowReport(beanName);
		if (sr.getReport() == null) {
			JSONObject jsonObj2 = new JSONObject();
			jsonObj2.put("reportParamsId", 0);
			return new JSONObject();
		} else {
			sr.getReport().setQryJsonStr(qryJsonStr);
			sr.getViewReport();
			Report r = sr.getReport();

			JSONObject jsonObj = null;
			ParseCommqryResult pcr = new ParseCommqryResult();
			JSONObject tmpJson = null;
			try {
				tmpJson = new JSONObject(qryJsonStr);
			} catch (Exception e) {
				if (qryJsonStr.indexOf("\\\"") > 0) {
					qryJsonStr = qryJsonStr.replaceAll("\\\\\\\"", "\"");
					qryJsonStr = qryJsonStr.substring(1, qryJsonStr.length() - 1);
				}
				tmpJson = new JSONObject(qryJsonStr);
			}
			jsonObj = tmpJson.has("query") ? tmpJson.getJSONObject("query")
					: tmpJson;
			String condition = "";
			JSONObject argJson = null;
			Hashtable paramsMap = pcr.getParamsTable(jsonObj);
			Context ctx = r.getContext();
			ReportDefine rd = null;
			ReportDefine rdClone = null;

			try {
				if (sr.getReportType() == 32
						|| sr.getReportType() == 64||sr.getReportType() == 10010) {
					ReportGroup rg = (ReportGroup) r.getReportDefine();
					SubReportMetaData rmd = rg.getReportMetaData();
					for (int i = 0; i < rmd.getSubReportCount(); i++) {
						SubReportConfig reportConfig = rmd.getSubReportConfig(i);
						reportConfig.getURLType();
						String beantemp = beanName + "_" + reportConfig.getName();
						rd = (ReportDefine) r.getSubReport(beantemp + "_temp");
						if (rd == null) {
							rd = (ReportDefine) r.getSubReport(beantemp);
							r.putSubReport(beantemp + "_temp", rd);
						}
						CacheManager cm = CacheManager.getInstance();
						if (rd != null) {
							rdClone = (ReportDefine) rd.deepClone();
							cm.deleteReportEntry(reportConfig.getURL());
							pcr.setSqlParam(rdClone, jsonObj);
							r.putSubReport(beantemp, rdClone);
						}
					}
				} else {
					rd = (ReportDefine) r.getReportDefine_clone();
					if (rd == null) {
						rd = (ReportDefine) r.getReportDefine() ;
						r.setReportDefine_clone(rd);
					}
					rdClone = (ReportDefine) rd.deepClone();
	
					CacheManager cm = CacheManager.getInstance();
					cm.deleteReportEntry(beanName);
					pcr.setSqlParam(rdClone, jsonObj);
					r.setReportDefine(rdClone);
					MacroMetaData paramMacroMetaData = rdClone.getMacroMetaData();
					if (paramMacroMetaData != null) {
						Macro localMacro;
						String str;
						for (int j = 0; j < paramMacroMetaData.getMacroCount(); j++) {
							localMacro = paramMacroMetaData.getMacro(j);
							if (localMacro.getType() != 1) {
								str = localMacro.getMacroName();
								String str2 = (String) paramsMap.get(str);
								// A macro absent from the query keeps the value from its
								// definition.
								if (null == str2) {
									str2 = localMacro.getMacroValue();
								}
								ctx.setMacroValue(str, str2);
							}
						}
					}
				}
	
				// Each condition member becomes a string context parameter. The whole condition is
				// also stored Base64-encoded in the conditionQuery macro, which is left blank when
				// there is no condition.
				if (tmpJson.has("condition")) {
					condition = Base64Util.Base64Encode(tmpJson.getString("condition"));
					argJson = tmpJson.getJSONObject("condition");
					Iterator keys = argJson.keys();
					while (keys.hasNext()) {
						Object key = keys.next();
						ctx.setParamValue(key.toString(), String.valueOf(argJson.get(key.toString())));
					}
				}
				ctx.setMacroValue("conditionQuery", condition);
				String commonQueryParamNameSetName = "COMMON_QUERY_PARAM_NAME_SET_NAME";
				// The names written by the previous query are kept in the context under
				// COMMON_QUERY_PARAM_NAME_SET_NAME. Each one is reset to null first, so conditions
				// dropped from the new query do not remain, and then the new names are added.
				Set<String> commonQueryParamNameSet = (Set<String>) ctx.getParamValue(commonQueryParamNameSetName);
				if (commonQueryParamNameSet == null) {
					commonQueryParamNameSet = new HashSet<String>();
					ctx.setParamValue(commonQueryParamNameSetName,
							commonQueryParamNameSet);
				}
				for (String key : commonQueryParamNameSet)
					ctx.setParamValue(key, null);
				Iterator keys = paramsMap.keySet().iterator();
				while (keys.hasNext()) {
					Object key = keys.next();
					commonQueryParamNameSet.add(key.toString());
					ctx.setParamValue(key.toString(), paramsMap.get(key));
				}
				//条件查询面板：保存选中的完整filters参数
				if(jsonObj.has("completeFilters")){
					// With completeFilters present, only filters whose condition equals "1" are
					// stored. Otherwise the raw condition text, or an empty string, is stored.
					JSONArray filters = (JSONArray) jsonObj.get("completeFilters");
					JSONArray submitfilters =  new JSONArray();
					for(int i=0;i<filters.length();i++){
						JSONObject jo = (JSONObject) filters.get(i);
						if("1".equals((jo.getString("condition")))){
							submitfilters.put(jo);
						}
					}
					ctx.setParamValue("PARAM_COMMON_QUERY_COMPLETE_FILTERS", submitfilters.toString());
				} else {
					String filters = (tmpJson.has("condition")?tmpJson.getString("condition"):"");
					ctx.setParamValue("PARAM_COMMON_QUERY_COMPLETE_FILTERS", filters);
				}
			} catch (Exception e) {
				System.out.println(e);
			}
	
			// The parameter table is registered in ParamsPool, and the client refers to it later
			// through the returned reportParamsId.
			String reportParamsId = ParamsPool.createParamsId();
			ParamsPool.put(reportParamsId, paramsMap);
			JSONObject jsonObj2 = new JSONObject();
			jsonObj2.put("reportParamsId", reportParamsId);
			return jsonObj2;
		}
	}

	/**
	 * Handles actions that write the response themselves. Local export either forwards OpenXML
	 * Word exports to /gez_expWordServlet or streams the file through ReportExporter, recording
	 * status 1 and then 100. Group export re-caches each report under its sheet URL and prints the
	 * new cache ids. On failure the status becomes -1 and an HTML page alerts the error message.
	 */
	private void handleDirectResponse(int action, HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String reportName = Base64Util.Base64Decode(req.getParameter("reportName"));
		String cacheId = req.getParameter("cacheId");
		try {
			switch (action) {
			case ACTION_LOCAL_EXPORT:// 同步导出
				// 异步导出进度
				req.getSession().setAttribute("OpenXML_"+reportName+"_Statu",0);
				String format = req.getParameter("format");
				String wordFormat = req.getParameter("wordFormat");
				// format must be exactly "word", while wordFormat is compared case-insensitively
				// with "openxml".
				if("word".equals(format)&&wordFormat!=null&&"openxml".equals(wordFormat.toLowerCase())){
					req.getRequestDispatcher("/gez_expWordServlet?raq="+reportName+"&cacheID="+cacheId).forward(req,resp);
				}else{
					ReportExporter re = new ReportExporter(reportName, cacheId, format);
					re.setExportStatu(req.getSession(),reportName,new ExportStatu(1,"正在导出"));
					re.toLocalFile(req, resp);
					re.setExportStatu(req.getSession(),reportName,new ExportStatu(100,"完成导出"));
				}
				break;
			case ACTION_GROUP_LOCAL_EXPORT:// 同步导出报表组
				// reportName, cacheId and the Base64 url parameter are parallel comma-separated
				// lists, and the loop runs over the cacheId list. For example, names "a,b", ids
				// "1,2" and urls "u1,u2" pair a/1/u1 and b/2/u2.
				String names[] = reportName.split(",");
				String ids[] = cacheId.split(",");
				String temp = Base64Util.Base64Decode(req.getParameter("url"));
				String urls[] = temp.split(",");
				CacheManager cm = CacheManager.getInstance();
				String result = "{\"cacheIds\":\"";

				for (int i = 0; i < ids.length; i++) {

					ReportCache cache = cm.getReportCache(names[i], ids[i]);
					IReport rd = cache.getReportEntry().getReportDefine();
					// The cached definition seeds a newGroupSheetLoader. The entry under the URL
					// is deleted first so the lookup with that loader does not return the previous
					// entry, and the already calculated report is then cached into it.
					newGroupSheetLoader gsl = new newGroupSheetLoader(rd);

					cm.deleteReportEntry(urls[i]);
					ReportEntry entry = cm.getReportEntry(urls[i],gsl);
					ReportCache cacheTemp = entry.cacheReport(cache.getReport(false));

					if (i == 0) {
						result += cacheTemp.getId();
					} else {
						result += "," + cacheTemp.getId();
					}
				}
				// The output looks like {"cacheIds":"11,12"}, with the new ids joined in input
				// order.
				result += "\"}";
				PrintWriter pw = resp.getWriter();
				pw.println(result);
				break;
			default:
				break;
			}
		} catch (Throwable e) {
			e.printStackTrace();
			new ReportExporter().setExportStatu(req.getSession(), reportName, new ExportStatu(-1, "未知"));
			try {
				resp.setContentType("text/html;charset="
						+ Context.getJspCharset());
				PrintWriter pw = resp.getWriter();
				pw.println("<html><body>");
				pw.println("<script language=javascript>");
				// When the report servlet defines jsDomain, document.domain is set before the
				// alert runs.
				if (ReportServlet.jsDomain.length() > 0) {
					pw.println("document.domain = \"" + ReportServlet.jsDomain
							+ "\";");
				}
				pw.println("alert( \"" + e.getMessage() + "\" );");
				pw.println("</script>");
				pw.println("</body></html>");
			} catch (Exception exp) {
				exp.printStackTrace();
				req.getSession().setAttribute("OpenXML_"+reportName+"_Statu",-1);
				req.getSession().setAttribute("OpenXML_"+reportName+"_Message",e.getMessage());
			}
		}finally {
			// Runs on every path, so a successful or partly failed export always ends with status
			// 101 unless -1 was stored.
			Integer currStatu = (Integer)req.getSession().getAttribute("OpenXML_"+reportName+"_Statu");
			if(currStatu != null && currStatu >= 0){
				req.getSession().setAttribute("OpenXML_"+reportName+"_Statu",101);
			}
		}
	}

	private JSONObject getCellsNumber(HttpServletRequest req) throws Exception {
		// Estimates how many cells the report will have. Without a future-cell expression it is
		// rowCount × colCount of the definition, for example 20 × 8 = 160. Otherwise the
		// expression is evaluated against a context with datasets, and its numeric result is taken
		// as a long.
		long cellsNum = 0;
		ReportHelper helper = new ReportHelper(req);
		IReport report = helper.getReportDefine();

		String cellsNumExp = report.getFutureCellNumExp();
		if (cellsNumExp == null || cellsNumExp.trim().length() <= 0) {
			cellsNum = report.getRowCount() * report.getColCount();
		} else {
			Context ctx = helper.getContextWithDataSet();
			Expression exp = new Expression(report, ctx, cellsNumExp);
			cellsNum = ((Number) exp.calcExcelExp(ctx, false)).longValue();
		}

		JSONObject result = new JSONObject();
		result.put("cellsNum", cellsNum);
		return result;
	}

	private JSONObject calcReport(String reportName, String cacheId, HttpServletRequest req) throws Exception {
		// Increments the start counter, then calculates the report for the existing cacheId.
		// doCalc increments the matching end counter only when it finishes without an exception.
		SRPerfRecord.calcReportStartNum++;
		ReportEngine eng = new ReportEngine(reportName, cacheId);
		return doCalc(reportName, cacheId, req, eng);
	}

	private JSONObject recalcReport(String reportName, String cacheId, HttpServletRequest req) throws Exception {
		// Used after a save with backAndRefresh. It copies the old context, falling back to the
		// one cached under vrCacheId, and keeps its HTTP session. It then replaces the report's
		// cached entry with a fresh one holding the same definition, opens a new cache with the
		// copied context, and calculates it. The response carries the new cacheId, which the
		// client must use from then on.
		ReportEngine eng = new ReportEngine(reportName, cacheId);

		CacheManager cm = CacheManager.getInstance() ;
		ReportCache cache = cm.getReportCache(reportName, cacheId);
		ReportEntry entry = cache.getReportEntry() ;
		Context oldCtx = eng.getContext() ;
		if(oldCtx == null) {
			oldCtx = ViewReportCacheManager.getVRCacheContext(req.getParameter("vrCacheId"), cache.getReport());
		}

		Context ctx = ContextHelper.clone(oldCtx, false);
		ctx.setHttpSession(oldCtx.getHttpSession());
		IReport ir =  entry.getReportDefine() ;

		cm.deleteReportEntry(reportName);
		entry = cm.cacheReportDefine(reportName, ir);
		cache = entry.getReportCache(ctx, 0L) ;
		String newCacheId = cache.getId();
		eng = new ReportEngine(reportName, newCacheId);

 		JSONObject result = doCalc(reportName, newCacheId, req, eng);
 		result.put("cacheId", newCacheId);
 		return result;
	}

	private JSONObject doCalc(String reportName, String cacheId, HttpServletRequest req, ReportEngine eng)
			throws InstantiationException, IllegalAccessException,
			ClassNotFoundException, Exception, JSONException {
		// Calculates through the engine and returns the page HTML with pageCount and scale added.
		// needPage defaults to true, and the optional listener class is instantiated per request.
		// If height fails to parse, width is skipped as well. Timing around eng.calc uses the pfID
		// context parameter, and debug output is written only when the ShowReport has debug
		// settings.
		boolean needPage = ViewReportUtils.toBooleanValue(req
				.getParameter("needPage"), true);
		String height = req.getParameter("height");
		String width = req.getParameter("width");
		String vrListener = req.getParameter("viewReportListener");
		ViewReportListener listener = null;
		if (vrListener != null && !"".equals(vrListener)) {
			listener = ViewReportUtils.newInstanceOf(vrListener, ViewReportListener.class);
		}
		String pfID = (String) eng.getContext().getParamValue("pfID");
		PerformanceTestUtil pft = PerformanceTestUtil.getInstance();
		pft.testStop(pfID);
		int begin = pft.getTimerIndex(pfID);
		try {
			eng.setHeight(Float.parseFloat(height));
			eng.setWidth(Float.parseFloat(width));
		} catch (Exception e) {
		}

		int pageCount = eng.calc(listener, needPage, req);
		pft.testStop(pfID);
		int end = pft.getTimerIndex(pfID);
		pft.testLog(pfID, "计算报表对象(cacheId:" + cacheId + ")", begin, end);
		float scale = getScale(eng, req);

		ShowReport sr = ShowReportCacheUtils.getShowReport(reportName);
		if(sr!=null && sr.getViewReport().getDebug()!=null) {
			writeCalcDebug(eng, sr, reportName, cacheId, ReportEngine.getReport(listener, reportName, cacheId, req));
		}

		JSONObject result = buildHtml(reportName, cacheId, scale, req);
		result.put("pageCount", pageCount);
		result.put("scale", scale);
		SRPerfRecord.calcReportEndNum++;
		return result;
	}

	private float getScale(ReportEngine eng, HttpServletRequest request){
		// Returns the scale parameter parsed with a default of 1, unless it is "auto". For "auto",
		// the page is measured. When positive area sizes are given and differ from the report
		// size, the smaller of (areaWidth − 10)/reportWidth and (areaHeight − 10)/reportHeight is
		// used, so the page fits both ways. An area of 610×510 for a 1000×500 report gives
		// min(0.6, 1.0) = 0.6. Any failure gives 1.
		String scaleStr = request.getParameter("scale");
		if (scaleStr == null || !"auto".equals(scaleStr)){
			return NumberUtils.parseFloat(scaleStr, 1);
		}

		float scale = 1;
		try {
			boolean needPage = ViewReportUtils.toBooleanValue(request
					.getParameter("needPage"), true);
			int page = NumberUtils.parseInt(request.getParameter("page"), 0);
			IReport report = !needPage ? eng.getPage(null, 0, request) : eng
					.getPage(null, page, request);
			ReportParser rp = new ReportParser(report);
			double rptHeight = rp.getReportHeight();
			double rptWidth = rp.getReportWidth();

			double areaWidth = -1;
			double areaHeight = -1;
			try {
				areaWidth = Double.parseDouble(request
						.getParameter("reportAreaWidth"));
			} catch (Exception e) {
			}
			try {
				areaHeight = Double.parseDouble(request
						.getParameter("reportAreaHeight"));
			} catch (Exception e) {
			}

			if (areaWidth > 0 && areaHeight > 0
					&& (areaWidth != rptWidth || areaHeight != rptHeight)) {
				double widthScale = (areaWidth - 10) / rptWidth;
				double heightScale = (areaHeight - 10) / rptHeight;
				scale = (float) Math.min(widthScale, heightScale);
			}
		} catch (Exception e) {
		}
		return scale;
	}

	/**
	 * Writes the calculated context's parameters and macros as JSON to the debug text. It records
	 * a performance mark when outputPerformanceRecord is "true", and adds the definition before
	 * calculation and the calculated report as files when outputFileRecord is "true". Every
	 * Exception is caught here, so debug output cannot fail doCalc.
	 */
	@SuppressWarnings({ "deprecation", "unchecked" })
	private void writeCalcDebug(ReportEngine eng, ShowReport sr, String reportName, String cacheId, IReport calcedReport) {
		JSONObject debug = sr.getViewReport().getDebug();
		JSONObject infoJson = new JSONObject() ;
		try {
			Map macroMap = eng.getContext().getMacroMap(false) ;
			JSONObject macroJson = new JSONObject() ;
			if(macroMap != null) {
				Iterator iter = macroMap.keySet().iterator() ;
				while(iter.hasNext()) {
					String macroName = iter.next().toString() ;
					// A null macro or parameter value is written as an empty string.
					String macroValue = macroMap.get(macroName) == null ? "" : macroMap.get(macroName).toString() ;
					macroJson.put(macroName, macroValue) ;
				}
			}
			Map paramMap = eng.getContext().getAllParamMap() ;
			JSONObject paramJson = new JSONObject() ;
			Iterator iter = paramMap.keySet().iterator() ;
			while(iter.hasNext()) {
				String paramName = iter.next().toString() ;
				String paramValue = paramMap.get(paramName) == null ? "" : paramMap.get(paramName).toString() ;
				paramJson.put(paramName, paramValue) ;
			}
			if(paramJson.length() > 0)
				infoJson.put("contextParams", paramJson.toString() + "\r\n") ;
			if(macroJson.length() > 0)
				infoJson.put("contextMacros", macroJson.toString() + "\r\n") ;

			String debugFileName = "调试信息" + debug.getString("debugTime");
			GezDebugUtils.outputDebugText(debug.getString("debugId"), debugFileName, "CalcReportInfo:" + infoJson.toString() + "\r\n");
			if(debug.has("debugSetting")) {
				String needPerformance = debug.getJSONObject("debugSetting").getString("outputPerformanceRecord");
				if(needPerformance!=null&&!"".equals(needPerformance)&&"true".equals(needPerformance)) {
					Object obj = debug.get("per");
					GezPerformance per = (GezPerformance) obj;
					per.performanceRecord("运算报表完成");
				}
			}
			if(debug.getJSONObject("debugSetting").has("outputFileRecord")) {
				String outputFileRecord = debug.getJSONObject("debugSetting").getString("outputFileRecord");
				if (outputFileRecord != null && !"".equals(outputFileRecord)
						&& "true".equals(outputFileRecord)) {
					GezDebugUtils.addReportFile(debug.getString("debugId"),
							"计算前的报表" + debug.getString("debugTime") + ".raq",
							sr.getReport().getReportDefine(), "raq");
					GezDebugUtils.addReportFile(debug.getString("debugId"),
							"计算后的报表" + debug.getString("debugTime") + ".rat",
							calcedReport, "raq");
				}
			}
		} catch (JSONException e) {
		} catch (IOException e) {
		} catch (Exception e){
			e.printStackTrace();
		}
	}

	private JSONObject getHtml(String reportName, String cacheId,
			HttpServletRequest req) throws Exception {
		// Renders the current page with scale -1, whereas doCalc passes the scale computed by
		// getScale.
		return buildHtml(reportName, cacheId, -1, req);
	}

	private JSONObject buildHtml(String reportName, String cacheId, float scale, HttpServletRequest req) throws Exception {
		// isInput selects input-report or normal-report HTML; the two generator methods take
		// reportName and cacheId in opposite orders. When debugging is on, the HTML is appended to
		// the debug text, and a performance mark is recorded if outputPerformanceRecord is "true".
		boolean isInput = Boolean.valueOf(req.getParameter("isInput"));
		HTMLGenerator hg = new HTMLGenerator(req, req.getParameter("contextPath"));

		String html = isInput ? hg.getInputReportHTML(reportName,cacheId, scale) : hg.getNormalReportHTML(cacheId,reportName, scale);
		JSONObject result = new JSONObject();
		result.put("html", html);

		ShowReport sr = ShowReportCacheUtils.getShowReport(reportName);
		if(sr!=null && sr.getViewReport().getDebug()!=null) {
			String debugFileName = "调试信息" + sr.getViewReport().getDebug().getString("debugTime");
			GezDebugUtils.outputDebugText(sr.getViewReport().getDebug().getString("debugId"), debugFileName, "ReportHTML:" + html + "\r\n");
			if (sr.getViewReport().getDebug().has("debugSetting")){
				if( sr.getViewReport().getDebug().getJSONObject("debugSetting").has("outputPerformanceRecord")){
					String needPerformance = sr.getViewReport().getDebug().getJSONObject("debugSetting").getString("outputPerformanceRecord");
					if(needPerformance!=null&&!"".equals(needPerformance)&&"true".equals(needPerformance)) {
						Object obj = sr.getViewReport().getDebug().get("per");
						GezPerformance per = (GezPerformance) obj;
						per.performanceRecord("生成报表要展现页的HTML代码和展现报表所需的JS代码方法完成");
					}
				}
			}
			
		}
		return result;
	}

	// 刷新table数据
	private JSONObject getPageData(String reportName, String cacheId,
			HttpServletRequest req) throws Exception {
		// Refreshes a table after parameter changes, avoiding a full redraw when possible. The
		// current page is read, a new cache is created, and params ("key=value;key=value") is
		// applied to its context. After recalculation the visible row and column counts of the old
		// and new pages are compared. If they are equal, only changed cells return as type "data";
		// otherwise full HTML returns as type "report". pageCount and the new cacheId are always
		// included.
		JSONObject result = new JSONObject();
		boolean needPage = ViewReportUtils.toBooleanValue(req
				.getParameter("needPage"), true);
		boolean needScroll = Boolean.valueOf(req.getParameter("needScroll"));
		int page = NumberUtils.parseInt(req.getParameter("page"), 1);
		String height = req.getParameter("height");
		String width = req.getParameter("width");
		String params = req.getParameter("params");
		String vrListener = req.getParameter("viewReportListener"); // 前台视图监听类
		ViewReportListener listener = null;

		if (vrListener != null && !"".equals(vrListener)) {
			listener = ViewReportUtils.newInstanceOf(vrListener, ViewReportListener.class);
		}

		ReportEngine eng = new ReportEngine(reportName, cacheId);
		// These parses are unguarded, unlike the block after the cache refresh, so a missing
		// height or width fails the whole action.
		eng.setHeight(Float.parseFloat(height));
		eng.setWidth(Float.parseFloat(width));

		// 获取未参数改变前的报表对象
		IReport ir = !needPage ? eng.getPage(listener, 0, req) : eng.getPage(
				listener, page, req);

		// 创建全新的缓存（生成cacheId）
		cacheId = ReportEngine.refreshCache(reportName, cacheId, false);
		// eng now points at the newly created cache, while ir, read before the refresh, remains
		// the baseline for the comparison.
		eng = new ReportEngine(reportName, cacheId);
		try{
			eng.setHeight(Float.parseFloat(height));
			eng.setWidth(Float.parseFloat(width));
		}catch (Exception e) {
		}

		Context ctx = eng.getContext();
		String[] tmp = params.split(";");
		for (int i = 0; i < tmp.length; i++) {
			if (tmp[i] != null) {
				// Each entry is split at its first =, so "n=5;flag=a=b" gives n and flag "a=b".
				// Entries without = or with an empty key (t == 0) are ignored.
				int t = tmp[i].indexOf("=");

				if (t > 0) {
					Object value = null;
					String key = tmp[i].substring(0, t);
					value = tmp[i].substring(t + 1);

					Param p = ir.getParamMetaData().getParam(key);

					// 根据参数类型，转换数值（原本都是String）
					if (p != null) {
						try {
							// Data types 1 to 5 are converted to Integer, and types 6 and 7 to
							// Double; on a parse failure the String is kept. Keys that are not
							// parameters in the definition are not set as parameters, but a macro
							// with the same name still receives the value.
							if (p.getDataType() < 6
									&& p.getDataType() >= 1) {
								value = Integer.parseInt(value.toString());
							} else if (p.getDataType() == 6
									|| p.getDataType() == 7) {
								value = Double.parseDouble(value.toString());
							}
						} catch (Exception e) {
						}

						ctx.setParamValue(key, value);
					}

					if (ir.getMacroMetaData() != null) {
						Macro m = ir.getMacroMetaData().getMacro(key);
						if (m != null && null != value) {
							ctx.setMacroValue(key, value.toString());
						}
					}

				}
			}
		}

		// 计算报表
		int pageCount = eng.calc(listener, needPage, req);
		IReport new_ir = !needPage ? eng.getPage(listener, 0, req) : eng
				.getPage(listener, page, req);

		int ir_row = 0;
		int ir_col = 0;
		int new_row = 0;
		int new_col = 0;

		ReportParser rp = new ReportParser(ir);
		ReportParser new_rp = new ReportParser(new_ir);
		// Visibility counts start at 1 and stop before getRowCount() or getColCount(), so the last
		// row and column are not counted. Both pages use the same bounds, so their counts stay
		// comparable.
		for (int row = 1; row < ir.getRowCount(); row++) {
			if (rp.isRowVisible(row)) {
				ir_row++;
			}
		}

		for (int row = 1; row < new_ir.getRowCount(); row++) {
			if (new_rp.isRowVisible(row)) {
				new_row++;
			}
		}

		for (short col = 1; col < ir.getColCount(); col++) {
			if (rp.isColVisible(col)) {
				ir_col++;
			}
		}

		for (short col = 1; col < new_ir.getColCount(); col++) {
			if (new_rp.isColVisible(col)) {
				new_col++;
			}
		}

		// 表格行列数相等，就只解析表格数据部分，否则连带表格上面部分一起重新生成
		if (ir_row == new_row && ir_col == new_col) {
			JSONObject html = new JSONObject();
			Object temp1 = null;
			Object temp2 = null;
			Area area = null;
			short colNum = ir.getColCount();
			int r = 0;

			// 获取数据区域，逐格比较新老数据
			area = rp.getDataField();
			int beginRow = area.getBeginRow();
			int endRow = area.getEndRow();

			// With needScroll only the data area is compared; otherwise every row from 1 to the
			// last is compared.
			if (!needScroll) {
				beginRow = 1;
				endRow = ir.getRowCount();
			}

			// r counts only visible rows, while c counts every column, including hidden columns
			// and the non-first cells of merges. The client therefore gets the visible-row
			// position and the absolute 0-based column. A null new value compares as "", and a
			// null old value is always reported.
			for (int row = beginRow; row <= endRow; row++)
				if (rp.isRowVisible(row)) {
					JSONObject temp = new JSONObject();
					int c = 0;

					for (short col = 1; col <= colNum; col++) {
						// 合并格中只处理第一个格子
						if (!rp.isMerged(row, col)
								|| rp.isMergedFirstCell(row, col, false)) {
							temp1 = rp.getCell(row, col).getValue();
							temp2 = new_rp.getCell(row, col).getValue();

							if (temp2 == null)
								temp2 = "";

							if (temp1 == null) {
								if (temp2 != null)
									temp.put(c + "", temp2.toString());
							} else if (!temp1.toString()
									.equals(temp2.toString())) {
								temp.put(c + "", temp2.toString());
							}
						}
						c++;
					}

					if (temp.length() > 0)
						html.put(r + "", temp);
					r++;
				}

			result.put("html", html);
			result.put("type", "data");
		} else {
			// 刷新整个表格
			HTMLGenerator hg = new HTMLGenerator(req, req.getParameter("contextPath"));
			String html = hg.getNormalReportHTML(cacheId);
			result.put("html", html);
			result.put("type", "report");
		}

		result.put("pageCount", pageCount);
		result.put("cacheId", cacheId);

		return result;
	}

	private JSONObject submitInput(String reportName, String cacheId,
			HttpServletRequest req, HttpServletResponse resp, JSONObject result)
			throws Throwable {

		// Decodes the Base64 data and saves it through a ReportSaver constructed with true,
		// honouring keyRepeatError, the named input listener and saveDataByListener. With
		// backAndRefresh "yes" or "true", a recalculated result with a new cacheId replaces
		// result. On failure the exception and error page are put into result, which is dispatch's
		// own object, so they stay in the response next to status false.
		String inputExceptionPage = req.getParameter("inputExceptionPage");
		try {
			String data = req.getParameter("data");
			data = Base64Util.Base64Decode(data);

			boolean keyRepeatError = Boolean.valueOf(req
					.getParameter("keyRepeatError"));
			ReportSaver saver = new ReportSaver(true);
			String inputListener = req.getParameter("inputListener");
			boolean saveDataByListener = Boolean.valueOf(req
					.getParameter("saveDataByListener"));
			saver.save(reportName, cacheId, data, req, null, keyRepeatError,
					inputListener, saveDataByListener);

			String backAndRefresh = req.getParameter("backAndRefresh");
			if ("yes".equals(backAndRefresh) || "true".equals(backAndRefresh)) {
				result = recalcReport(reportName, cacheId, req);
			} else {
				result.put("cacheId", cacheId);
			}

			return result;
		} catch (Throwable t) {
			t.printStackTrace();

			result.put("exception", t);
			result.put("inputExceptionPage", inputExceptionPage);

			if (inputExceptionPage == null
					|| "null".equals(inputExceptionPage)
					|| inputExceptionPage.trim().length() == 0) {
				throw t;
			}

			// A non-empty error page is made root-relative and given a query parameter naming the
			// session attribute that holds the Throwable. For example, "err.jsp" for report r
			// becomes "/err.jsp?exception=r_exception".
			if (!inputExceptionPage.startsWith("/")) {
				inputExceptionPage = "/" + inputExceptionPage;
			}
			req.getSession().setAttribute(reportName + "_exception", t);

			if (inputExceptionPage.contains("?")) {
				inputExceptionPage += "&exception=" + reportName + "_exception";
			} else {
				inputExceptionPage += "?exception=" + reportName + "_exception";
			}

			result.put("inputExceptionPage", inputExceptionPage);
			throw t;
		}
	}

	/**
	 * 支持多个填报报表批量提交
	 *
	 * 批量访问报表保存业务类方法
	 *
	 * @param req
	 * @param resp
	 * @param result
	 * @return
	 */
	private JSONObject submitBatchReports(HttpServletRequest req, HttpServletResponse resp, JSONObject result) {
		// Saves several reports with one ReportSaver constructed with false, then commits once.
		// Any failure rolls back, sets error=true and is not rethrown, so dispatch still adds
		// status true; release always runs. Each array element carries Base64 data and reportName
		// plus cacheId and inputListener. A missing or invalid reports parameter counts as an
		// empty array.
		String reports = req.getParameter("reports");
		JSONArray reportArr = null;
		try {
			reportArr = new JSONArray(reports);
		} catch (Exception e) {
			reportArr = new JSONArray();
		}
		ReportSaver saver = new ReportSaver(false);
		try {
			for (int i=0; i<reportArr.length(); i++) {
				JSONObject params = reportArr.getJSONObject(i);
				String data = Base64Util.Base64Decode(params.getString("data"));
				String reportName = Base64Util.Base64Decode(params.getString("reportName"));
				String cacheId = params.getString("cacheId");
				String inputListener = params.getString("inputListener");
				saver.save(reportName, cacheId, data, req, null, false, inputListener, false);
			}
			saver.commit();
		} catch (Throwable e) {
			e.printStackTrace();
			try {
				result.put("error", true);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			saver.rollback();
		} finally {
			saver.release();
		}
		return result;
	}

	@SuppressWarnings({ "unchecked" })
	private void submitInsertData(String reportName, String cacheId,
			HttpServletRequest req, HttpServletResponse resp,
			JSONObject result, boolean onlyInsert) throws Throwable {
		// Runs the statements stored in cacheMap under cacheId, each on its own connection from
		// its data source (or the context's default when none is named), closed afterwards.
		// Parameters are bound through SQLTool using the stored DataSourceConfig's database type
		// and charsets. Any failure stops the loop and is rethrown to dispatch.
		ReportEngine eng  = new ReportEngine(reportName, cacheId);
		Context ctx = eng.getContext();
		List<Object> l = (List<Object>) cacheMap.get(cacheId);
		for (int i = 0; i < l.size(); i++) {
			Connection conn = null;
            PreparedStatement ps = null;
            try{
            	Map<Object,Object> m = (Map<Object, Object>) l.get(i);
            	InputSQL is = (InputSQL) m.get("input");
            	String dsName = "";
            	if (is.getDsName() != null && !"".equals(is.getDsName())) {
                    dsName = is.getDsName();
                } else {
                    dsName = ctx.getDefDataSourceName();
                }
            	IConnectionFactory localIConnectionFactory = ctx.getConnectionFactory(dsName);
                conn = localIConnectionFactory.getConnection();
            	DataSourceConfig dsc = (DataSourceConfig) m.get("dsc");
            	String sql = is.getSql();
            	ps =conn.prepareStatement(sql);
            	Object[] params = is.getParams();
            	for(int j = 0; j < params.length; j++) {
            		Object temp = params[j];
            		SQLTool.setObject(dsc.getDBType(), ps, j + 1, temp,
            	              dsc.getDBCharset(), dsc.getClientCharset());
            	}
            	// The check matches only a lowercase "update" prefix. The continue still runs the
            	// finally block, so the skipped statement and its connection are closed.
            	if(onlyInsert && sql.startsWith("update")){
            		continue;
            	}
            	ps.executeUpdate();
            } catch (Exception e){
            	throw e ;
            } finally{
            	if (ps != null) {
                    ps.close();
                }
                if (conn != null) {
                    conn.close();
                }
            }
		}
	}


	@SuppressWarnings("unchecked")
	private boolean checkKeyRepeat(String reportName, String cacheId,
			HttpServletRequest req, HttpServletResponse resp,
			JSONObject result) throws Throwable {
		// Runs a save in which the caller's listener is registered under cacheId in
		// KeyRepeatListener.listeners and KeyRepeatListener acts as input listener. It then reads
		// the statement list stored in cacheMap under cacheId. Each statement starting with
		// "update" marks a key repeat and adds alternating key names and values to
		// repeatJson.keyValues, for example {id:5} gives ["id","5"]. The registration is removed
		// only on success.
		String inputExceptionPage = req.getParameter("inputExceptionPage");
		boolean flag = false ;
		try {
			String data = req.getParameter("data");
			data = Base64Util.Base64Decode(data);

			ReportSaver saver = new ReportSaver(true);
			String inputListener = req.getParameter("inputListener");
			KeyRepeatListener.listeners.put(cacheId, inputListener) ;
			saver.save(reportName, cacheId, data, req, null,false, KeyRepeatListener.class.getName(), true);
			List<Object> l = (List<Object>) cacheMap.get(cacheId) ;
			JSONObject keyRepeatJson = new JSONObject() ;
			JSONArray keyValues = new JSONArray() ;
			for(int i = 0; i < l.size(); i++) {
				Map<Object, Object> m = (Map<Object, Object>) l.get(i) ;
				InputSQL is = (InputSQL) m.get("input") ;
				String sql = is.getSql() ;
				if(sql.startsWith("update")) {
					flag = true ;
					Map<String, String> keyValMap = is.getKeyInputValuesMap() ;
					JSONArray keyValArry = new JSONArray() ;
					if(!keyValMap.isEmpty()) {
						for(Map.Entry<String, String> entry : keyValMap.entrySet()) {
							keyValArry.put(entry.getKey()) ;
							keyValArry.put(entry.getValue()) ;
				        }
					}
					keyValues.put(keyValArry) ;
				}
			}
			keyRepeatJson.put("keyValues", keyValues) ;
			if (flag) result.put("repeatJson", keyRepeatJson) ;
			KeyRepeatListener.listeners.remove(cacheId) ;
		} catch (Throwable t) {
			result.put("exception", t);
			result.put("inputExceptionPage", inputExceptionPage);

			if (inputExceptionPage == null
					|| "null".equals(inputExceptionPage)
					|| inputExceptionPage.trim().length() == 0) {
				throw t;
			}

			if (!inputExceptionPage.startsWith("/")) {
				inputExceptionPage = "/" + inputExceptionPage;
			}
			req.getSession().setAttribute(reportName + "_exception", t);

			if (inputExceptionPage.contains("?")) {
				inputExceptionPage += "&exception=" + reportName + "_exception";
			} else {
				inputExceptionPage += "?exception=" + reportName + "_exception";
			}
			result.put("inputExceptionPage", inputExceptionPage);
			throw t;
		}
		return flag ;
	}

	private JSONObject keyRepeatJson = null ;

	/**
	 * 组报提交报表
	 * @param req
	 * @param result
	 * @throws Throwable
	 */
	private void submitDatas(HttpServletRequest req, JSONObject result) throws Throwable {
		// Saves every report of a group and commits once after all saves. datas is split on "||"
		// into groups of four fields: a Base64 report name, a cacheId, Base64 data (undecodable
		// data becomes empty), and a Base64 item name that selects a listener. keyRepeatError and
		// saveDataByListener apply to all reports. Any failure rolls back and is rethrown, and
		// release always runs.
		String datas = req.getParameter("datas");
		String[] tmp = datas.split(DATA_SEPARATOR);

		ReportSaver saver = new ReportSaver(false);

		try {
			for (int i = 0; i < tmp.length; i+=4) {

				String reportName = Base64Util.Base64Decode(tmp[i]);
				String cacheId = tmp[i + 1];

				String data = null;
				try {
					data = Base64Util.Base64Decode(tmp[i + 2]);
				} catch (Exception e) {
					data = "";
				}

				String item = Base64Util.Base64Decode(tmp[i + 3]);

				boolean keyRepeatError = Boolean.valueOf(req
						.getParameter("keyRepeatError"));
				String inputListenerStr = req.getParameter("inputListener");
				String inputListener = null;
				// inputListener is JSON whose items member maps item names to classes, with auto
				// as fallback. A parse error logs a warning and leaves the listener null for that
				// report.
				if (inputListenerStr != null) {
					try {
						JSONObject inputListeners = new JSONObject(
								inputListenerStr);
						inputListener = findInputListener(item, inputListeners);
					} catch (Exception e) {
						GEZLoggerManager
								.log(
										"SR",
										GEZLoggerManager.LOGLEVEL_WARNING,
										"[报表组填报]调用填报监听类失败，请检查对应参数");
					}
				}

				boolean saveDataByListener = Boolean.valueOf(req
						.getParameter("saveDataByListener"));

				saver.save(reportName, cacheId, data, req, null,
						keyRepeatError, inputListener, saveDataByListener);

			}
			saver.commit();
		} catch (Throwable e) {
			e.printStackTrace();
			saver.rollback();
			throw e;
		} finally {
			saver.release();
		}
	}

	/**
	 * 查找适用该报表的填报监听类
	 * @param name 报表名字
	 * @param inputListeners 填报监听类JSON串
	 * @return 最终适用该报表的填报监听类
	 */
	private String findInputListener(String name, JSONObject inputListeners) {
		// With {"items":{"a":"X"},"auto":"Y"}, item a gets X and item b gets Y. Without items, or
		// with no match and no auto, the result is an empty string; a JSON error also gives an
		// empty string.
		try {
			if(!inputListeners.has("items")){
				return "";
			}
			JSONObject items = inputListeners.getJSONObject("items");
			if(items.has(name)){
				return items.getString(name);
			}
			if(!inputListeners.has("auto")){
				return "";
			}
			return inputListeners.getString("auto");
		} catch (JSONException e) {
			e.printStackTrace();
			return "";
		}
	}

	private String prepareExport(String reportName, String cacheId, HttpServletRequest req) throws IOException {
		// Fetches the entry as a remote entry by name. The context comes from the cache or else
		// from the view-report cache under vrCacheId, and a missing context raises 缓存已失效. With a
		// listener, BeforeExport may return a changed report, which is cached as a new cache whose
		// id is returned; otherwise the existing cacheId is returned. All failures surface as
		// IOException.
		String newCacheId = "";
		try {
			String vrListener = req.getParameter("viewReportListener");
			ViewReportListener listener = null;
			if (vrListener != null && !"".equals(vrListener)) {
				listener = ViewReportUtils.newInstanceOf(vrListener, ViewReportListener.class);
			}
			CacheManager cacheMgr = CacheManager.getInstance();
			ReportEntry entry = cacheMgr.getRemoteReportEntry(reportName);
			ReportCache cache = entry.getReportCache(cacheId);
			String vrCacheId = req.getParameter("vrCacheId");
			Context ctx = cache.getContext();
			IReport rpt = cache.getReport(false);

			if (ctx == null) {
				ctx = ViewReportCacheManager.getVRCacheContext(vrCacheId, rpt);
			}

			if(ctx == null) {
				throw new Exception("缓存已失效，请刷新页面！") ;
			}

			IReport ir = null ;

			if(listener != null) {
				Map<String, Object> paramsMap = new HashMap<String, Object>();
				paramsMap.put("session", req.getSession());
				paramsMap.put("request", req);
				ir = listener.BeforeExport(rpt, ctx,paramsMap);

				newCacheId = cache.getReportEntry().cacheReport(ir).getId();
			} else {
				newCacheId = cache.getId();
			}
		} catch (Exception e) {
			e.printStackTrace();
			if(e instanceof IOException) {
				throw (IOException)e ;
			}
			throw new IOException(e);
		}
		return newCacheId;
	}

	private String resizeReport(String reportName, String cacheId,
			HttpServletRequest req) {
		CacheManager cacheMgr = CacheManager.getInstance();
		ReportCache cache = cacheMgr.getReportCache(reportName, cacheId);
		IReport ir = cache.getReport(false);
		String width = null;
		String height = null;
		String needPageMark = "";
		int row = 0;
		short col = 0;
		try {
			String temp = req.getParameter("row");
			row = Integer.parseInt(temp) + 1;
			needPageMark = req.getParameter("needPageMark");
			temp = req.getParameter("col");
			col = (short) (Integer.parseInt(temp) + 1);
		} catch (Exception e) {
			Logger.error("单元格位置参数错误");
			e.printStackTrace();
		}
		width = req.getParameter("width");
		height = req.getParameter("height");
		setColWidth(ir, width, col);
		if ("false".equals(needPageMark)) {
			if (ir.getReportType() != 1) {
				setRowHeight(ir, height, row);
			}
		}
		return cacheId;
	}

	/**
	 * One more is added on top of the shift in resizeReport, so client row 0 targets report row 2.
	 * The last two characters of the height are dropped and the number is scaled by 254/720, so
	 * "72px" gives 72 × 254 / 720 = 25.4.
	 */
	private void setRowHeight(IReport ir, String height, int row) {
		row += 1;
		if (height != null && height.length() > 2) {
			height = height.substring(0, height.length() - 2);
			float h = (Float.parseFloat(height) * 254) / 720;
			IRowCell irc = ir.getRowCell(row);
			irc.setRowHeight(h);
		}

	}

	/**
	 * col is a 1-based position among visible columns. The loop walks the report's columns,
	 * counting only visible ones, and sets the width of the column right after the (col − 1)-th
	 * visible one. With column 2 hidden, col 3 sets column 4. "100px" gives 100 × 254 / 720 ≈
	 * 35.28.
	 */
	private void setColWidth(IReport ir, String width, short col) {
		if (width != null && width.length() > 2) {
			width = width.substring(0, width.length() - 2);
			float w = (Float.parseFloat(width) * 254) / 720 ;// 单位转换
			short x = 1;
			short i = 1;
			IColCell ic = null;
			while (x < col) {
				ic = ir.getColCell(i);
				if (ic.getColVisible()) {
					x++;
				}
				i++;
			}
			ic = ir.getColCell(i);
			ic.setColWidth(w);
		}
	}

	/**
	 * Delegates to TreeReportUtil with the request and returns the resulting code string under
	 * "code".
	 */
	private JSONObject getReportCode(HttpServletRequest req) throws JSONException {
		JSONObject codeObj = new JSONObject();
		TreeReportUtil tu = new TreeReportUtil();
        String code = tu.getReportCode(req);
		codeObj.put("code", code);
		return codeObj;
	}

	/**
	 * Saves or loads a user's custom grouping for a report. The user id comes from the session's
	 * userId, or, when that is empty, from sys_UserInfo, which is then stored back as userId.
	 * groupType "save" stores groupData for the decoded raq, "init" returns the stored groupData,
	 * and any other type returns an empty object.
	 */
	private JSONObject customGroup(HttpServletRequest req) throws Throwable {
		String groupType = req.getParameter("groupType");
		JSONObject result = new JSONObject();
		String raqInfo = Base64Util.Base64Decode(req.getParameter("raq"));
		String groupData = req.getParameter("groupData");
		String userId = (String) req.getSession().getAttribute("userId");
		
		if("".equals(userId) || userId==null){
			Object userInfo=req.getSession().getAttribute("sys_UserInfo");
			if(userInfo!=null){
			     userId=((UserInfo) userInfo).getUserId();
			     req.getSession().setAttribute("userId", userId);
			}
		}
		
		if("save".equals(groupType)) {
			CustomJsGroupUtil.addGroupInfo(userId, raqInfo, groupData);
		} else if("init".equals(groupType)) {
			String groupInfo = CustomJsGroupUtil.findGroupInfo(userId, raqInfo);
			try {
				result.put("groupData", groupInfo);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

}
