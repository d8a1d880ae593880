/*
 * Turns report objects into SWF print files and builds the HTML and JSON a browser page needs to
 * load them in a print viewer. As an exporter, the instance methods run in order. exportStart
 * resets the list of generated file names. doExport adds one generated file per report and records
 * any failure message. exportEnd writes a JSON object holding the joined names, the paper info and
 * the viewer markup to the HTTP response, and it needs paperInfo in params, which
 * initPrintInfoForFlashPrint puts there. The static methods serve separate requests that
 * regenerate SWF files at a chosen paper type, orientation, margin and zoom, for one report or for
 * a Base64-encoded JSON batch, and return a URL-encoded JSON result.
 */
package com.ixrotor.export.excute;

import cn.com.runqian.javaswf.GenSwf;

import com.runqian.mis2.access.UserInfo;
import com.runqian.report4.cache.CacheManager;
import com.runqian.report4.cache.PagerCache;
import com.runqian.report4.cache.ReportCache;
import com.runqian.report4.cache.ReportEntry;
import com.runqian.report4.print.FlashPrintUtil;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.IReport;
import com.runqian.report4.usermodel.MacroMetaData;
import com.runqian.report4.usermodel.PageBuilder;
import com.runqian.report4.usermodel.PagerInfo;
import com.runqian.report4.usermodel.ParamMetaData;
import com.runqian.report4.usermodel.PrintSetup;
import com.ixrotor.common.util.Base64Util;
import com.ixrotor.export.ExportUtils;
import com.ixrotor.export.ExporterClass;
import com.ixrotor.schedule.utils.PathUtils;
import com.ixrotor.show.cache.fast.FastReportCacheDataManager;
import com.ixrotor.show.cache.pivot.PivotReportCacheDataManager;
import com.ixrotor.show.domain.fast.FastReportConfig;
import com.ixrotor.show.service.fast.ShowFastReportService;
import com.ixrotor.show.service.pivot.ShowPivotReportService;
import com.ixrotor.show.utils.CommonUtils;
import com.ixrotor.show.utils.ParamUtils;
import com.ixrotor.showReport.IShowReport;
import com.ixrotor.showReport.domain.Report;
import com.ixrotor.showReport.domain.ShowReport;
import com.ixrotor.showReport.utils.ParamUtil;
import com.ixrotor.showReport.utils.ShowReportUtils;
import com.ixrotor.utils.NGRPathUtils;
import com.ixrotor.view.ContextHelper;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jdom.Document;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
* flash 打印
*/
public class FlashPrinter extends ExporterClass {
	private OutputStream outputStream;
	/**
	 * Names returned by GenSwf for each report exported in the current run, in export order. The
	 * list is created by exportStart, so doExport and exportEnd depend on exportStart having run
	 * first.
	 */
	private ArrayList swfFileNames;
	
	/**
	 * Localized message of the last exception caught in doExport, empty until one occurs. It is
	 * embedded as errorMsg in every flashVars string the viewer markup carries.
	 */
	private String errorMessage ="";

