/*
 * Builds and caches the ShowReport that a report page is displayed from. Subclasses supply the
 * view settings, query form, report and ShowReport fields through the abstract methods.
 * createShowReport either reuses a cached ShowReport named by srCacheID or calls createViewReport,
 * loadQueryForm, loadReport and setShowReportAttribute in that order. It then applies the common
 * query's default filter, runs an optional listener, caches the result and checks the resource id
 * against t_res. Parameters are read from the shared attrs map first, then from initParams, and
 * values written as @{Type.method} are computed. Other helpers fill a report Context with
 * parameters and macros and decide which query buttons to show.
 */
package com.ixrotor.showReport;

import com.fendavik.exception.FendavikException;
import com.fendavik.tools.util.GezDebugUtils;
import com.fendavik.tools.util.GezPerformance;
import com.runqian.mis2.access.UserInfo;
import com.runqian.mis2.util.DBAccess;
import com.runqian.mis2.util.ReadConfInfo;
import com.runqian.report4.model.ReportDefine;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.IReport;
import com.runqian.report4.usermodel.Macro;
import com.runqian.report4.usermodel.MacroMetaData;
import com.runqian.report4.usermodel.Param;
import com.runqian.report4.usermodel.ParamMetaData;
import com.runqian.report4.usermodel.ReportGroup;
import com.runqian.report4.usermodel.SubReportConfig;
import com.runqian.report4.usermodel.SubReportMetaData;
import com.runqian.report4.usermodel.Types;
import com.ixrotor.common.log.GEZLoggerManager;
import com.ixrotor.common.log.Logger;
import com.ixrotor.common.schema.SchemaDefine;
import com.ixrotor.common.schema.SchemaPool;
import com.ixrotor.common.util.Base64Util;
import com.ixrotor.commonquery.utils.JSCommonQueryUtils;
import com.ixrotor.commonquery.utils.QryUtil;
import com.ixrotor.eds.params.ParamUtils;
import com.ixrotor.schedule.utils.PathUtils;
import com.ixrotor.show.config.ShowConfig;
import com.ixrotor.showReport.domain.QueryForm;
import com.ixrotor.showReport.domain.Report;
import com.ixrotor.showReport.domain.ShowReport;
import com.ixrotor.showReport.domain.ViewReport;
import com.ixrotor.showReport.listener.ShowReportListener;
import com.ixrotor.showReport.utils.ParamUtil;
import com.ixrotor.showReport.utils.PerformanceTestUtil;
import com.ixrotor.showReport.utils.ShowReportCacheUtils;
import com.ixrotor.showReport.utils.ShowReportUtils;
import com.ixrotor.utils.ParseCommqryResult;
import com.ixrotor.view.ViewReportUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 报表展现
 */
public abstract class IShowReport {
	/**
	 * Module tag passed to every GEZLoggerManager call in this class.
	 */
	public static final String MODULE_SHOWREPORT = "SR";
	/**
	 * Key under which getRequest looks up the HttpServletRequest in attrs; when it is absent,
	 * request-based helpers fall back or fail.
	 */
	public static final String KEY_REQUEST = "request";
	/**
	 * Parameter values and helper objects for one display; getParameterFromRequest looks here
	 * before initParams, and setAttrs replaces the whole map.
	 */
	protected Map attrs = new HashMap();

	protected static Boolean isGezPlat = null;
	
	//缓存报表类型，避免每次都从参数中获取
	protected int reportType=-1;

	public Map getAttrs() {
		return attrs;
	}

	public void setAttrs(Map attrs) {
		this.attrs = attrs;
	}

	/**
	 * Called by both createShowReport overloads only when no cached ShowReport is found for
	 * srCacheID.
	 */
	public abstract ViewReport createViewReport() throws Exception;

	/**
	 * 报表展现配置的参数对应的参数值。
	 */
	protected Map<String, String> initParams = new HashMap<String, String>();

	/**
	 * Builds the ShowReport through the request path, then loads sub-reports into its Report; the
	 * ShowReport itself is not returned.
	 */
	public void initViewReport(HttpServletRequest request) throws Exception {
		ShowReport sr = createShowReport(request);

		loadSubReports(request,sr);

	}

