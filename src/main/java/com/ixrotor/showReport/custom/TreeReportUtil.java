/*
 * Builds a run-talent report for an HTTP request and returns pieces of its HTML as a JSON string.
 * getReportCode runs buildReportHtml, then toJsonResult. buildReportHtml recaches the report
 * definition, fills a context with static params and macros, then request parameters, then the
 * reportParams/paramName lists, and renders it with HtmlReport. It then swaps the raq name in the
 * markup for a random name. toJsonResult slices the markup by string search into the style block,
 * the body of the report table and the rows of the last table.
 */
package com.ixrotor.showReport.custom;

import com.runqian.report4.cache.CacheManager;
import com.runqian.report4.cache.ReportCache;
import com.runqian.report4.cache.ReportEntry;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.IReport;
import com.runqian.report4.usermodel.MacroMetaData;
import com.runqian.report4.usermodel.Param;
import com.runqian.report4.usermodel.ParamMetaData;
import com.runqian.report4.usermodel.Types;
import com.runqian.report4.view.html.HtmlReport;
import com.ixrotor.common.util.Base64Util;
import com.ixrotor.showReport.IShowReport;
import com.ixrotor.showReport.domain.Report;
import com.ixrotor.showReport.domain.ShowReport;
import com.ixrotor.showReport.utils.ShowReportUtils;
import com.ixrotor.view.ContextHelper;

