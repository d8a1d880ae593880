/*
 * Answers requests whose action parameter is calc by calculating a report file and returning parts
 * of its HTML as JSON; any other action gets an empty body. buildHtml resolves the requested
 * report under the report main directory, refuses paths outside it, fills parameters from the
 * request, calculates, and renders through HtmlReport in input or plain mode. The report path is
 * then replaced in the HTML by a random name, and toJson cuts the result into style, left content
 * and row parts.
 */
package com.ixrotor.view;

import com.runqian.report4.model.ReportDefine;
import com.runqian.report4.model.engine.ExtCellSet;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.Engine;
import com.runqian.report4.usermodel.IReport;
import com.runqian.report4.usermodel.Param;
import com.runqian.report4.usermodel.ParamMetaData;
import com.runqian.report4.usermodel.Types;
import com.runqian.report4.util.ReportUtils;
import com.runqian.report4.view.html.HtmlReport;
import com.ixrotor.common.util.Base64Util;
import com.ixrotor.schedule.utils.PathUtils;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class TreeReportServlet extends HttpServlet {
	private static final long serialVersionUID = -3015836266239557412L;

	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {

			doPost(req, resp);
	
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		resp.setContentType("text/xml;charset=UTF-8");
		resp.setHeader("Cache-Control", "no-cache");
		// The encoding has to be set before the first getParameter call, or parameters are decoded
		// with the container default.
		req.setCharacterEncoding("UTF-8");
		String code = "";
		ExtCellSet ecs = ExtCellSet.get();
		ecs.getProjectName();
		ecs.getCustomerName();
		String act = req.getParameter("action");
		if("calc".equals(act)){
			code = calcHtml(req);
		}
		resp.getWriter().print(code);
	}
	
	private String calcHtml( HttpServletRequest req )  {
		String code = null;
		try {
			code = buildHtml(req);
			code = toJson(code);
		} catch (Throwable e) {
			e.printStackTrace();
			// Checked Throwables are wrapped so doPost can keep its ServletException and
			// IOException signature.
			throw new RuntimeException( e );
		}
		return code;
	}

	private String buildHtml( HttpServletRequest req ) throws Throwable {
		Base64Util base64 = new Base64Util();
		String raq = req.getParameter( "raq" );
		String type = req.getParameter( "type" );
		String mainDir = PathUtils.getGezRealPath( this.getServletContext(), Context.getMainDir() );
		raq = PathUtils.getGezRealPath( this.getServletContext(), Context.getMainDir() + "/" + raq );
		// Both paths are compared in canonical form, so a raq such as ../x.raq that leaves the
		// main directory is refused before anything is read.
		if( !isInsideDir( raq, mainDir ) ) {
			throw new IllegalArgumentException( "Invalid report path" );
		}
		ReportDefine define = (ReportDefine) ReportUtils.read( raq );
		Context ctx = new Context();
		ParamMetaData pmd = define.getStaticParamMetaData();
		Enumeration params = req.getParameterNames();
		// Request parameters are applied first and the reportParams string second; in both, names
		// unknown to the report's parameter metadata are ignored.
		applyRequestParams( pmd, params, ctx, base64, req );
		applyReportParams( pmd, ctx, base64, req );
		
		Engine eng = new Engine( define, ctx );
		IReport rpt = eng.calc();
		String html = "";
		// A non-zero input flag selects the HtmlReport constructor with the extra true argument.
		if( rpt.getInput() != 0 ) { // 填报
			html = buildInputHtml( rpt, raq, type, req );
		}
		else{ // 非填报
			html = buildReportHtml( rpt, raq, type, req );
		}
		return html;
	}
	
	private String buildInputHtml( IReport rpt, String raq, String type, HttpServletRequest req ) throws Exception {
		String html = "";
		// The left type differs only by calling setNeedScroll before generating.
		if( "left".equals( type ) ){
			HtmlReport hr = new HtmlReport( rpt, raq, "", req, true );
			hr.setNeedScroll();
			html = hr.generateHtml();
			html = replaceReportName( html, raq, req );
		}
		else{
			HtmlReport hr = new HtmlReport( rpt, raq, "", req, true );
			html = hr.generateHtml();
			html = replaceReportName( html, raq, req );
		}
		return html;
	}
	
	private String buildReportHtml( IReport rpt, String raq, String type, HttpServletRequest req ) throws Exception{
		String html = "";
		if( "left".equals( type ) ){
			HtmlReport hr = new HtmlReport( rpt, raq, "", req );
			hr.setNeedScroll();
			html = hr.generateHtml();
			html = replaceReportName( html, raq, req );
		}
		else{
			HtmlReport hr = new HtmlReport( rpt, raq, "", req );
			html = hr.generateHtml();
			html = replaceReportName( html, raq, req );
		}
		return html;
	}
	
	private static boolean isInsideDir( String path, String baseDir ) throws IOException {
		String base = new File( baseDir ).getCanonicalPath();
		String target = new File( path ).getCanonicalPath();
		// The separator is appended so that a sibling such as /data/reports2 does not pass as
		// inside /data/reports by prefix alone.
		String prefix = base.endsWith( File.separator ) ? base : base + File.separator;
		return target.equals( base ) || target.startsWith( prefix );
	}

	private String replaceReportName( String html, String raqPath, HttpServletRequest req ){
		String reportName = this.newReportName( req );
		// Every occurrence of the report path is replaced, and each call draws a fresh name.
		html = html.replace( raqPath, reportName );
		return html;
	}

	private void applyReportParams(ParamMetaData pmd, Context ctx, Base64Util base64, HttpServletRequest req) throws Exception {
		String reportParams = req.getParameter("reportParams");
		// The format is name=value pairs separated by semicolons, e.g. a=1;b=2. An entry such as
		// a= splits into one piece and keeps an empty name and value; only the first two pieces
		// are used, so d=x=y gives x. Values are converted to the parameter's declared data type.
		if(reportParams != null && !"".equals(reportParams)){
			String[] args = reportParams.split(";");
			for(int i=0; i<args.length; i++){
				String paramName = "";
				String paramValue = "";
				if(args[i].split("=").length>1){
					paramName = args[i].split("=")[0];
					paramValue = args[i].split("=")[1];
				}
				Param pm = pmd.getParam( paramName );
				if( pm != null ){
					ctx.setParamValue( paramName, Types.getProperData( pm.getDataType(), paramValue ));
				}
			}
		}
	}
	
	private void applyRequestParams( ParamMetaData pmd, Enumeration params, Context ctx, Base64Util base64, HttpServletRequest req ) throws Exception {
		// A null metadata object skips every parameter, and a multi-valued parameter contributes
		// only its first value through getParameter.
		while( pmd != null && params.hasMoreElements() ){
			String paramName = (String)params.nextElement();
			Param pm = pmd.getParam( paramName );
			if( pm == null ) continue;
			String paramValue = req.getParameter( paramName );
			ctx.setParamValue( paramName, Types.getProperData( pm.getDataType(), paramValue ));
		}
	}

	private String newReportName( HttpServletRequest req ){
		Random random = new Random();
		int ranNum = random.nextInt();
		// The sign is dropped from the random int, e.g. -42 gives report_42.
		ranNum = ranNum < 0 ? -ranNum : ranNum;
		return "report_" + ranNum;
	}

	private String toJson(String html){
        JSONObject json = new JSONObject();
        try{
        // leftContent is the inner text of the first table whose tag starts with table report1,
        // taken after its colgroup.
        String tempStr = extractTagContent( html, "table" );
        int colNum = tempStr.indexOf("</colgroup>");
        if(colNum!=-1){
        	tempStr = tempStr.substring(colNum+"</colgroup>".length() , tempStr.length()).trim();
        }
        //去掉单元格上的onmouseover事件
        Pattern p = Pattern.compile("onmouseover=\"\\w+[\\(][\\)]\"");
    	// Removes attributes of the form onmouseover="name()", where the name is a word and there
    	// are no arguments.
    	Matcher m = p.matcher(tempStr);
    	while(m.find()){
    		tempStr = m.replaceAll("");
    	}
        json.put("style", extractTag(html, "style"));
        json.put("leftContent", tempStr);
        json.put("trs", extractRows(html, ""));
        json.put("result", "ok");
        }catch (Exception e) {
			e.printStackTrace();
		}
        return json.toString();
    }

	/**
     * 获得从第一个htmlTag开始标签起到</htmlTag>结束标签为止（含标签本身）的字符串
     * @param str 需要处理的字符串String
     * @param htmlTag 要查询的html标签(如：style)
     * @return 包含开始与结束标签的字符串
     */
    private String extractTag(String str, String htmlTag){
        String result = "";
        // The pattern needs whitespace after the tag name, so a bare <style> does not match; with
        // no match the slice starts at position zero, and with no end tag it runs to the end of
        // the text.
        String regxpForHtmlTag = "<\\s*" + htmlTag + "\\s+([^>]*)\\s*>";
        Pattern pattern = Pattern.compile(regxpForHtmlTag);
        Matcher matcher = pattern.matcher(str);
        boolean result1 = matcher.find();
        int tagStartNum = 0;
		if(result1){
			tagStartNum = matcher.start();
		}
        result = str.substring(tagStartNum, str.length());
        String endTag = "</" + htmlTag +">";
        int endTagNum = result.indexOf(endTag);
        if(endTagNum!=-1){
        	result = result.substring(0, endTagNum+endTag.length());
        }
        return result;
    }

    /**
     * 获得位于<htmlTag report1 ...>开始标签和</htmlTag>结束标签之间的字符串
     * @param str 需要处理的字符串String
     * @param htmlTag 要查询的html标签(如：table)
     * @return 开始与结束标签之间的内容
     */
    private String extractTagContent(String str, String htmlTag){
        String result = "";
        String pareseStr = htmlTag + " report1";
        // The open tag must read table, one space, report1, then whitespace; the slice starts at
        // the match end, so the tag itself is left out.
        String regxpForHtmlTag = "<\\s*" + pareseStr + "\\s+([^>]*)\\s*>";
        Pattern pattern = Pattern.compile(regxpForHtmlTag);
        Matcher matcher = pattern.matcher(str);
        boolean result1 = matcher.find();
        int tagStartNum = 0;
		if(result1){
			tagStartNum = matcher.end();
		}
        result = str.substring(tagStartNum, str.length());
        String endTag = "</" + htmlTag +">";
        int endTagNum = result.indexOf(endTag);
        if(endTagNum!=-1){
        	result = result.substring(0, endTagNum);
        }
        return result;
    }
    
    private String extractRows(String str, String htmlTag){
        // Uses the last table in the HTML; the text from its first <tr up to its last </tr> gets
        // that closing tag appended back. With no table, substring(-1) throws and the handler in
        // toJson catches it.
        int contentTableBeginIndex = str.lastIndexOf("<table");
    	String temp = str.substring(contentTableBeginIndex);
    	int contentTableEndIndex = temp.indexOf("</table>");
    	String contentTable = temp.substring(0, contentTableEndIndex);
    	int trBeginIndex = contentTable.indexOf("<tr");
    	int trEndIndex = contentTable.lastIndexOf("</tr>");
    	String result = contentTable.substring(trBeginIndex, trEndIndex);
        result += "</tr>";
        return result;
    }
}