	/**
	 * 生成报表展现对象，重新从参数中获取报表信息
	 */
	public ShowReport createShowReport(HttpServletRequest request)
			throws Exception {
		ShowReport sr = null;
		PerformanceTestUtil pft = PerformanceTestUtil.getInstance();
		String pfID = (String) request.getAttribute("pfID");
		HttpSession session = request.getSession();
		pft.testStop(pfID);
		GEZLoggerManager.logEnterMethod(MODULE_SHOWREPORT,
				GEZLoggerManager.LOGLEVEL_DEBUG,
				"进入方法createShowReport(HttpServletRequest request)",
				new Object[] { request });
		ViewReport viewReport = null;
		QueryForm queryForm = null;
		pft.testStop(pfID);
		pft.testLog(pfID, "生成viewReport");
		ShowReport srCache = null;
		// 先判断缓存中是否存在
		String srCacheID = getParameterFromRequest(this.attrs, "srCacheID", "");
		// A non-empty srCacheID reuses the cached view, form and report, which skips loadReport
		// and the userId step; if the cache has no entry, everything is built fresh.
		if (srCacheID != null && !"".equals(srCacheID)) {
			srCache = ShowReportCacheUtils.getShowReport(srCacheID);
		}

		Report report = null;
		if (srCache != null) {
			viewReport = srCache.getViewReport();
			queryForm = srCache.getQueryForm();
			report = srCache.getReport();
		} else {
			viewReport = createViewReport();
			queryForm = loadQueryForm(viewReport);
			try {
				report = loadReport(queryForm, viewReport);
				if (report != null) {
					// The pfID and session are put into the report context only when loadReport
					// returned a report.
					report.getContext().setParamValue("pfID", pfID);
					report.getContext().setHttpSession(session);
				}

			} catch (FendavikException e) {

				throw e;

			}
			// 生成用户/服务ID
			try {
				// Any failure while getting the user id, such as no request in attrs, is swallowed
				// and the session attribute is simply left unset.
				String userId = getUserId();
				session.setAttribute("userId", userId);
			} catch (Throwable e) {
			}
		}

		try {
			// Any subclass failure here is rethrown as a FendavikException with a generic message
			// and the original as its cause.
			sr = setShowReportAttribute(viewReport, queryForm, report);
		} catch (Exception e) {
			throw new FendavikException("createShowReport",
					GEZLoggerManager.LOGLEVEL_ERROR, "生成报表展现对象SR出错，请重新尝试!",
					e, "{}");
		}

		// Runs after setShowReportAttribute because it reads the bean name and report type from
		// sr; its own errors are printed, not thrown.
		this.applyCommonQuery(sr, queryForm, report);

		String srListener = getParameterFromRequest(this.attrs,
				"showReportListener", "");
		// The listener class is named by the showReportListener parameter; any failure,
		// instantiation included, is rethrown with the {"id": 8} payload.
		if (srListener != null && !"".equals(srListener)) {
			try {
				ShowReportListener listener = ViewReportUtils.newInstanceOf(srListener, ShowReportListener.class);
				// The requset entry set here is the request that getParameterFromRequest uses to
				// compute @{...} values during and after the listener call.
				this.attrs.put("session", request.getSession());
				this.attrs.put("requset", request);

				sr = listener.afterGetShowReport(sr);

			} catch (Exception e) {
				throw new FendavikException("createShowReport",
						GEZLoggerManager.LOGLEVEL_ERROR, "接口:" + srListener
								+ "已经变更，对应解决方案请咨询厂商开发部门。", e, "{\"id\": 8}");
			}
		}

		// 缓存加载子报表
		loadSubReports(request,sr);
		// 缓存生成后的showReport
		ShowReportCacheUtils.cacheShowReport(sr);

		// Logged after the sub-reports are loaded and the ShowReport is cached.
		GEZLoggerManager.logEnterMethod(MODULE_SHOWREPORT,
				GEZLoggerManager.LOGLEVEL_DEBUG,
				"方法createShowReport(HttpServletRequest request)返回值：",
				new Object[] { sr });
		// 将pfID加入到session中
		request.getSession().setAttribute(sr.getBeanName() + "_pfID", pfID);
		// 在调试模式下，输出sr,viewReport,queryForm的信息
		if (viewReport.getDebug() != null) {
			// Debug output is written only when the view report carries a debug JSON object.
			this.writeDebugInfo(sr, viewReport, queryForm);
		}

		// Runs last, so by the time an invalid id is rejected the ShowReport is already cached.
		checkResourceExists(sr);

		return sr;
	}

	/**
	 * Refuses a report whose resource id is not in t_res.
	 */
	private void checkResourceExists(ShowReport sr) throws Exception {
		// An empty or null report id skips the check; otherwise the id is decoded and must both
		// parse as a number and match a t_res row.
		if (sr.getReportId() != null && !"".equals(sr.getReportId())) {
			DBAccess dba = new DBAccess();
			try {
				// toNumericLiteral lets only text that BigDecimal accepts into the SQL. For
				// example, " 1024 " becomes select * from t_res where RES_ID=1024.
				ResultSet rs = dba
						.executeQuery("select * from t_res where RES_ID="
								+ toNumericLiteral(ParamUtil.autoDecode(sr.getReportId())));
				if (!rs.next()) {
					throw new FendavikException(
							"createShowReport", GEZLoggerManager.LOGLEVEL_ERROR,
							"无效的资源ID,请查看该资源是否存在", null, null);
				}
			} finally {
				// The connection is closed in finally, so it is also closed when the not-found
				// exception is thrown.
				dba.close();
			}
		}
	}

