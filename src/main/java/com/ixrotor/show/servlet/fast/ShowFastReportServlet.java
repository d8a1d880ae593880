/*
 * Serves the fast-report front end over HTTP: each GET or POST carries an integer action
 * parameter, and dispatch maps it to one call on a new ShowFastReportService, whose string result,
 * usually JSON, is printed back as UTF-8. init loads ShowConfig from the configFile init parameter
 * or a default path. Failures inside a service call become a JSON body with state 500, while
 * failures outside dispatch end in an HTTP 500 when that is still possible. Optional performance
 * timing spans two requests of one session: action 0 with a debug parameter starts a timer held in
 * session attributes, and a later action 3 records a step, writes the totals through GezDebugUtils
 * and drops the debug marker.
 */
package com.ixrotor.show.servlet.fast;

import com.fendavik.tools.util.GezDebugUtils;
import com.fendavik.tools.util.GezPerformance;
import com.ixrotor.common.log.Logger;
import com.ixrotor.common.servlet.AbstractGezServlet;
import com.ixrotor.schedule.utils.PathUtils;
import com.ixrotor.show.config.ShowConfig;
import com.ixrotor.show.service.fast.ShowFastReportService;
import com.ixrotor.show.utils.CommonUtils;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 快速报表集成应用Servlet
 */
public class ShowFastReportServlet extends AbstractGezServlet {
	
	/**
	 * 模块化名称
	 */
	public static final String MODULE = "SHOWFP";

	private static final long serialVersionUID = 1L;
	
	//0-获取缓存数据并设置报表配置文件路径，1-获取数据所占行数
	private static final int ACTION_0 = 0;
	private static final int ACTION_1 = 1;
	//2-获取整个数据集，3-获取展现的数据
	private static final int ACTION_2 = 2;
	private static final int ACTION_3 = 3;
	//4-展开数据，5-汇总数据，6-清除缓存数据
	private static final int ACTION_4 = 4;
	private static final int ACTION_5 = 5;
	private static final int ACTION_6 = 6;
	//7-本地导出	8-远程导出
	private static final int ACTION_7 = 7;
	private static final int ACTION_8 = 8;
	//9-appletPrint,10-计算图表
	private static final int ACTION_9 = 9;
	private static final int ACTION_10 = 10;
	//跨行表头相应的动作定义：获取字段信息，获取配置信息，设置字段信息，获取排序信息，设置排序信息，获取基本信息，设置基本信息，获取打印布局信息，设置打印布局信息
	private static final int ACTION_11 = 11;
	private static final int ACTION_12 = 12;
	private static final int ACTION_13 = 13;
	private static final int ACTION_14 = 14;
	private static final int ACTION_15 = 15;
	private static final int ACTION_16 = 16;
	private static final int ACTION_17 = 17;
	private static final int ACTION_18 = 18;
	private static final int ACTION_19 = 19;
	//获取、设置过滤条件信息
	private static final int ACTION_20 = 20;
	private static final int ACTION_21 = 21;
	//获取样式
	private static final int ACTION_22 = 22;
	//更新数据集XML格式
	private static final int ACTION_23 = 23;
	//取消列隐藏
	private static final int ACTION_24 = 24;
	//列隐藏
	private static final int ACTION_25 = 25;
	//读取、保存当前展示报表所保存的查询定义
	private static final int ACTION_26 = 26;
	private static final int ACTION_27 = 27;
	//读取、保存单独字段详细信息
	private static final int ACTION_28 = 28;
	private static final int ACTION_29 = 29;
	//读取、保存单独字段分组信息
	private static final int ACTION_30 = 30;
	private static final int ACTION_31 = 31;
	
