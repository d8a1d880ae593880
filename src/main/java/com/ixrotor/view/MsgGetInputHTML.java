/*
 * Renders an already computed, cached report, found by report name and cache id, as HTML when
 * process runs, and hands the HTML back through getReturnValue, so process must be called first.
 * Any failure is printed, and the return value is then left unset; it starts as null.
 */
package com.ixrotor.view;

import com.runqian.report4.cache.CacheManager;
import com.runqian.report4.cache.Message;
import com.runqian.report4.cache.ReportCache;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.IReport;
import com.runqian.report4.view.html.HtmlReport;

public class MsgGetInputHTML implements Message{
	private static final long serialVersionUID = 1L;
	private String reportName;
	private String cacheId;
	private String htmlId;
	private String appRoot;
	private String returnValue=null;
	
	public MsgGetInputHTML(String reportName,String cacheId,String htmlId,String appRoot){
		this.reportName=reportName;
		this.cacheId=cacheId;
		this.htmlId=htmlId;
		this.appRoot=appRoot;
	}
	
	public void process() {
		CacheManager cm=CacheManager.getInstance();
		ReportCache cache = cm.getReportCache(reportName, cacheId);
		try {
			IReport rpt=cache.getReport(false);
			Context ctx=cache.getContext();
			// A null context means the cache no longer holds its calculation state; the catch
			// below only prints the exception, so the caller sees no HTML.
			if(ctx==null) throw new Exception("缓存已失效，请刷新页面！");
			HtmlReport hr=new HtmlReport(rpt,htmlId,appRoot,null,true);
			hr.setContext(ctx);
			returnValue=hr.generateHtml();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public Object getReturnValue() {
		return returnValue;
	}

}