	/**
	 * Generates one SWF file for the given report, which must be an IReport, and appends the
	 * returned name to swfFileNames. Any Throwable is caught and only recorded in errorMessage.
	 * The method therefore returns true whether or not a file was produced, and the run carries on
	 * to exportEnd.
	 */
	@Override
	public boolean doExport(Object report, Map params) {
		HttpServletRequest request = (HttpServletRequest)params.get("request");
		String appPath = PathUtils.getGezRealPath(request, "");
		GenSwf gs = new GenSwf("false",appPath);
		String flashReportName = "";
		try {
			// Set before generateFlashByIReport is called, so that call sees the pager style from
			// the report's own print setup.
			gs.setPagerStyle(((IReport)report).getPrintSetup().getPagerStyle());
			flashReportName = gs.generateFlashByIReport((IReport)report, params);
			swfFileNames.add(flashReportName);
		} catch (Throwable e) {
			errorMessage = e.getLocalizedMessage();
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Sends the export result as one JSON line on the response writer, then flushes and closes the
	 * writer. The keys are swfFileNames (comma-joined, e.g. "a.swf,b.swf"), paperInfo and
	 * flashObjStr. IO and JSON errors are printed and swallowed, and the method returns true
	 * either way.
	 */
	@Override
	public boolean exportEnd(Map params) {
		HttpServletResponse response = 
			(HttpServletResponse)params.get("response");
		try {
			PrintWriter out = response.getWriter();
			
			// Builds the viewer markup from the same params. It reads swfFileNames and
			// errorMessage, so every doExport call must have finished by now.
			String flashObjStr = buildFlashObjectHtml(params);
			
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("swfFileNames", joinSwfFileNames());
			// paperInfo must be present in params, normally put there by
			// initPrintInfoForFlashPrint. A missing key makes toString throw a
			// NullPointerException, which is not one of the two exceptions caught here.
			jsonObj.put("paperInfo", params.get("paperInfo").toString());
			jsonObj.put("flashObjStr", flashObjStr);
			out.println(jsonObj.toString());
			out.flush();
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return true;
	}
	
	/**
	 * Builds the HTML that loads the flashprint.swf viewer as an OBJECT element with a nested
	 * embed element, both carrying a flashVars query string. Params select one of three layouts:
	 * fast or pivot reports, other single reports, and groups (isRpg set or object "group"). When
	 * noSr is "yes", the markup is wrapped in an absolutely positioned RQFlashDiv plus a script
	 * defining resizeFlashCompSize.
	 */
	private String buildFlashObjectHtml(Map params){
		StringBuffer sb = new StringBuffer();
		

		// Missing or empty entries fall back to the defaults given here, e.g. object becomes
		// "complex" and flashFuncBarLocation becomes "top".
		String object 						= getParam(params,"object","complex");
		String directPrint 					= getParam(params,"directPrint","no");
		// Only the exact value "yes" turns directPrint on; anything else, including "true", gives
		// "false". The result only serves as the default for directFlashPrint, so an explicit
		// directFlashPrint param wins.
		if("yes".equals(directPrint)){
			directPrint = "true";
		}else{
			directPrint = "false";
		}
		String directFlashPrint				= getParam(params,"directFlashPrint",directPrint);

		String flashFuncBarLocation 		= getParam(params,"flashFuncBarLocation","top");
		String directPreview 				= getParam(params,"directPreview","no");
		// bodyWidth and bodyHeight default to the text "null" and are sent together as iframeSize,
		// e.g. "800,600" or "null,null".
		String bodyWidth 					= getParam(params,"bodyWidth","null");
		String bodyHeight 					= getParam(params,"bodyHeight","null");
		String raqName 						= getParam(params,"raqName","test");
		// All generated file names joined by commas, so one viewer receives every page file of
		// this run.
		String flashReportName 				= joinSwfFileNames();
		String contextPath 					= ((HttpServletRequest)params.get("request")).getContextPath();
		String gezRootPath 					= NGRPathUtils.getPathRoot();
		String paperInfo 					= getParam(params,"paperInfo","");
		String noSr 						= getParam(params,"noSr","no");
		
		if("yes".equals(noSr)){
			sb.append("<script type=\"text/javascript\">");
			sb.append("function resizeFlashCompSize(){");
			sb.append("var width = document.body.clientWidth;");
			sb.append("var height = document.body.clientHeight;");
			sb.append("document.getElementById(\"RQFlashDiv\").style.height=height;");
			sb.append("document.getElementById(\"RQFlashDiv\").style.width=width;");
			sb.append("return height;");
			sb.append("}");
			sb.append("</script>");
			sb.append("<div id='RQFlashDiv' style='left: 0px; top: 0px; position: absolute;z-index:5;overflow:hidden;width:100%;height:100%;margin:0;padding:0;'>");
		}
		// Entered for single reports only. Setting isRpg to any value, or object to "group",
		// selects the group layout in the else branch instead.
		if(params.get("isRpg")==null && !object.equals("group")){
			if (object.equals("pivot")|| object.equals("fast")) {// 如果是pivot或者fast
				// resID is only used in the OBJECT element's flashVars; the embed element sends
				// the Base64 of raqName as resID instead.
				String resID	= getParam(params,"resID",			"testID");
				sb.append("<OBJECT classid='clsid:D27CDB6E-AE6D-11cf-96B8-444553540000'");
				sb.append("WIDTH='100%' HEIGHT='100%' id='flashFrame_ie'>");
				sb.append("<PARAM NAME='movie'");
				sb.append("VALUE='");
				sb.append(contextPath);
				sb.append(gezRootPath);
				sb.append("gezFlashPrint/flash/flashprint.swf");
				sb.append("' />");
				sb.append("<param name='wmode' value='transparent'>");
				sb.append("<PARAM NAME='quality' VALUE='high' />");
				sb.append("<PARAM NAME='bgcolor' VALUE='#FFFFFF' />");
				sb.append("<param name='allowScriptAccess' value='always' />");
				sb.append("<param name='flashVars' ");
				sb.append("value='raqCtxPath=");
				sb.append(contextPath);
				sb.append("&raqCacheId=");
				// In this layout raqCacheId, params and gez_appHttpPath are always sent empty.
				sb.append("");
				sb.append("&raqName=");
				sb.append(raqName);
				sb.append("&paperInfo=");
				sb.append(paperInfo);
				sb.append("&reportObject=");
				sb.append(object);
				sb.append("&resID=");
				sb.append(resID);
				sb.append("&flashFuncBarLocation=");
				sb.append(flashFuncBarLocation);
				sb.append("&flashReportName=");
				sb.append(flashReportName);
				sb.append("&errorMsg=");
				sb.append(errorMessage);
				sb.append("&directFlashPrint=");
				sb.append(directFlashPrint);
				sb.append("&directPreview=");
				sb.append(directPreview);
				sb.append("&iframeSize=");
				sb.append(bodyWidth);
				sb.append(",");
				sb.append(bodyHeight);
				sb.append("&gezRootPath=");
				sb.append(gezRootPath);
				sb.append("&params=");
				sb.append("");
				sb.append("&gez_appHttpPath=");
				sb.append("");
				sb.append("'/>");
				sb.append("<embed id='flashFrame_firefox'  ");
				sb.append("flashVars = 'raqCtxPath=");
				sb.append(contextPath);
				sb.append("&raqCacheId=");
				sb.append("");
				sb.append("&raqName=");
				sb.append(raqName);
				sb.append("&paperInfo=");
				sb.append(paperInfo);
				sb.append("&reportObject=");
				sb.append(object);
				sb.append("&resID=");
				sb.append(Base64Util.Base64Encode(raqName));
				// In every layout the embed element fixes the function bar at the top and
				// directPreview at false, whatever the flashFuncBarLocation and directPreview
				// params say.
				sb.append("&flashFuncBarLocation=top&directFlashPrint=");
				sb.append(directFlashPrint);
				sb.append("&directPreview=false");
				sb.append("&iframeSize=");
				sb.append(bodyWidth);
				sb.append(",");
				sb.append(bodyHeight);
				sb.append("&flashReportName=");
				sb.append(flashReportName);
				sb.append("&errorMsg=");
				sb.append(errorMessage);
				sb.append("&gezRootPath=");
				sb.append(gezRootPath);
				sb.append("&params=");
				sb.append("");
				sb.append("&gez_appHttpPath=");
				sb.append("");
				sb.append("' ");
				sb.append("src='");
				sb.append(contextPath);
				sb.append(gezRootPath);
				sb.append("gezFlashPrint/flash/flashprint.swf");
				sb.append("' ");
				sb.append("width='100%' ");
				sb.append("height='100%' ");
				sb.append("align='middle' play='true' loop='false' ");
				sb.append("quality='high' allowScriptAccess='always' ");
				sb.append("type='application/x-shockwave-flash' ");
				sb.append("pluginspage='http://www.adobe.com/go" +
						"/getflashplayer' ");
				sb.append("style='overflow: hidden;" +
						"margin: 0px;" +
						"width:100%;" +
						"height:100%' " +
						"autosize='true'></embed></OBJECT>");
			}else{//其他情况下
				// Unlike the fast and pivot layout, this one forwards the request's cache id,
				// parameter string and application path.
				String paramsStr= getParam(params,			"params",		"");
				String raqCacheId=  getParam(params,"raqCacheId","");
				// gez_appHttpPath defaults to the literal "D:/" when the param is missing or
				// empty.
				String gez_appHttpPath = getParam(params,"gez_appHttpPath",	"D:/");
				sb.append("<OBJECT classid='clsid:D27CDB6E-AE6D-11cf-96B8-444553540000'");
				sb.append("WIDTH='100%' HEIGHT='100%' id='flashFrame_ie' name='flashFrame_ie'>");
				sb.append("<PARAM NAME='movie'");
				sb.append("VALUE='");
				sb.append(contextPath);
				sb.append(gezRootPath);
				sb.append("gezFlashPrint/flash/flashprint.swf");
				sb.append("' />");
				sb.append("<param name='wmode' value='transparent'>");
				sb.append("<PARAM NAME='quality' VALUE='high' />");
				sb.append("<PARAM NAME='bgcolor' VALUE='#FFFFFF' />");
				sb.append("<param name='allowScriptAccess' value='always' />");
				sb.append("<param name='flashVars' ");
				sb.append("value='raqCtxPath=");
				sb.append(contextPath);
				sb.append("&raqCacheId=");
				sb.append(raqCacheId);
				sb.append("&raqName=");
				sb.append(raqName);
				sb.append("&paperInfo=");
				sb.append(paperInfo);
				sb.append("&reportObject=");
				sb.append(object);
				sb.append("&flashFuncBarLocation=");
				sb.append(flashFuncBarLocation);
				sb.append("&flashReportName=");
				sb.append(flashReportName);
				sb.append("&errorMsg=");
				sb.append(errorMessage);
				sb.append("&directFlashPrint=");
				sb.append(directFlashPrint);
				sb.append("&directPreview=");
				sb.append(directPreview);
				sb.append("&iframeSize=");
				sb.append(bodyWidth);
				sb.append(",");
				sb.append(bodyHeight);
				sb.append("&gezRootPath=");
				sb.append(gezRootPath);
				sb.append("&params=");
				sb.append(paramsStr);
				sb.append("&gez_appHttpPath=");
				sb.append(gez_appHttpPath);
				sb.append("'/>");
				sb.append("<embed id='flashFrame_firefox'  ");
				sb.append("flashVars = 'raqCtxPath=");
				sb.append(contextPath);
				sb.append("&raqCacheId=");
				sb.append(raqCacheId);
				sb.append("&raqName=");
				sb.append(raqName);
				sb.append("&paperInfo=");
				sb.append(paperInfo);
				sb.append("&reportObject=");
				sb.append(object);
				sb.append("&flashFuncBarLocation=top&directFlashPrint=");
				sb.append(directFlashPrint);
				sb.append("&directPreview=false");
				sb.append("&iframeSize=");
				sb.append(bodyWidth);
				sb.append(",");
				sb.append(bodyHeight);
				sb.append("&flashReportName=");
				sb.append(flashReportName);
				sb.append("&errorMsg=");
				sb.append(errorMessage);
				sb.append("&gezRootPath=");
				sb.append(gezRootPath);
				sb.append("&params=");
				sb.append(paramsStr);
				sb.append("&gez_appHttpPath=");
				sb.append(gez_appHttpPath);
				sb.append("' ");
				sb.append("src='");
				sb.append(contextPath);
				sb.append(gezRootPath);
				sb.append("gezFlashPrint/flash/flashprint.swf");
				sb.append("' ");
				sb.append("width='100%' ");
				sb.append("height='100%' ");
				sb.append("align='middle' play='true' loop='false' ");
				sb.append("quality='high' allowScriptAccess='always' ");
				sb.append("type='application/x-shockwave-flash' ");
				sb.append("pluginspage='http://www.adobe.com/go" +
						"/getflashplayer' ");
				sb.append("style='overflow: hidden;" +
						"margin: 0px;" +
						"width:100%;" +
						"height:100%' " +
					"autosize='true'></embed></OBJECT>");
				
			}

		}else{
			// groupCacheIds and _subReports are read without defaults, so both must be in params
			// whenever this layout is chosen, or toString throws.
			String groupCacheIds = params.get("groupCacheIds").toString();
			String _subReports   = params.get("_subReports").toString();
			String gez_rpgParamsId = getParam(params,"gez_rpgParamsId",	"");
			
			sb.append("<OBJECT classid='clsid:D27CDB6E-AE6D-11cf-96B8-444553540000' ");
			sb.append("WIDTH='100%' HEIGHT='100%' id='flashFrame_ie'>");
			sb.append("<PARAM NAME='movie'");
			sb.append("VALUE='");
			sb.append(contextPath);
			sb.append(gezRootPath);
			sb.append("gezFlashPrint/flash/flashprint.swf");
			sb.append("' />");
			sb.append("<param name='wmode' value='transparent'>");
			sb.append("<PARAM NAME='quality' VALUE='high' />");
			sb.append("<PARAM NAME='bgcolor' VALUE='#FFFFFF' />");
			// In this layout the OBJECT element limits script access to sameDomain, while its
			// embed element still sets always.
			sb.append("<param name='allowScriptAccess' value='sameDomain' />");
			sb.append("<param name='flashVars' ");
			sb.append("value='isRpg=true&raqCtxPath=");
			sb.append(contextPath);
			sb.append("&groupCacheIds=");
			sb.append(groupCacheIds);
			sb.append("&paperInfo=");
			sb.append(paperInfo);
			sb.append("&raqName=");
			sb.append(raqName);
			sb.append("&flashFuncBarLocation=");
			sb.append(flashFuncBarLocation);
			sb.append("&flashReportName=");
			sb.append(flashReportName);
			sb.append("&errorMsg=");
			sb.append(errorMessage);
			sb.append("&directFlashPrint=");
			sb.append(directFlashPrint);
			sb.append("&directPreview=");
			sb.append(directPreview);
			sb.append("&iframeSize=");
			sb.append(bodyWidth);
			sb.append(",");
			sb.append(bodyHeight);
			sb.append("&gezRootPath=");
			sb.append(gezRootPath);
			sb.append("&gez_rpgParamsId=");
			sb.append(gez_rpgParamsId);
			sb.append("&_subReports=");
			sb.append(_subReports);
			sb.append("'/>");
			sb.append("<embed id='flashFrame_firefox' ");
			// These flashVars start with isRpg=true and carry groupCacheIds, gez_rpgParamsId and
			// _subReports in place of raqCacheId, resID and params.
			sb.append("flashVars = 'isRpg=true&raqCtxPath=");
			sb.append(contextPath);
			sb.append("&groupCacheIds=");
			sb.append(groupCacheIds);
			sb.append("&paperInfo=");
			sb.append(paperInfo);
			sb.append("&raqName=");
			sb.append(raqName);
			sb.append("&flashFuncBarLocation=top&directFlashPrint=");
			sb.append(directFlashPrint);
			sb.append("&directPreview=false");
			sb.append("&iframeSize=");
			sb.append(bodyWidth);
			sb.append(",");
			sb.append(bodyHeight);
			sb.append("&gezRootPath=");
			sb.append(gezRootPath);
			sb.append("&gez_rpgParamsId=");
			sb.append(gez_rpgParamsId);
			sb.append("&flashReportName=");
			sb.append(flashReportName);
			sb.append("&errorMsg=");
			sb.append(errorMessage);
			sb.append("&_subReports=");
			sb.append(_subReports);
			sb.append("' ");
			sb.append("src='");
			sb.append(contextPath);
			sb.append(gezRootPath);
			sb.append("gezFlashPrint/flash/flashprint.swf");
			sb.append("' ");
			sb.append("width='100%' ");
			sb.append("height='100%' ");
			sb.append("align='middle' play='true' loop='false' ");
			sb.append("quality='high' allowScriptAccess='always' ");
			sb.append("type='application/x-shockwave-flash' ");
			sb.append("pluginspage='http://www.adobe.com/go" +
					"/getflashplayer' ");
			sb.append("style='overflow: hidden;" +
					"margin: 0px;" +
					"width:100%;" +
					"height:100%' " +
				"autosize='true'></embed></OBJECT>");
		}
		// Closes the RQFlashDiv opened at the start, under the same noSr check.
		if("yes".equals(noSr)){
			sb.append("</div>");
		}
		
		return sb.toString();
	}
	
	/**
	 * 将swf文件名集合转换成逗号隔开的字符串
	 */
	private String joinSwfFileNames(){
		// Joins names with commas and no spaces, e.g. ["p1.swf","p2.swf"] gives "p1.swf,p2.swf",
		// and an empty list gives "". swfFileNames must already be set by exportStart.
		String names = "";
		
		for (int i = 0; i < swfFileNames.size(); i++) {
			if(i == 0){
				names += swfFileNames.get(i).toString();
			}else{
				names += ","+swfFileNames.get(i).toString();
			}
		}
		
		return names;
	}
	/**
	 * Returns the fixed name "aa" regardless of report, params or export type.
	 */
	@Override
	public String exportFileName(Object report, Map params,
			String exportType) {
		return "aa";
	}

	/**
	 * Starts an export run by keeping the stream and creating a fresh name list, so names from an
	 * earlier run on the same instance are dropped. errorMessage is not reset here, so an earlier
	 * message stays until doExport records a new one.
	 */
	@Override
	public boolean exportStart(Map params, OutputStream os) {
		this.outputStream = os;
		this.swfFileNames = new ArrayList();
		return true;
	}
	
	/**
	 * Returns params[paramName] as a String, or defaultValue when the entry is missing or equals
	 * the empty string. A present non-String value fails the cast and yields "" rather than the
	 * default, e.g. an Integer 5 gives "".
	 */
	private String getParam(Map attrs,String paramName,String defaultValue) {
		Object temp = attrs.get(paramName);
		String value = defaultValue;
		if (temp != null && !"".equals(temp)) {
			try {
				value = (String)temp;
			} catch (Exception e) {
				value = "";
			}
		}else{
			value = defaultValue;
		}
		return value;
	}


	/**
	 * 构建
	 * */
	public static String buildFlashWithSize(HttpServletRequest request){
		// Regenerates a SWF for one report at the paper size, orientation, margin and zoom chosen
		// on the page, and returns a URL-encoded JSON result from encodeResult. Ordinary reports
		// are paged from a report cache, found by reportName and cacheID or rebuilt when cacheID
		// is blank, "null" or "undefined". Fast and pivot reports are rebuilt through
		// getReportObject. Leftover files named by rabishFile are deleted after generation.
		String json = request.getParameter("printJson");
		Base64Util.Base64Decode(json);
		
		String rlt = "";
		String object				= request.getParameter("reportObject");
		String cacheID				= request.getParameter("cacheID");
		String reportName			= request.getParameter("reportName");
		String przoomdatastr		= request.getParameter("przoomdata");
		// przoomdata is the zoom factor that scales paper and margins below. A missing or
		// non-numeric value makes Float.valueOf throw before anything is generated.
		float przoomdata			= Float.valueOf(przoomdatastr);
		
		
		String paperType 			= request.getParameter("paperType");
		String oratation 			= request.getParameter("oratation");
		String rabishFileUrl 		= request.getParameter("rabishFile");
		request.getParameter("params");
		String paperMargin  		= request.getParameter("paperMargin");
		
		
		byte originalPagerStyle = 2;
		String appPath = PathUtils.getGezRealPath(request, "");
		GenSwf genner = new GenSwf("false",appPath);
		genner.setPagerStyle(originalPagerStyle);
		try {
			// reportName and oratation arrive URL-encoded. If decoding throws, the error is
			// printed and any value not yet decoded stays raw.
			reportName = URLDecoder.decode(reportName,"UTF-8");
			oratation = URLDecoder.decode(oratation,"UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The chain maps each name case-insensitively to a numeric paper code for PrintSetup and
		// PagerInfo. An unmatched or missing paperType keeps the default code 9, the same code the
		// A4 branch picks.
		short paperSize = 9;
		
		if ("A3".equalsIgnoreCase(paperType)) {
			paperSize = 8;
		} else if ("A4".equalsIgnoreCase(paperType)) {
			paperSize = 9;
		} else if ("A6".equalsIgnoreCase(paperType)) {
			paperSize = 70;
		} else if ("A2".equalsIgnoreCase(paperType)) {
			paperSize = 66;
		} else if ("A5".equalsIgnoreCase(paperType)) {
			paperSize = 11;
		} else if ("B3".equalsIgnoreCase(paperType)) {
			paperSize = 9999;
		} else if ("B4".equalsIgnoreCase(paperType)) {
			paperSize = 33;
		} else if ("B5".equalsIgnoreCase(paperType)) {
			paperSize = 34;
		} else if ("B6".equalsIgnoreCase(paperType)) {
			paperSize = 35;
		} else if ("Double Japan Postcard Rotated".equalsIgnoreCase(paperType)) {
			paperSize = 82;
		} else if ("Japanese Postcard".equalsIgnoreCase(paperType)) {
			paperSize = 43;
		} else if ("Executive".equalsIgnoreCase(paperType)) {
			paperSize = 7;
		} else if ("Executive(JIS)".equalsIgnoreCase(paperType)) {
			paperSize = 7;
		} else if ("Legal".equalsIgnoreCase(paperType)) {
			paperSize = 5;
		} else if ("Letter".equalsIgnoreCase(paperType)) {
			paperSize = 1;
		} else if ("Statement".equalsIgnoreCase(paperType)) {
			paperSize = 6;
		}

		
		//获取标准  宽 高 
        double pWidth = PrintSetup.getPaperWidth(paperSize,210f);
        double pHeight =  PrintSetup.getPaperHeight(paperSize,297f);

		
		
		// Any object other than "fast" or "pivot", including null, takes the cached-report path.
		if(!"fast".equals(object) && !"pivot".equals(object)){//如果是复杂报表     （简单 | 交叉）
			ReportCache rc = null;
			// With no usable cache id, the report define is re-cached under the bean name. An
			// existing entry is deleted first, then cacheReportDefine creates a new one, and a
			// report cache is computed from a context holding the static params and macros.
			if(cacheID==null || "".equals(cacheID) || "null".equalsIgnoreCase(cacheID) || cacheID.equalsIgnoreCase("undefined")){
				try {
					IShowReport iShowReport = ShowReportUtils.newIShowReport(request);
					ShowReport sr = iShowReport.createShowReport(request);
					Report r = sr.getReport();
					CacheManager cm = CacheManager.getInstance();
					ReportEntry entry = cm.getRemoteReportEntry(sr.getBeanName());
					if(entry!=null){
						cm.deleteReportEntry(sr.getBeanName());
					}
					entry = cm.cacheReportDefine(sr.getBeanName(),(IReport)r.getReportDefine());
					Context newCtx = prepareContext(r.getContext(), ((IReport)r.getReportDefine()).getStaticParamMetaData(),((IReport)r.getReportDefine()).getStaticMacroMetaData());
					rc = entry.getReportCache(newCtx, 0L);
				} catch (Exception e) {
					e.printStackTrace();
					// Failures while building the cache return a false result at once, with zoom
					// 0, and skip file cleanup.
					return encodeResult(false, e.getLocalizedMessage(),0);
				}
			}else{
				CacheManager cm = CacheManager.getInstance();
				ReportEntry re = cm.getReportEntry(reportName);
				// With a cache id, the report entry is looked up by the decoded reportName, and
				// the report cache under that id is reused.
				rc = re.getReportCache(cacheID);
			}
			PagerCache pc = rc.getPagerCache();
			originalPagerStyle = pc.getPagerInfo().getPagerStyle();
			PagerInfo pi = new PagerInfo();
			// A fresh PagerInfo carries the requested paper code. Size and margins are set on it
			// below, and it is then passed to getPagerCache to re-page the report.
			pi.setPaper(paperSize);
			
			// Paper dimensions are divided by the zoom factor. For example, a width of 210 with
			// przoomdata 50 becomes 210*100/50 = 420, and with 100 it stays 210.
			pWidth = pWidth*100/przoomdata;
			pHeight = pHeight*100/przoomdata;
			

			//带参数的页边距
			String[] marginArray = paperMargin.split(",");
			// paperMargin is a comma list in left, top, right, bottom order. Each part that is
			// missing or not a number falls back to the cached report's own margin for that side.
			// For example, "10,,x" keeps 10 for left and takes top, right and bottom from the
			// cache.
			float lm = 0;
			float tm = 0;
			float rm = 0;
			float bm = 0;
			try{
				lm = Float.parseFloat(marginArray[0]);
			}catch (Exception e) {
				lm =  rc.getPagerCache().getPagerInfo().getLeftMargin();
			}
			try{
				tm = Float.parseFloat(marginArray[1]);
			}catch (Exception e) {
				tm =  rc.getPagerCache().getPagerInfo().getTopMargin();
			}
			try{
				rm = Float.parseFloat(marginArray[2]);
			}catch (Exception e) {
				rm =  rc.getPagerCache().getPagerInfo().getRightMargin();
			}
			try{
				bm = Float.parseFloat(marginArray[3]);
			}catch (Exception e) {
				bm =  rc.getPagerCache().getPagerInfo().getBottomMargin();
			}
			
			
			// Margins are scaled by the same zoom factor as the paper, e.g. 20 at przoomdata 200
			// becomes 10.
			lm  = 100*(float)( lm)/przoomdata;
			tm  = 100*(float)(tm)/przoomdata;
			rm  = 100*(float)(rm)/przoomdata;
			bm  = 100*(float)(bm)/przoomdata;
			
			// For the orientation value 横向 (landscape), each margin moves one side round and width
			// and height swap. Left takes top, top takes right, right takes bottom and bottom
			// takes left. For example, margins 10,20,30,40 at zoom 100 become left 20, top 30,
			// right 40, bottom 10.
			if("横向".equals(oratation)){
				pi.setLeftMargin(tm);
				pi.setTopMargin(rm);
				pi.setRightMargin(bm);
				pi.setBottomMargin(lm);
				pi.setPaperSize((float)pHeight,(float)pWidth);
			}else{
				pi.setLeftMargin(lm);
				pi.setTopMargin(tm);
				pi.setRightMargin(rm);
				pi.setBottomMargin(bm);
				pi.setPaperSize((float)pWidth,(float)pHeight);
			}
			
			pc = rc.getPagerCache(pi);
			
			try {
				// On success the result holds the generated file name with zoom 100. Any Throwable
				// gives a false result with the message and zoom 0.
				rlt = encodeResult(true, genner.generateFlashByPagerCache(pc, request),100);
			} catch (Throwable e) {
				e.printStackTrace();
				rlt = encodeResult(false, e.getLocalizedMessage(),0);
			}
			//清理残余文件
			String swfRealPath = PathUtils.getGezRealPath(request, NGRPathUtils.getSWFPath()) + "/gezFlashPrint/flash";
			// Cleanup runs after generation whether it succeeded or failed, in the
			// gezFlashPrint/flash folder under the SWF path.
			FlashPrintUtil.delFlashRabish(rabishFileUrl, swfRealPath);
		}else{//如果是fast或者pivot报表
			try {
				//获取rat对象
				IReport report;
				try {
					// If the report object cannot be built, the method returns a false result at
					// once, without generating or cleaning up.
					report = (IReport)getReportObject(request,object);
				} catch (Throwable e) {
					return encodeResult(false, e.getLocalizedMessage(),0);
				}
				
				com.runqian.report4.usermodel.PagerInfo pi = new com.runqian.report4.usermodel.PagerInfo();
				pi.setPaper(paperSize);
					
				pWidth = pWidth*100/przoomdata;
				pHeight = pHeight*100/przoomdata;
				// Margins here come from a new PagerInfo's own defaults; paperMargin from the
				// request is not read in this branch.
				float lm = pi.getLeftMargin();
				float tm = pi.getTopMargin();
				float rm = pi.getRightMargin();
				float bm = pi.getBottomMargin();
				
				lm  = 100*(float)( lm)/przoomdata;
				tm  = 100*(float)(tm)/przoomdata;
				rm  = 100*(float)(rm)/przoomdata;
				bm  = 100*(float)(bm)/przoomdata;
				
				if("横向".equals(oratation)){
					pi.setLeftMargin(tm);
					pi.setTopMargin(rm);
					pi.setRightMargin(bm);
					pi.setBottomMargin(lm);
					pi.setPaperSize((float)pHeight,(float)pWidth);
				}else{
					pi.setLeftMargin(lm);
					pi.setTopMargin(tm);
					pi.setRightMargin(rm);
					pi.setBottomMargin(bm);
					pi.setPaperSize((float)pWidth,(float)pHeight);
				}
				
				try {
					// Generation failures give a false result carrying the message, with zoom 100.
					rlt = encodeResult(true, genner.generateFlashByIReport(report, pi,request),100);
				} catch (Throwable e) {
					e.printStackTrace();
					rlt = encodeResult(false, e.getLocalizedMessage(),100);
				}
				//清理残余文件
				String swfRealPath = PathUtils.getGezRealPath(request, NGRPathUtils.getSWFPath()) + "/gezFlashPrint/flash";
				FlashPrintUtil.delFlashRabish(rabishFileUrl, swfRealPath);
			} catch (Exception e) {
				// Exceptions outside the inner handlers leave rlt as the empty string, which is
				// then returned.
				e.printStackTrace();
			}
			
		}
		return rlt;
	}
	
	/**
	 * 批量打印flash
	 * @param request HttpServletRequest
	 * @return 返回所有的flash链接，静态页面再遍历
	 */
	public static String buildFlashWithSizeForBatch(HttpServletRequest request){
		// Batch form: printJson is a Base64-encoded JSON array with one entry per report. A SWF is
		// generated per entry, using the paper type, orientation, margins and zoom shared from the
		// request, and all names are returned comma-joined in one encodeResult. A missing or empty
		// printJson, or a failure parsing or reading the array, returns "".
		String json = request.getParameter("printJson");
		
		String decodeJson = Base64Util.Base64Decode(json);
		
		String rlt = "";
		String przoomdatastr		= request.getParameter("przoomdata");
		float przoomdata			= Float.valueOf(przoomdatastr);
		
		
		String paperType 			= request.getParameter("paperType");
		String oratation 			= request.getParameter("oratation");
		String rabishFileUrl 		= request.getParameter("rabishFile");
		request.getParameter("params");
		String paperMargin 		= request.getParameter("paperMargin");
		
		
		byte originalPagerStyle = 2;
		String appPath = PathUtils.getGezRealPath(request, "");
		GenSwf genner = new GenSwf("false",appPath);
		genner.setPagerStyle(originalPagerStyle);
		// Only oratation is URL-decoded here; each entry's raqName is decoded separately with
		// ParamUtil.autoDecode.
		try {
			oratation = URLDecoder.decode(oratation,"UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		short paperSize = 9;
		
		
		if ("A3".equalsIgnoreCase(paperType)) {
			paperSize = 8;
		} else if ("A4".equalsIgnoreCase(paperType)) {
			paperSize = 9;
		} else if ("A6".equalsIgnoreCase(paperType)) {
			paperSize = 70;
		} else if ("A2".equalsIgnoreCase(paperType)) {
			paperSize = 66;
		} else if ("A5".equalsIgnoreCase(paperType)) {
			paperSize = 11;
		} else if ("B3".equalsIgnoreCase(paperType)) {
			paperSize = 9999;
		} else if ("B4".equalsIgnoreCase(paperType)) {
			paperSize = 33;
		} else if ("B5".equalsIgnoreCase(paperType)) {
			paperSize = 34;
		} else if ("B6".equalsIgnoreCase(paperType)) {
			paperSize = 35;
		} else if ("Double Japan Postcard Rotated".equalsIgnoreCase(paperType)) {
			paperSize = 82;
		} else if ("Japanese Postcard".equalsIgnoreCase(paperType)) {
			paperSize = 43;
		} else if ("Executive".equalsIgnoreCase(paperType)) {
			paperSize = 7;
		} else if ("Executive(JIS)".equalsIgnoreCase(paperType)) {
			paperSize = 7;
		} else if ("Legal".equalsIgnoreCase(paperType)) {
			paperSize = 5;
		} else if ("Letter".equalsIgnoreCase(paperType)) {
			paperSize = 1;
		} else if ("Statement".equalsIgnoreCase(paperType)) {
			paperSize = 6;
		}

		//获取标准  宽 高 
        double pWidth = PrintSetup.getPaperWidth(paperSize,210f);
        double pHeight =  PrintSetup.getPaperHeight(paperSize,297f);
        
        // Accumulates names across entries. Each append adds a comma only when the string is
        // already non-empty, e.g. "a.swf" then "b.swf" gives "a.swf,b.swf".
        String swfNames = "";//用来存储要返回的swf路径
        
        JSONArray printJsonObj= new JSONArray();
        
        if(decodeJson!=null && !"".equals(decodeJson)){
			try {
				printJsonObj = new JSONArray(decodeJson);
				for(int i=0;i<printJsonObj.length();i++){
					JSONObject printObj = printJsonObj.getJSONObject(i);
					// Each entry must have reportType, resID and serverPath as strings. getString
					// throws for a missing key, which aborts the whole batch through the outer
					// catch and leaves the result empty.
					printObj.getString("reportType");
					printObj.getString("resID");
					printObj.getString("serverPath");
					// raqCacheId and raqName are optional and default to empty; exportObject
					// defaults to "complex".
					String cacheId = printObj.has("raqCacheId")?printObj.getString("raqCacheId"):"";
					
					String raqName = printObj.has("raqName")?printObj.getString("raqName"):"";
					raqName = ParamUtil.autoDecode(raqName);
					String exportObjectType = printObj.has("exportObject")?printObj.getString("exportObject"):"complex";
					// Fast and pivot entries build their report through getReportObject from the
					// request, not from the entry's fields. An entry whose report cannot be built
					// is skipped.
					if("fast".equals(exportObjectType) || "pivot".equals(exportObjectType)){
						try {
							//获取rat对象
							IReport report;
							try {
								report = (IReport)getReportObject(request,exportObjectType);
							} catch (Throwable e) {
								continue;
							}
							
							com.runqian.report4.usermodel.PagerInfo pi = new com.runqian.report4.usermodel.PagerInfo();
							pi.setPaper(paperSize);
								
							// Scaled copies are taken so that pWidth and pHeight stay unscaled for
							// the next entry.
							double scaledWidth = pWidth*100/przoomdata;
							double scaledHeight = pHeight*100/przoomdata;
							float lm = pi.getLeftMargin();
							float tm = pi.getTopMargin();
							float rm = pi.getRightMargin();
							float bm = pi.getBottomMargin();
							
							lm  = 100*(float)( lm)/przoomdata;
							tm  = 100*(float)(tm)/przoomdata;
							rm  = 100*(float)(rm)/przoomdata;
							bm  = 100*(float)(bm)/przoomdata;
							
							
							
							if("横向".equals(oratation)){
								pi.setLeftMargin(tm);
								pi.setTopMargin(rm);
								pi.setRightMargin(bm);
								pi.setBottomMargin(lm);
								pi.setPaperSize((float)scaledHeight,(float)scaledWidth);
							}else{
								pi.setLeftMargin(lm);
								pi.setTopMargin(tm);
								pi.setRightMargin(rm);
								pi.setBottomMargin(bm);
								pi.setPaperSize((float)scaledWidth,(float)scaledHeight);
							}
							
							try {
								// A generation failure drops only this entry; the names already
								// collected are kept.
								swfNames = swfNames +(swfNames.length()==0 ? "" : ",")+genner.generateFlashByIReport(report, pi,request);
							} catch (Throwable e) {
								e.printStackTrace();
							}
							
						} catch (Exception e){
							e.printStackTrace();
						}
					}else{
						// Other entries are processed only when raqCacheId is set and is not
						// "null" or "undefined". Unlike buildFlashWithSize, no report is rebuilt
						// here, so other entries are left out without a message.
						if(cacheId!=null && !"".equals(cacheId) && !"null".equalsIgnoreCase(cacheId) && !cacheId.equalsIgnoreCase("undefined")){
							CacheManager cm = CacheManager.getInstance();
							ReportEntry re = cm.getReportEntry(raqName);
							ReportCache rc = re.getReportCache(cacheId);
							PagerCache pc = rc.getPagerCache();
							originalPagerStyle = pc.getPagerInfo().getPagerStyle();
							com.runqian.report4.usermodel.PagerInfo pi = new com.runqian.report4.usermodel.PagerInfo();
							pi.setPaper(paperSize);
							
							double scaledWidth = pWidth*100/przoomdata;
							double scaledHeight = pHeight*100/przoomdata;
							
							//带参数的页边距
							String[] marginArray = paperMargin.split(",");
							// Same margin rules as the single-report path: missing or unparseable
							// parts fall back to this entry's cached margins.
							float lm = 0;
							float tm = 0;
							float rm = 0;
							float bm = 0;
							try{
								lm = Float.parseFloat(marginArray[0]);
							}catch (Exception e) {
								lm =  rc.getPagerCache().getPagerInfo().getLeftMargin();
							}
							try{
								tm = Float.parseFloat(marginArray[1]);
							}catch (Exception e) {
								tm =  rc.getPagerCache().getPagerInfo().getTopMargin();
							}
							try{
								rm = Float.parseFloat(marginArray[2]);
							}catch (Exception e) {
								rm =  rc.getPagerCache().getPagerInfo().getRightMargin();
							}
							try{
								bm = Float.parseFloat(marginArray[3]);
							}catch (Exception e) {
								bm =  rc.getPagerCache().getPagerInfo().getBottomMargin();
							}
							
							lm  = 100*(float)( lm)/przoomdata;
							tm  = 100*(float)(tm)/przoomdata;
							rm  = 100*(float)(rm)/przoomdata;
							bm  = 100*(float)(bm)/przoomdata;
							
							if("横向".equals(oratation)){
								pi.setLeftMargin(tm);
								pi.setTopMargin(rm);
								pi.setRightMargin(bm);
								pi.setBottomMargin(lm);
								pi.setPaperSize((float)scaledHeight,(float)scaledWidth);
							}else{
								pi.setLeftMargin(lm);
								pi.setTopMargin(tm);
								pi.setRightMargin(rm);
								pi.setBottomMargin(bm);
								pi.setPaperSize((float)scaledWidth,(float)scaledHeight);
							}
							
							// Each entry is re-paged on its own cache with the shared paper
							// settings.
							pc = rc.getPagerCache(pi);
							
							try {
								if(swfNames.length()==0){
									swfNames =  swfNames + genner.generateFlashByPagerCache(pc, request);
								}else{
									swfNames =  swfNames + ","+ genner.generateFlashByPagerCache(pc, request);
								}
								
							} catch (Throwable e) {
								e.printStackTrace();
							}
						}
					}
					
					
				}
				
				try {
					// The flag is true even if some or all entries failed, in which case swfNames
					// may be partial or empty. Zoom is 100 here.
					rlt = encodeResult(true, swfNames,100);
					//清理残余文件
					String swfRealPath = PathUtils.getGezRealPath(request, NGRPathUtils.getSWFPath()) + "/gezFlashPrint/flash";
					FlashPrintUtil.delFlashRabish(rabishFileUrl, swfRealPath);
				} catch (Exception e) {
					e.printStackTrace();
					rlt = encodeResult(false, e.getLocalizedMessage(),0);
				}
				
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			
			
			
			
        }
		
		
		return rlt;
	}

	/**
	 * 删除swf文件
	 * 如果结束时需要删除swf文件
	 */
	public static void delFlashRabish(String rabishFileUrl, String swfRealPath){
		// Deletes leftover SWF files by passing the same arguments to FlashPrintUtil.
		FlashPrintUtil.delFlashRabish(rabishFileUrl, swfRealPath);
	}
	
	/**
	 * 初始化flash打印需要用到的参数
	 * */
	public static void initPrintInfoForFlashPrint(Object report,Map params){
		// Prepares params for a later exportEnd by putting in a paperInfo JSON string describing
		// the report's paper and a new PageBuilder for the report. Any Throwable is printed and
		// swallowed, and params may then be left without paperInfo.
		IReport iReport = (IReport)report;
		StringBuffer paperInfo = new StringBuffer();	
		String paperSizeMM = FlashPrintUtil.getPaperSizeMM(iReport);
		String paperSize = "";	
		PagerInfo pi = null;
		try {
			
			pi = new PageBuilder(iReport).getPagerInfo();
			paperSize  = getPaperSizeText(pi);
			
			String paperType = FlashPrintUtil.getPaperType(iReport);
			String paperOra  = FlashPrintUtil.getPaperOra(iReport);
			String paperMargin = FlashPrintUtil.getPaperMarginString(iReport);
			// Written by hand as a JSON object. type and paperType carry the same value, and size
			// and paperSize both carry getPaperSizeText's "width,height" text.
			paperInfo.append("{")
			.append("\"type\":\"").append(paperType).append("\",\"paperType\":\"").append(paperType).append("\",")
			.append("\"ora\":\"").append(paperOra).append("\",")
			.append("\"size\":\"").append(paperSize).append("\",")
			.append("\"margin\":\"").append(paperMargin).append("\",")
			.append("\"paperSizeMM\":\"").append(paperSizeMM).append("\",")
			.append("\"paperSize\":\"").append(paperSize).append("\"")
			.append("}");
			params.put("paperInfo", paperInfo.toString());
			
			params.put("pageBuilder", new PageBuilder(iReport));
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 获取纸张的像素尺寸字符串，按纸张方向排列宽高，以逗号隔开
	 */
	private static String getPaperSizeText(PagerInfo pi){
		// Converts the paper's width and height from millimetres to pixels and returns them as
		// "w,h" with no space. Orientation 1 keeps width first, 0 puts height first, and any other
		// value returns the default literal unchanged, which does contain a space.
		String result = "593, 841";
		byte ora = pi.getOrientation();
		double piWidth = PrintSetup.mmToPixel(pi.getPaperWidth());
		double piHeight = PrintSetup.mmToPixel(pi.getPaperHeight());
		
		if (ora == 1) {
			result = piWidth + "," + piHeight;
		} else if (ora == 0) {
			result = piHeight + "," + piWidth;
		}
		
		return result;
	}
	
	/**
	 * 将静态参数和静态宏放入上下文
	 * @param ctx 报表上下文
	 * @param pmd 静态参数元数据
	 * @param mmd 静态宏元数据
	 * @return 放入参数和宏后的上下文
	 */
	private static Context prepareContext(Context ctx, ParamMetaData pmd,
			MacroMetaData mmd) {
		// Adds the static parameters and macros to the given context, passing null as the third
		// argument, and returns the same Context object it was given.
		ContextHelper.putStaticParams(ctx, pmd, null);
		ContextHelper.putStaticMacros(ctx, mmd, null);
		return ctx;

	}
	/**
	 * Builds {"rlt":"true" or "false","flash":...,"zmd":"n"}, with flash JSON-quoted and zmd
	 * written as a string, then URL-encodes it as UTF-8. Java always supports UTF-8, so the catch
	 * does not normally run; if it did, the result would be "".
	 */
	private static String encodeResult(boolean rlt,String flash,int zmd){
		String encodeJson = "";
		try {
			StringBuffer sb = new StringBuffer();
			sb.append("{");
			if(rlt){
				sb.append("\"rlt\":\"true\",");
			}else{
				sb.append("\"rlt\":\"false\",");
			}
			sb.append("\"flash\":"+JSONObject.quote(flash)+",");
			sb.append("\"zmd\":\""+zmd+"\"");
			sb.append("}");
			encodeJson = URLEncoder.encode(sb.toString(),"UTF-8");
			// URLEncoder turns spaces into + and a literal + into %2B, so this replacement only
			// changes spaces, to %20. For example, a message "no file" becomes no%20file.
			encodeJson = encodeJson.replaceAll("\\+", "%20");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return encodeJson;
	}
	
	
	/**
	 * Builds a fast or pivot report from the current request as an object callers cast to IReport.
	 * It loads data through the report service, then converts the data and config JSON with
	 * JSON2Rat. Any report type ending in "fast" takes the fast path; every other value, including
	 * "pivot", takes the pivot path. Exceptions are printed and rethrown to the caller.
	 */
	private static Object getReportObject(HttpServletRequest request,String reportType) throws Throwable{
		Object report = null;
		if (reportType.endsWith("fast")) {
			FastReportCacheDataManager cacheDataManager = null;
			try {
				// When the session has no userId, it is taken from the sys_UserInfo session
				// attribute and stored back as userId on the session.
				String userId = (String) request.getSession().getAttribute("userId");
				if("".equals(userId)||userId==null){
					Object userInfo = request.getSession().getAttribute("sys_UserInfo");
					if(userInfo!=null){
						userId = ((UserInfo)userInfo).getUserId();
						request.getSession().setAttribute("userId",userId);
					}
				}
				ShowFastReportService sfrc = new ShowFastReportService();
				FastReportConfig fastReportConfig = sfrc.getFastReportConfig(request);
				cacheDataManager = (FastReportCacheDataManager) fastReportConfig.getCacheDataManager();
				JSONObject configJSON  = cacheDataManager.getReportConfigJSON();
				
				

				
				// A config missing from the cache is built and stored in the cache data manager,
				// so the later read of the config finds it.
				if(configJSON==null){//如果从缓存中没有配置信息，则新建配置信息
					configJSON = sfrc.getConfigJson(fastReportConfig, request);
					cacheDataManager.setReportConfigJSON(configJSON);
				}
				ParamUtil.autoDecode(request.getParameter("resID").toString());
				ExportUtils.cacheData(cacheDataManager);
				// The row count is the size of the current row state; rows 0 to that count are
				// unfolded and then fetched with the same bounds.
				int[] totalCount = new int[1];
				totalCount[0] = cacheDataManager.getRowState().size();
			    sfrc.unfoldArea(cacheDataManager,0,totalCount[0]);
				JSONObject reportJSJON =sfrc.getData(cacheDataManager, 0, totalCount[0],0);
				// If the cache still holds no config at this point, one is built from the
				// manager's report config for the conversion.
				JSONObject configJSON1 = cacheDataManager.getReportConfigJSON();
				if(configJSON1 == null){
					configJSON1 = sfrc.getConfigJson(cacheDataManager.getReportConfig(),request);
				}
				report = sfrc.JSON2Rat(reportJSJON, configJSON1);
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			}
		} else {
			try {
				PivotReportCacheDataManager cacheDataManager = null;
				ShowPivotReportService sprc = new ShowPivotReportService();
				IShowReport iShowReport = ShowReportUtils.newIShowReport(request);
				ShowReport sr = iShowReport.createShowReport(request);
				Report r = sr.getReport();
				String reportId = ParamUtil.autoDecode(sr.getReportId());
				String userId = "";
				Object userInfo = request.getSession().getAttribute("sys_UserInfo");
				if (userInfo != null) {// 得到用户信息
					userId = ((UserInfo) userInfo).getUserId();
				}
				Map<String, Object> customMap = new HashMap<String, Object>();
				// A new cache manager is created on each call. It is built from the report define
				// cast to a JDOM Document, the cacheFileDir request parameter resolved to an
				// absolute path, the decoded report id, and the session user id, which is empty
				// when no sys_UserInfo is set.
				String cacheFileDir = CommonUtils.getAbsolutePath(request,
						ParamUtils.getParameter(request, "cacheFileDir", true));
				//设置缓存
				cacheDataManager = new PivotReportCacheDataManager(
						(Document) r.getReportDefine(),
					 cacheFileDir, reportId,userId,customMap);
				sprc.getReportConfigJSON(request,cacheDataManager);
				sprc.unfoldColAll(cacheDataManager);
				sprc.unfoldRowAll(cacheDataManager);
				int[] totalCount = new int[1];
				// The count passed to getData is the fixed value 1000, not a measured total.
				totalCount[0] =1000;
				JSONObject reportJSON =sprc.getData(request,cacheDataManager, 0, 0,totalCount[0],0);
				JSONObject configJSON = cacheDataManager.getReportConfigJSON();
				report = sprc.JSON2Rat(reportJSON, configJSON);
			} catch (JSONException e) {			
				e.printStackTrace();
				throw e;
			}catch (Exception e) {
				e.printStackTrace();
				throw e;
			}catch (Throwable e) {
				e.printStackTrace();
				throw e;
			}
		}
		return report;
	}
}