	/**
	 * Rewrites the report's SQL with the default filter of the query form's common query and
	 * rebuilds its context from that filter; it does nothing when the form has no common query.
	 */
	private void applyCommonQuery(ShowReport sr, QueryForm queryForm,
			Report report) {

		try {
			if (queryForm.isHasCommQry()) {
				HttpServletRequest request = this.getRequest();
				JSONObject filterJson = QryUtil
						.getDefaultFilterJSON(queryForm.getCommQry());
				JSONObject jsonObj = null;
				// A filter that wraps its conditions in a query member is unwrapped; otherwise the
				// whole filter is used as the conditions.
				if (filterJson.has("query")) {
					jsonObj = filterJson.getJSONObject("query");
				} else {
					jsonObj = filterJson;
				}
				 // Re-parsing the text gives a separate object, so whatever setSqlParam does to it
				 // leaves filterJson intact for the context rebuild below.
				 jsonObj = new JSONObject(
						jsonObj.toString());
				ParseCommqryResult pcr = new ParseCommqryResult();

				// For types 32, 64 and 10010 the define is handled as a ReportGroup, and each
				// sub-report's define is read from the session under beanName_subName, for example
				// sr1_detail.
				if (sr.getReportType() == 32
						|| sr.getReportType() == 64
						|| sr.getReportType() == 10010) {

					ReportGroup rg = (ReportGroup) report.getReportDefine();
					SubReportMetaData rmd = rg.getReportMetaData();

					for (int i = 0; i < rmd.getSubReportCount(); i++) {
						SubReportConfig reportConfig = rmd.getSubReportConfig(i);
						String beantemp = sr.getBeanName() + "_"
								+ reportConfig.getName();
						if (request != null) {
							HttpSession session = request.getSession();
							ReportDefine rd = (ReportDefine) session
									.getAttribute(beantemp + "_temp");
							// On the first pass the unfiltered define is saved under the _temp
							// key. Later passes clone from that saved copy, so filters are not
							// stacked on a define that was already filtered.
							if (rd == null) {
								rd = (ReportDefine) session
										.getAttribute(beantemp);
								session.setAttribute(beantemp + "_temp", rd);
							}

							// Without a define in the session the sub-report is left unfiltered;
							// when there is no request, all sub-reports are skipped.
							if (rd != null) {
								ReportDefine rdClone = (ReportDefine) rd.deepClone();
								pcr.setSqlParam(rdClone, jsonObj);
								session.setAttribute(beantemp, rdClone);
							}
						}

					}

				} else {

					// The same save-once, clone-then-filter pattern as for sub-reports, using the
					// report's reportDefine_clone slot as the saved original.
					ReportDefine rd = (ReportDefine) report
							.getReportDefine_clone();
					if (rd == null) {
						rd = (ReportDefine) report.getReportDefine();
						report.setReportDefine_clone(rd);
					}
					ReportDefine rdClone = (ReportDefine) rd.deepClone(); 
					pcr.setSqlParam(rdClone, jsonObj);
					report.setReportDefine(rdClone);
				}

				// The context is rebuilt from the full filter JSON, including any query wrapper,
				// and replaces the report's context.
				Context ctx = ViewReportUtils.resetContextByQryJson(report,
						filterJson.toString());
				report.setContext(ctx);
			}
		} catch (Exception e) {
			// Errors, including a null report, are only printed; sr is returned to the caller
			// unchanged by this method.
			e.printStackTrace();
		}

	}