import java.util.Enumeration;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class TreeReportUtil {

	/**
	 * 生成报表并以JSON形式返回
	 * @param req
	 * @return String
	 */
	public String getReportCode(HttpServletRequest req) {
		// Stays null if anything is thrown while building or converting, so callers get null
		// rather than JSON.
		String code = null;
		try {
			code = buildReportHtml(req);
			code = toJsonResult(code);
		}catch (Throwable e) {
			e.printStackTrace();
		}
		return code;
	}
	
	private String buildReportHtml(HttpServletRequest req) throws Throwable{
		Base64Util base64 = new Base64Util();
	    String raq = req.getParameter("raq");
	    if(raq == null) raq = "report1";
		String type = req.getParameter("type");
		IShowReport iShowReport = ShowReportUtils.newIShowReport(req);
		ShowReport sr = iShowReport.createShowReport(req);
		Report r = sr.getReport();
		CacheManager cm=CacheManager.getInstance();
		// Any cached entry under the bean name is dropped and the definition is cached anew, so
		// each request renders from the definition currently held by the Report object.
		ReportEntry entry = cm.getRemoteReportEntry(sr.getBeanName());		
		if(entry!=null){  
		cm.deleteReportEntry(sr.getBeanName());   //删除已有缓存
		}
		entry=cm.cacheReportDefine(sr.getBeanName(),(IReport)r.getReportDefine());				//重新缓存报表定义
		Context newCtx = applyStatic(r.getContext(),((IReport)r.getReportDefine()).getStaticParamMetaData(),((IReport)r.getReportDefine()).getStaticMacroMetaData());
		ParamMetaData pmd = ((IReport)r.getReportDefine()).getStaticParamMetaData();
		// Request parameters are applied before setReportParams, so a value given in reportParams
		// or paramName/paramValue overwrites a plain request parameter with the same name.
		Enumeration params = req.getParameterNames();
		//直接获取页面传递的页面参数
		setRequestParams(pmd,params,newCtx,base64,req);
		//获取页面的单独的报表参数设置
		setReportParams(pmd,newCtx,base64,req);
		ReportCache cache =entry.getReportCache(newCtx, 0L);
		IReport rpt=cache.getReport(false);
		String html="";
		// An input value of 1 selects the four-argument HtmlReport constructor with a trailing
		// true; any other value uses the three-argument form.
		if(rpt.getInput()==1){
			html=renderReport(rpt,raq,type,req);
		}else{
			html=renderReportPlain(rpt,raq,type,req);
		}
		return html;
	}

	private ServletRequest nullRequest(){
		return null;		
	}
	
	private String renderReport(IReport rpt, String raq, String type,HttpServletRequest req) throws Exception {
		String html="";
		// Both branches render and rename the same way; type "left" only adds setNeedScroll.
		if("left".equals(type)){
			HtmlReport hr=new HtmlReport(rpt,raq,"",req,true);	
			hr.setNeedScroll();
			html=hr.generateHtml();	
			
			html=replaceReportName(html,raq,req);
		}else{
			HtmlReport hr=new HtmlReport(rpt,raq,"",req,true);			
			html = hr.generateHtml();
			html = replaceReportName(html,raq,req);		
		}
		
		return html;
	}
	
	private String renderReportPlain(IReport rpt, String raq, String type,HttpServletRequest req) throws Exception {
		String html="";
		if("left".equals(type)){
			HtmlReport hr=new HtmlReport(rpt,raq,"",req);	
			hr.setNeedScroll();
			html=hr.generateHtml();	
			
			html=replaceReportName(html,raq,req);
		}else{
			HtmlReport hr=new HtmlReport(rpt,raq,"",req);			
			html = hr.generateHtml();
			html = replaceReportName(html,raq,req);	
		}
		
		return html;
	}
	
	private String replaceReportName(String html,String raqPath,HttpServletRequest req){
		String reportName=randomReportName(req);
		// Every occurrence of the raq text is replaced, including inside longer strings; for
		// example, raq "report1" turns "report1_x" into "report_123_x".
		html=html.replace(raqPath, reportName);
		return html;
	}

	//从页面赋值参数，与上面的不冲突
	private void setReportParams(ParamMetaData pmd,
			Context ctx, Base64Util base64, HttpServletRequest req) throws Exception {
		String reportParams = req.getParameter("reportParams");
		if(reportParams != null && !"".equals(reportParams)){
			// For example, "a=1;b=2" sets a to "1" and b to "2". A piece without "=" leaves the
			// name empty, which is looked up and normally skipped. A piece like "a=1=2" keeps only
			// "1".
			String[] args = reportParams.split(";");
			for(int i=0;i<args.length;i++){
				String paramName = "";
				String paramValue = "";
				
				if(args[i].split("=").length>1){
					paramName = args[i].split("=")[0];
					paramValue = args[i].split("=")[1];
				}
				Param pm = pmd.getParam(paramName);
				if (pm == null) {
					continue;
				}
				ctx.setParamValue(paramName, Types.getProperData(pm.getDataType(),
						paramValue));
			}
	
		}
		// Appending "" turns an absent parameter into the text "null", so the empty check only
		// skips a value sent explicitly as empty.
		String addParamName = req.getParameter("paramName")+"";
		String addParamValue = req.getParameter("paramValue")+"";
		if(!"".equals(addParamName)){
			String[] addParamNameArr= addParamName.split(";");
			// Names and values are paired by position after splitting both on ";".
			String[] addParamValueArr= addParamValue.split(";");
			for(int i=0;i<addParamNameArr.length;i++){
				String paramName = addParamNameArr[i];
				String paramValue = addParamValueArr[i];
				Param pm = pmd.getParam(paramName);
				if (pm == null) {
					continue;
				}
				ctx.setParamValue(paramName, Types.getProperData(pm.getDataType(),
						paramValue));
			}
	
		}
	}
	
	private void setRequestParams(ParamMetaData pmd, Enumeration params,
			Context ctx, Base64Util base64, HttpServletRequest req) throws Exception {
		// Only request names that the report defines as parameters are copied. Each value is
		// converted with Types.getProperData to the declared data type.
		while (pmd != null && params.hasMoreElements()) {
			String paramName = (String) params.nextElement();
			Param pm = pmd.getParam(paramName);
			if (pm == null) {
				continue;
			}
			String paramValue = req.getParameter(paramName);
			ctx.setParamValue(paramName, Types.getProperData(pm.getDataType(),
					paramValue));
		}
	}

	private String randomReportName(HttpServletRequest req) {
		Random random = new Random();
		int ranNum = random.nextInt();
		// The negative result of nextInt is negated, for example -42 becomes 42, giving names like
		// "report_42".
		ranNum = ranNum<0?-ranNum:ranNum;//转正数
		return "report_"+ranNum;
	}
	
	private String toJsonResult(String html){
		JSONObject json=new JSONObject();
		try{

			String tempStr=extractTableBody(html,"table");
			int colNum=tempStr.indexOf("</colgroup>");
			// 11 is the length of "</colgroup>", so the kept text starts right after the column
			// group and holds the table's rows.
			if(colNum!=-1) tempStr=tempStr.substring(colNum+11,tempStr.length()).trim();
			
			//去掉无参的onmouseover事件
			Pattern p = Pattern.compile("onmouseover=\"\\w+[\\(][\\)]\"");
			Matcher m = p.matcher(tempStr);
			while (m.find()) {
				tempStr = m.replaceAll("");
			}
			
			json.put("style",extractTag(html,"style"));//获得样式
			json.put("leftContent",tempStr);
			// An exception here or above is caught below, so the JSON keeps the keys already put
			// but has no "result" key.
			json.put("trs",extractLastTableRows(html,""));															//获取最后一个表格中的所有行
			json.put("result","ok");
		}catch(Exception e){
			e.printStackTrace();
		}
		return json.toString();
	}

	private String extractTag(String str,String htmlTag) {
		String result="";
		// The tag name must be followed by whitespace, so "<style>" with no attributes does not
		// match. The start then stays 0, and the result runs from the beginning of the HTML up to
		// the first closing tag.
		String regxpForHtmlTag = "<\\s*"+htmlTag+"\\s+([^>]*)\\s*>";
		Pattern pattern = Pattern.compile(regxpForHtmlTag);
		Matcher matcher = pattern.matcher(str);
		boolean result1 = matcher.find();
		int tagStartNum=0;
		if(result1)
			tagStartNum=matcher.start();
		result=str.substring(tagStartNum,str.length());
		String endTag="</"+htmlTag+">";
		int endTagNum=result.indexOf(endTag);
		if(endTagNum!=-1)
			result=result.substring(0,endTagNum+endTag.length());
		return result;
	}

	private String extractTableBody(String str,String htmlTag) {
		String result="";
		String pareseStr=htmlTag+" report1";
		// Matches the literal text "table report1" followed by whitespace. The body starts after
		// the match's end, or at 0 if there is no match, and stops before the first "</table>".
		String regxpForHtmlTag = "<\\s*"+pareseStr+"\\s+([^>]*)\\s*>";
		Pattern pattern = Pattern.compile(regxpForHtmlTag);
		Matcher matcher = pattern.matcher(str);
		boolean result1 = matcher.find();
		int tagStartNum=0;
		if(result1)
			tagStartNum=matcher.end();
		result=str.substring(tagStartNum,str.length());
		String endTag="</"+htmlTag+">";
		int endTagNum=result.indexOf(endTag);
		if(endTagNum!=-1)
			result=result.substring(0,endTagNum);
		return result;
	}
	
	private String extractLastTableRows(String str, String rootTableId){
		// Uses the last "<table" in the HTML. The result runs from its first "<tr" to its last
		// "</tr>", and "</tr>" is added back because substring stops before that tag. If any
		// search misses, substring throws.
		int contentTableBeginIndex = str.lastIndexOf("<table");
		String temp = str.substring(contentTableBeginIndex);
		int contentTableEndIndex = temp.indexOf("</table>");
		String contentTable = temp.substring(0, contentTableEndIndex);
		int trBeginIndex = contentTable.indexOf("<tr");
		int trEndIndex = contentTable.lastIndexOf("</tr>");
		String result = contentTable.substring(trBeginIndex, trEndIndex) + "</tr>";
		return result;
	}

	//写入报表的静态参数和宏
	private static Context applyStatic(Context ctx,ParamMetaData pmd,MacroMetaData mmd) throws Exception{
		// Runs before request values are written, and returns the same context object it was
		// given.
		ContextHelper.putStaticParams(ctx,pmd,null);
		ContextHelper.putStaticMacros(ctx,mmd,null);
		return ctx;
	}

}
