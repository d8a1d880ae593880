/*
 * Builds the HTML for a cached report, taking most display options from the HTTP request held by
 * the instance. Each overload chain fills in one more argument and then calls the next one.
 * Missing values come from the request, where reportName is Base64 decoded, or from a scale of -1,
 * which means the request value is used. Normal reports are paged through ReportEngine, with an
 * optional listener named in the request, and are rendered by HtmlReport. Input reports are
 * fetched from the cluster member that owns the cache id, or else built locally. Local input
 * reports have their auto-calc expressions rewritten, are rendered by HtmlReport5 or HtmlReport,
 * and get the Excel function scripts appended.
 */
package com.ixrotor.view;

import com.runqian.report4.cache.CacheManager;
import com.runqian.report4.cache.Cluster;
import com.runqian.report4.cache.Message;
import com.runqian.report4.cache.ReportCache;
import com.runqian.report4.cache.Utils;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.INormalCell;
import com.runqian.report4.usermodel.IReport;
import com.runqian.report4.usermodel.input.InputProperty;
import com.runqian.report4.view.html.HtmlReport;
import com.runqian.report4.view.html.HtmlReport5;
import com.ixrotor.common.util.Base64Util;
import com.ixrotor.excel.func.ExcelFunc;
import com.ixrotor.excel.func.ExcelFuncUtils;
import com.ixrotor.showReport.utils.PerformanceTestUtil;
import com.ixrotor.utils.NumberUtils;
import com.ixrotor.view.cache.ViewReportCacheManager;
import com.ixrotor.view.listener.LinkForSecListener;
import com.ixrotor.view.listener.ViewReportListener;

import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * 对{@link ReportEngine}进行封装，作快速生成html使用
 */
public class HTMLGenerator {
	
	private HttpServletRequest request;
	private String contextPath = null;
	/**
	 * Read from the "key" request parameter at construction and passed to each locally built
	 * renderer via setKey.
	 */
	private String key = null;
	
	/**
	 * 构造函数
	 * 
	 * @param request Servlet参数request对象
	 * @param contextPath Servlet参数context对象
	 */
	public HTMLGenerator(HttpServletRequest request, String contextPath){
		this.request = request;
		this.contextPath = contextPath;
		this.key = request.getParameter("key");
	}
	
	/**
	 * 构造函数
	 * 
	 * @param request Servlet参数request对象
	 */
	public HTMLGenerator(HttpServletRequest request){
		this.request = request;
		// Here the context path comes from the request itself rather than from the caller.
		this.contextPath = request.getContextPath();
		this.key = request.getParameter("key");
	}

	
	/**
	 * 获取普通报表html代码字符串
	 * 
	 * @return 普通报表html代码字符串
	 * @throws Exception
	 */
	public String getNormalReportHTML() throws Exception {
		String cacheId = request.getParameter("cacheId");
		return this.getNormalReportHTML(cacheId);

	}
	