	//获取报表中分组信息
	private static final int ACTION_32 = 32; 
	//保存报表配置文件
	private static final int ACTION_33 = 33; 
	//保存查询条件
	private static final int ACTION_34 = 34; 
	//根据token获取报表定义
	private static final int ACTION_35 = 35; 
	/**
	 * <p>
	 * 初始化
	 * </p>
	 */
	@Override
	public void init() throws ServletException {
		super.init();
		Logger.info("ShowFastReportServlet 初始化..");
		// An absent or empty init parameter falls back to the default path. Either way the path
		// goes through PathUtils.getGezRealPath with the servlet context before ShowConfig.init
		// loads it.
		String configFile = getInitParameter("configFile");
		if (configFile == null || "".equals(configFile)) {
			configFile = "/mis2/vrsr/config/showConfig.xml";
		}
		configFile = PathUtils.getGezRealPath(getServletContext(), configFile);
		ShowConfig.init(configFile);
		Logger.info("ShowFastReportServlet 初始化完成");
	}
	/**
	 * <p>
	 * GET请求处理，直接转入POST处理
	 * </p>
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// GET and POST are handled alike, so the action and other parameters may come from the
		// query string or a form body.
		doPost(request, response);
	}
	/**
	 * <p>
	 * POST请求处理
	 * </p>
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
			// A missing or non-numeric action throws NumberFormatException here. The catch below
			// prints it and answers with an error status.
			int action = Integer.parseInt(request.getParameter("action"));// 动作类型
			// The encoding must be set before getWriter is first called, or the writer would not
			// use UTF-8.
			response.setCharacterEncoding("UTF-8");
			String result = dispatch(action, request, response);
			// For action 7, dispatch returns the initial empty result and nothing is printed here.
			if (action != ACTION_7) {// 7-本地导出不需要回写数据
				response.getWriter().print(result);
			}
		} catch (Throwable e) {
			// Any Throwable ends here, including failures while writing. An error status is sent
			// when the response is not yet committed.
			e.printStackTrace();
			// sendError on a committed response throws IllegalStateException, so once output has
			// been flushed the client gets only what was already sent.
			if (!response.isCommitted()) {
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		}
	}
	/**
	 * <p>
     *  根据动作分发处理任务
	 * </p>
	 * @param action			请求中的动作标识
	 * @param request			HttpServletRequest对象
	 * @param response			HttpServletResponse对象
	 * @return		String	返回处理结果json字符串
	 */
	private String dispatch(int action, HttpServletRequest request, HttpServletResponse response) throws JSONException {
		// Stays empty for action 7, which has no result to return.
		String result = "";
		// A new service for each request keeps per-request state out of the shared servlet
		// instance.
		ShowFastReportService service = new ShowFastReportService();
		try {
			switch (action) {
				case ACTION_0:// 初始化转入报表配置地址并获取缓存数据
					// Debug state is kept in the session. What this action-0 request starts is
					// recorded and ended by a later action-3 request of the same session.
					startDebug(request);
					result = service.getReportConfig(request, response);
					recordPerformance(request, "获取报表配置文件、缓存数据请求完成");
					break;
				case ACTION_1:// 获取数据所占行数
					// The count is wrapped as a one-field object, e.g. 1200 rows gives
					// {"reportRowCount":1200}.
					long rowCount = service.getReportRowCount(request, response);
					JSONObject json = new JSONObject();
					json.put("reportRowCount", rowCount);
					result = json.toString();
					break;
				case ACTION_3:// 获取展现在此页面的结果集
					result = service.getData(request, response);
					recordPerformance(request, "获取数据请求完成");
					endPerformance(request);
					break;
				case ACTION_4:// 展开数据
					result = service.getUnfoldData(request, response);
					break;
				case ACTION_5:// 汇总数据
					result = service.getFoldData(request, response);
					break;
				case ACTION_6:// 清除数据
					result = service.clearCache(request, response);
					break;
				case ACTION_7:// 本地导出
					service.localExport(request, response);
					break;
				case ACTION_8:// 远程导出
					result = service.remoteExport(request, response);
					break;
				case ACTION_9:// appletPrint
					result = service.appletPrint(request, response);
					break;
				case ACTION_10:// 计算图表
					result = service.calcGraph(request, response);
					break;
				case ACTION_11:// 获取字段信息
					result = service.getFieldInfo(request, response);
					break;
				case ACTION_12:// 获取配置信息
					result = service.getConfigInfo(request, response);
					break;
				case ACTION_13:// 保存字段信息
					result = service.setFieldInfo(request, response);
					break;
				case ACTION_14:// 获取排序信息
					result = service.getSortInfo(request, response);
					break;
				case ACTION_15:// 保存排序信息
					result = service.setSortInfo(request, response);
					break;
				case ACTION_16:// 获取基本信息
					result = service.getBasicInfo(request, response);
					break;
				case ACTION_17:// 保存基本信息
					result = service.setBasicInfo(request, response);
					break;
				case ACTION_18:// 获取打印布局信息
					result = service.getPrintInfo(request, response);
					break;
				case ACTION_19:// 保存打印布局信息
					result = service.setPrintInfo(request, response);
					break;
				case ACTION_20:// 获取过滤条件信息
					result = service.getFilterInfo(request, response);
					break;
				case ACTION_21:// 保存过滤条件信息
					result = service.setFilterInfo(request, response);
					break;
				case ACTION_22:// 获取样式
					// Unlike every other case, the style lookup uses nothing from the request.
					result = service.getStyle();
					break;
				case ACTION_23:// 更新数据集
					result = service.updataXML(request, response);
					break;
				case ACTION_24:// 取消列隐藏
					result = service.cancelColHide(request, response);
					break;
				case ACTION_25:// 隐藏列 
					result = service.setColHide(request, response);
					break;
				case ACTION_26:	//读取查询控件的初始化信息
					result = service.readCommonQueryInfo(request, response);
					break;
				case ACTION_27:	//保存查询定义信息
					result = service.saveCommonQueryInfo(request);
					break;
				case ACTION_28:	//读取单独字段详细信息
					result = service.readSingleFieldInfoDetail(request, response);
					break;
				case ACTION_29:	//保存单独字段详细信息
					result = service.saveSingleFieldInfoDetail(request, response);
					break;
				case ACTION_30:	//获取单独字段分组信息
					result = service.readSingleFieldInfoGroup(request, response);
					break;
				case ACTION_31:	//保存字段分组信息
					result = service.saveSingleFieldInfoGroup(request, response);
					break;
				case ACTION_32:	//获取分组信息
					result = service.getGroupFields(request, response);
					break;
				case ACTION_33:	//保存报表配置定义
					result = service.saveReportConfigDocument(request, response);
					break;
				case ACTION_34:	//保存查询条件
					result = service.saveQuerysToDoc(request);
					break;
				case ACTION_35:
					// This overload takes only the request, and no debug timing is started or
					// recorded, unlike action 0.
					result = service.getReportConfig(request);
					break;
				default:
					// Any action without a case, including 2 and negative numbers, ends here with
					// a message rather than an exception.
					result = CommonUtils.getRespMess(true, "无效的动作标识");
					break;
			}
		} catch (Throwable e) {
			e.printStackTrace();
			// A failure from any case, including JSONException from the debug helpers, is returned
			// as a normal body such as
			// {"state":500,"message":"java.lang.NullPointerException:null"}. The client must read
			// state from the JSON, because doPost prints it like any other result.
			JSONObject jo = new JSONObject();
			jo.put("state", 500);
			jo.put("message", e.getClass().getName() + ":" + e.getMessage());
			return jo.toString();
		}
		return result;
	}
	/**
	 * <p>
	 * 将封装的数据以流的方式写回前台
	 * </p>
	 *
	 * @param response
	 *            HttpServletResponse
	 * @param serialData
	 *            封装的数据
	 * @return void
	 * @throws IOException
	 */
	private void writeResponse(HttpServletResponse response, String serialData) throws IOException {
		PrintWriter out = response.getWriter();
		out.print(serialData);
		out.flush();
		out.close();
	}
	/**
	 * <p>
	 * Description :性能调试相关方法.
	 * </p>
	 * @param request
	 * @throws JSONException 
	 */
	private static final String DEBUG_INFO = ShowFastReportServlet.class.getName() + ".debugInfo";
	private static final String PERFORMANCE = ShowFastReportServlet.class.getName() + ".performance";
	/**
	 * The debug parameter is a JSON string. Without it, the session's debug state is left as it was.
	 */
	private void startDebug(HttpServletRequest request) throws JSONException{
		String debug = request.getParameter("debug");
		if(debug == null || "".equals(debug))return;
		// Malformed JSON makes parseDebug return null, and debugging is then skipped.
		JSONObject debugJSONObject = parseDebug(debug);
		if(debugJSONObject == null)return;
		if(debugJSONObject.has("debugSetting")){
			// optString yields "" for a missing key. getJSONObject throws when debugSetting is not
			// an object, and dispatch then turns that into the state-500 JSON.
			String needPerformance = debugJSONObject.getJSONObject("debugSetting").optString("outputPerformanceRecord");
			// Only the exact string "true" turns timing on, as in a debug parameter like
			// {"debugId":"d1","debugSetting":{"outputPerformanceRecord":"true"}}.
			if(!(needPerformance == null || "".equals(needPerformance)) && "true".equals(needPerformance)){
				// The first record marks the start point that later titled records are measured
				// from.
				GezPerformance performance = GezPerformance.performanceStart();
				performance.performanceRecord();
				// Both attributes are stored together here and nowhere else in this class, so a
				// non-empty DEBUG_INFO means a timer is also present.
				request.getSession().setAttribute(PERFORMANCE, performance);
				request.getSession().setAttribute(DEBUG_INFO, debug);
			}
		}
	}

