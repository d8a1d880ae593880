/*
 * Builds the display model for one report request from the inherited attrs map of request
 * parameters. createViewReport fills a ViewReport with display options, loadQueryForm builds the
 * parameter-form and common-query QueryForm, loadReport loads the definition and Context, and
 * setShowReportAttribute bundles all three into a ShowReport. The signatures force that order:
 * loadReport needs the QueryForm, and setShowReportAttribute needs all three results. Types 12 and
 * 10011 load their definition through getFastReportObject and type 14 through
 * getPivotReportObject, both sharing the cachedReport field. Other types are read as report files
 * or report groups, with a definition cache and sub-report resolution.
 */
package com.ixrotor.showReport;

import com.fendavik.exception.FendavikException;
import com.fendavik.tools.util.GezDebugUtils;
import com.fendavik.tools.util.GezPerformance;
import com.raq.common.Logger;
import com.runqian.base4.util.Escape;
import com.runqian.base4.util.StringUtils;
import com.runqian.mis2.util.ReadConfInfo;
import com.runqian.mis2.util.ResUtil;
import com.runqian.report4.model.CalcReport;
import com.runqian.report4.model.ReportDefine;
import com.runqian.report4.model.engine.ExtCellSet;
import com.runqian.report4.model.expression.Expression;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.DataSetConfig;
import com.runqian.report4.usermodel.DataSetMetaData;
import com.runqian.report4.usermodel.IReport;
import com.runqian.report4.usermodel.ReportGroup;
import com.runqian.report4.usermodel.SQLDataSetConfig;
import com.runqian.report4.usermodel.SubReportConfig;
import com.runqian.report4.usermodel.SubReportMetaData;
import com.runqian.report4.util.MacroResolver2;
import com.runqian.report4.util.ReportUtils;
import com.runqian.report4.util.StyleConfig;
import com.ixrotor.common.loadresource.SourceUtil;
import com.ixrotor.common.log.GEZLoggerManager;
import com.ixrotor.common.util.Base64Util;
import com.ixrotor.commonquery.utils.QryUtil;
import com.ixrotor.mis2.resourcetree.ResourceCacheOperator;
import com.ixrotor.mis2.resourcetree.ResourceInfo;
import com.ixrotor.ngr.data.IOManagerUtils;
import com.ixrotor.schedule.utils.PathUtils;
import com.ixrotor.show.domain.ReportConfigManager;
import com.ixrotor.show.utils.CommonQueryUtils;
import com.ixrotor.show.utils.ParamUtils;
import com.ixrotor.showReport.cache.CacheReportDefineClass;
import com.ixrotor.showReport.domain.QueryForm;
import com.ixrotor.showReport.domain.Report;
import com.ixrotor.showReport.domain.ShowReport;
import com.ixrotor.showReport.domain.ViewReport;
import com.ixrotor.showReport.utils.PerformanceTestUtil;
import com.ixrotor.showReport.utils.ShowReportUtils;
import com.ixrotor.utils.IDataReader;
import com.ixrotor.utils.NGRPathUtils;
import com.ixrotor.utils.ReadFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.json.JSONException;
import org.json.JSONObject;

public class SRComplexReport extends IShowReport {
	/**
	 * Holds the definition from getFastReportObject or getPivotReportObject, so getCommonQuery,
	 * loadReport and setFrameSource reuse one load per request. Within this class, a given report
	 * type only calls one of the two loaders, so they never mix in this field.
	 */
	private Object cachedReport = null;

	@Override
	public ViewReport createViewReport() {
		ViewReport vr = new ViewReport();
		try {
			// Cleared first so that an instance reused for another request does not hand back the
			// previous request's fast or pivot definition.
			cachedReport = null;
			// The bean name comes from ShowReportUtils.setReportBean. It is later the key for the
			// style file and the frame URL (vr_bean).
			vr.setBeanName(getBeanName(getReportType()));
			// Must run before getSaveAsName and resolveServerPath, which read the resName,
			// reportName, serverPath and usemodel values set here.
			setVRAttribute(vr, attrs);
			vr.setSaveAsName(getParameterFromRequest(attrs, "saveAsName", getSaveAsName(vr)));
			vr.setServerPath(resolveServerPath(vr));
			// When no rpg parameter was given, the group name is derived from the server path.
			// Example with a main dir of "/reportFiles": "/reportFiles/a/b.raq" splits into "" and
			// "/a/b.raq", so the group name is "/a/b.raq". The main dir is used as a regex by
			// split. Without it in the path, the name after the last slash is used, here "b.raq".
			if ("".equals(vr.getReportGroupName()) && vr.getServerPath().length() > 0) {
				String[] temp = vr.getServerPath().split(Context.getMainDir());
				if (temp.length > 1) {
					vr.setReportGroupName(temp[1]);
				} else {
					vr.setReportGroupName(vr.getServerPath().substring(vr.getServerPath().lastIndexOf("/")+1));
				}
			}
			// The debug object exists only when the debug parameter held valid JSON. getString
			// throws JSONException if debugId or debugTime is missing, which the outer catch only
			// logs.
			if(vr.getDebug()!=null) {
				String outPutInfo = attrsToJson(attrs);
				String debugFileName = "调试信息"+vr.getDebug().getString("debugTime");
				GezDebugUtils.addDebugFile(vr.getDebug().getString("debugId"), debugFileName+".debug");
				//统计时间
				if(vr.getDebug().has("debugSetting") && vr.getDebug().getJSONObject("debugSetting").has("outputPerformanceRecord")) {
					String needPerformance =vr.getDebug().getJSONObject("debugSetting").getString("outputPerformanceRecord");
					if(needPerformance!=null && !"".equals(needPerformance) && "true".equals(needPerformance)) {
						// The timer is kept inside the debug JSON under "per";
						// outputLoadReportDebug reads it back under the same setting to record
						// when loadReport finished.
						GezPerformance per = GezPerformance.performanceStart();
						vr.getDebug().put("per", per);
					}
					//记录参数
					if(vr.getDebug().getJSONObject("debugSetting").has("outputParamsRecord")) {
						// This check sits inside the outputPerformanceRecord branch, so parameters
						// are only written when debugSetting also has that key.
						String outputParamsRecord =vr.getDebug().getJSONObject("debugSetting").getString("outputParamsRecord");
						if(outputParamsRecord!=null && !"".equals(outputParamsRecord) && "true".equals(outputParamsRecord)) {
							GezDebugUtils.outputDebugText(vr.getDebug().getString("debugId"), debugFileName, "Sr接收到的参数："+outPutInfo+"\r\n");
						}
					}
				}
			}
		} catch (Exception e) {
			// On any failure the partly filled ViewReport is still returned, so later steps may
			// see defaults or blanks.
			Logger.error("生成ViewReport时出错：" + e.getMessage());
			e.printStackTrace();
		}
		return vr;
	}

	/**
	 * 如果vr中没有serverPath，则从request中获取serverPath<br>
	 * 注意：必须在调用setVRAttribute方法之后调用本方法
	 * 
	 * @param vr
	 */
	private String resolveServerPath(ViewReport vr) {
		// Order of choice: in alone mode the ViewReport's serverPath is used as is, even if empty.
		// Otherwise res_server_path is tried, then the ViewReport's serverPath, and last a search
		// by file name. Returns "" when no file name is known.
		String rtnString = "";
		String fileName = vr.getReportName(); //加载的报表文件的完整路径，如:"\\it/it/it.raq"
		if (fileName == null || "".equals(fileName)) { 
			fileName = vr.getReportGroupName();	//= "it/it/it.raq"
		}

		String serverPath =vr.getServerPath();	//如果在vr上设定了path，则用之
		if ("alone".equals(vr.getUsemodel())) { //如果使用alone模式的话
			rtnString = serverPath;
		}else  { //不考虑安全系统,直接从参数中获取
			// setVRAttribute has already folded res_server_path into serverPath, so this usually
			// yields the same value. It only differs when fileNameWithPathB64 took priority there.
			rtnString=getParameterFromRequest(attrs, "res_server_path", ""); 
			if("".equals(rtnString)) {
				rtnString=serverPath;
			}
			if (rtnString == null || "".equals(rtnString)) {
				if (fileName == null || "".equals(fileName)) {
					return "";
				}
				// The file name is the report name, or the group name when that is blank, such as
				// "it/it/it.raq".
				rtnString = resolveReportPath(fileName);
			}
		} 
		return rtnString;
	}

