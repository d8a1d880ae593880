package com.ixrotor.show.servlet.pivot;

import com.fendavik.tools.util.GezDebugUtils;
import com.fendavik.tools.util.GezPerformance;
import com.ixrotor.common.log.Logger;
import com.ixrotor.common.servlet.AbstractGezServlet;
import com.ixrotor.schedule.utils.PathUtils;
import com.ixrotor.show.config.ShowConfig;
import com.ixrotor.show.service.pivot.ShowPivotReportService;
import com.ixrotor.show.utils.CommonUtils;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 透视表集成应用程序
 */
public class ShowPivotReportServlet extends AbstractGezServlet {
	
	/**
	 * 模块化名称
	 */
	public static final String MODULE = "SHOWFP";

	public static final int ACTION_REPORT_CONFIG = 0;// 初始页面后请求报表配置文件地址和缓存数据
	private static final int ACTION_1 = 1;// 获取数据大小
	private static final int ACTION_2 = 2;// 获取数据
	private static final int ACTION_3 = 3;// 获取展示数据
	private static final int ACTION_4 = 4;// 获取展示数据
	private static final int ACTION_5 = 5;// 执行行/列展开收缩操作
	private static final int ACTION_6 = 6;// 执行行/列分页操作
	private static final int ACTION_7 = 7;// 清除缓存数据操作
	private static final int ACTION_8 = 8;// 本地导出数据操作
	private static final int ACTION_9 = 9;//远程导出
	private static final int ACTION_10 = 10;//appletPrint
	private static final int ACTION_11 = 11;//计算图表
	private static final int ACTION_12 = 12;//联查联动下钻
	/**
	 * 初始化
	 */
	@Override
	public void init() throws ServletException {
		super.init();
		Logger.info("ShowPivotReportServlet 初始化...");
		String configFile = getInitParameter("configFile");
		if (configFile == null || "".equals(configFile)) {
			configFile = "/mis2/vrsr/config/showConfig.xml";
		}
		configFile = PathUtils.getGezRealPath(getServletContext(), configFile);
		ShowConfig.init(configFile);
		Logger.info("ShowPivotReportServlet 初始化完成!");
	}
	/**
	 * GET请求处理，直接转入POST处理
	 */
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doPost(request, response);
	}
	/**
	 * POST请求处理
	 */
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
			// A missing or non-numeric action throws here, and the client gets an empty body.
			int action = Integer.parseInt(request.getParameter("action"));// 动作类型
			// This must run before getWriter is first called, because the charset is fixed once
			// the writer exists.
			response.setCharacterEncoding("UTF-8");
			String result = dispatch(action, request, response);
			// Action 8 writes through the response it is given. Its empty result is not printed,
			// but an error JSON from dispatch is.
			if (action != ACTION_8 || !"".equals(result)) {// 8-本地导出不需要回写数据
				response.getWriter().print(result);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * 根据动作分发处理任务
	 * 
	 * @param action
	 *            请求中的动作标识
	 * @param request
	 *            HttpServletRequest对象
	 * @param response
	 *            HttpServletResponse对象
	 * @return String 返回处理结果json字符串
	 */
	private String dispatch(int action, HttpServletRequest request, HttpServletResponse response) throws JSONException {
		String result = "";
		ShowPivotReportService service = new ShowPivotReportService();
		try {
			// Actions 2 and 3 have no case and get the invalid-action message from the default
			// branch.
			switch (action) {
				case ACTION_REPORT_CONFIG:
					// The debug state is kept in the session. Action 0 starts timing, and a later
					// action 4 of the same session records and ends it.
					startDebug(request);
					result = service.getReportConfig(request, response);
					recordPerformance(request, "获取报表配置文件、缓存数据请求完成");
					break;
				case ACTION_1:// 获取报表的大小
					result = service.getReportSize(request, response);
					break;
				case ACTION_4:// 执行根据参数计算数据，并缓存数据
					result = service.getData(request, response);
					recordPerformance(request, "获取数据请求完成");
					endPerformance(request);
					break;
				case ACTION_5:// 执行行/列展开收缩操作
					result = service.processExpaCommand(request, response);
					break;
				case ACTION_6:// 重新分页和导航
					result = service.processCollCommand(request, response);
					break;
				case ACTION_7:// 清除缓存数据
					result = service.clearCache(request, response);
					break;
				case ACTION_8:// 本地导出
					service.localExport(request, response);
					break;
				case ACTION_9:// 远程导出
					result = service.remoteExport(request, response);
					break;
				case ACTION_10:// appletPrint
					result = service.appletPrint(request, response);
					break;
				case ACTION_11:// 计算图表
					result = service.calcGraph(request, response);
					break;
				case ACTION_12:// 计算联查联动下钻
					result = service.createDrillReport(request, response);
					break;
				default:
					result = CommonUtils.getRespMess(true, "无效的动作标记");
					break;
			}
		} catch (Throwable e) {
			e.printStackTrace();
			JSONObject jo = new JSONObject();
			jo.put("state", 500);
			// Only the message is sent, without the exception class. A null message is sent as the
			// literal text "null".
			jo.put("message", e.getMessage() == null ? "null" : e.getMessage());
			return jo.toString();
		}
		return result;
	}
	
	/**
	 * <p>
	 * Description :性能调试相关方法.
	 * </p>
	 * @param request
	 * @throws JSONException 
	 */
	private static final String DEBUG_INFO = ShowPivotReportServlet.class.getName() + ".debugInfo";
	private static final String PERFORMANCE = ShowPivotReportServlet.class.getName() + ".performance";
	/**
	 * Without a debug parameter, the session's earlier debug state stays as it was.
	 */
	private void startDebug(HttpServletRequest request) throws JSONException{
		String debug = request.getParameter("debug");
		if(debug == null || "".equals(debug))return;
		// Malformed JSON yields null here, and debugging is then skipped.
		JSONObject debugJSONObject = parseDebug(debug);
		if(debugJSONObject == null)return;
		request.getSession().setAttribute(DEBUG_INFO, debug);
		if(debugJSONObject.has("debugSetting")){
			String needPerformance = debugJSONObject.getJSONObject("debugSetting").optString("outputPerformanceRecord");
			// Timing starts only when outputPerformanceRecord is exactly "true".
			if(!(needPerformance == null || "".equals(needPerformance)) && "true".equals(needPerformance)){
				GezPerformance performance = GezPerformance.performanceStart();
				performance.performanceRecord();
				request.getSession().setAttribute(PERFORMANCE, performance);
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
		HttpSession session = request.getSession(false);
		String debugInfo = session == null ? null : (String) session.getAttribute(DEBUG_INFO);
		GezPerformance performance = session == null ? null : (GezPerformance) session.getAttribute(PERFORMANCE);
		if(debugInfo == null|| "".equals(debugInfo) || performance == null)return;
		// Performance is checked as well, since it starts only when the debug setting asks for it.
		performance.performanceRecord(performanceRecordTitle);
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
		HttpSession session = request.getSession(false);
		String debugInfo = session == null ? null : (String) session.getAttribute(DEBUG_INFO);
		GezPerformance performance = session == null ? null : (GezPerformance) session.getAttribute(PERFORMANCE);
		if (debugInfo == null || "".equals(debugInfo) || performance == null)
			return;
		// The text is parsed before clearing, and it must contain debugId or getString throws.
		JSONObject debugJSONObject = parseDebug(debugInfo);
		session.removeAttribute(DEBUG_INFO);
		GezDebugUtils.outputDebugText(debugJSONObject.getString("debugId"),
				"调试信息", "性能调试信息：" + performance.performanceEnd() + "\r\n");
	}
	/**
	 * This returns null for null, empty or unparsable input. Parse errors are only printed.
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