	/**
	 * 获取普通报表html代码字符串。
	 * 
	 * @param cacheId 缓存ID
	 * @return 普通报表html代码字符串
	 * @throws Exception
	 */
	public String getNormalReportHTML(String cacheId) throws Exception {
		String reportName = Base64Util.Base64Decode(request
				.getParameter("reportName"));
		return this.getNormalReportHTML(cacheId, reportName);
	}
	/**
	 * 获取普通报表html代码字符串，但不用request中的参数值。多用于私有报表下。
	 * 
	 * @param cacheId 缓存ID
	 * @param reportName 报表名
	 * @return 普通报表html代码字符串
	 * @throws Exception
	 */
	public String getNormalReportHTML(String cacheId, String reportName) throws Exception {
		return this.getNormalReportHTML(cacheId, reportName, -1f);
	}
	/**
	 * 获取普通报表html代码字符串，但不用request中的参数值
	 * 
	 * @param cacheId 缓存ID
	 * @param reportName 报表名
	 * @param scale html代码输出的缩放比例。如果参数不大于0，则使用request中scale参数值，默认为1（即100%）
	 * @return 普通报表html代码字符串
	 * @throws Exception
	 */
	public String getNormalReportHTML(String cacheId, String reportName, float scale
			) throws InstantiationException, IllegalAccessException,
					ClassNotFoundException, Exception {
		
		String version = request.getParameter("version");
		// page defaults to 0 and needPage to true when the parameters are absent.
		int page = NumberUtils.parseInt(request.getParameter("page"), 0);
		boolean needPage = ViewReportUtils.toBooleanValue(request.getParameter("needPage"), true);
		String name = request.getParameter("name");
		// A scale of 0 or less falls back to the request's scale parameter, and then to 1.
		if(scale<=0) {
			scale = NumberUtils.parseFloat(request.getParameter("scale"), 1F);
		}
		boolean needScroll = Boolean.valueOf(request.getParameter("needScroll"));
		// A missing size becomes the string "-1", which the scroll block below replaces with 1024
		// wide by 100 high.
		String scrollWidth = NumberUtils.parseInt(request.getParameter("scrollWidth"), -1) + "";
		String scrollHeight =NumberUtils.parseInt(request.getParameter("scrollHeight"), -1) + "";
		String scrollBorder = request.getParameter("scrollBorder");
		
		String height = request.getParameter("height");
		String width = request.getParameter("width");
		
		boolean needLinkStyle = Boolean.valueOf(request.getParameter("needLinkStyle"));
		
		ViewReportListener listener = null;
		String vrListener = request.getParameter("vrListener");
		
		if (vrListener != null && !"".equals(vrListener)) {  //有后台监听器,建立监听器实例
			// The named class is loaded with this class's loader without being initialised. It
			// must subclass ViewReportListener, or asSubclass throws ClassCastException, and it
			// needs an accessible no-argument constructor; failures reach the caller.
			listener = Class.forName(vrListener, false, HTMLGenerator.class.getClassLoader())
					.asSubclass(ViewReportListener.class).newInstance();
		}
					
		ReportEngine eng = new ReportEngine(reportName, cacheId);
		
		try {
			// A missing or non-numeric height throws before setWidth runs, so width is applied
			// only when height also parses.
			eng.setHeight(Float.parseFloat(height));
			eng.setWidth(Float.parseFloat(width));
		} catch (Exception ex) {
			// do nothing
		}
		
		String vrCacheId = request.getParameter("vrCacheId");
		Context ctx = eng.getContext();
		// If the engine has no context, the report is loaded and its context is looked up under
		// vrCacheId; if that also fails, the request is rejected as expired.
		if(ctx==null){
			IReport ir = ReportEngine.getReport(null, reportName, cacheId, request);
			ctx = ViewReportCacheManager.getVRCacheContext(vrCacheId, ir);
		}
		if(ctx==null){
			throw new Exception("缓存已失效，请刷新页面！");
		}
		
		String pfID = (String) ctx.getParamValue("pfID");
		
		PerformanceTestUtil pft = PerformanceTestUtil.getInstance();
		pft.testStop(pfID);
		IReport report = null;
		// With paging off, page 0 is rendered whatever the page parameter says.
		if(!needPage){//不需要分页
			report = eng.getPage(listener,0,request);//默认取第0页
		} else {
			report = eng.getPage(listener,page,request);//取指定页
		}
		HtmlReport htmlRpt = new HtmlReport(report, name, contextPath, request, false);
		htmlRpt.setLinkUrlListener(new LinkForSecListener());
		htmlRpt.setScale(scale);
		// The requested border is cleared again below when scrolling is on.
		htmlRpt.setBorder(scrollBorder);
		htmlRpt.setNeedLinkStyle(needLinkStyle);
		if (needScroll) {
			htmlRpt.setNeedScroll();
			try {
				if(scrollWidth.equals("-1")) scrollWidth="1024";
				if(scrollHeight.equals("-1")) scrollHeight="100";
				htmlRpt.setSize(scrollWidth,scrollHeight);
			} catch (Exception exc) {
			}
			htmlRpt.setBorder(null);
		}
		htmlRpt.setKey(key);
		pft.testStop(pfID);
		pft.testLog(pfID, "生成报表html对象)");
		return htmlRpt.generateHtml();
	}
	