	/**
	 * 先在报表主目录下查找fileName的文件,找不到再在根目录下查找
	 * 
	 * @param fileName
	 * @return
	 */
	private String resolveReportPath(String fileName) {
		// Existence is checked by opening a stream, which is closed in finally. Example:
		// "it/it/it.raq" gives "<mainDir>/it/it/it.raq" when found under the main dir, else
		// "/it/it/it.raq" when found at the root. The result is "" when neither opens or an
		// exception occurs.
		String rtnString = "";
		IDataReader idr = null;
		InputStream is = null;
		try {
			String path = Context.getMainDir()+"/";
			idr = IOManagerUtils.getReader();
			is = idr.getInputStream(path + fileName);
			if(is==null) {
				path = "/";
				is = idr.getInputStream(path + fileName);
			}
			if(is!=null) {
				rtnString = path + fileName;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(is!=null){
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(idr !=null)
			idr.close();
		}
		return rtnString;
	}

	// 再从vrAttr和request中把set进ViewReport的属性取出来，并设给ViewReport
	protected void setVRAttribute(ViewReport vr, Map attrs) {
		// Every option is read with getParameterFromRequest and a default. Most flags stay strings
		// such as "yes"/"no" for the page to interpret.
		vr.setInputVersion(getParameterFromRequest(attrs, "version", "5.0"));
		vr.setAllowedFormatAdjust(getParameterFromRequest(attrs, "allowedFormatAdjust","colheadsort|colheaddrag"));
		vr.setAsyncLoad(getParameterFromRequest(attrs, "asyncLoad", "yes"));//结合getAsyncLoad，页面可同时加载多个报表,根据ViewReport.jsp的要求，需传yes/no
		// Precedence for the server path is fileNameWithPathB64, then res_server_path, then
		// serverPath, then filePath, then "". Whichever value wins is stored unchanged.
		vr.setServerPath(getParameterFromRequest(attrs, "fileNameWithPathB64",
				getParameterFromRequest(attrs, "res_server_path",
						getParameterFromRequest(attrs, "serverPath", 
								getParameterFromRequest(attrs, "filePath", "")))));
		vr.setUsemodel(getParameterFromRequest(attrs, "usemodel", ""));
		vr.setReportParamsId(getParameterFromRequest(attrs, "reportParamsId", ""));
		vr.setViewReportListener(getParameterFromRequest(attrs, "viewReportListener", ""));
		vr.setReportPageWidth(getParameterFromRequest(attrs, "width", "0"));
		vr.setReportPageHeight(getParameterFromRequest(attrs, "height", "0"));
		vr.setCssFile(getParameterFromRequest(attrs, "cssFile", ""));

		vr.setNeedScroll(getParameterFromRequest(attrs, "needScroll", "no")); // 打开多个sr时加入滚屏的控制
		vr.setResize(getParameterFromRequest(attrs, "resize", "no"));
		vr.setExtendButtons(getParameterFromRequest(attrs, "extendButtons", ""));
		vr.setToolbarLocation(getParameterFromRequest(attrs, "toolbarLocation","top"));
		vr.setNeedPrint(getParameterFromRequest(attrs, "needPrint", "yes"));
		vr.setFlashPrint(getParameterFromRequest(attrs, "flashPrint", "yes"));
		vr.setNeedDirectPrint(getParameterFromRequest(attrs, "needDirectPrint", "no"));
		vr.setStyleName(getParameterFromRequest(attrs, "styleName", ""));

		vr.setReportAlign(getParameterFromRequest(attrs, "reportAlign","left"));
		
		vr.setReportAreaWidth(getParameterFromRequest(attrs, "reportAreaWidth", "0"));
		vr.setReportAreaHeight(getParameterFromRequest(attrs, "reportAreaHeight","0"));

		vr.setAutoRefresh(getParameterFromRequest(attrs, "autoRefresh", "no"));

		vr.setNeedSaveAsCsv(getParameterFromRequest(attrs, "needSaveAsCsv","yes")); // 是否需要保存成csv格式
		vr.setNeedSaveAsRat(getParameterFromRequest(attrs, "needSaveAsRat","no")); // 是否需要保存成rat格式
		vr.setNeedSaveAsText(getParameterFromRequest(attrs, "needSaveAsText", "yes"));
		vr.setNeedSaveAsExcel(getParameterFromRequest(attrs, "needSaveAsExcel","yes"));
		vr.setExcelFormat(getParameterFromRequest(attrs, "excelFormat", "2003"));
		vr.setWordFormat(getParameterFromRequest(attrs, "wordFormat", "2003"));
		vr.setNeedSaveAsPdf(getParameterFromRequest(attrs, "needSaveAsPdf", "yes"));
		vr.setNeedSaveAsWord(getParameterFromRequest(attrs, "needSaveAsWord","yes"));
		vr.setNeedSaveRemote(getParameterFromRequest(attrs, "needSaveRemote","yes"));

		vr.setNeedLinkStyle(getParameterFromRequest(attrs, "needLinkStyle","no"));

		vr.setNeedDebug(getParameterFromRequest(attrs, "needDebug", "no"));

		vr.setErrorPage(getParameterFromRequest(attrs, "errPage", "/mis2/error.jsp"));
		vr.setReportGroupName(getParameterFromRequest(attrs, "rpg", ""));
		vr.setInputListener(getParameterFromRequest(attrs, "inputListener", ""));
		vr.setInputExceptionPage(getParameterFromRequest(attrs, "inputExceptionPage", ""));

		// resName falls back to raq, and reportName below falls back to resName, so passing either
		// parameter fills both fields.
		vr.setResName(getParameterFromRequest(attrs, "resName", getParameterFromRequest(attrs, "raq", "")));

		vr.setReportName(getParameterFromRequest(attrs, "raq", vr.getResName()));
		// rq_scale is read before scale, e.g. "2.0" shows the report at 200%.
		vr.setScale(getParameterFromRequest(attrs, "rq_scale", getParameterFromRequest(attrs, "scale", "1.0")));// 如2.0为200%显示,读两个是兼容5的
		vr.setNeedPageMark(getParameterFromRequest(attrs, "needPageMark", ReadConfInfo.getPropery("conf_needPageMark")));
		vr.setNeedPage(getParameterFromRequest(attrs, "needPage", "yes"));
		vr.setIsCollReport(getParameterFromRequest(attrs, "isCollReport", "no"));
		vr.setCollReportType(getParameterFromRequest(attrs, "collReportType","0"));
		vr.setNeedPage(getParameterFromRequest(attrs, "needPage", "yes"));
		vr.setPaddingLeft(getParameterFromRequest(attrs, "paddingLeft", "15px"));// 报表距左距离15px
		vr.setPaddingTop(getParameterFromRequest(attrs, "paddingTop", "5px"));// 报表距上距离5px
		vr.setNeedImportExcel(getParameterFromRequest(attrs, "needImportExcel","yes"));
		vr.setKeyRepeat(getParameterFromRequest(attrs, "keyRepeat", "no"));
		vr.setBackAndRefresh(getParameterFromRequest(attrs, "backAndRefresh","yes"));
		vr.setSubmitTarget(getParameterFromRequest(attrs, "submitTarget","_self"));
		vr.setAppletJarName(getParameterFromRequest(attrs, "appletJarName","mis2/download/runqianReport4Applet.jar,"+ "mis2/download/dmGraphApplet.jar,mis2/download/appletPath.jar"));
		
		vr.setKey(getParameterFromRequest(attrs, "key", ""));
		vr.setNeedSubscribe(getParameterFromRequest(attrs, "needSubscribe","yes")); // 是否需要弹出订阅对话框的控制
		vr.setPromptAfterSave(getParameterFromRequest(attrs, "promptAfterSave","yes"));
		vr.setPromptBeforeUnload(getParameterFromRequest(attrs,
				"promptBeforeUnload", "no"));
		vr.setValidOnShow(getParameterFromRequest(attrs, "validOnShow", "no"));
		vr.setValidOnSubmit(getParameterFromRequest(attrs, "validOnSubmit","yes"));
		vr.setImportExcelAppend(getParameterFromRequest(attrs, "importExcelAppend","yes"));
		vr.setNeedExportRat(getParameterFromRequest(attrs, "needExportRat","no"));
		vr.setPdfExportStyle(getParameterFromRequest(attrs, "pdfExportStyle","text,1"));
		vr.setExcelPageStyle(getParameterFromRequest(attrs, "excelPageStyle","1"));
		vr.setNeedShowExportDialog(getParameterFromRequest(attrs,"needShowExportDialog", "yes"));

		vr.setIsNeedFormula(getParameterFromRequest(attrs, "isNeedFormula", "0"));

		vr.setDispRatio(getParameterFromRequest(attrs, "dispRatio", "100"));

		vr.setSettings(getParameterFromRequest(attrs, "settings", ""));

		// 报表直接生成方式设置【按页从数据库读取数据，并生成报表页】
		vr.setAutoBig_totalCountExp(getParameterFromRequest(attrs, "totalCountExp",""));//从参数里读取用户手写的totalCountExp，
		// Integer.parseInt throws NumberFormatException for a non-numeric pageCount or
		// cachePageNum. Called from createViewReport, this ends the attribute reading early and
		// the exception is only logged.
		vr.setAutoBig_pageCount(Integer.parseInt(getParameterFromRequest(attrs, "pageCount", "10")));// 页上呈现的版面数
		vr.setAutoBig_cachePageNum(Integer.parseInt(getParameterFromRequest(attrs, "cachePageNum","5")));// 该属性可以减少到后台频繁请求的功能
		vr.setAutoBig_autoMode(getParameterFromRequest(attrs, "autoMode", "yes"));// 用户切换自动和手动两种模式
		vr.setAutoBig_exportExcelOneSheet(getParameterFromRequest(attrs,"exportExcelOneSheet", "no"));// 按页导出生成Excel时，是否呈现成多个sheet页。在输入过程中可能需要
		// The export page count defaults to the pageCount value just set, e.g. "10" when no
		// parameter was given.
		vr.setAutoBig_countPerExportPage(getParameterFromRequest(attrs,"countPerExportPage", vr.getAutoBig_pageCount()+""));// 按页导出时，每次导出的页数，默认与pageCount相同
		vr.setHiddenReportAfterShow(getParameterFromRequest(attrs,"hiddenReportAfterShow", ReadConfInfo.getPropery("conf_hiddenReportAfterShow")));// 导出完成后，是否直接隐藏控件

		// 透视表相关参数
		if (getReportType() == 12 || getReportType() == 14 || getReportType() == 10011) {
			vr.setFastPivot_commonQueryJson(getParameterFromRequest(attrs, "commonQueryJson", ""));
			vr.setFastPivot_cacheDataManagerName(getParameterFromRequest(attrs,"cacheDataManagerName", null));
			vr.setFastPivot_frConfig(getParameterFromRequest(attrs, "frConfig",null));
			// 透视表JSP相关参数
			String fastPivot_pageCount = getParameterFromRequest(attrs,"fastPivot_pageCount", "");
			// An empty fastPivot_pageCount falls back to pageCount, then to "40". The same
			// pageCount parameter defaults to 10 for the paged-view settings above.
			if (fastPivot_pageCount.equals("")) {
				vr.setFastPivot_pageCount(getParameterFromRequest(attrs,"pageCount", "40"));
			} else
				vr.setFastPivot_pageCount(fastPivot_pageCount);
			vr.setFastPivot_exportPageCount(getParameterFromRequest(attrs,"exportPageCount", "20"));
			vr.setFastPivot_params(getParameterFromRequest(attrs, "params", null));
			vr.setFastPivot_showGraphOnly(getParameterFromRequest(attrs,"showGraphOnly", "no"));
			vr.setFastPivot_toolbarLocation(getParameterFromRequest(attrs,"toolbarLocation", "top"));
		}
		vr.setSchema(getParameterFromRequest(attrs,"schema",""));
		vr.setNeedExportFlashGraph(getParameterFromRequest(attrs,"needExportFlashGraph","no"));
		// parseDebugInfo returns null for a blank or malformed value, which turns off every debug
		// branch in this class.
		vr.setDebug(parseDebugInfo(getParameterFromRequest(attrs,"debug",null)));	
		vr.setCustomJsController(getParameterFromRequest(attrs,"customJsController",null));
		vr.setUseMobileStyle(getParameterFromRequest(attrs,"useMobileStyle","no"));
		vr.setPrintedRaq(getParameterFromRequest(attrs,"printedRaq",null));
		vr.setSubmitAsync(getParameterFromRequest(attrs, "submitAsync", "true"));
		vr.setAutoHideEditor(getParameterFromRequest(attrs,"autoHideEditor","yes"));
	}

	/**
	 * A blank saveAsName is replaced by resName cut at its first dot, e.g. "a.b.raq" becomes "a";
	 * a name with no dot is used whole.
	 */
	protected String getSaveAsName(ViewReport vr) {
		String saveAsName = vr.getSaveAsName();
		if (saveAsName == null || "".equals(saveAsName)) {
			String reportName = vr.getResName();
			saveAsName = reportName;
			if (reportName.indexOf(".") != -1) {
				saveAsName = reportName.substring(0, reportName.indexOf("."));
			}
		}
		return saveAsName;
	}

	protected String getVrType(ShowReport sr, Map attrs) throws JDOMException, IOException {
		// The vrType parameter only survives for types 12, 14 and 10011; every other type
		// overwrites it below.
		String reqVrtype = getParameterFromRequest(attrs, "vrType", "");//如果传了vrType就直接用该参数
		String vrType = reqVrtype;
		int reportType = sr.getReportType();
		// For other types the value is derived from the definition. An IReport whose getInput() is
		// non-zero is "input", otherwise "report". Anything else is a group: "groupInput" for type
		// 32, "group" for the rest.
		if (reportType != 12 && reportType != 14 && reportType != 10011) {
			if (sr.getReport().getReportDefine() instanceof IReport) {
				if (((IReport) sr.getReport().getReportDefine()).getInput() != 0) {
					vrType = "input";
				} else {
					vrType = "report";
				}
			} else {
				if (sr.getReportType() == 32) {
					vrType = "groupInput";
				} else {
					vrType = "group";
				}
			}
		}
		return vrType;
	}	
	
	private void checkAutoBigView(ShowReport sr) throws JDOMException, IOException {
		try{
			// The cast throws for group definitions; the catch below swallows it, so only IReport
			// definitions reach the paged check.
			IReport rd = (IReport) sr.getReport().getReportDefine();
			if(rd.getInput()==0){
				String showType = sr.getShowType();
				// Only non-input reports shown as auto or html are considered. showType is set to
				// html before the call because setVrTypeAutoBigOrReport only returns "big" when
				// showType is html.
				if("auto".equals(showType) || "html".equals(showType)){
					sr.setShowType("html");
					String type = setVrTypeAutoBigOrReport(attrs, sr);
					if("big".equals(type)){
						String path = sr.getViewReport().getServerPath();
						int index = path.indexOf(sr.getReport().getContext().getMainDir());
						if(index != -1){
							// The first occurrence of the main dir is removed. Example with main
							// dir "/reportFiles": "/app/reportFiles/a/b.raq" becomes
							// "/app/a/b.raq", stored as the report name for the paged view.
							path = path.substring(0, index)+path.substring(index+sr.getReport().getContext().getMainDir().length());
						}
						sr.getViewReport().setReportName(path);
						sr.setVrType(type);
					}else{
						// When the report is not big enough, the original showType ("auto" or
						// "html") is restored. Any exception is swallowed and leaves whatever
						// changes were already made.
						sr.setShowType(showType);
					}
				}
			}
		}catch(Exception e){
			
		}
	}
	
	//根据当前报表的单元格，获取对应的值整合成title
	protected String autoClacTitle(ShowReport sr){
		// A title holding both '[' and ']' is rebuilt from cell values; any other title is
		// returned unchanged. The title is split on '[', and only pieces of the form
		// "Cell:<letter><digits>]" contribute.
		String title = getParameterFromRequest(attrs, "title", "查看报表");
		if(title.indexOf("[")!=-1&&title.indexOf("]")!=-1){
			String[] allarr = title.split("\\[");
			//取出来所有的数
			String compartsym = " ";
			int allarrlength = allarr.length;
			for(int i = 1;i<allarrlength;i ++){
				// Each piece is judged with its last character dropped, which assumes the ']'
				// closes the piece. Trailing text after ']' makes the length tests below fail, so
				// that reference is skipped.
				String evestr = allarr[i].substring(0,allarr[i].length()-1);
				if(allarr[i].substring(0,allarr[i].length()).indexOf(":")!=-1){
					//判断是哪种形式的显示
					if(allarr[i].substring(0,allarr[i].length()).split(":")[0].equals("Cell")){
						char[] cellval = allarr[i].substring(0,allarr[i].length()).split(":")[1].substring(0,1).toCharArray();
						
						// The column letter becomes a number, with A–Z mapped to 1–26, e.g. 'B' is
						// 66 - 64 = 2. A non-letter keeps its raw character code.
						int intcellval = Integer.valueOf(Character.toUpperCase(cellval[0]));
						if(intcellval>=65&&intcellval<=90){
							intcellval = intcellval - 64;
						}
						// A reference of length 2, such as "B3", reads row 3 and column 2 and
						// appends the value followed by a space. A reference of length 3, such as
						// "C12", reads row 12 and column 3 and prepends the value instead.
						if(allarr[i].substring(0,allarr[i].length()-1).split(":")[1].length()==2){
							//字母下的数字判断
							int numcellval = Integer.parseInt(allarr[i].substring(0,allarr[i].length()-1).split(":")[1].substring(1, 2));
							compartsym += ((IReport) sr.getReport().getReportDefine()).getCell(numcellval, (short)intcellval).getValue() +" ";
						}else{
							if(allarr[i].substring(0,allarr[i].length()-1).split(":")[1].length()==3){
								//字母下的数字判断
								int numcellval = Integer.parseInt(allarr[i].substring(0,allarr[i].length()-1).split(":")[1].substring(1, 3));
								compartsym = ((IReport) sr.getReport().getReportDefine()).getCell(numcellval, (short)intcellval).getValue() + compartsym;
							}
						}
					}
				}else{
					evestr = String.valueOf(attrs.get(allarr[i].substring(0,allarr[i].length())));
				}
			}
			// The result always starts with this fixed label, whatever text the original title had
			// around the brackets.
			compartsym = "客户: "+compartsym;
			title = compartsym;
		}
		return title;
	}
	
	protected String setVrTypeAutoBigOrReport(Map attrs, ShowReport sr) throws JDOMException, IOException {	
		// The report is "big" when the row count of its chosen data set exceeds the cellsNum
		// parameter (default 10000) while showType is html. In that case the db type, data set
		// name and count expression are stored on the ViewReport for the paged view.
		IReport rd = (IReport) sr.getReport().getReportDefine();
		long cellsNum = 0;	
		String dbName = "";
		StringBuffer param = new StringBuffer();
		
		String totalCountExp = sr.getViewReport().getAutoBig_totalCountExp();
		int maxNum = Integer.parseInt(getParameterFromRequest(attrs, "cellsNum", "10000"));
		String dsName = "";
		try {
			// Any failure here, e.g. a report without data sets, reaches the outer catch and
			// returns "report".
			dsName = getAutoBigDsName(attrs, rd);
			if(dsName==null||dsName.trim().length()==0){
				dbName = "";
			} else {
				SQLDataSetConfig sqldsc = null;
				try{
					// The cast throws for a non-SQL data set. That lands in the inner catch and
					// gives a count of 0, so the report stays "report".
					sqldsc = (SQLDataSetConfig)rd.getDataSetMetaData().getDataSetConfig(dsName);
					dbName = sqldsc.getDataSourceName();
					// A totalCountExp passed as a parameter takes priority; only a blank one is
					// built from the data set SQL.
					if(totalCountExp==null || "".equals(totalCountExp)){
						totalCountExp = getAutoBigTotalCountExp(sr.getReport().getContext(), rd,
								totalCountExp, dbName, param, sqldsc);	
					}
					//结构为query2('PIVOT','select A.SellerID as AA,B.SellerName from Orders A
					// left join Seller B on A.SellerID=B.SellerID',query2('PIVOT','select A.SellerID
					// as AA,B.SellerName from Orders A left join Seller B
					// on A.SellerID=B.SellerID',query2('PIVOT','select ORDERNUM,CLIENT from Sheet
					// where CLIENT=?',3282,',ORDERNUM,CLIENT'))
					//此处需要拆分，按照结构拆分
					String[] totalCountExps = totalCountExp.split("--");
					// The expression was split on "--". The first segment is kept whole. From each
					// later segment, the part up to a literal backslash-n and then the part before
					// the first ')' are cut off, and the rest is appended. Example: segments "A"
					// and " c\\n B)C" give "A)C".
					totalCountExp = totalCountExps[0];
					if(totalCountExps.length>1){
						for(int i = 1;i<totalCountExps.length;i++){
							if(totalCountExps[i].indexOf("\\n")!=-1){
								totalCountExps[i] = totalCountExps[i].substring(totalCountExps[i].indexOf("\\n")+2);
							}
							if(totalCountExps[i].indexOf(")")!=-1){
								totalCountExps[i] = totalCountExps[i].substring(totalCountExps[i].indexOf(")"));
							}
							totalCountExp+=totalCountExps[i];
						}
					}
					GEZLoggerManager.log("SR", GEZLoggerManager.LOGLEVEL_DEBUG, totalCountExp);
					Expression ex = new Expression(sr.getReport().getContext(), totalCountExp);
					// The expression's result must print as a whole number. Anything else throws
					// and sets the count to 0.
					cellsNum = Long.parseLong(ex.calculate(sr.getReport().getContext(), false).toString());
				}catch(Exception e){
					e.printStackTrace();
					cellsNum = 0;
				}
			}
		} catch (Exception e) {
			return "report";
		}
		// A count equal to maxNum is not big, e.g. 10000 rows with the default limit stays
		// "report".
		if (cellsNum > maxNum && "html".equals(sr.getShowType())) {
			String dbType = getAutoBigDbType(dbName);
			ViewReport viewReport = sr.getViewReport();
			viewReport.setAutoBig_dbType(dbType);
			viewReport.setAutoBig_dsName(dsName);
			viewReport.setAutoBig_totalCountExp(totalCountExp);
			return "big";
		}
		return "report";
	}
	protected void setVrTypeAutoBigOrReport2(HttpServletRequest request,Map attrs,ShowReport sr) throws JDOMException, IOException {
		// Resolves the same data set and count expression as setVrTypeAutoBigOrReport, but does no
		// counting and always stores the result. The request argument is not read.
		IReport rd = (IReport) sr.getReport().getReportDefine();
		Context ctx = sr.getReport().getContext();
		String dbName = "";
		StringBuffer param = new StringBuffer();
		String totalCountExp = sr.getViewReport().getAutoBig_totalCountExp();
		String dsName = "";
		try{
			dsName = getAutoBigDsName(attrs, rd);
			if(dsName==null||dsName.trim().length()==0){
				dbName = "";			
			} else {
				SQLDataSetConfig sqldsc = null;
				sqldsc = (SQLDataSetConfig)rd.getDataSetMetaData().getDataSetConfig(dsName);
				dbName = sqldsc.getDataSourceName();
				if(totalCountExp==null || "".equals(totalCountExp)){
					totalCountExp = getAutoBigTotalCountExp(ctx, rd,
							totalCountExp, dbName, param, sqldsc);	
				}			
			}
		}catch(Exception e){
			// On failure the db type and data set name are cleared to "", while any totalCountExp
			// already on the ViewReport is kept.
			ViewReport viewReport = sr.getViewReport();
			viewReport.setAutoBig_dbType("");
			viewReport.setAutoBig_dsName("");
			return;
		}
		String dbType = getAutoBigDbType(dbName);
		ViewReport viewReport = sr.getViewReport();
		viewReport.setAutoBig_dbType(dbType);
		viewReport.setAutoBig_dsName(dsName);
		viewReport.setAutoBig_totalCountExp(totalCountExp);
	}

	/**
	 * @param attrs
	 * @param rd
	 * @return
	 */
	protected String getAutoBigDsName(Map attrs, IReport rd) {
		// The name of the first data set is the default; a dsName parameter overrides it. This
		// assumes the report has at least one data set; callers catch the resulting exception.
		String dsName = "";
		DataSetMetaData dsmd = rd.getDataSetMetaData();
		DataSetConfig dsc = dsmd.getDataSetConfig(0);
		dsName = getParameterFromRequest(attrs, "dsName", dsc.getName());
		return dsName;
	}

	/**
	 * @param attrs
	 * @param ctx
	 * @param param
	 */
	protected void setContextParams(Map attrs, Context ctx, StringBuffer param) {
		// Copies every attribute into a new map that replaces the Context's parameter map. Each
		// pair is also appended to param as "name=value;", e.g. {a=1} gives "a=1;".
		Iterator<Object> paramNames = attrs.keySet().iterator();
		Map<Object, Object> paramMap = new HashMap<Object, Object>();
		if (paramNames != null) {
			while(paramNames.hasNext()){
				String paramName =(String)paramNames.next();
				// toString runs before the null check, so every key must be a String mapped to a
				// non-null value.
				String paramValue = attrs.get(paramName).toString();
				if(paramValue !=null){
					param.append(paramName).append("=")
					.append(paramValue).append(";");
					paramMap.put(paramName, paramValue);
				}
			}
		}
		ctx.setParamMap(paramMap);	
	}

	/**
	 * @param ctx
	 * @param rd
	 * @param totalCountExp 
	 * @param dbName
	 * @param param
	 * @param sqldsc
	 * @return
	 * @throws Exception
	 */
	public String getAutoBigTotalCountExp(Context ctx, IReport rd,
			String totalCountExp, String dbName, StringBuffer param,
			SQLDataSetConfig sqldsc) throws Exception {
		// An expression that is already non-blank is returned unchanged.
		if(totalCountExp==null || totalCountExp.trim().length()==0){
			StringUtils.replace(param.toString(),"/","_");
			
			// The report is prepared against the Context before macros in the SQL are replaced, so
			// the SQL is resolved with this request's values.
			CalcReport.prepareCalculate(rd, ctx);
			// The data set SQL is wrapped in a count(*) subquery aliased rq_tbl. Example: dbName
			// "demo", SQL "select * from T where a=?" and one parameter expression "arg1" give
			// query2('demo', 'select count(*) from ( select * from T where a=? ) rq_tbl', arg1).
			totalCountExp="query2('"+dbName+"', 'select count(*) from ( "+Escape.add(MacroResolver2.replaceMacros(sqldsc.getSQL(), ctx))+" ) rq_tbl'";
			
			int paramCount = sqldsc.getParamCount();
			if(paramCount>0){
				for (int i = 0; i < paramCount; i++) {
					String paramExp = sqldsc.getParamExp(i);
					totalCountExp+=", "+paramExp;
				}
				totalCountExp+=")";
			}else{
				// Without parameters the call is closed with " )" right after the quoted SQL.
				totalCountExp+=" )";
			}
		}
		return totalCountExp;
	}
	/**
	 * @param dbName
	 * @return
	 * @throws JDOMException
	 * @throws IOException
	 */
	protected String getAutoBigDbType(String dbName) throws JDOMException,
			IOException {
		// "unknow" is returned when no configured data source matches dbName.
		String dbType = "unknow";
		Map<String, String> map = SourceUtil.loadReportConfig();
		String dsMsg = map.get("dataSource");
		// The dataSource config entry is a list of "name,type" pairs joined by ';'. Example:
		// "ds1,typeA;ds2,typeB" with dbName "ds2" gives "typeB". A matching entry must contain a
		// comma.
		String[] dsArray = dsMsg.split(";");
		for(int j=0;j<dsArray.length;j++){
			String[] dsInfo = dsArray[j].split(",");
			if(dbName.equals(dsInfo[0])){
				dbType = dsInfo[1];
				break;
			}
		}
		return dbType;
	}
	public String getCommonQuery(ViewReport vr ,String jsonPath) throws Throwable {
		// Sources in priority order: a cmq_id resource file, then the JSON embedded in the fast or
		// pivot document, then a JSON file for other types. Under the "design" schema, fast and
		// pivot types get "".
		String jsonStr = "";
		String commonQueryJsonID = getParameterFromRequest(attrs, "cmq_id", "");
		// With cmq_id, the resource's server path is read directly, and its default values and
		// locks are processed by QryUtil.
		if (!"".equals(commonQueryJsonID) && commonQueryJsonID != null) {
			ResourceCacheOperator rco = new ResourceCacheOperator();
			ResourceInfo ri = rco.getResource(commonQueryJsonID);
			String serverpath = ri.getResServerPath();
			jsonStr = ReadFile.getCustomFileContent(serverpath);
			jsonStr = QryUtil.procDefaultValueAndLock(jsonStr, jsonStr);
		} else if(getReportType() == 12 || getReportType() == 10011){	
			if("design".equals(vr.getSchema())){
			}else{
				// The embedded JSON is Base64-decoded after CommonQueryUtils pulls it from the
				// cached definition document.
				jsonStr = Base64Util.Base64Decode(CommonQueryUtils.getCommonQueryJSON((Document)getFastReportObject(vr)));
			}
		}else if (getReportType() == 14) {
			if("design".equals(vr.getSchema())){
			}else{
				jsonStr = Base64Util.Base64Decode(CommonQueryUtils.getCommonQueryJSON((Document)getPivotReportObject(vr)));
			}
		} else {
			// The file path is chosen in order: the commonQueryPath argument, then the
			// commonQryResId resource, then "<report name>_arg.json" from getV5AutoCommonQry.
			if (jsonPath == null || "".equals(jsonPath)) {
				String commQryArg = "";
				commQryArg=getCommonQryResId(attrs, commQryArg);
				if (!"".equals(commQryArg)) {
					jsonPath = commQryArg;
				}
			}
			if (jsonPath == null || "".equals(jsonPath)) {
				jsonPath = getV5AutoCommonQry(vr, jsonPath);
			}
			// readFileContent returns "" for a missing or disallowed file, which is then passed
			// through QryUtil as well.
			jsonStr = readFileContent(jsonPath);
			jsonStr = QryUtil.procDefaultValueAndLock(jsonStr, jsonStr);
		}
		return jsonStr;
	}

	protected String getCommonQryResId(Map attrs, String commQryArg)throws Throwable {
		// A commonQryResId must be numeric, because Integer.parseInt throws otherwise. Without it,
		// the passed-in commQryArg is returned unchanged.
		String tempResId = getParameterFromRequest(attrs,
				"commonQryResId", "");
		if (tempResId !=null && !"".equals(tempResId)) {
			commQryArg = ResUtil.getResServerPath(Integer.parseInt(tempResId));
		}
		return commQryArg;
	}

	/**
	 * read file content
	 * @param serverPath file path
	 * @return
	 */
	private String readFileContent(String serverPath) {
		if(serverPath!=null && serverPath.trim().length()>0)
		{
			String rlt = "";
			IDataReader idr = null;
			InputStream is = null;
			BufferedReader br = null;
			try {
				// 只读取应用目录下的文件
				String relPath = "/" + serverPath.replace(PathUtils.getAppPhyPath(), "");
				// Reading only continues when the path stays under the app path and names an
				// existing regular file; otherwise "" is returned.
				if(!ShowReportVR.isUnderAppPath(PathUtils.getAppPhyPath(), relPath) || !new File(PathUtils.getAppPhyPath() + relPath).isFile()){
					return rlt;
				}
				idr = IOManagerUtils.getReader();
				is = idr.getInputStream(serverPath);
				// Three locations are tried in turn: the path as given, the app path plus "/" plus
				// the path, and the path with the app path removed.
				if(is==null){
					is = idr.getInputStream(PathUtils.getAppPhyPath()+ "/"+serverPath);
				}
				if(is==null){
					is = idr.getInputStream(serverPath.replace(PathUtils.getAppPhyPath(), ""));
				}
				if(is == null){
					return rlt;
				}
		        // Lines are concatenated without separators, so the returned text has no line
		        // breaks. On a read error the text read so far is returned.
		        br = new BufferedReader(new InputStreamReader(is,"UTF-8"));
				String line = null;
				while((line = br.readLine())!=null){
					rlt += line;
				}
			} catch (Exception e) {
				Logger.error(e.getMessage());
				e.printStackTrace();
			}finally{
				if(br!=null){
					try {
						br.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if(idr !=null)
				idr.close();
			}
			return rlt;
		}
		return "";
	}
	protected String getV5AutoCommonQry(ViewReport vr,String jsonPath) {
		try {
			// The base name is the report name, or the group name when that is blank. A server
			// path containing both '/' and '.' replaces it with the file name between the last '/'
			// and the last '.'.
			String NGRname = vr.getReportName();
			String serverPath=vr.getServerPath();
			if (NGRname == null || "".equals(NGRname)) {
				NGRname = vr.getReportGroupName();
			}
			if (serverPath != null
					&& serverPath.indexOf("/") != -1
					&& serverPath.indexOf(".") != -1) {
				// Example: "/reportFiles/a/sales.raq" gives "sales" and the path "<arg
				// dir>sales_arg.json". A path whose last dot precedes its last slash, such as
				// "/a.b/c", throws here, and the catch returns "".
				NGRname = serverPath.substring(serverPath.lastIndexOf("/") + 1, serverPath.lastIndexOf("."));
			}
			String tempPath = null;
			tempPath = NGRPathUtils.getFreedomOrComplexRaqArgFilePath()
					+ NGRname + "_arg.json";
			jsonPath = tempPath;
		} catch (Exception e) {
			jsonPath = "";
		}
		return jsonPath;
	}

	@Override
	public Report loadReport(QueryForm queryForm, ViewReport viewReport) throws Exception {
		GEZLoggerManager.logEnterMethod("SR", GEZLoggerManager.LOGLEVEL_DEBUG, "进入方法loadReport(QueryForm queryForm, ViewReport viewReport)", new Object[]{queryForm,viewReport});
		// Steps: load the definition for the report type, build its Context, then adjust data
		// sources, the common query and debug listeners for plain IReport definitions. The
		// QueryForm must come from loadQueryForm, since its common query may be reused here.
		Report report = new Report();
        //性能测试
		PerformanceTestUtil pft = PerformanceTestUtil.getInstance();
        String pfID = getPfID();
        pft.testLog(pfID,"读取报表文件("+viewReport.getServerPath()+")");
        pft.testStop(pfID);
        //直接获取ReportDefine
		try {
			// Types 12 and 10011 reuse the document cached by getFastReportObject, and type 14 the
			// one from getPivotReportObject. All other types go through the definition cache and
			// file lookup.
			if(getReportType() == 12 ||  getReportType() == 10011){
				report.setReportDefine(getFastReportObject(viewReport));
			}else if (getReportType() == 14) {
				report.setReportDefine(getPivotReportObject(viewReport));
			} else {
				report.setReportDefine(getReportDefineObject(viewReport,getReportType()));
			}
		}catch(FendavikException e) {
			throw e;
		}
		
		pft.testStop(pfID);
		pft.testLog(pfID,"读取报表文件("+viewReport.getServerPath()+")");
		//获取context
		report.setContext(getContext(viewReport, getReportType(), queryForm, report.getReportDefine()));
		pft.testStop(pfID);
		pft.testLog(pfID,"生成Context对象("+report.getContext()+")");
		//设置queryForm
		Object reportObject = report.getReportDefine();
		// Only plain IReport definitions are adjusted; ExtCellSet instances, groups and fast or
		// pivot documents skip this block.
		if(reportObject instanceof IReport && !(reportObject instanceof ExtCellSet)) {
			IReport ireport = (IReport)reportObject;
			
			DataSetMetaData dsmd = ireport.getDataSetMetaData();
			// A first data set with a blank or null data source name is pointed at "demo".
			if(dsmd!=null&&dsmd.getDataSetConfig(0)!=null){
				String dataSourceName = dsmd.getDataSetConfig(0).getDataSourceName();
			    if("".equals(dataSourceName)|| dataSourceName ==null){
			    	ireport.getDataSetMetaData().getDataSetConfig(0).setDataSourceName("demo");
			    }
			}
			if (ireport != null && ireport.getCustomProperties() != null) {
				String commonQuery = "";
				String commonQueryJsonID = getParameterFromRequest(attrs, "cmq_id", "");
				// With cmq_id, loadQueryForm has already read the common query from that resource
				// and it is kept. Otherwise the report's own commonQuery custom property is used.
				if (!"".equals(commonQueryJsonID) && commonQueryJsonID != null) {
					commonQuery= queryForm.getCommQry();
				}else{
					commonQuery = (String) ireport.getCustomProperties().get("commonQuery");
				}
				// A blank common query leaves the QueryForm as loadQueryForm set it.
				if (commonQuery != null && !"".equals(commonQuery.toString())) {
					queryForm.setCommQry(commonQuery);
					queryForm.setShowQuickQuery(isShowQuickQuery(commonQuery));
					try {
						queryForm.setHasCommQry(isHasCommQry(commonQuery));
					} catch (Throwable e) {
						queryForm.setHasCommQry(false);
					}
				}
			}
			if(viewReport.getDebug()!=null) {	//处理debug情况下的额外操作
				if(viewReport.getDebug().has("debugSetting") && viewReport.getDebug().getJSONObject("debugSetting").has("needDataSetRecord")) {//如果要记录准备数据的摘要
					String needDataSetRecord =viewReport.getDebug().getJSONObject("debugSetting").getString("needDataSetRecord");
					if(needDataSetRecord!=null && !"".equals(needDataSetRecord) && "true".equals(needDataSetRecord)) {
						// debugId and debugTime go into the Context so the data set listener can
						// write to the same debug file that createViewReport opened.
						report.getContext().setParamValue("srDebugId", viewReport.getDebug().getString("debugId"));//把debugId设置到Context
						report.getContext().setParamValue("debugTime", viewReport.getDebug().getString("debugTime"));
						dsmd = ireport.getDataSetMetaData();
						if(dsmd != null){
							int dsCount = dsmd.getDataSetConfigCount();
							// Every data set of the report gets the debug listener class, not just
							// the first.
							for(int n=0; n < dsCount; n++){
								DataSetConfig dsc = (DataSetConfig)dsmd.getDataSetConfig(n);
								dsc.setListenerClass("com.ixrotor.view.listener.DataSetDebugListener");
							}
						}
					}
				}
			}
		}
		if(viewReport.getDebug() !=null) {
			outputLoadReportDebug(viewReport,report);
		}
		GEZLoggerManager.logEnterMethod("SR", GEZLoggerManager.LOGLEVEL_DEBUG, "方法loadReport(QueryForm queryForm, ViewReport viewReport,HttpServletRequest request)返回值："
		,new Object[]{report});
		return report;
	}

	private void outputLoadReportDebug(ViewReport viewReport,Report report) {
		// Writes one "LoadReportInfo:" JSON line to the debug file. The line holds resID, report
		// name, server path and frConfig, plus either the document's params/filterList or the
		// Context's parameters and macros.
		JSONObject infoJson = new JSONObject();
		try {
			infoJson.put("resID", getParameterFromRequest(attrs, "resID", ""));
			infoJson.put("reportName", viewReport.getReportName());
			infoJson.put("serverPath", viewReport.getServerPath());
			infoJson.put("frConfig", getParameterFromRequest(attrs, "frConfig", ""));
			// For fast and pivot types the definition is a JDOM Document whose root must have
			// params and filterList children.
			if(report.getReportType()==12 || report.getReportType()==14 || report.getReportType()==10011) {
				Object reportObj = report.getReportDefine();
				Element root = ((Document)reportObj).getRootElement();
				infoJson.put("params", root.getChild("params").getText());
				infoJson.put("filterList", root.getChild("filterList").getText());
			}else {
				// For other types, macro and parameter values are cast to String, and each map is
				// only added when non-empty.
				Context ctx = report.getContext();
				report.getReportDefine();
				Map macroMap = ctx.getMacroMap(false);
				JSONObject macroJson = new JSONObject();
				if (macroMap != null) {
					Iterator iter = macroMap.keySet().iterator();
					while (iter.hasNext()) {
						String macroName = iter.next().toString();
						String macroValue = (String) macroMap.get(macroName);
						macroJson.put(macroName, macroValue);
					}
				}
				Map paramMap =  ctx.getAllParamMap();
				JSONObject paramJson = new JSONObject();
				if(paramMap!=null) {
					Iterator iter = paramMap.keySet().iterator();
					while (iter.hasNext()) {
						String paramName = iter.next().toString();
						String paramValue = (String) paramMap.get(paramName);
						paramJson.put(paramName, paramValue);
					}
				}
				if(paramJson.length()>0) {
					infoJson.put("contextParams", paramJson.toString());
				}
				if(macroJson.length()>0) {
					infoJson.put("contextMacros", macroJson.toString());
				}
			}
			String debugFileName = "调试信息"+viewReport.getDebug().getString("debugTime");
			GezDebugUtils.outputDebugText(viewReport.getDebug().getString("debugId"), debugFileName, "LoadReportInfo:"+ infoJson.toString()+"\r\n");
			//记录时间
			if(viewReport.getDebug().has("debugSetting") && viewReport.getDebug().getJSONObject("debugSetting").has("outputPerformanceRecord")) {
				String needPerformance =viewReport.getDebug().getJSONObject("debugSetting").getString("outputPerformanceRecord");
				if(needPerformance!=null && !"".equals(needPerformance) && "true".equals(needPerformance)) {
					// "per" was stored by createViewReport under the same outputPerformanceRecord
					// setting, so it is present whenever this branch runs.
					Object obj = viewReport.getDebug().get("per");
					GezPerformance per = (GezPerformance)obj;
					per.performanceRecord("loadReport方法完成");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	
	private Object getFastReportObject(ViewReport viewReport) {
		// Loads once per request. A failed getUserId leaves the user id null rather than aborting.
		if(cachedReport == null) {
			String userId = null;
			try {
				userId = getUserId();
			} catch (Throwable e) {
			}
			// The report id is taken from sys_fid, then resID, then the ViewReport's bean name
			// when both are blank.
			String reportId = getParameterFromRequest(attrs,"sys_fid",getParameterFromRequest(attrs,"resID",""));
			if(reportId == null || "".equals(reportId)){
				reportId = viewReport.getBeanName();
			}
			// The definition directory comes from the fastReportDir attribute.
			String reportPath = ParamUtils.getParameterFromMap(attrs,"fastReportDir",true);
			cachedReport = ShowReportUtils.getFastObject(viewReport,reportId,userId,reportPath,getReportDefineId());
		}
		return cachedReport;
	}
	
	
	
	private Object getPivotReportObject(ViewReport viewReport) {
		if(cachedReport == null) {
			String userId = null;
			try {
				userId = getUserId();
			} catch (Throwable e) {
			}
			// Same id rules as getFastReportObject; only the directory attribute (pivotReportDir)
			// and the loader differ, and the result goes into the same cachedReport field.
			String reportId = getParameterFromRequest(attrs,"sys_fid",getParameterFromRequest(attrs,"resID",""));
			if(reportId == null || "".equals(reportId)){
				reportId = viewReport.getBeanName();
			}
			String reportPath = ParamUtils.getParameterFromMap(attrs,"pivotReportDir",true);
			cachedReport = ShowReportUtils.getPivotObject(viewReport,reportId,userId,reportPath,getReportDefineId());
		}
		return cachedReport;
	}

	private Object getReportDefineObject(ViewReport vr,int reportType) throws Exception {
		Object rtnObj = null;
		GEZLoggerManager.logEnterMethod("SR", GEZLoggerManager.LOGLEVEL_DEBUG, "进入方法getReportDefine(ViewReport vr,int reportType) "
				, new Object[]{vr,reportType});
		String reportFilePath = "";// 如vr中没有，则根据参数中的原始报表名来决定
		
		// The resource id from sys_fid or resID is the key for both reading and saving the
		// definition cache.
		String resid = getParameterFromRequest(attrs,"sys_fid",getParameterFromRequest(attrs,"resID", ""));
		//先看缓存
		Map<String, String> map = SourceUtil.loadReportConfig();
		// When alwaysReloadDefine is "yes" this flag is true, and both the cache read and the
		// later save are skipped.
		boolean useReportCache = "yes".equals(map.get("alwaysReloadDefine"));
		InputStream cacheStream = null;
		if(!useReportCache) {
			cacheStream = CacheReportDefineClass.readReportDefine(resid);
			if(cacheStream!=null){
				// Types 32, 64 and 10010 are stored as report groups; everything else as single
				// report definitions. A cached hit is returned without sub-report resolution.
				if (reportType == 32 || reportType == 64 || reportType == 10010) {
					rtnObj = ReportGroup.read(cacheStream);
				} else {
					rtnObj = ReportUtils.read(cacheStream);
				}
				if(rtnObj!=null){
					GEZLoggerManager.logEnterMethod("SR", GEZLoggerManager.LOGLEVEL_DEBUG, "getReportDefine(HttpServletRequest request,ViewReport vr,int reportType)返回值："
							, new Object[]{rtnObj});
					return rtnObj;
				}
			}
		}
		//如果没有缓存就需要获取报表模型
		String rdName = vr.getReportGroupName();// "it/it/it.raq" or "xxx.rpg"
		if (rdName == null || "".equals(rdName)) {
			rdName = vr.getReportName();
		}
		if ("alone".equals(vr.getUsemodel())) {// 如果使用alone模式打开
			try {
				// In alone mode a non-blank server path loads the definition from that path. A
				// blank one is handed to getReportInputStream as is.
				if(vr.getServerPath()!=null && !"".equals(vr.getServerPath().trim())) {
					String serverPath = vr.getServerPath();
					reportFilePath = serverPath;
					rtnObj = ShowReportUtils.getReportDefineWithPath(reportFilePath, reportType);
				}else {
					reportFilePath = vr.getServerPath();
					rtnObj = ShowReportUtils.getReportInputStream(reportFilePath);					
				}
			} catch (FendavikException e) {
				throw e;
			}
		} else {// 不是alone模式打开,就是传了一个路径
			// A non-blank server path always wins; otherwise the path is built by
			// ShowReportUtils.getReportPath and the server path is rewritten to
			// "<mainDir>/<name>".
			if(vr.getServerPath()!=null && !"".equals(vr.getServerPath().trim())) {	//优先用serverpath
				try {
					reportFilePath = vr.getServerPath();
					rtnObj = ShowReportUtils.getReportDefineWithPath(reportFilePath, reportType);
				} catch (FendavikException e) {
					throw e;
				}
				
			}else  {
				try {
					reportFilePath = ShowReportUtils.getReportPath(vr,reportType);
					rtnObj = ShowReportUtils.getReportDefine(resid, reportType, rdName, reportFilePath);
					vr.setServerPath(Context.getMainDir()+"/"+rdName);				
				} catch (FileNotFoundException e) {	//如果报表文件所在路径不对
					// When the built path has no file, the name itself is read as a path and
					// becomes the server path. setArgReport and setFrameSource later read this
					// rewritten value.
					rtnObj = ReportUtils.read(rdName);
					vr.setServerPath(rdName);			
				}	
			}
		}
		// Only single ReportDefine objects have sub-reports to resolve; report groups are returned
		// as loaded.
		if(rtnObj instanceof ReportDefine){
			rtnObj = resolveSubReports(rtnObj, reportFilePath);
		}
		// Saving runs after every fresh load when caching is on; whether the report is actually
		// cached is left to CacheReportDefineClass, and its failures are ignored.
		if(!useReportCache){
			try {
				//加载完检查一下是否应该缓存当前报表
				CacheReportDefineClass.saveReport(resid);
			} catch (Throwable e) {
				
			}
		}
		GEZLoggerManager.logEnterMethod("SR", GEZLoggerManager.LOGLEVEL_DEBUG, "getReportDefine(HttpServletRequest request,ViewReport vr,int reportType)返回值："
				, new Object[]{rtnObj});
		return rtnObj;
	}
	
	private Object resolveSubReports(Object rtnObj, String reportFilePath) throws Exception {
		//处理子报表
		IReport rpt = (ReportDefine) rtnObj;
		SubReportMetaData subRmd = rpt.getSubReportMetaData();
		if (subRmd != null) {
			int subRptLen = subRmd.getSubReportCount();
			for(int i = 0; i < subRptLen; i++){
				SubReportConfig subRptConfig = subRmd.getSubReportConfig(i);
				String srcPath = "";
				IReport subReportDefine = null;
				// For URL type 0 the URL is first taken as relative to the app path plus the main
				// dir.
				if(subRptConfig.getURLType() == 0){
					srcPath = PathUtils.getAppPhyPath() + Context.getMainDir() + "/" + subRptConfig.getURL();
					try {
						subReportDefine = (ReportDefine) ShowReportUtils.getReportDefineWithPath(srcPath,18);
					}catch(Exception e) {
						// The fallback only applies when the parent path ends with ".raq". It
						// normalises slashes and resolves the URL against the parent's directory.
						// Example: parent "/a/b/main.raq" with URL "sub.raq" or "/sub.raq" gives
						// "/a/b/sub.raq". Otherwise the sub-report definition stays null.
						if(reportFilePath.endsWith(".raq") ) {
							reportFilePath = reportFilePath.replace("//", "/");
							reportFilePath = reportFilePath.replace("\\\\", "/");
							reportFilePath = reportFilePath.replace("\\", "/");
							String urlPathString = subRptConfig.getURL();
							if(urlPathString.startsWith("/")) {
								srcPath = reportFilePath.substring(0, reportFilePath.lastIndexOf("/")) + urlPathString;
							}else {
								srcPath = reportFilePath.substring(0, reportFilePath.lastIndexOf("/")+1) + urlPathString;
							}
							subReportDefine = (ReportDefine) ShowReportUtils.getReportDefineWithPath(srcPath,18);
						}
					}
				}else if(subRptConfig.getURLType() == 1){
					// URL type 1 is read directly by ReportUtils from the URL.
					srcPath = subRptConfig.getURL();
					subReportDefine = ReportUtils.read(srcPath);
				}else{
					// Any other URL type has the app physical path and doubled slashes removed
					// before loading.
					srcPath = subRptConfig.getURL();
					srcPath = srcPath.replace(PathUtils.getAppPhyPath(), "");
					srcPath = srcPath.replace("//", "/");
					subReportDefine = (ReportDefine) ShowReportUtils.getReportDefineWithPath(srcPath,18);
				}
				subRptConfig.setSubReportDefine(subReportDefine);
				subRptConfig.setURLType((byte) 3);
			}
		}
		return rtnObj;
	}



	@Override
	public QueryForm loadQueryForm(ViewReport viewReport) throws FendavikException {
		//性能测试
		PerformanceTestUtil pft = PerformanceTestUtil.getInstance();
        // The QueryForm is filled in three steps: the argument report, the common query, then
        // flags read from attrs.
        String pfID = getPfID();
        QueryForm queryForm = new QueryForm();
		try {
			// Runs first, because the hasParamForm test below depends on the argument report it
			// finds.
			setArgReport(viewReport, queryForm);
	        pft.testStop(pfID);
	        String log = "读取参数表单(";
	        if(!"".equals(queryForm.getArgReport())){
	        	log+= queryForm.getArgReport()+")";
	        }else{
	        	log+= "无参数表单)信息";
	        }
	        pft.testLog(pfID,log);
	        
			//获取通用查询的来源
			String commonQueryPath = getParameterFromRequest(attrs,"commonQueryPath","");
			//获取通用查询json文件
			String commonQueryStr =null;
			// Any failure while reading the common query leaves it null, and the form is built
			// without one.
			try {
				commonQueryStr = getCommonQuery(viewReport,commonQueryPath);
			} catch (Throwable e) {}
			pft.testStop(pfID);
		    log = "读取通用查询(";
	        if(commonQueryStr!=null && !"".equals(commonQueryStr)){
	        	log+= commonQueryStr+")";
	        }else{
	        	log+= "无通用查询)信息";
	        }
	        pft.testLog(pfID,log);
			
			String commonQueryLocation = getParameterFromRequest(attrs,"commonQueryLocation", "top");
			String formFilePath = getParameterFromRequest(attrs,"formFilePath", ""); // srformFilePath
			String showParam = getParameterFromRequest(attrs,"showParam", "true");
			String commonQueryJson = getParameterFromRequest(attrs,"commonQueryJson","");
			
			boolean hasCommJson = !"".equals(commonQueryJson);
			// A parameter form is shown only when showParam is "true" and there is an argument
			// report or a non-blank formFilePath parameter.
			boolean hasParamForm = "true".equals(showParam) &&  
			(
			        (
			            (queryForm.getArgReport()!=null && !"".equals(queryForm.getArgReport()))
					    || (formFilePath!=null && !"".equals(formFilePath))
					)
			);
			queryForm.setCommQry(commonQueryStr);
			queryForm.setCommonQueryParams(buildCommonQueryParams(attrs));
			try {
				queryForm.setHasCommQry(isHasCommQry(commonQueryStr));
			}catch(Throwable e) {
				queryForm.setHasCommQry(false);
			}
			queryForm.setShowQuickQuery(isShowQuickQuery(commonQueryStr));
			queryForm.setCommonQueryLocation(commonQueryLocation);
			// The stored form path comes from the inherited getFormPath; the formFilePath
			// parameter only affects hasParamForm.
			queryForm.setFormFilePath(getFormPath());
			queryForm.setHasParamForm(hasParamForm);
			queryForm.setCommonQueryJson(commonQueryJson);
			queryForm.setCommonQueryPath(commonQueryPath);
			queryForm.setHasCommJson(hasCommJson);
			queryForm.setAutoDisplay(getParameterFromRequest(attrs,"autoDisplay", "0"));		
			queryForm.setShowParam("true".equals(showParam));
			queryForm.setShowBtn(isShowBtn(queryForm));
			queryForm.setParamFromVersion(getParameterFromRequest(attrs,"paramFormVersion", "5.0")); 
		}catch(Exception e) {
			// Any exception is wrapped in a FendavikException, so callers see one error type for
			// the whole form.
			throw new FendavikException("loadQueryForm", GEZLoggerManager.LOGLEVEL_ERROR, "获取通用查询/参数表单时出错", e, "{}");
		}
		return queryForm;
	}
	
	/**
	 * 构造一段不再过滤后续参数的的参数字符串
	 * @param attrs
	 * @return
	 * @throws JSONException 
	 */
	private String buildCommonQueryParams(Map attrs) throws JSONException {
		// The request object is taken out so that JSONObject serialises only plain attribute
		// values, and it is put back once the string is built.
		HttpServletRequest req = (HttpServletRequest)attrs.get("request");	//在生成json时可以把request对象添加到attrs中
		attrs.remove("request");	//先删除,在被Map.toString方法调用时避免报错
		String rtnString = "";
		JSONObject json = new JSONObject(attrs);
		// Type 12 additionally tells the common query not to use its default button.
		if(getReportType() == 12) {
			json.put("COMMON_QUERY_BUTTON_USE_DEFAULT", "false");
		}
		rtnString = json.toString();
		attrs.put("request",req);
		return rtnString;
	}

	/**
	 * 根据报表文件本身确定参数表单的URL，参数表单的文件名为报表文件名末尾加“_arg.raq”
	 * @param viewReport
	 * @param queryForm
	 * @throws FendavikException 
	 */
	public void setArgReport(ViewReport viewReport, QueryForm queryForm) throws FendavikException {
		// 透视表不处理参数表单
		if(getReportType()!=12 && getReportType()!=14 && getReportType()!=10011) {
			// Types 12, 14 and 10011 keep no argument report. For the rest the arg parameter is
			// passed through ShowReportUtils.getArgFile, and a blank result falls back to the
			// "_arg.raq" naming convention.
			queryForm.setArgReport(getParameterFromRequest(attrs,"arg",""));
			try {
				int reportType = getReportType();
				queryForm.setArgReport(ShowReportUtils.getArgFile(reportType, viewReport.getReportName(), queryForm.getArgReport()));
				String arg = queryForm.getArgReport();
				if (arg == null || "".equals(arg)) {
					String[] temp = null;
					// For these types the name is cut at ".raq" in the server path and the
					// main-dir prefix is removed. Example with main dir "/reportFiles":
					// "/reportFiles/a/b.raq" gives "/reportFiles/a/b_arg.raq" and then
					// "/a/b_arg.raq".
					if (reportType == 12
							|| reportType == 13
							|| reportType == 14
							|| reportType == 15
							|| reportType == 17
							|| reportType == 18
							|| reportType == 10009) {
						temp = viewReport.getServerPath().split("\\.raq");
						arg = temp[0] + "_arg.raq";
						if (arg.contains(Context.getMainDir())) {
							temp = arg.split(Context.getMainDir(),2);
							if (temp.length > 1) {
								arg = temp[1];
							}
						}
					} else if (reportType == 32
							|| reportType == 64
							|| reportType == 10010) {
						// Group types cut the group name at ".rpg", e.g. "g.rpg" gives
						// "g_arg.raq".
						temp = viewReport.getReportGroupName().split("\\.rpg");
						arg = temp[0] + "_arg.raq";
					} else {
						// Other types use the server path, or the report name when the path is
						// blank.
						if (viewReport.getServerPath() != null
								&& !"".equals(viewReport.getServerPath()))
							temp = viewReport.getServerPath().split("\\.raq");
						else
							temp = viewReport.getReportName().split("\\.raq");
						arg = temp[0] + "_arg.raq";
					}
					// An empty base name gives no argument report. A derived name is only kept
					// when isArgReportExist finds the file.
					if(temp[0]==null||"".equals(temp[0])) {	//处理了是group但是也没有rpg后缀的情况
						arg=null;
					}else {
						if(isArgReportExist(arg)) {
							queryForm.setArgReport(arg);
						}else {
							arg = null;
						}
					}
				}
				// A non-blank name gets a leading '/', e.g. "a/b_arg.raq" becomes "/a/b_arg.raq".
				// A derived name that was not found leaves the value from getArgFile as it was.
				if(arg != null && !"".equals(arg) && !arg.startsWith("/")) {
					queryForm.setArgReport("/"+arg);
				}
			}catch(Exception e) {
				throw new FendavikException("setArgReport", GEZLoggerManager.LOGLEVEL_ERROR, "获取通用查询/参数表单时出错", e, "{}");
			}
		}
	}
	private boolean isArgReportExist(String arg) {
		InputStream is = null;
		try{
			// The file exists when ShowReportUtils returns non-null; errors are logged and count
			// as missing.
			if(ShowReportUtils.getArgReportIsExist(arg,is) != null){
				return true;
			}
		}catch(Exception e){
			Logger.error(e.getMessage());
		}finally{
			if(is!=null){
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}


	@Override
	public ShowReport setShowReportAttribute(ViewReport vr, QueryForm queryForm, Report report) throws Exception {
		// Combines the three earlier results. The order below matters: the vr type feeds the style
		// callback, the final show and vr types feed setViewParams, and setFrameSource then
		// replaces those parameters for fast and pivot types.
		ShowReport sr = new ShowReport();
		sr.setViewReport(vr);
		sr.setQueryForm(queryForm);
		sr.setReport(report);

		// 再从vrAttr和request中把ViewReport的属性取出来, 再set到ShowReport里
		sr.setReportId(getParameterFromRequest(attrs, "sys_fid", getParameterFromRequest(attrs, "resID", "")));
		sr.setBtnDisTime(getParameterFromRequest(attrs, "btnDisTime", "3"));
		sr.setConf_showReportClass(getParameterFromRequest(attrs, "showReportListener", ""));
		sr.setSrCssFiles(getParameterFromRequest(attrs, "srCssFiles", "")); 
		sr.setJsFiles(getParameterFromRequest(attrs, "jsFiles", null));
		sr.setCssFiles(getParameterFromRequest(attrs, "cssFiles", null));
		sr.setEncodeAllParam(getParameterFromRequest(attrs, "encodeAllParam", "no")); // 是否对所有参数进行加密
		// An empty parameter yields a list holding one empty string.
		sr.setEncodeParamName(Arrays.asList(getParameterFromRequest(attrs,"encodeParamName", "").split(",")));// 要加密的参数名称数组
		sr.setExtendJSP(getParameterFromRequest(attrs, "extendJSP", "no")); // srqrpanel.
		sr.setHasQrPanel(getParameterFromRequest(attrs, "hasQrPanle", "no")); // hasQrPanel
		sr.setDefaultPackupQryPanel("yes".equals(getParameterFromRequest(attrs,"defaultPackupQryPanel", "no"))? true: false); // 默认缩起查询面板
		sr.setSrJsFiles(getParameterFromRequest(attrs, "srJsFiles", ""));	//srJsFiles
		sr.setReportName(getParameterFromRequest(attrs, "resName",getParameterFromRequest(attrs, "raq", "")));
		sr.setSrExtendButtons(getParameterFromRequest(attrs, "extendButtons", "")); //srExtendButtons
		sr.setShowType(getParameterFromRequest(attrs, "showType", "viewReport"));	//显示方式 //srShowType
		// reportParams is taken raw from attrs and may be null. It is replaced further down by the
		// value setReportParamToContext returns.
		sr.setReportParams((String)attrs.get("reportParams"));	//srreportParams
		sr.getParamMap().put("reportParams",(String)attrs.get("reportParams"));
		sr.setReportType(getReportType());	//srreportType
		sr.setBeanName(sr.getViewReport().getBeanName());//先要设置beanName，在getVrType方法中需要beanName	
		// An explicit vrType parameter still wins over the derived one, for every report type.
		sr.setVrType(getParameterFromRequest(attrs, "vrType",  getVrType(sr, attrs)));
		
		sr.setAutoDisplay(getParameterFromRequest(attrs, "autoDisplay", "0"));
		sr.setParamProcessor(getParameterFromRequest(attrs, "paramProcessor", null));
		sr.setConfigProcessor(getParameterFromRequest(attrs, "configProcessor", null));
		// setShowAttribute reads the vr type set just above to choose the page callback.
		setShowAttribute(sr);
		setShowReportFrame(sr);
		// Sets the title from the title parameter; the autoClacTitle call that follows then
		// replaces it with the cell-based form.
		setRequestInfo(sr);	
		//增加获取title  
		sr.setTitle(autoClacTitle(sr));
		// 设置reportParams参数,注意:必须对criteria和map都进行设置,
		// 因为对复杂群组而言map属性没有，而之后和之前用的数据不同，所以要维护一致性就要进行统一处理
		if(sr.getReport()!=null){
			// Parameters are resolved against the loaded definition and Context, and the returned
			// string replaces the raw reportParams attribute.
			String reportParams = setReportParamToContext(sr.getReport().getReportDefine(), sr.getReport().getContext(), false);
			sr.setReportParams(reportParams);
		}
		//从此处开始处理整个表加入分页控制后的return自动增加逻辑
		try{
			// The paged check runs when the chosen data set is SQL-based or the vr type is already
			// "big". Failures, such as a group definition, are ignored.
			if(sr.getReport().getReportDefine() instanceof IReport){
				IReport rd = (IReport) sr.getReport().getReportDefine();
				String dsName = getAutoBigDsName(attrs, (IReport) sr.getReport().getReportDefine());
				Object sqldsc = rd.getDataSetMetaData().getDataSetConfig(dsName);
				if(sqldsc instanceof SQLDataSetConfig || "big".equals(sr.getVrType())){
					checkAutoBigView(sr);
				}
			}
		}catch(Exception e) {
			
		}

		// Must follow checkAutoBigView, because the parameter string is only built when showType
		// is html and vrType is big.
		setViewParams(sr);
		setFrameSource(sr);
		// "auto" only survives checkAutoBigView when the report was not big, and is then shown as
		// "viewReport".
		if("auto".equals(sr.getShowType())){
			sr.setShowType("viewReport");
		}
		if("html".equals(sr.getVrType())){
			sr.setShowType("html");
		}
		// The whole attribute map is kept on the ShowReport, and the ShowReport is handed to
		// ShowReportUtils.saveSubReport with its bean name.
		sr.setAttrMap(attrs);
		ShowReportUtils.saveSubReport(sr, sr.getReportType(), sr.getShowType(),sr.getReport().getReportDefine(),sr.getBeanName());
		return sr;
	}
	/**
	 * @param sr
	 * @throws Exception
	 */
	private void setRequestInfo(ShowReport sr) throws Exception {
		// Without a request, the organisation and role lists stay unset.
		HttpServletRequest request = getRequest();
		if(request !=null) {
			// Organisations and roles come from the sys_Orgs and sys_Roles session attributes.
			sr.setOrgList(ShowReportUtils.getOrgs(request.getSession().getAttribute("sys_Orgs")));
			sr.setRoleList(ShowReportUtils.getRoles(request.getSession().getAttribute("sys_Roles")));
		}
		sr.setTitle(getParameterFromRequest(attrs, "title", "查看报表"));
	}

	private void setViewParams(ShowReport sr) {
			// Only the paged html view gets the parameter string: every String key as
			// "key=value;", e.g. {a=1, b=x} gives "a=1;b=x;" in map order. All other views get an
			// empty buffer.
			if(sr.getShowType().equals("html") && sr.getVrType().equals("big")){
				StringBuffer temp = new StringBuffer();
				Set keys = attrs.keySet();
				for(Object key:keys) {
					if(key instanceof String && key != null)
						temp.append(key.toString()+"="+getParameterFromRequest(attrs,key.toString(),"")+";");
				}
				sr.getViewReport().setParams(temp);
			}else
				sr.getViewReport().setParams(new StringBuffer());
	}

	private void setFrameSource(ShowReport sr) {
		String frameSrc;
		try {
			// Only fast and pivot types get a frame URL; the others keep whatever
			// setShowReportFrame set.
			if(sr.getReportType() == 14
				|| sr.getReportType() == 10011
				|| sr.getReportType() == 12){
				String serverPath = getServerPathForSetSR(sr.getViewReport());	//serverPath -> "C:\it\it\it.raq" or "\test\test.raq"
				String reportId = "";
				String filePath = "";
				// A path without a dot, or alone mode, uses the ShowReport's id and the whole
				// path. Otherwise the path is split, e.g. "/fast/dir/r1.xml" gives id "r1" and
				// directory "/fast/dir".
				if((serverPath.indexOf(".") == -1) || "alone".equals(sr.getViewReport().getUsemodel())){	//如果serverPath没有路径
					reportId = sr.getReportId();
					filePath = serverPath;
				}else{
					if(serverPath != null && !"".equals(serverPath)){	//serverPath存在且路径完整
						reportId = serverPath.substring(serverPath.lastIndexOf("/")+1, serverPath.lastIndexOf("."));
						filePath = serverPath.substring(0, serverPath.lastIndexOf("/"));
					}
				}
				String userId;
				try {
					// A failed user lookup falls back to "test_user", so the URL always has a user
					// id.
					userId = getUserId();
				} catch (Throwable e) {
					userId = "test_user";
				}
				String paramStr = getSRParamStr();
				boolean isSelfLink = false;
				Object vObject = attrs.get("isSelfLink");
				if(vObject != null && vObject instanceof String){
					isSelfLink = Boolean.valueOf((String)vObject);
				}
				// A reportDefineId attribute is used when present. Otherwise a Document definition
				// is cached in ReportConfigManager and the returned id is used, so the frame page
				// can find the already-loaded definition.
				String reportDefineId = attrs.get("reportDefineId")!=null?String.valueOf(attrs.get("reportDefineId")):"";
				if(reportDefineId==null || "".equals(reportDefineId)) {//没有用到缓存
					Object reportConfig = sr.getReport().getReportDefine();
					if(reportConfig instanceof Document) {
						reportDefineId = ReportConfigManager.getInstance().cacheReportConfig((Document)reportConfig);
					}
				}
				String reportDefineIdParam = (reportDefineId!=null && !"".equals(reportDefineId)) ? "&reportDefineId="+reportDefineId :""; 
				
				if(sr.getReportType() == 12 || sr.getReportType() == 10011){
					sr.getViewReport().setParams(new StringBuffer(paramStr));
					// Example: bean "b1", directory "/d" and user "u" give
					// "show/ShowFastReport.jsp?vr_bean=b1&filePath=/d&userId=u&from=sr&isSelfLink=false"
					// plus the reportDefineId part when one exists. The ViewReport's params are
					// replaced by the getSRParamStr string.
					frameSrc = "show/ShowFastReport.jsp?vr_bean="+sr.getBeanName() ;
					frameSrc += "&filePath="+ filePath + "&userId="+ userId;
					frameSrc += "&from=sr&isSelfLink="+isSelfLink+reportDefineIdParam;
					sr.setFrameSrc(frameSrc);
				}else if(sr.getReportType() == 14){
					sr.getViewReport().setParams(new StringBuffer(paramStr));			
					frameSrc = "show/ShowPivotReport.jsp?vr_bean="+sr.getBeanName();
					frameSrc += "&filePath="+ filePath + "&userId="+ userId;
					frameSrc += "&from=sr&isSelfLink="+isSelfLink+reportDefineIdParam;
					sr.setFrameSrc(frameSrc);
				}
			}	
		} catch (Exception e) {
			e.printStackTrace();
		}
	
	}

	protected void setShowAttribute(ShowReport sr) {
		try{
			// A custom css file is registered under the bean name, which then becomes the report's
			// style name. Failures, such as a definition that is not an IReport, are ignored.
			if (!"".equals(sr.getViewReport().getCssFile())	&& sr.getViewReport().getCssFile() != null) {
				StyleConfig.get().setStyleFile(sr.getBeanName(),sr.getViewReport().getCssFile());
				((IReport)sr.getReport().getReportDefine()).setReportStyleName(sr.getBeanName());
			}
		}catch(Throwable t) {}
		
		//需要加载后要回调执行的方法名,该方法自动带一个Object类型然后自动转为String类型的参数,代表当前所加载的报表的id
		String autoShowPageCallBack = "autoSetReportWH";
		// Group views default to the group resize callback; the showPageCallBack parameter
		// overrides either default.
		if("group".equals(sr.getVrType()) || "groupInput".equals(sr.getVrType())){
			autoShowPageCallBack = "autoSetGroupWH";
		}
		sr.getViewReport().setShowPageCallBack(getParameterFromRequest(attrs, "showPageCallBack", autoShowPageCallBack));			
	}

	/**
	 * 获取当前ShowReport生成的唯一key，用于保存整个ShowReport对应的filepath及一些参数 
	 * @param reportType
	 * @return
	 */
	protected String getBeanName(int reportType) throws Exception {
		String beanName = ShowReportUtils.setReportBean(reportType);
		return beanName;
	}
	
	/**
	 * 获取设置后的实际使用路径
	 * @param vr
	 * @return
	 * @throws SQLException 
	 */
	protected String getServerPathForSetSR(ViewReport vr) throws SQLException{
		// Backslashes become forward slashes, e.g. "C:\it\it.raq" becomes "C:/it/it.raq", so later
		// code can split on '/'.
		String serverPath =  vr.getServerPath();
		// 统一把路径中的\换成/
		if (serverPath != null && !"".equals(serverPath)) {
			serverPath = serverPath.replace("\\", "/");
		}
		return serverPath;
	}
	
	/**
	 * 把页面上的参数传给SR的参数
	 * @return
	 */
	protected String getSRParamStr(){
		// Builds "&name=value" for each String-valued attribute not in the excluded list. Example:
		// {reportId=r1, area=north} gives "&area=north". Non-String values such as the request
		// object are skipped, and every key must be a String.
		String paramStr = "";
		Iterator iter = attrs.keySet().iterator();
		while(iter.hasNext()){
			String name = (String)iter.next();
			if(!(name.equals("reportId") 
			|| name.equals("userId") 
			|| name.equals("filePath") 
			|| name.equals("arg") 
			|| name.equals("sys_fid") 
			|| name.equals("excelFormat") 
			|| name.equals("flashPrint") 
			|| name.equals("remoteSaveHome") 
			|| name.equals("res") 
			|| name.equals("cssFiles") 
			|| name.equals("saveAsName") 
			|| name.equals("needDirectPrint") 
			|| name.equals("needSaveAsWord") 
			|| name.equals("viewReportListener") 
			|| name.equals("scale") 
			|| name.equals("schemaId") 
			|| name.equals("needSaveAsText") 
			|| name.equals("needSaveAsRat") 
			|| name.equals("serverPath") 
			|| name.equals("needSaveAsPdf") 
			|| name.equals("needSaveAsCsv") 
			|| name.equals("resize") 
			|| name.equals("contextPath") 
			|| name.equals("needSaveRemote") 
			|| name.equals("reportAlign") 
			|| name.equals("res_server_path") 
			|| name.equals("rpg") 
			|| name.equals("needScroll") 
			|| name.equals("needPrint") 
			|| name.equals("needSaveAsExcel") 
			|| name.equals("showReportListener") 
			|| name.equals("needPageMark") 
			|| name.equals("errPage") 
			|| name.equals("sys_docType") 
			|| name.equals("resType") 
			|| name.equals("from") 
			|| name.equals("contextPath") 
			|| name.equals("basePath") 
			|| name.equals("reportParamsId") 
			|| name.equals("t_i_m_e") 
			|| name.equals("hiddenReportAfterShow") 
			|| name.equals("raq")
			|| name.equals("frConfig")
			|| name.equals("reportDefineId"))
			){
				String value = null;
				Object vObject = attrs.get(name);
				if(vObject != null && vObject instanceof String){
					value = (String)vObject;
					paramStr += "&"+name+"="+value;
				}
			}
		}	
		return paramStr;
	}
	
	private JSONObject parseDebugInfo(String debugStr) {
		JSONObject debugObj =null;
		// Blank input or malformed JSON returns null, which switches debug output off everywhere.
		if(debugStr!=null && !"".equals(debugStr)) {
			try {
				debugObj = new JSONObject(debugStr);
				Date date = new Date();
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
				// debugTime is the "yyyy-MM-dd_HH-mm-ss" form plus "_" and the epoch milliseconds.
				// It names the debug file and stays the same for this request.
				String debugTime = dateFormat.format(date)+"_"+date.getTime();
				debugObj.put("debugTime", debugTime); //添加调试时间
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return debugObj;
	}
	
	private String attrsToJson(Map attrs) {		//把参数记录为json
		// Every value is recorded through toString, including the request object, so every key
		// must map to a non-null value.
		JSONObject attrJson = new JSONObject();
		Iterator iter = attrs.keySet().iterator();
		while(iter.hasNext()) {
			String attrName = iter.next().toString();
			String attrValue = attrs.get(attrName).toString();
			try {
				attrJson.put(attrName, attrValue);	//自动将String转义输出
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return attrJson.toString();
	}
}