	/**
	 * <p>
	 * Description :性能调试相关方法,记录一个性能节点.
	 * </p>
	 * @param request
	 * @param performanceRecordTitle
	 * @throws JSONException 
	 */
	private void recordPerformance(HttpServletRequest request,String performanceRecordTitle) throws JSONException {
		// getSession(false) keeps a request without a session from creating one just to check for
		// debugging.
		HttpSession session = request.getSession(false);
		String debugInfo = session == null ? null : (String) session.getAttribute(DEBUG_INFO);
		// Without debug state this is a no-op. After endPerformance has removed DEBUG_INFO, later
		// calls also do nothing until an action-0 request with debug starts timing again.
		if(debugInfo == null|| "".equals(debugInfo))return;
		((GezPerformance) session.getAttribute(PERFORMANCE)).performanceRecord(performanceRecordTitle);
	}
	/**
	 * <p>
	 * Description :性能调试相关方法,结束操作，输出性能统计信息.
	 * </p>
	 * @param request
	 * @throws IOException
	 * @throws JSONException 
	 */
	private void endPerformance(HttpServletRequest request)
			throws IOException, JSONException {
		// Same guard as recordPerformance: without a session or a debug marker, nothing is output.
		HttpSession session = request.getSession(false);
		String debugInfo = session == null ? null : (String) session.getAttribute(DEBUG_INFO);
		if (debugInfo == null || "".equals(debugInfo))
			return;
		// The stored string parsed in startDebug, so it parses again here. getString throws when
		// it lacks debugId, and dispatch then returns the error JSON in place of the page data.
		JSONObject debugJSONObject = parseDebug(debugInfo);
		// Removing the marker first ends this debug run even if writing the output fails. The
		// performance object stays in the session until a new run replaces it.
		session.removeAttribute(DEBUG_INFO);
		// performanceEnd supplies the summary text, and the line ends with CRLF before it is
		// written under the debug id.
		GezDebugUtils.outputDebugText(debugJSONObject.getString("debugId"),
				"调试信息", "性能调试信息：" + ((GezPerformance) session.getAttribute(PERFORMANCE)).performanceEnd() + "\r\n");
	}
	/**
	 * Returns null for null, empty or malformed input, so callers test for null instead of
	 * catching JSONException.
	 */
	private JSONObject parseDebug(String debugStr) {
		JSONObject debugObj = null;
		if(debugStr == null || "".equals(debugStr))return debugObj;
		try {
			debugObj = new JSONObject(debugStr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return debugObj;
	}
}