	/**
	 * 获取填报报表html代码字符串
	 * 
	 * @return 填报报表html代码字符串
	 * @throws Exception
	 */
	public String getInputReportHTML() throws Exception {
		
		String reportName = Base64Util.Base64Decode(request.getParameter("reportName"));
		String cacheId = request.getParameter("cacheId");
		return this.getInputReportHTML(reportName, cacheId);

	}
	
	/**
	 * 获取填报报表html代码字符串，但不用request中的参数值。多用于私有报表下。
	 * 
	 * @param cacheId 缓存ID
	 * @param reportName 报表名
	 * @return 填报报表html代码字符串
	 * @throws Exception 
	 */
	public String getInputReportHTML(String reportName, String cacheId) throws Exception{
		return getInputReportHTML(reportName, cacheId, -1f);
	}
	
	/**
	 * 获取填报报表html代码字符串，但不用request中的参数值。多用于私有报表下。
	 * 
	 * @param cacheId 缓存ID
	 * @param reportName 报表名
	 * @param scale html代码输出的缩放比例。如果参数不大于0，则使用request中scale参数值，默认为1（即100%）
	 * @return 填报报表html代码字符串
	 * @throws Exception 
	 */
	public String getInputReportHTML(String reportName, String cacheId, float scale) throws Exception{
		String version = request.getParameter("version");
		String name = request.getParameter("name");
		boolean needScroll = Boolean.valueOf(request.getParameter("needScroll")).booleanValue();
		// Unlike the normal path, these stay raw strings, so only a missing parameter or a literal
		// "-1" triggers the 1024 by 100 defaults.
		String scrollWidth = request.getParameter("scrollWidth") == null ? "-1" : request.getParameter("scrollWidth");
		String scrollHeight =request.getParameter("scrollHeight") == null ? "-1" : request.getParameter("scrollHeight");
		boolean selectText = Boolean.valueOf(request.getParameter("selectText")).booleanValue();	//支持填报文本值复制、剪切、粘贴
		boolean needLinkStyle = Boolean.valueOf(request.getParameter("needLinkStyle")).booleanValue();
		//是否自动隐藏编辑框,版本5.0才有
		String autoHideEditor = request.getParameter("autoHideEditor");
		if(scale<=0) {
			scale = NumberUtils.parseFloat(request.getParameter("scale"), 1F);
		}
		
		String html = null;
		CacheManager cacheMgr = CacheManager.getInstance();
		Cluster cluster = cacheMgr.getCluster();
		// With a cluster, the member named by the cache id prefix renders the HTML. The message
		// carries only reportName, cacheId, name and contextPath, so scroll, scale, version and
		// key options are not sent; a null reply means the cache expired.
		if(cluster != null){
			String memberName = Utils.getIDPrefix(cacheId);
			Message askMsg = new MsgGetInputHTML(reportName, cacheId, name, contextPath);
			Message resultMsg = cluster.askFor(memberName,askMsg);
			html = (String)resultMsg.getReturnValue();
			if(html == null){
				throw new Exception("缓存已失效，请刷新页面！");
			}
		}else{
			String vrCacheId = request.getParameter("vrCacheId");
			
			ReportCache cache = cacheMgr.getReportCache(reportName, cacheId);
			IReport rpt = cache.getReport(false);
			
			Context ctx = cache.getContext();
			if(ctx==null){
				ctx = ViewReportCacheManager.getVRCacheContext(vrCacheId, rpt);
			}
			if(ctx==null){
				throw new Exception("缓存已失效，请刷新页面！");
			}
			String pfID = (String) ctx.getParamValue("pfID");
			PerformanceTestUtil pft = PerformanceTestUtil.getInstance();
			pft.testStop(pfID);
			
			// 支持excel函数，需要修改编辑公式
			// 需要修改rpt
			IReport rd = rpt;
			boolean flag = false;
			// Scans every writable cell whose edit style exceeds 20 and whose auto-calc expression
			// contains thisCellValueTemp after position 0. rd is the same reference as rpt, so the
			// rewrite changes the report rendered below.
			for (int row = 1; row <= rd.getRowCount(); row++) {
				for (short col = 1; col <= rd.getColCount(); col++) {
					INormalCell inc = rd.getCell(row, col);
					if (inc != null) {
						InputProperty ip = inc.getInputProperty();// 在单元格上设置
						if (ip != null) {
							byte editType = ip.getEditStyle(); // 获取单元格的编辑类型
							if (editType > 20 && ip.isWritable()) {

								String ac = ip.getAutoCalc();
								if (ac != null
										&& ac.indexOf("thisCellValueTemp") > 0) {
									flag = true;
									// 简单处理，仅支持单字母列号
									char c = (char) ('A');
									// 可以直接获取对应字母
									c = (char) ('A' + col - 1);
									// Replaces the literal "$thisCellValueTemp" with the quoted
									// cell address: column 3, row 5 gives 'C5'. An occurrence
									// without the leading $ marks the flag but is left as it is.
									ac = ac.replaceAll("\\$thisCellValueTemp",
											"'" + c + row + "'");
									ip.setAutoCalc(ac);
									inc.setInputProperty(ip);
									rd.setCell(row, col, inc);
								}
							}
						}
					}

				}
			}
			if (flag) {
				rpt = rd;
			}
			
			if(version!=null&&version.equals("5.0")){
				// A missing autoHideEditor becomes "true", "yes" becomes "true", and any other
				// value becomes "false".
				autoHideEditor = (autoHideEditor==null?"true":("yes".equals(autoHideEditor)+""));
				HtmlReport5 hr = new HtmlReport5(rpt,name,contextPath,request,true, autoHideEditor);//true表示支持填报资源

				hr.setLinkUrlListener(new LinkForSecListener());
				hr.setNeedLinkStyle(needLinkStyle);
				hr.setSelectText(selectText);
				hr.setScale(scale);
				hr.setContext(ctx);
				hr.setTableLayout("fixed");
				
				
				
				if (needScroll) {
					hr.setNeedScroll();
					try {
						if(scrollWidth.equals("-1")) scrollWidth="1024";
						if(scrollHeight.equals("-1")) scrollHeight="100";
						hr.setSize(scrollWidth,scrollHeight);
					} catch (Exception exc) {
					}
					hr.setBorder(null);
				}
				hr.setGenerateCellId(true);	//多人填报功能要求必须生成单元格ID
				hr.setKey(this.key);
				html = hr.generateHtml();
			}else{
				
				HtmlReport hr = new HtmlReport(rpt,name,contextPath,request,true);//true表示支持填报资源

				hr.setLinkUrlListener(new LinkForSecListener());
				hr.setNeedLinkStyle(needLinkStyle);
				hr.setSelectText(selectText);
				hr.setScale(scale);
				hr.setContext(ctx);
				hr.setTableLayout("fixed");
				
				
				
				if (needScroll) {
					hr.setNeedScroll();
					try {
						if(scrollWidth.equals("-1")) scrollWidth="1024";
						if(scrollHeight.equals("-1")) scrollHeight="100";
						hr.setSize(scrollWidth,scrollHeight);
					} catch (Exception exc) {
					}
					hr.setBorder(null);
				}
				hr.setGenerateCellId(true);	//多人填报功能要求必须生成单元格ID
				hr.setKey(this.key);
				html = hr.generateHtml();
			}
			// Appends one script element with each configured Excel function's JavaScript, in map
			// iteration order; if that fails, the HTML is returned without the script.
			Map<String, ExcelFunc> map = ExcelFuncUtils.getFuncConfigMap();
			try {
				StringBuffer sb = new StringBuffer();
				sb.append("<script language=javascript>");
				Iterator<String> keys = map.keySet().iterator();
				while(keys.hasNext()){
					String key = keys.next();
					ExcelFunc ef =  map.get(key);
					sb.append(ef.getJs());
				}
				sb.append("</script>");
				html = html + sb.toString();
			} catch (Exception e) {
			}
	
			pft.testStop(pfID);
			pft.testLog(pfID,"生成报表html对象)");
		}
		return html;
	}
	
	
}