	/**
	 * 生成报表展现对象，重新从参数中获取报表信息
	 */
	public ShowReport createShowReport() throws Exception {
		ShowReport sr = null;
		PerformanceTestUtil pft = PerformanceTestUtil.getInstance();
		// Without a request in attrs, pfID comes from attrs instead.
		String pfID = this.getPfID();
		pft.testStop(pfID);
		GEZLoggerManager.logEnterMethod(MODULE_SHOWREPORT,
				GEZLoggerManager.LOGLEVEL_DEBUG, "进入方法createShowReport()",
				new Object[0]);
		ViewReport viewReport = null;
		QueryForm queryForm = null;
		pft.testStop(pfID);
		pft.testLog(pfID, "生成viewReport");
		ShowReport srCache = null;
		// 先判断缓存中是否存在
		String srCacheID = getParameterFromRequest(this.attrs, "srCacheID", "");
		if (srCacheID != null && !"".equals(srCacheID)) {
			srCache = ShowReportCacheUtils.getShowReport(srCacheID);
		}

		Report report = null;
		if (srCache != null) {
			viewReport = srCache.getViewReport();
			queryForm = srCache.getQueryForm();
			report = srCache.getReport();
		} else {
			viewReport = createViewReport();
			queryForm = loadQueryForm(viewReport);
			try {
				report = loadReport(queryForm, viewReport);
				// Unlike the request overload, only pfID goes into the context: no session and no
				// userId.
				if (report != null)
					report.getContext().setParamValue("pfID", pfID);
			} catch (FendavikException e) {

				throw e;

			}
		}

		try {
			sr = setShowReportAttribute(viewReport, queryForm, report);
		} catch (Exception e) {
			throw new FendavikException("createShowReport",
					GEZLoggerManager.LOGLEVEL_ERROR, "生成报表展现对象SR出错，请重新尝试!",
					e, "{}");
		}

		this.applyCommonQuery(sr, queryForm, report);

		String srListener = getParameterFromRequest(this.attrs,
				"showReportListener", "");
		// Here no session or requset entry is put into attrs, so @{...} values depend on whatever
		// requset entry attrs already holds.
		if (srListener != null && !"".equals(srListener)) {
			try {
				ShowReportListener listener = ViewReportUtils.newInstanceOf(srListener, ShowReportListener.class);

				sr = listener.afterGetShowReport(sr);

			} catch (Exception e) {
				throw new FendavikException("createShowReport",
						GEZLoggerManager.LOGLEVEL_ERROR, "接口:" + srListener
								+ "已经变更，对应解决方案请咨询厂商开发部门。", e, "{\"id\": 8}");
			}
		}
		// 缓存生成后的showReport
		ShowReportCacheUtils.cacheShowReport(sr);

		GEZLoggerManager.logEnterMethod(MODULE_SHOWREPORT,
				GEZLoggerManager.LOGLEVEL_DEBUG,
				"方法createShowReport(HttpServletRequest request)返回值：",
				new Object[] { sr });
		// 在调试模式下，输出sr,viewReport,queryForm的信息
		if (viewReport.getDebug() != null) {
			this.writeDebugInfo(sr, viewReport, queryForm);
		}

		// This overload does not load sub-reports before caching or checking.
		checkResourceExists(sr);

		return sr;
	}

	/**
	 * Returns the trimmed text unchanged once BigDecimal accepts it, so "1e3", "-5" and "12.5"
	 * pass as written. A null value or text such as "12a" raises the same invalid-id error as a
	 * missing row.
	 */
	private String toNumericLiteral(String value) throws FendavikException {
		try {
			String trimmed = value.trim();
			new BigDecimal(trimmed);
			return trimmed;
		} catch (RuntimeException e) {
			throw new FendavikException("createShowReport",
					GEZLoggerManager.LOGLEVEL_ERROR, "无效的资源ID,请查看该资源是否存在",
					null, null);
		}
	}

	/**
	 * Reads the request attribute when a request is in attrs, otherwise the attrs entry; either
	 * may be null.
	 */
	public String getPfID() {
		String pfID = "";
		HttpServletRequest request = getRequest();
		if (request != null) {
			pfID = (String) request.getAttribute("pfID");
		} else {
			pfID = (String) this.attrs.get("pfID");
		}
		return pfID;
	}

	/**
	 * Precedence is the userId request parameter, then the id from the sys_UserInfo session
	 * object, then "test_user". A request must be in attrs.
	 */
	protected String getUserId() throws Throwable {
		HttpServletRequest request = this.getRequest();
		String userId = request.getParameter("userId");
		Object userInfo = request.getSession().getAttribute("sys_UserInfo");
		if (userId == null && userInfo != null) {
			userId = ((UserInfo) userInfo).getUserId();
		} else if (userId == null) {
			userId = "test_user";
		}
		return userId;
	}

	/**
	 * The parameter is treated as Base64 only if re-encoding the decoded text gives back the exact
	 * input; otherwise, or when decoding fails, the raw value is returned.
	 */
	public String getReportDefineId() {
		HttpServletRequest request = this.getRequest();
		String reportDefineIdBase64 = request.getParameter("reportDefineId");
		String reportDefineId = reportDefineIdBase64;
		try {
			if (reportDefineIdBase64 != null
					&& !"".equals(reportDefineIdBase64)) {
				reportDefineId = Base64Util.Base64Decode(reportDefineIdBase64);
				if (!reportDefineIdBase64.equals(Base64Util
						.Base64Encode(reportDefineId))) {
					reportDefineId = reportDefineIdBase64;
				}
			}
		} catch (Exception e) {
		}
		return reportDefineId;
	}

	/**
	 * Returns null when attrs has no request entry, which getPfID and setShowReportFrame check
	 * for.
	 */
	public HttpServletRequest getRequest() {
		HttpServletRequest httpServletRequest = (HttpServletRequest) attrs
				.get(KEY_REQUEST);
		return httpServletRequest;

	}

	/**
	 * Writes the fields of sr, viewReport and queryForm as one JSON line to a debug text file
	 * named after debugTime, under debugId.
	 */
	private void writeDebugInfo(ShowReport sr, ViewReport viewReport,
			QueryForm queryForm) {
		String srInfo = describeObject(sr, sr.getClass());
		String vrInfo = describeObject(viewReport, viewReport.getClass());
		String qfInfo = describeObject(queryForm, queryForm.getClass());
		JSONObject infoJson = new JSONObject();

		try {
			infoJson.put("ShowReport", srInfo + "\r\n");
			infoJson.put("ViewReport", vrInfo + "\r\n");
			infoJson.put("QueryForm", qfInfo + "\r\n");
			String debugFileName = "调试信息"
					+ viewReport.getDebug().getString("debugTime");
			GezDebugUtils.outputDebugText(viewReport.getDebug().getString(
					"debugId"), debugFileName, "createShowReportInfo:"
					+ infoJson.toString() + "\r\n");
			// 写入执行时间记录完成
			if (viewReport.getDebug().has("debugSetting")) {
				// A performance record is added only when debugSetting.outputPerformanceRecord is
				// exactly "true"; the per entry of the debug JSON must then be a GezPerformance.
				String needPerformance = viewReport.getDebug()
						.getJSONObject("debugSetting")
						.getString("outputPerformanceRecord");
				if (needPerformance != null
						&& !"".equals(needPerformance)
						&& "true".equals(needPerformance)) {
					Object obj = viewReport.getDebug().get("per");
					GezPerformance per = (GezPerformance) obj;
					per.performanceRecord("createShowReport方法执行完成");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only fields declared by the given class are listed, not inherited ones. The first field that
	 * fails to read stops the loop, and the partial JSON is returned.
	 */
	private String describeObject(Object object, Class c) {
		Field[] fields = c.getDeclaredFields();
		Field.setAccessible(fields, true);
		JSONObject infoObj = new JSONObject();
		try {

			for (Field field : fields) {

				// org.json drops a key put with a null value, so null fields do not appear.
				infoObj.put(field.getName(), field.get(object));

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return infoObj.toString();
	}

	/**
	 * With session id ABC, bean vr1 and style mobile, the result is
	 * showJsp/showReport_reportFrame.jsp;jsessionid=ABC?vr_bean=vr1&style=mobile. With no request
	 * in attrs, the jsessionid segment is omitted.
	 */
	public void setShowReportFrame(ShowReport sr) {
		HttpServletRequest request = this.getRequest();
		String jsessionID = "";
		if (request != null) {
			jsessionID = ";jsessionid=" + request.getSession().getId();
		}

		String frameSrc = "showJsp/showReport_reportFrame.jsp" + jsessionID
				+ "?vr_bean=" + sr.getBeanName();
		// 针对手机屏幕，增加参数
		String style = getParameterFromRequest(this.attrs, "style", "");
		if (style != null && !"".equals(style)) {
			frameSrc = frameSrc + "&style=" + style;
		}
		sr.setFrameSrc(frameSrc);
	}

	/**
	 * For a ReportGroup define, each sub-report is loaded from its URL and stored under both
	 * beanName_subName_temp and beanName_subName, the same key names applyCommonQuery reads from
	 * the session.
	 */
	private void loadSubReports(HttpServletRequest request,ShowReport sr) throws Exception {
		String beanName = sr.getBeanName();
		// Nothing is loaded when the bean name or the report is missing.
		if (beanName == null) {
			return;
		}
		if (sr.getReport() != null) {
			if (sr.getReport().getReportDefine() instanceof ReportGroup) {
				ReportGroup rg = (ReportGroup) sr.getReport()
						.getReportDefine();
				SubReportMetaData rmd = rg.getReportMetaData();

				for (int i = 0; i < rmd.getSubReportCount(); i++) {
					SubReportConfig reportConfig = rmd.getSubReportConfig(i);
					String path = reportConfig.getURL();
					IReport report = (IReport) ShowReportUtils
							.getReportDefineWithPath(path, 18);
					// The same loaded object is stored under both keys.
					sr.getReport().putSubReport(
							beanName + "_" + reportConfig.getName() + "_temp",
							report);
					sr.getReport().putSubReport(
							beanName + "_" + reportConfig.getName(), report);
				}
			}
		}

	}

	// 以下为抽象方法（单独处理）
	/**
	 * 初始化报表相关信息
	 * 
	 * @param qf
	 * @param vr
	 */
	public abstract Report loadReport(QueryForm qf, ViewReport vr)
			throws Exception;

	/**
	 * qf 对象初始化
	 * 
	 * @param vr
	 */
	public abstract QueryForm loadQueryForm(ViewReport vr) throws Exception;

	/**
	 * 为sr各属性赋值。
	 * 
	 * @param viewReport
	 * @param queryForm
	 * @param report
	 */
	public abstract ShowReport setShowReportAttribute(ViewReport viewReport,
			QueryForm queryForm, Report report) throws Exception;

	/**
	 * 获取参数值，优先级依次是 1、从 attrs 2、从报表展现配置的初始化变量。
	 * 形如 @{类型.方法名} 的值会被计算。
	 * 
	 * @param attrs
	 * @param paramName
	 * @param defaultValue
	 */

	protected String getParameterFromRequest(Map attrs, String paramName,
			String defaultValue) {
		// A null or empty attrs entry falls back to initParams and then to defaultValue.
		Object temp = attrs.get(paramName);
		String value = defaultValue;
		if (temp == null || "".equals(temp)) {
			value = getDefaultValue(paramName, defaultValue);
		} else {
			try {
				// A value that is not a String becomes "".
				value = (String) temp;
			} catch (Exception e) {
				value = "";
			}
		}
		try {
			// A value counts as an expression when it contains @{ and } and splits on dots into at
			// least two parts. For example, @{A.b} gives type A and method b; parts after the
			// second are ignored.
			if (value != null && (value.indexOf("@{") >= 0)
					&& (value.indexOf("}") >= 0)) {
				String[] strs = value.split("\\.");
				if (strs.length >= 2) {// 代表类型与方法名
					HttpServletRequest request = (HttpServletRequest) attrs
							.get("requset");
					try {
						// If evaluation fails, including when no requset entry exists, the error
						// is printed and the raw expression text is returned.
						value = resolveParamExpression(strs, request);
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {

		}
		return value;

	}

	/**
	 * Assumes the expression starts with @{ and ends with }, because the first two and the last
	 * character are cut off before calcParam is called.
	 */
	private String resolveParamExpression(String[] strs,
			HttpServletRequest request) throws Throwable {
		Context ctx = new Context();
		ctx.setHttpSession(request.getSession());
		ctx = ParamUtils.initContext(0, ctx);
		String value = (String) ParamUtils.calcParam(strs[0].substring(2),
				strs[1].substring(0, strs[1].length() - 1), ctx);
		return value;

	}

	/**
	 * With a schema id, the schema's merge of the request replaces the passed map; otherwise the
	 * passed map is returned as is.
	 */
	protected Map getSchemaParams(HttpServletRequest request, Map attrs,
			String schemaId) {
		if (schemaId != null && !"".equals(schemaId)) {
			SchemaDefine schema = SchemaPool
					.getSchema(schemaId);
			attrs = schema.merge(request);
		}

		return attrs;
	}

	/**
	 * 获取所有参数，放到attrs中
	 * 
	 * @param request
	 */
	protected Map getRequestParams(HttpServletRequest request) {
		// Keeps only the first value of each parameter, so a=1&a=2 gives a→"1". The result is a
		// new map, and this.attrs is left untouched.
		Map temp = request.getParameterMap();
		Map attrs = new HashMap();
		Iterator keys = temp.keySet().iterator();
		while (keys.hasNext()) {
			Object key = keys.next();
			attrs.put(key, ((String[]) temp.get(key))[0]);
		}
		return attrs;
	}

	/**
	 * 获取报表展现配置的对应的默认值。
	 * 
	 * @param paramName
	 * @param defaultValue
	 */
	protected String getDefaultValue(String paramName, String defaultValue) {
		// An initParams entry is used unless it is absent, null or empty.
		String value = null;
		if (initParams.containsKey(paramName)) {
			value = (String) initParams.get(paramName);
		}
		if (value == null || "".equals(value)) {
			value = defaultValue;
		}
		return value;
	}

	/**
	 * 获取报表相关的定义信息
	 * 
	 * @param vr
	 * @param reportType
	 * @param queryForm
	 * @param reportDefine
	 */
	protected Context getContext(ViewReport vr, int reportType,
			QueryForm queryForm, Object reportDefine) throws Exception {

		// The report id is sys_fid if set, else resID, else "", then decoded by autoDecode.
		String reportId = ParamUtil.autoDecode(this.getParameterFromRequest(
				attrs, "sys_fid", this.getParameterFromRequest(attrs, "resID",
						"")));

		Context context = new Context();
		context = ShowReportUtils.getContext(vr.getUsemodel(), reportId,
				vr.getReportName(), reportType, reportDefine, attrs, vr);
		// 类型12、14、10011的报表不设置报表参数和宏
		if (reportType != 12
				&& reportType != 14
				&& reportType != 10011) {
			
			// Parameters are set before macros, and both are skipped for types 12, 14 and 10011.
			setReportParamToContext(reportDefine, context, true);
			setReportMacroToContext(reportDefine, context);
		}

		// When the form names an argument report, that report's define is loaded with type 4, and
		// its parameters are set after the main define's.
		if (queryForm.getArgReport() != null
				&& !"".equals(queryForm.getArgReport())) {
			Object argRd = null;
			argRd = ShowReportUtils.getReportDefine(reportId,
					4, queryForm.getArgReport(),
					ShowReportUtils.getReportPath(
							"4", attrs));
			setReportParamToContext(argRd, context, true);
		}

		return context;
	}

	/**
	 * Sets Task_ID, Node_ID and resID, then each parameter of type 0, taking its value from attrs,
	 * then from the context, then from the parameter's own default. Returns text such as
	 * [{name:"a",value:"1"}]; when flag is false, every value is shown as "".
	 */
	protected String setReportParamToContext(Object rd, Context ctx, boolean flag)
			throws FendavikException {
		String temp = "[";
		Object tmp;
		try {

			ctx.setParamValue("Task_ID", attrs.get("Task_ID"));
			ctx.setParamValue("Node_ID", attrs.get("Node_ID"));
			ctx.setParamValue(
					"resID",
					this.getParameterFromRequest(attrs, "sys_fid",
							this.getParameterFromRequest(attrs, "resID", "")));

			ParamMetaData pmd = getParamMeteData(rd);

			if (null != pmd) {
				int paramNum = pmd.getParamCount();
				for (int i = 0; i < paramNum; i++) {

					Param param = pmd.getParam(i);

					String paramName = param.getParamName();
					// An attrs value that is not a String throws here, and the error is wrapped as
					// a parameter-setting failure.
					tmp = (String) attrs.get(paramName);
					if(tmp==null){
						tmp = ctx.getParamValue(paramName);
					}
					byte paramType = param.getParamType();
					byte dataType = param.getDataType();
					if (paramType == 0) {
						if (tmp != null) {
							Object paramValue = "";
							if (flag) {
								// Types.getProperData converts the text to the parameter's
								// declared data type before it is stored.
								paramValue = Types.getProperData(dataType,
										tmp.toString());
								ctx.setParamValue(paramName, paramValue);
							}
							temp += "{name:\"" + paramName + "\",value:\""
									+ paramValue + "\"},";

						} else {
							Object paramValue = "";
							if (flag) {
								paramValue = Types.getProperData(dataType,
										param.getValue());
								ctx.setParamValue(paramName, paramValue);
							}
							temp += "{name:\"" + paramName + "\",value:\""
									+ paramValue + "\"},";
						}
					}

				}
				// Strips the trailing comma. With no type-0 parameters, "[" is left alone and "[]"
				// is returned, as it also is when rd has no parameter metadata.
				if (temp.length() > 1) {
					temp = temp.substring(0, temp.length() - 1);
				}

			}
		} catch (Exception e) {
			throw new FendavikException("setReportParamToContext",
					GEZLoggerManager.LOGLEVEL_ERROR, "设置报表参数出错!", e, "{}");
		}

		temp += "]";
		return temp;

	}

	/**
	 * Returns null for anything that is neither a ReportGroup nor a ReportDefine.
	 */
	protected ParamMetaData getParamMeteData(Object rd) {
		ParamMetaData pmd = null;
		if (rd instanceof ReportGroup) {

			pmd = ((ReportGroup) rd).getParamMetaData();

		} else if (rd instanceof ReportDefine) {
			pmd = ((ReportDefine) rd).getParamMetaData();
		}
		return pmd;
	}

	/**
	 * A hasCommQry value of "false" or "no" disables the query. Otherwise an empty query string
	 * gives false. Types 10011, 12 and 14 give true unless the text contains "createType":"1"
	 * exactly, without spaces. Other types ask JSCommonQueryUtils.hasCondition.
	 */
	public boolean isHasCommQry(String commonQueryStr) throws Throwable {
		boolean flag = true;
		String temphasCommQry = getParameterFromRequest(attrs, "hasCommQry",
				"true");

		if ("false".equals(temphasCommQry)
				|| "no".equals(temphasCommQry)) {
			flag = false;
		} else {
			flag = true;
		}
		if (flag) {// 用户确定使用通用查询，再判断是否有通用查询条件。
			if (commonQueryStr != null && commonQueryStr.length() > 0) {
				if (getReportType() == 10011
						|| getReportType() == 12
						|| getReportType() == 14) {
					// commonQueryStr中没有"createType":"1"时显示查询按钮
					flag = commonQueryStr
							.indexOf("\"createType\":\"1\"") == -1;
				} else {
					flag = JSCommonQueryUtils.hasCondition(commonQueryStr);
				}
			} else {
				flag = false;
			}
		}
		return flag;
	}

	/**
	 * A non-empty formFilePath is joined to the application's real path; an empty one is returned
	 * as "".
	 */
	public String getFormPath() {
		String formFilePath = getParameterFromRequest(attrs, "formFilePath", "");
		if (formFilePath != null && !"".equals(formFilePath) ) {
			formFilePath = PathUtils.getAppRealPath()+File.separator+formFilePath;
		}
		return formFilePath;
	}
	
	/**
	 * Decides whether the query button is shown. For type 12 from DBD, the button shows when
	 * btnGroups is missing or empty. Otherwise type 12 removes btnGroups from the form's query
	 * text and hides the button.
	 */
	protected boolean isShowBtn(QueryForm queryForm) throws JSONException {
		Object isFromDBD = attrs.get("isFromDBD");
		boolean flag = false;
		try {
			flag = this.isHasCommQry(queryForm.getCommQry());
		} catch (Throwable e) {
		}
		if (flag) {
			JSONObject commonJSON = new JSONObject(
					queryForm.getCommQry());
			if(getReportType()==12){
				if("true".equals(isFromDBD)){//从DBD上来的，没有按钮组时显示按钮
					if(!commonJSON.has("btnGroups")){
						return true;
					}else{
						JSONArray jsonArray = commonJSON.getJSONArray("btnGroups");
						if(jsonArray.length()<1){
							return true;
						}
					}
				}
				if(commonJSON.has("btnGroups")){
					commonJSON.remove("btnGroups");
				}
				queryForm.setCommQry(commonJSON.toString());
				return false;
			}else{
				// For other types, showBtn yes or true forces the button on. Otherwise, btnGroups
				// in the query combined with conf_showCommonQueryBtn set to true hides it, and
				// every other case shows it.
				String showBtn = getParameterFromRequest(attrs, "showBtn", "no");
				if ("yes".equals(showBtn)
						|| "true".equals(showBtn)) {
					return true;
				}
				showBtn = ReadConfInfo
						.getPropery("conf_showCommonQueryBtn");
				if (commonJSON.has("btnGroups")
						&& showBtn != null && Boolean.parseBoolean(showBtn)) {
						return false;
				}else{
					return true;
				}
			}
		} else if (queryForm.isHasParamForm()) {// 没有查询条件时，按showBtn参数决定
			// With no query conditions but a parameter form, the button shows unless showBtn is
			// "no" or "false".
			String showBtn = this.getParameterFromRequest(attrs, "showBtn", "yes");
			if ("no".equals(showBtn)
					|| "false".equals(showBtn)) {
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Matches only the exact text "quickQuery":"1", without spaces; a null string counts as empty.
	 */
	public boolean isShowQuickQuery(String commonQueryStr) {
		if (commonQueryStr == null) {
			commonQueryStr = "";
		}
		if (commonQueryStr.indexOf("\"quickQuery\":\"1\"") != -1) {
			return true;
		} else {
			return false;
		}
	}



	/**
	 * Reads sys_docType, then resType, and defaults to -1. Only a non-negative result is cached,
	 * so -1 is looked up again on every call. A non-numeric value throws NumberFormatException.
	 */
	public int getReportType() {
		if(this.reportType<0){
			
			reportType = Integer.parseInt(this
					.getParameterFromRequest(attrs, "sys_docType",
							getParameterFromRequest(attrs,
									"resType", "-1")));}
		return this.reportType;
	}

	protected String getFastReportFilePath(HttpServletRequest request,
			ViewReport vr) throws SQLException {
		// Backslashes become slashes, so D:\rpt\a.xml becomes D:/rpt/a.xml.
		String serverPath = vr.getServerPath();
		if (serverPath != null && !"".equals(serverPath)) {
			serverPath = serverPath.replace("\\", "/");
		}
		String reportId = "";
		String filePath = "";
		// A server path containing a dot, outside alone mode, is split into its file name without
		// the extension and its directory. The example above gives id a and directory D:/rpt, so
		// the result is D:/rpt/a.xml.
		if (serverPath != null && serverPath.indexOf(".") != -1 && !"alone".equals(vr.getUsemodel())) {
			if (serverPath != null && !"".equals(serverPath)) {
				reportId = serverPath.substring(serverPath.lastIndexOf("/") + 1,
						serverPath.lastIndexOf("."));
				filePath = serverPath.substring(0, serverPath.lastIndexOf("/"));
			}
		} else {
			reportId = this.getParameterFromRequest(attrs, "sys_fid", this
					.getParameterFromRequest(attrs, "resID", ""));
			filePath = vr.getServerPath();
		}
		// When no directory results, the fastReportDir setting is used.
		if (filePath == null || "".equals(filePath.trim())) {
			filePath = ShowConfig.getConfigValue("fastReportDir");
		}
		request.getParameter("from");
		String fileName = filePath + "/" + reportId + ".xml";
		return fileName;
	}
	/**
	 * Each macro whose type is not 1 takes a non-empty String value of the same name from attrs. A
	 * value that is not a String is skipped for that macro alone.
	 */
	protected void setReportMacroToContext(Object reportDefine, Context context) {

		MacroMetaData macromd = getMacroMetaData(reportDefine);


		if (null != macromd) {
			int macroNum = macromd.getMacroCount();
			for (int i = 0; i < macroNum; i++) {

				Macro macro = macromd.getMacro(i);
				String macroName = macro.getMacroName();
				Object ctxParam = attrs.get(macroName);
				byte macroType = macro.getType();
				try {
					if (macroType != 1
							&& ctxParam != null && !"".equals(((String)ctxParam))) {
						context.setMacroValue(macroName, (String)ctxParam);
					}
				}catch(Exception e){}
			}
		}

	}

	/**
	 * Returns null for anything that is neither a ReportGroup nor a ReportDefine.
	 */
	private MacroMetaData getMacroMetaData(Object reportDefine) {
		MacroMetaData macromd = null;
		if (reportDefine instanceof ReportGroup) {

			macromd = ((ReportGroup)reportDefine).getMacroMetaData();

		} else if (reportDefine instanceof ReportDefine) {
			macromd = ((ReportDefine)reportDefine).getMacroMetaData();
		} 
		return macromd;
	}
}
