/*
 * Renders a report group as a JSP tag. It writes container and toolbar divs, a hidden export form
 * with its iframes, CSS and JavaScript includes, and a script that builds a JSON description of
 * the group and its sub-reports for the client-side GroupView. doStartTag runs initAttribute, then
 * appendHTMLCode, appendStyleCode and appendScriptCode, in that order. Inside appendScriptCode,
 * appendGroupObject must run before appendGroupScripts: it fills the reportGroup, context and
 * cachedGroupEngine fields that the latter reuses, and it writes the group JSON whose asyncLoad
 * flag disableAsyncLoad later edits in the same buffer. Page-scope flags keep shared scripts from
 * being included twice when several of these tags sit on one page.
 */
package com.ixrotor.view.tags;

import com.fendavik.tools.util.GezDebugUtils;
import com.runqian.base4.util.ArgumentTokenizer;
import com.runqian.base4.util.Sentence;
import com.runqian.mis2.util.DBAccess;
import com.runqian.report4.cache.CacheManager;
import com.runqian.report4.cache.ReportCache;
import com.runqian.report4.cache.ReportEntry;
import com.runqian.report4.input.ExcelNotation;
import com.runqian.report4.input.ExpTransform;
import com.runqian.report4.input.InputUtils;
import com.runqian.report4.model.CalcReport;
import com.runqian.report4.model.ReportDefine;
import com.runqian.report4.model.engine.ExtCellSet;
import com.runqian.report4.model.expression.Expression;
import com.runqian.report4.model.expression.Variant2;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.IReport;
import com.runqian.report4.usermodel.MacroMetaData;
import com.runqian.report4.usermodel.Param;
import com.runqian.report4.usermodel.ParamMetaData;
import com.runqian.report4.usermodel.ReportGroup;
import com.runqian.report4.usermodel.ReportGroupItem;
import com.runqian.report4.usermodel.SubReportConfig;
import com.runqian.report4.usermodel.SubReportMetaData;
import com.runqian.report4.usermodel.input.AutoCalc;
import com.runqian.report4.usermodel.input.Validity;
import com.runqian.report4.util.MacroResolver2;
import com.runqian.report4.util.ReportUtils;
import com.runqian.report4.view.ServerMsg;
import com.runqian.report4.view.ServletMappings;
import com.ixrotor.common.util.Base64Util;
import com.ixrotor.group.domain.newGroupSheetLoader;
import com.ixrotor.group.engine.GroupEngine;
import com.ixrotor.group.engine.ReportGroupEngine;
import com.ixrotor.schedule.utils.PathUtils;
import com.ixrotor.showReport.utils.ShowReportUtils;
import com.ixrotor.utils.NGRPathUtils;
import com.ixrotor.view.ContextHelper;
import com.ixrotor.view.ReportConfig;
import com.ixrotor.view.ViewReportUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspTagException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Many attributes used here come from ViewBaseTag, such as name, fileName, srcType, beanName,
 * timeout, useCache and the toolbar and export labels. The fields reportGroup, context and
 * cachedGroupEngine hold state for one render and are shared between the HTML step and the script
 * step.
 */
public class ViewGroupTag extends ViewBaseTag {
	/** id:对应的组文件名 */
	protected String groupFileName = null;
	/** 是否输入状态 auto :根据底层报表自适应 */
	protected String isInput = null;
	/** 边框大小 */
	protected String border = null;
	/** 边距 */
	protected String margin = null;
	/** 正常分页颜色 */
	protected String tabFontColor = null;
	/** 高亮分页颜色 */
	protected String tabHLFontColor = null;
	/** 字体 */
	protected String tabFontName = null;
	/** 字体大小 */
	protected String tabFontSize = null;
	/** 报表动态参数的ID */
	protected String reportParamsId = null;
	/** 是否异步读取 */
	protected String asyncLoad = null;

	/** 报表组 */
	private ReportGroup reportGroup = null;
	/** 底层报表所要引用的上下文 */
	private Context context = null;
	/**
	 * JSON text with a "sheets" entry whose value is itself JSON text keyed "sheet1", "sheet2" and
	 * so on, one key per group item by position. putSheetSettings reads it, and an empty string
	 * gives every report the tag-level defaults.
	 */
	private String settings = null;
	/*** 滚动区域宽度 */
	protected float scrollWidth = -1f;
	/*** 滚动区域高度 */
	protected float scrollHeight = -1f;
	/** 滚动区域的边框 */
	protected String scrollBorder = null;
	/*默认需要页码标记*/
	private String needPageMark = "yes";
	/**
	 * Holds the ReportGroupEngine when appendGroupObject found a cross-domain group, and null
	 * otherwise. When it is set, appendGroupScripts reads the table ids, validity list and
	 * auto-calc list from it instead of building a fresh GroupEngine.
	 */
	private Object cachedGroupEngine = null;
	/*** 导出的时候是否导出公式 */
	private String needExportRat="no";
	/*** 版本号 */
	private String version="4.0";
	public String getReportParamsId() {
		return reportParamsId;
	}

	public void setReportParamsId(String reportParamsId) {
		this.reportParamsId = reportParamsId;
	}

	/*** 是否需要滚动 */
	protected String needScroll = "no";

	public String getNeedScroll() {
		return needScroll;
	}

	public void setNeedScroll(String needScroll) {
		this.needScroll = needScroll;
	}

	/** 是否使用标签控件 */
	protected String useTabControl = null;
	private static final long serialVersionUID = 1;
	/** 分页位置 top:分页显示在顶部；bottom：分页显示在底部 */
	protected String sheetLocation = "top";
	/* 报表组名称 */
	protected String groupName = null;
	/* 是否是报表组 */
	protected String isGroup = "yes";
	
	/*自定制按钮项-保存为excel*/
	protected String needSaveExcel = "yes";
	/*自定制按钮项-另存为PDF*/
	protected String needSavePdf = "yes";
	/*自定制按钮项-另存为Word*/
	protected String needSaveWord = "yes";
	/*自定制按钮项-另存为文本文件*/
	protected String needSaveText = "yes";
	
	/**
	 * Keys shared by the per-sheet settings JSON and each report's JSON object, so values are
	 * copied across under the same name.
	 */
	private static final String INPUT_LISTENER = "inputListener";
	private static final String VIEW_REPORT_LISTENER = "viewReportListener";
	private static final String EXTEND_BUTTONS = "extendButtons";
	/**默认不自动计算*/
	private String autoCalcOnDisplay="no";
	
	/** 打印使用模板 */
	private String printedRpg;
	private String localPrint;
	
	

	public String getNeedSaveExcel() {
		return needSaveExcel;
	}

	public void setNeedSaveExcel(String needSaveExcel) {
		this.needSaveExcel = needSaveExcel;
	}

	public String getNeedSavePdf() {
		return this.needSavePdf;
	}

	public void setNeedSavePdf(String needSavePdf) {
		this.needSavePdf = needSavePdf;
	}

	public String getNeedSaveWord() {
		return needSaveWord;
	}

	public void setNeedSaveWord(String needSaveWord) {
		this.needSaveWord = needSaveWord;
	}

	public String getNeedSaveText() {
		return needSaveText;
	}

	public void setNeedSaveText(String needSaveText) {
		this.needSaveText = needSaveText;
	}

	/**
	 * Output order matters to the page: the group container and tabs div come first, then the
	 * styles, then the scripts whose ready handler looks those containers up by id.
	 */
	public int doStartTag() throws JspTagException {
		this.initAttribute();
		// Cleared before rendering so that readReportGroup and prepareContext run again for this
		// request, instead of reusing the objects left from an earlier use of this tag instance.
		this.reportGroup = null;
		this.context = null;

		StringBuffer buf = new StringBuffer();
		try {
			buf.append("<div class=\"groupContainer\" id=\"groupBox_")
					.append(this.name).append("\">\n");
			appendHTMLCode(buf);
			buf.append("</div>\n");
			buf.append("<div class=\"tabs\" id=\"tabs_").append(this.name)
					.append("\"></div>\n");
			appendStyleCode(buf);
			appendScriptCode(buf);
		} catch (Throwable e) {
			// Whatever was built so far is dropped when no exception page is set, and the output
			// becomes only the error script. With an exception page the request is forwarded, and
			// the rest of the page is skipped.
			e.printStackTrace(System.err);
			if (null == this.exceptionPage || "".equals(this.exceptionPage)) {
				// 如果没有设置出错页面,向页面打印javascript脚本
				buf = new StringBuffer(createErrorScript(e));
			} else {
				HttpServletRequest request = (HttpServletRequest) pageContext
						.getRequest();
				HttpServletResponse response = (HttpServletResponse) pageContext
						.getResponse();
				// The exception page receives the Throwable as the request attribute "exception".
				// After a successful forward the tag returns SKIP_BODY and prints nothing.
				request.setAttribute("exception", e);
				try {
					String path = "/" + this.exceptionPage;
					pageContext.getRequest().getRequestDispatcher(path)
							.forward(request, response);
					forwarded = true;
					return SKIP_BODY;
				} catch (ServletException e1) {
					e1.printStackTrace();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}

		}
		try {
			// The whole buffer is written in one print at the end, so nothing reaches the page
			// until every step has run. A failure while printing is ignored.
			pageContext.getOut().print(buf.toString());
		} catch (Exception e) {
		}
		return EVAL_PAGE;
	}

	/**
	 * Every id carries the tag's name as a suffix, so several group tags can share a page. The top
	 * toolbar appears only when toolbarLocation is exactly "top". The bottom toolbar also appears
	 * when funcBarLocation is "bottom" or "both", compared without regard to case.
	 */
	protected void appendHTMLCode(StringBuffer buf) {
		if ("top".equals(this.toolbarLocation)) {
			buf
					.append("<div class=\"toolbarClass toolbarTopClass\" id=\"topToolbar_")
					.append(this.name).append("\" report=\"").append(
							this.name).append("\"")
					.append("></div>\n");
		}
		// The border attribute is written straight into the inline style; initAttribute defaults
		// it to "4px double peachpuff".
		buf
				.append(
						"<div class=\"groupContent\" style='border:" + border
								+ "' id=\"groupDiv_").append(this.name)
				.append(
						"\"></div>\n");
		if ("bottom".equals(this.toolbarLocation)
				|| "bottom".equalsIgnoreCase(this.funcBarLocation)
				|| "both".equalsIgnoreCase(this.funcBarLocation)) {
			buf
					.append(
							"<div class=\"toolbarClass toolbarBottomClass\" id=\"bottomToolbar_")
					.append(this.name).append("\"")
					.append("></div>\n");
		}
		buf.append("<div style=\"display:none;\">\n");
		appendHiddenHTMLCode(buf);
		buf.append("</div>\n");
		// The print iframe is named and identified by the tag name plus "_printIFrame", and it has
		// no source and zero height.
		buf.append("<iframe name=\"").append(name).append(
				"_printIFrame\"  id=\"").append(name).append(
				"_printIFrame\" src=\"\" style=\"width:30px;height:0px\"></iframe>\n");
	}

	/**
	 * Builds the form that saves the whole group in other formats. It posts to the export servlet
	 * into the hidden "<name>_saveAs_frame" iframe, so the page itself does not navigate. The
	 * fields format, reportNames, cacheIds, isNeedFormula and dispRatio are written empty here and
	 * carry no value unless client script sets them. The form id is fixed as "group_saveAs_form"
	 * and is not suffixed with the tag name.
	 */
	protected void appendHiddenHTMLCode(StringBuffer buf) {
		buf.append("<form id=\"").append("group_saveAs_form").append(
				"\" action=\"").append(getExportServletPath()).append("\"")
				.append(" target=\"").append(this.name).append(
						"_saveAs_frame\" report=\"").append(this.name).append(
						"\">");

		// 6: 导出报表组
		buf.append("<input type=\"hidden\" name=\"action\" value=\"").append(
				6).append("\" />");
		buf.append("<input type=\"hidden\" name=\"format\" value=\"\" />");
		buf.append("<input type=\"hidden\" name=\"object\" value=\"group\" />");
		// 默认公式不输出
		buf.append("<input type=\"hidden\" name=\"isNeedFormula\" value=\"\" />");
		buf.append("<input type=\"hidden\" name=\"dispRatio\" value=\"\" />");
		buf.append(
				"<input type=\"hidden\" name=\"excelPageStyle\" value=\"").append(
				this.excelPageStyle).append("\" />");
		buf.append("<input type=\"hidden\" name=\"excelFormat\" value=\"")
				.append(this.excelFormat).append("\" />");
		buf.append("<input type=\"hidden\" name=\"wordFormat\" value=\"")
				.append(this.wordFormat).append("\" />");
		buf.append("<input type=\"hidden\" name=\"reportNames\" value=\"\" />");
		//是否需要导出公式的标志
		buf.append("<input type=\"hidden\" name=\"needExportRat\" value=\"").append(
				needExportRat).append("\" />");
		
		buf.append("<input type=\"hidden\" name=\"srcType\" value=\"").append(
				this.srcType).append("\" />");
		// The group file name is Base64-encoded through Base64Util and goes into both reportName
		// and serverPath. saveAsName is empty when saveName is null.
		buf.append("<input type=\"hidden\" name=\"reportName\" value=\"");
		buf.append(Base64Util.Base64Encode(fileName));
		buf.append("\" />");
		buf.append("<input type=\"hidden\" name=\"cacheIds\" value=\"\" />");
		// 2: 报表组类型
		buf.append("<input type=\"hidden\" name=\"reportType\" value=\"2\" />");
		buf
				.append("<input type=\"hidden\" name=\"serverPath\" value=\"")
				.append(Base64Util.Base64Encode(fileName)).append("\" />");
		buf
				.append("<input type=\"hidden\" name=\"saveAsName\" value=\"")
				.append(
						saveName == null ? ""
								: Base64Util.Base64Encode(saveName)).append(
						"\" />");
		buf.append("</form>\n");
		buf.append("<iframe name=\"").append(this.name).append(
				"_saveAs_frame\" id=\"").append(this.name).append(
				"_saveAs_frame\" src=\"\"></iframe>\n");
		// Hidden date and time inputs, plus the "oncetree" input and its hidden twin, placed in
		// the page for the input scripts to use.
		buf.append("<div style=\"display: none;\">");
		buf
				.append("<input type=\"text\" class=\"rqdate\" monthNum=\"1\" name=\"calendar1\"\tstyle=\"\"/>");
		buf
				.append("<input type=\"text\" class=\"rqtime\" monthNum=\"1\" name=\"calendar2\"\tstyle=\"\"/>");
		buf
				.append("<input id=\"oncetree\" type=\"hidden\" value=\"\" onpropertychange=\"oncetreeChangeHandler()\"/>");
		buf.append("</div>");
		// Browsers that expose document.all rely on the onpropertychange attribute above. Other
		// browsers get a watch on the input's value that calls the Firefox handler with the id,
		// the old value and the new value.
		buf.append("<script language=javascript>");
		buf.append("if(document.all){");
		buf.append("}else{");
		buf
				.append("document.getElementById('oncetree').watch(\"value\",function (id, oldval, newval) {oncetreeChangeHandlerFireFox(id,oldval,newval);});");
		buf.append("}");
		buf.append("</script>");
		buf
				.append("<input id=\"oncetree_hidden\" type=\"hidden\" />");
	}

	/**
	 * PathUtils.getRelativeUrl makes each stylesheet path relative to the current request, so the
	 * page works under any context path.
	 */
	protected void appendStyleCode(StringBuffer buf) {
		HttpServletRequest req = (HttpServletRequest) pageContext.getRequest();
		includeCSSFile(buf, PathUtils.getRelativeUrl(req,
				"/mis2/style/s1/style.css"));
		includeCSSFile(buf, PathUtils.getRelativeUrl(req,
				"/mis2/vrsr/style/layout_vr.css"));
		includeCSSFile(buf, PathUtils.getRelativeUrl(req,
				"/mis2/vrsr/style/group.css"));
		includeCSSFile(buf, PathUtils.getRelativeUrl(req,
				"/mis2/gezComponents/jquery/jqueryui/jqueryuicss/jqueryui.css"));
		includeCSSFile(buf, PathUtils.getRelativeUrl(req,
				"/mis2/gezComponents/popupDiv/css/jquery.popup.css"));
		includeCSSFile(buf, PathUtils.getRelativeUrl(req,
				"/mis2/gezComponents/formstyle/css/form.css"));
		includeCSSFile(buf, PathUtils.getRelativeUrl(req,
				"/mis2/gezComponents/datetime/css/jquery.datetime.css"));
		includeCSSFile(buf, PathUtils.getRelativeUrl(req,
				"/mis2/gezComponents/jquery-toolbar/css/jquery.toolbar.css"));
		includeCSSFile(buf, PathUtils.getRelativeUrl(req,
				"/mis2/gezComponents/jquery-toolbar/css/jquery.ui.theme.css"));
		includeCSSFile(buf, PathUtils
				.getRelativeUrl(req,
						"/mis2/gezComponents/jquery/jquerytreeview/css/resTree/jquery.treeview.css"));
	}

	/**
	 * Emits four URL prefix variables and declares the group object and its view as page globals
	 * named after the tag. The object itself is built inside the jQuery ready handler.
	 * appendGroupObject runs here on the server while the string is built, before
	 * appendGroupScripts below, which depends on the fields it sets.
	 */
	protected void appendScriptCode(StringBuffer buf) throws Throwable {
		appendCommonScripts(buf);

		buf.append("<script type=\"text/javascript\">\n");

		HttpServletRequest req = (HttpServletRequest) pageContext.getRequest();
		String relativeJspUrlPrefix = PathUtils
				.getRelativeJspUrl(req, "/");
		String relativeUrlPrefix = PathUtils.getRelativeUrl(req,
				"");
		String absoluteUrlPrefix = PathUtils.getAbsoluteUrl(req, "/");
		String absoluteJspUrlPrefix = PathUtils.getAbsoluteJspUrl(req,
				"");

		buf.append("var relativeJspUrlPrefix=\"").append(relativeJspUrlPrefix)
				.append("\";");
		buf.append("var relativeUrlPrefix=\"").append(relativeUrlPrefix)
				.append("\";");
		buf.append("var absoluteUrlPrefix=\"").append(absoluteUrlPrefix)
				.append("\";");
		buf.append("var absoluteJspUrlPrefix=\"").append(absoluteJspUrlPrefix)
				.append("\";");

		// With the name "g1", the globals are groupObj_g1 and groupObj_g1_view.
		String objName = "groupObj_" + this.name;
		buf.append(" var ").append(objName).append(";\n");
		buf.append(" var ").append(objName).append("_view;\n");
		buf.append(" $(document).ready(function(){");
		appendGroupObject(buf, objName);
		appendInitScript(buf, objName);
		buf.append("})").append(";\n");
		buf.append("</script>");

		appendGroupScripts(buf);
	}

	/**
	 * Library scripts are added only by the first group tag on a page, which sets the page
	 * attribute "Group_View_JS_Flag". Input scripts are added when isInput converts to true, with
	 * true as the fallback. Their shared part is guarded again by "View_Input_JS_Flag", while the
	 * lineInput script after that guard is added by every such tag.
	 */
	private void appendCommonScripts(StringBuffer buf) throws Throwable {
		HttpServletRequest req = (HttpServletRequest) pageContext.getRequest();
		if (pageContext.getAttribute("Group_View_JS_Flag") == null) {
			// jQuery 1.4.2 from /mis2/vrsr/js/ is included unless hasJQuery converts to true, with
			// false as the fallback.
			if (!ViewReportUtils.toBooleanValue(this.hasJQuery, false)) {
				includeJSFile(buf, "jquery-1.4.2.js", "/mis2/vrsr/js/");
			}
			includeJSFile(buf, PathUtils.getRelativeUrl(req,
					"/mis2/gezComponents/loadingTips/js/loadingtip.js"));
			includeJSFile(buf, PathUtils.getRelativeUrl(req,
					"/mis2/gezComponents/jquery/jqueryui/jqueryuijs/jqueryui.js"));
			includeJSFile(buf, PathUtils.getRelativeUrl(req,
					"/mis2/gezComponents/popupDiv/showDialog.js"));
			includeJSFile(buf, PathUtils.getRelativeUrl(req,
					"/mis2/gezComponents/jsUtils/Base64.js"));
			includeJSFile(buf, PathUtils.getRelativeUrl(req,
					"/mis2/gezFlashPrint/js/rpgFlashPrint.js"));
			includeJSFile(buf, PathUtils.getRelativeUrl(req,
					"/mis2/vrsr/js/vr_const.js"));
			includeJSFile(buf, PathUtils.getRelativeUrl(req,
					"/mis2/vrsr/js/vr_event.js"));
			includeJSFile(buf, PathUtils.getRelativeUrl(req,
					"/mis2/vrsr/js/vr_toolbar.js"));
			includeJSFile(buf, PathUtils.getRelativeUrl(req,
					"/mis2/vrsr/js/vr_groupctrl.js"));
			includeJSFile(buf, PathUtils.getRelativeUrl(req,
					"/mis2/vrsr/js/vr_groupview.js"));
			includeJSFile(buf, PathUtils.getRelativeUrl(req,
					"/mis2/vrsr/js/resizeTable.js"));
			pageContext.setAttribute("Group_View_JS_Flag", Boolean.TRUE);
		}

		if (ViewReportUtils.toBooleanValue(this.isInput, true)) {
			String temp = "";
			// The request parameter webType=firefox switches the servlet-served input scripts to
			// their "4ns" file names, for example input4ns.js instead of input.js.
			if ("firefox".equals(req.getParameter("webType"))) {
				temp = "4ns";
			}

			if (pageContext.getAttribute("View_Input_JS_Flag") == null) {
				buf
						.append("<script type=\"text/javascript\" src=\"")
						.append(
								PathUtils
										.getRelativeUrl(req,
												"/reportServlet?action=10&file=%2Fcom%2Frunqian%2Freport4%2Finput%2Finput"
														+ temp + ".js"))
						.append("\"></script>\n");
				buf
						.append("<script type=\"text/javascript\" src=\"")
						.append(
								PathUtils
										.getRelativeUrl(req,
												"/reportServlet?action=10&file=%2Fcom%2Frunqian%2Freport4%2Fview%2Fhtml%2Frqdialog.js"))
						.append("\"></script>\n");
				pageContext.setAttribute("View_Input_JS_Flag", Boolean.TRUE);
				includeJSFile(buf, PathUtils.getRelativeUrl(req,
						"/mis2/gezComponents/jquery/jquery.js"));
				includeJSFile(buf, PathUtils.getRelativeUrl(req,
						"/mis2/gezComponents/formstyle/js/form.js"));
				includeJSFile(buf, PathUtils.getRelativeUrl(req,
						"/mis2/gezComponents/tabs/js/ui/jquery.ui.core.js"));
				includeJSFile(buf, PathUtils.getRelativeUrl(req,
						"/mis2/gezComponents/tabs/js/ui/jquery.ui.widget.js"));
				includeJSFile(buf, PathUtils.getRelativeUrl(req,
						"/mis2/gezComponents/tabs/js/ui/jquery.ui.mouse.js"));
				includeJSFile(buf, PathUtils.getRelativeUrl(req,
						"/mis2/gezComponents/tabs/js/ui/jquery.ui.sortable.js"));
				includeJSFile(buf, PathUtils.getRelativeUrl(req,
						"/mis2/gezComponents/tabs/js/ixrotor.tabs.js"));
				includeJSFile(buf, PathUtils.getRelativeUrl(req,
						"/mis2/gezComponents/jquery/jqueryui/jqueryuijs/i18n/jquery.ui.datepicker-zh-CN.js"));
				includeJSFile(buf, PathUtils.getRelativeUrl(req,
						"/mis2/gezComponents/jquery/jqueryui/jqueryuijs/jqueryui.js"));
				includeJSFile(buf, PathUtils.getRelativeUrl(req,
						"/mis2/gezComponents/datetime/js/jquery.datetimepicker.js"));
				includeJSFile(buf, PathUtils.getRelativeUrl(req,
						"/mis2/gezComponents/datetime/js/rqdatetime.js"));
				includeJSFile(buf, PathUtils
						.getRelativeUrl(req,
								"/mis2/gezComponents/jquery/jquerytreeview/js/resTree/jquery.treeview.js"));
				includeJSFile(buf, PathUtils
						.getRelativeUrl(req,
								"/mis2/gezComponents/jquery/jquerytreeview/js/resTree/jquery.treeview.async.js"));
				includeJSFile(buf, PathUtils
						.getRelativeUrl(req,
								"/mis2/gezComponents/jquery/jquerytreeview/js/resTree/jquery.treeview.edit.js"));
				includeJSFile(buf, PathUtils.getRelativeUrl(req,
						"/mis2/gezComponents/gezTree/js/rqtree.js"));
				includeJSFile(buf, PathUtils.getRelativeUrl(req,
						"/mis2/gezComponents/jsUtils/PathUtils.js"));
				includeJSFile(buf, PathUtils.getRelativeUrl(req,
						"/mis2/gezComponents/jsUtils/IconFactory.js"));

				// Version "5.0" loads the edit-style component and vr_input.js from the SWF path.
				// Any other value, including the default "4.0", loads inputReportStyle.js instead.
				if(this.version!=null && this.version.equals("5.0")){
					includeJSFile(buf, "gezComponents/rqEditStyle/rqEditStyle.js",NGRPathUtils.getSWFPath());
					includeJSFile(buf, "gezComponents/rqEditStyle/rqEditStyleComponent.js",NGRPathUtils.getSWFPath());
					includeJSFile(buf, "vrsr/js/vr_input.js",NGRPathUtils.getSWFPath());// 第五版本在用的js
				}else{
					includeJSFile(buf, "vrsr/js/inputReportStyle.js",NGRPathUtils.getSWFPath());//第四版本在用的js
				}
				
				// contextPath and tableID become page globals. Because this sits inside the
				// once-per-page guard, tableID takes the name of the first input tag on the page.
				buf.append("<script type=\"text/javascript\">var contextPath=\"")
						.append(this.contextPath).append("\";var tableID = \"")
						.append(this.name).append("\";</script>\n");
			}

			buf
					.append("<script type=\"text/javascript\" src=\"")
					.append(
							PathUtils
									.getRelativeUrl(req,
											"/reportServlet?action=10&file=%2Fcom%2Frunqian%2Freport4%2Finput%2FlineInput"
													+ temp + ".js"))
					.append("\"></script>\n");
		}
	}

	/**
	 * Emits the client functions group_importExcel, group_valid and group_autoCalc, each only when
	 * it applies. The table ids of the rendered reports come either from the cached cross-domain
	 * engine or from a GroupEngine built and fully calculated here. That engine is built only if
	 * the group defines auto-calc or validity rules; otherwise the id list stays empty. The ids
	 * are joined with commas and split again into idsList, which convertExpParts and
	 * buildAutoCalcList use to turn cell names into element ids.
	 */
	private void appendGroupScripts(StringBuffer buf) throws Throwable,
			Exception {
		HttpServletRequest req = (HttpServletRequest) pageContext.getRequest();
		List validityList = null;
		List autoCalcList = null;

		StringBuffer ids = new StringBuffer();
		ArrayList idsList = new ArrayList();
		if (cachedGroupEngine == null) {
			// Normally already set by appendGroupObject; read again here only when this method
			// runs without it.
			if (reportGroup == null) {
				reportGroup = readReportGroup();
			}
			Map paramsMap = getParameterMap(); // 从request对象中获取页面相关请求参数信息。
			if (context == null) {
				context = prepareContext(reportGroup, paramsMap);
			}

			if ((reportGroup.getAutoCalcList() != null
					&& reportGroup.getAutoCalcList().size() > 0)
					|| (reportGroup.getValidityList() != null && reportGroup
							.getValidityList().size() > 0)) {
				// calcAll must finish before getHtmlId and the rule lists are read from the
				// engine.
				GroupEngine groupEngine = new GroupEngine(reportGroup, context,
						1L);
				groupEngine.calcAll();
				for (int i = 0; i < groupEngine.count(); i++) {
					if (ids.length() > 0) {
						ids.append(",");
					}
					ids.append(groupEngine.getHtmlId(i));
				}

				// A failure to read the rules is printed and leaves both lists null, so no
				// validity or auto-calc script is emitted.
				try {
					validityList = groupEngine.getValidityList();
					autoCalcList = groupEngine.getAutoCalcList();
				} catch (Exception e) {
					e.printStackTrace();
				}

				ArgumentTokenizer at = new ArgumentTokenizer(ids.toString(),
						',');
				while (at.hasMoreTokens()) {
					Object o = at.nextToken();
					idsList.add(o);
				}
			}
		} else {
			// buildReportsFromEngine has already run calc() on this engine, so here only its ids
			// and rule lists are read.
			ReportGroupEngine groupEngine = (ReportGroupEngine) cachedGroupEngine;
			try {
				validityList = groupEngine.getValidityList();
				autoCalcList = groupEngine.getAutoCalcList();
			} catch (Exception e) {
				e.printStackTrace();
			}
			for (int i = 0; i < groupEngine.count(); i++) {
				if (ids.length() > 0) {
					ids.append(",");
				}
				ids.append(groupEngine.getHtmlId(i));
			}
			ArgumentTokenizer at = new ArgumentTokenizer(ids.toString(), ',');
			while (at.hasMoreTokens()) {
				idsList.add(at.nextToken());
			}
		}

		// True when the request has no user-agent header or one without "msie". Such browsers get
		// document.getElementById calls in the generated expressions; other browsers address
		// elements by their global id names.
		boolean inNS = req.getHeader("user-agent") == null || req.getHeader("user-agent").toLowerCase().indexOf(
				"msie") < 0;
		// The import URL uses servlet action 17 with isGroup=1, and replaceRow=1 is added unless
		// importExcelAppend is "yes" in any case. For each table id, the generated function asks
		// _getImportInfo for five values and joins them as "id|v0,v1,v2,v3,v4". Tables are
		// separated with ';', as in "t1|...;t2|...", before a 400 by 180 popup opens.
		if (ExtCellSet.get().getExcelImportEnabled()) {
			buf.append("<script language=javascript>");
			buf.append("	function group_importExcel() {");

			// action 17: 导入Excel
			String importUrl = PathUtils
					.getRelativeUrl(
							req,
							ServletMappings.getMapping("com.runqian.report4.view.ReportServlet")
									+ "?action="
									+ 17
									+ "&fileName="
									+ groupFileName + "&isGroup=1");
			if (!"yes".equalsIgnoreCase(importExcelAppend)) {
				importUrl += "&replaceRow=1";
			}
			buf.append("		var address = \"" + importUrl + "\";");
			buf.append("		var infos = \"\"; var ss;");
			for (int i = 0; i < idsList.size(); i++) {
				String tid = (String) idsList.get(i);
				buf
						.append("		try{ ss = _getImportInfo( document.getElementById( \""
								+ tid + "\" ) );}catch(e){}");
				buf
						.append("		if( ss != null ) { if( infos.length > 0 ) infos += ';'; infos += '"
								+ tid
								+ "|' + ss[0] + ',' + ss[1] + ',' + ss[2] + ',' + ss[3] + ',' + ss[4];}");
			}
			buf.append("		address += \"&importInfo=\" + infos;");
			buf.append("		rq_showPopWin( address, 400, 180, null );");
			buf.append("	}");
			buf.append("</script>");
		}
		// Each validity rule becomes one check in group_valid. The function alerts the prompt and
		// returns false at the first failing rule, and returns true when all rules pass. Cell
		// references are rewritten to element lookups. The expression then goes through
		// InputUtils.replaceEqual, and "<>", " and " and " or " are replaced with their JavaScript
		// operators.
		if (validityList != null && validityList.size() > 0) {
			// Called before this script is appended, so the asyncLoad text it edits is still the
			// one in the group JSON written earlier.
			disableAsyncLoad(buf);
			buf.append("<script language=javascript>");
			buf.append("	function group_valid() {");
			for (int i = 0; i < validityList.size(); i++) {
				Validity v = (Validity) validityList.get(i);
				String exp = v.getExp().trim();
				String msg = v.getPrompt();
				if (msg == null) {
					msg = "";
				}

				// ExpTransform splits the expression into parts. convertExpParts edits that part
				// list in place, and et.toString() is read only afterwards.
				ExpTransform et = new ExpTransform(exp, null);
				convertExpParts(et, idsList, inNS);
				exp = et.toString();
				exp = InputUtils.replaceEqual(exp, 0);
				exp = Sentence.replace(exp, "<>", "!=", 2);
				exp = Sentence.replace(exp, " and ", " && ", 3);
				exp = Sentence.replace(exp, " or ", " || ", 3);

				buf.append("		if( ! ( " + exp + " ) ) {");
				if (msg.length() > 0) {
					buf.append("			alert( \"" + msg + "\" );");
				}
				buf.append("			return false;");
				buf.append("		}");
			}
			buf.append("		return true;");
			buf.append("	}");
			buf.append("</script>");
		}

		// group_autoCalc(cellName) reruns every formula whose include list contains ",cellName,".
		// It runs them in the dependency order buildAutoCalcList produced, so each formula reads
		// values already updated by the formulas it depends on. Every list begins with ",,", so
		// the call group_autoCalc('') emitted at the end searches for ",," and runs every formula
		// once when the script loads.
		if (autoCalcList != null && autoCalcList.size() > 0) {
			disableAsyncLoad(buf);
			autoCalcList = buildAutoCalcList(autoCalcList, idsList, req);
			buf.append("<script language=javascript>");
			buf.append("	function group_autoCalc( cellName ) {");
			buf.append("		var cells;");
			for (int i = 0; i < autoCalcList.size(); i++) {
				// Each entry has the form "cell=formula||||,,ref1,ref2,". The cell id contains no
				// '=', so the first '=' ends it, and the text after "||||" is the include list.
				String autoCalc = (String) autoCalcList.get(i);
				int pos = autoCalc.indexOf("=");
				String cell = autoCalc.substring(0, pos);
				autoCalc = autoCalc.substring(pos + 1);

				pos = autoCalc.indexOf("||||");
				String includeCells = autoCalc.substring(pos + 4);
				autoCalc = autoCalc.substring(0, pos);

				buf.append("		cells = \"" + includeCells + "\";\n");
				buf.append("		if( cells.indexOf( ',' + cellName + ',' ) >= 0 ) {\n");
				ExpTransform et = new ExpTransform(autoCalc, null);
				convertExpParts(et, idsList, inNS);
				buf.append("			try { value = " + et.toString() + ";\n");
				// For browsers other than IE, the value is stored both as the value attribute and
				// as text content before formatting. For IE, the element is addressed by its
				// global id name.
				if (inNS) {
					buf.append("				document.getElementById( '" + cell
							+ "' ).setAttribute( 'value', value + \"\" );\n");
					buf.append("				document.getElementById( '" + cell
							+ "' ).textContent = value + \"\";\n");
					buf.append("				_formatCalcValue( document.getElementById( '"
							+ cell + "' ) );\n");
				} else {
					buf.append("				" + cell + ".value = value + \"\";\n");
					buf.append("				" + cell + ".innerText = value;\n");
					buf.append("				_formatCalcValue( " + cell + " );\n");
				}
				buf.append("			}catch(e1){}\n");
				buf.append("		}\n");
			}
			buf.append("	}");
			buf.append("	group_autoCalc('');");
			buf.append("</script>");
		}
	}

	/**
	 * Rewrites the text from the first "asyncLoad" in the buffer up to the next comma. When the
	 * group JSON holds "asyncLoad":true, that span is asyncLoad":true and becomes
	 * asyncLoad":false. A second call finds asyncLoad":false and writes the same text again. The
	 * buffer must hold "asyncLoad" followed later by a comma; otherwise indexOf gives -1 and
	 * StringBuffer.replace throws StringIndexOutOfBoundsException.
	 */
	private void disableAsyncLoad(StringBuffer buf) {
		buf.replace(buf.indexOf("asyncLoad"), buf.indexOf(",", buf
				.indexOf("asyncLoad")), "asyncLoad\":false");
	}

	/**
	 * Each part that toCellId maps to a cell id becomes an element expression. It is wrapped in
	 * document.getElementById when inNS, then either gets ".value" appended if the next part is
	 * ".", or is wrapped in _parseValue otherwise. With ids ["t1"] and inNS true, the part "t1_b2"
	 * becomes _parseValue( document.getElementById( "t1_B2" ) ). Parts that map to no cell are
	 * left as they are.
	 */
	private void convertExpParts(ExpTransform et, ArrayList ids, boolean inNS) {
		ArrayList parts = et.getParts();
		for (int i = 0; i < parts.size(); i++) {
			String part = (String) parts.get(i);
			part = toCellId(part, ids);
			if (part != null) {
				if (inNS) {
					part = "document.getElementById( \"" + part + "\" )";
				}

				if (i < parts.size() - 1 && ".".equals((String) parts.get(i + 1))) {
					part += ".value";
				} else {
					part = "_parseValue( " + part + " )";
				}
				parts.set(i, part);
			}
		}
	}

	/**
	 * Returns the first id, in list order, for which cellName starts with id + "_" and the rest is
	 * an Excel-style cell name per ExcelNotation; that rest is upper-cased. For example, "t1_c3"
	 * with ids ["t1"] gives "t1_C3". The prefix match is case-sensitive, and null means the name
	 * is not a cell of any listed table.
	 */
	private String toCellId(String cellName, ArrayList ids) {
		for (int i = 0; i < ids.size(); i++) {
			String table = (String) ids.get(i);
			String prefix = table + "_";
			if (cellName.startsWith(prefix)) {
				String tmp = cellName.substring(prefix.length());
				if (ExcelNotation.isValidExcelNotation(tmp)) {
					return prefix + tmp.toUpperCase();
				}
			}
		}
		return null;
	}

	/**
	 * Orders the auto-calc formulas so that each comes after the formulas of the cells it reads,
	 * using a queue. The head is emitted when none of the cells it references is still queued;
	 * otherwise it moves to the tail. An emitted entry carries its include list: the referenced
	 * cells, plus each already-emitted referenced cell's own list without its leading ",,". A
	 * cyclic set never empties the queue, so after 20001 passes an exception with the
	 * "input.autocalc.cycle_ref" message lists the remaining cell = formula pairs.
	 */
	private ArrayList buildAutoCalcList(List alist, ArrayList ids,
			HttpServletRequest request) throws Exception {
		ArrayList cells = new ArrayList();
		ArrayList calcs = new ArrayList();
		for (int i = 0; i < alist.size(); i++) {
			AutoCalc ac = (AutoCalc) alist.get(i);
			cells.add(toCellId(ac.getCellName(), ids));
			calcs.add(ac.getExp().trim());
		}
		ArrayList al = new ArrayList(cells.size());
		HashMap hm = new HashMap(cells.size());
		int counts = 0;
		// Worked example: with t1_D1 = t1_C1*2 queued before t1_C1 = t1_A1+t1_B1, D1 first moves
		// to the tail because C1 is still queued. C1 is then emitted with ",,t1_A1,t1_B1,", and D1
		// follows with ",,t1_C1,t1_A1,t1_B1,". As a result, editing A1 recalculates C1 and then
		// D1.
		while (cells.size() > 0) {
			if (counts > 20000) {
				String s = "";
				for (int i = 0; i < calcs.size(); i++) {
					s += (String) cells.get(i) + " = " + (String) calcs.get(i)
							+ ",";
				}
				s = s.substring(0, s.length() - 1);
				s = ServerMsg.getMessage(request,
						"input.autocalc.cycle_ref", s);
				throw new Exception(s);
			}

			String cellName = (String) cells.get(0);
			String autoCalc = (String) calcs.get(0);
			String includeCells = ",,";
			ExpTransform et = new ExpTransform(autoCalc, null);
			ArrayList parts = et.getParts();
			boolean calcNext = false;
			for (int i = 0; i < parts.size(); i++) {
				String part = (String) parts.get(i);
				part = toCellId(part, ids);
				if (part != null) {
					// The head is still in cells at this check, so a formula that reads its own
					// cell is always re-queued and ends in the cycle exception.
					if (cells.contains(part)) {
						calcNext = true;
						break;
					}

					includeCells += part + ",";
					String ref = (String) hm.get(part);
					if (ref != null) {
						includeCells += ref.substring(2);
					}
				}
			}

			cells.remove(0);
			calcs.remove(0);
			if (calcNext) {
				cells.add(cellName);
				calcs.add(autoCalc);
			} else {
				al.add(cellName + "=" + autoCalc + "||||" + includeCells);
				hm.put(cellName, includeCells);
			}
			counts++;
		}
		return al;
	}

	/**
	 * Reads the group and its context when unset, then chooses a path by
	 * ReportGroupEngine.isCrossDomainGroup. A cross-domain group keeps the engine in
	 * cachedGroupEngine, resolves the sub-reports of each of its reports, and takes the report
	 * list from the engine. Any other group clears cachedGroupEngine and builds the list item by
	 * item with buildReports. The group is then stored in the session, and all tag settings and
	 * reports are written as one JSON object assigned to the page global objName.
	 */
	private void appendGroupObject(StringBuffer buf, String objName)
			throws Exception {
		if (this.reportGroup == null) {
			this.reportGroup = readReportGroup();
		}
		Map paramsMap = getParameterMap(); // 从request对象中获取页面相关请求参数信息。
		if (this.context == null) {
			this.context = prepareContext(this.reportGroup, paramsMap);
		}

		JSONArray reports = null;
		ReportGroupEngine groupEngine = new ReportGroupEngine(this.reportGroup,
				srcType, beanName, ((HttpServletRequest) pageContext
						.getRequest()).getSession(), context);
		if (groupEngine.isCrossDomainGroup()) {
			cachedGroupEngine = groupEngine;
			// 跨域的组在服务器端提前打开一些数据
			resolveAllSubReports(cachedGroupEngine);
			reports = buildReportsFromEngine(this.reportGroup, this.context,
					groupEngine);
		} else {
			cachedGroupEngine = null;
			reports = buildReports(this.reportGroup, this.context);
		}

		HttpServletRequest req = (HttpServletRequest) pageContext.getRequest();
		boolean isInput = false;

		// With isInput "auto", the group counts as input if any report's JSON has isInput true.
		// Any other value is converted by ViewReportUtils with true as the fallback. This local
		// variable shadows the field of the same name.
		if ("auto".equals(this.isInput)) {
			for (int i = 0; i < reports.length(); i++) {
				if (reports.getJSONObject(i).getBoolean("isInput")) {
					isInput = true;
				}
			}
		} else {
			isInput = ViewReportUtils.toBooleanValue(this.isInput, true);
		}

		// The session key is fileName with each "//" pair collapsed once by replaceAll, so "a//b"
		// becomes "a/b" and "a///b" becomes "a//b".
		String attrName = fileName;
		attrName = attrName.replaceAll("//", "/");
		pageContext.getSession().setAttribute(attrName, this.reportGroup);
		JSONObject groupObj = new JSONObject();
		groupObj.put("name", this.name);
		groupObj.put("contextPath", this.contextPath);
		groupObj.put("servlet", getServletPath());
		groupObj.put("exportServlet", getExportServletPath());
		groupObj.put("isInput", isInput);
		groupObj.put("isGroup", this.isGroup);
		groupObj.put("fileName", this.fileName);
		groupObj.put("groupFileName", this.groupFileName);
		groupObj.put("version", this.version);

		groupObj.put("margin", this.margin);
		groupObj.put("needLinkStyle", ViewReportUtils
				.toBooleanValue(this.needLinkStyle));
		groupObj.put("asyncLoad", ViewReportUtils
				.toBooleanValue(this.asyncLoad));
		groupObj.put("separator", this.separator);
		groupObj.put("funcBarFontColor", this.funcBarFontColor);
		groupObj.put("funcBarFontFace", this.funcBarFontFace);
		groupObj.put("funcBarFontSize", this.funcBarFontSize);
		groupObj.put("functionBarColor", functionBarColor);
		groupObj.put("needSaveAsWord", ViewReportUtils
				.toBooleanValue(this.needSaveAsWord));
		groupObj.put("wordLabel", this.wordLabel);
		groupObj.put("needSaveAsExcel", ViewReportUtils
				.toBooleanValue(needSaveAsExcel));
		groupObj.put("excelLabel", this.excelLabel);
		groupObj.put("needSaveAsPdf", ViewReportUtils
				.toBooleanValue(this.needSaveAsPdf));
		groupObj.put("pdfLabel", this.pdfLabel);
		groupObj.put("needPrint", ViewReportUtils
				.toBooleanValue(this.needPrint));
		groupObj.put("printLabel", this.printLabel);
		groupObj.put("resizeTable", ViewReportUtils
				.toBooleanValue(this.resize));
		groupObj.put("needSelectPrinter", this.needSelectPrinter);
		groupObj.put("needScroll", ViewReportUtils
				.toBooleanValue(this.needScroll));
		groupObj.put("saveAsName", this.saveAsName);
		groupObj.put("remoteSavePath", this.remoteSavePath);
		groupObj.put("saveUseCache", ViewReportUtils
				.toBooleanValue(this.saveUseCache));
		groupObj.put("printUseCache", ViewReportUtils
				.toBooleanValue(this.printUseCache));
		groupObj.put("flashPrint", ViewReportUtils
				.toBooleanValue(this.flashPrint));
		groupObj.put("appletJarName", this.appletJarName);
		groupObj.put("submit", this.submit);
		groupObj.put("insertRowLabel", this.insertRowLabel);
		groupObj.put("appendRowLabel", this.appendRowLabel);
		groupObj.put("deleteRowLabel", this.deleteRowLabel);
		groupObj.put("needImportExcel", ViewReportUtils
				.toBooleanValue(this.needImportExcel));
		groupObj.put("importExcelLabel", this.importExcelLabel);
		groupObj.put("importExcelAppend", this.importExcelAppend);
		groupObj.put("inputListener", this.inputListener);
		groupObj.put("backAndRefresh", this.backAndRefresh);
		groupObj.put("selectText", ViewReportUtils
				.toBooleanValue(this.selectText));
		groupObj.put("promptAfterSave", this.promptAfterSave);
		groupObj.put("inputExceptionPage", this.inputExceptionPage);
		groupObj.put("keyRepeatError", this.keyRepeatError);
		groupObj.put("validOnSubmit", ViewReportUtils
				.toBooleanValue(this.validOnSubmit));
		groupObj.put("validOnShow", ViewReportUtils
				.toBooleanValue(this.validOnShow));
		groupObj.put("userFuncBarElements", this.userFuncBarElements);
		groupObj.put("tabFontColor", this.tabFontColor);
		groupObj.put("tabHLFontColor", this.tabHLFontColor);
		groupObj.put("tabFontName", this.tabFontName);
		groupObj.put("tabFontSize", this.tabFontSize);
		groupObj.put("showPageCallBack", this.showPageCallBack);
		groupObj.put("reportAreaHeight", this.reportAreaHeight);
		groupObj.put("reportAreaWidth", this.reportAreaWidth);
		groupObj.put("needDebug", ViewReportUtils
				.toBooleanValue(this.needDebug));
		groupObj.put("needDirectPrint", this.needDirectPrint);
		groupObj.put("SWFPath", NGRPathUtils.getSWFPath());
		groupObj.put("excelFormat", this.excelFormat);
		groupObj.put("reportAlign", this.reportAlign);
		groupObj.put("reportParamsId", this.reportParamsId);
		groupObj.put("reports", reports);
		groupObj.put("scale", getScaleValue());
		groupObj.put("autoCalcOnDisplay", this.autoCalcOnDisplay);
		
		boolean hasFlashPrint=DBAccess.checkFunction((byte)17);
		groupObj.put("hasFlashPrintFunction", hasFlashPrint);

		// The JSONObject's text form is emitted as a JavaScript object literal. This is the text
		// in which disableAsyncLoad later finds "asyncLoad".
		buf.append(objName).append("=").append(groupObj).append(";\n");

		// When the debug attribute parses as JSON, the group object text is written through
		// GezDebugUtils under its debugId, in a file named from a fixed prefix plus debugTime. A
		// missing key makes getString throw out of this method.
		if (getDebugObject() != null) {
			String debugFileName = "调试信息"
					+ getDebugObject().getString("debugTime");
			GezDebugUtils.outputDebugText(getDebugObject()
					.getString("debugId"), debugFileName, "groupObj:"
					+ groupObj.toString() + "\r\n");
		}
	}

	/**
	 * Returns null when debug is the empty string or is not valid JSON. The text is parsed again
	 * on every call.
	 */
	private JSONObject getDebugObject() {
		JSONObject debugObj = null;
		try {
			if (!"".equals(this.debug)) {
				debugObj = new JSONObject(this.debug);
			}
		} catch (JSONException e) {
			// 转换失败,啥都不干
		}
		return debugObj;
	}

	/**
	 * Builds the report list for a cross-domain group from the engine's calculated entries. It
	 * follows buildReports for timeouts, hiding and caching, but it neither evaluates "="-prefixed
	 * parameter values itself nor adds per-sheet settings. A JSONException skips the item; any
	 * other exception ends the whole build.
	 */
	private JSONArray buildReportsFromEngine(ReportGroup group,
			Context context, ReportGroupEngine groupEngine) throws Exception {
		// The cache time starts at -1 and becomes the configured cached-report timeout unless
		// definitions are always reloaded. The tag's timeout in minutes replaces it when that
		// value is zero or more, so "5" gives 300000 ms. The time is 0 when useCache is "no" in
		// any case.
		long time = -1;
		if (!ReportConfig.isAlwaysReloadDefine()) {
			time = ReportConfig.getCachedReportTimeout();
		}
		// timeout 为空时会报错
		long minutes = Integer.parseInt(this.timeout);
		if (minutes >= 0) {
			time = minutes * 1000 * 60;
		}
		if ("no".equalsIgnoreCase(this.useCache)) {
			time = 0;
		}

		ReportEntry entry;
		JSONArray reports = new JSONArray();

		// calc() runs the engine here. Its entries are matched to group items by index, so the
		// list needs at least as many entries as the group has items.
		List<ReportEntry> entryList = groupEngine.calc();
		SubReportMetaData rmd = group.getReportMetaData();
		for (int i = 0; i < group.getItemCount(); i++) {
			ReportGroupItem item = group.getItem(i);
			try {
				entry = entryList.get(i);
				Map cp = item.getCustomProperties();
				String isHide = null;
				String hideExp = null;
				String isCalcAfterHide = null;
				boolean show = true;
				boolean calc = true;
				// When an item has custom properties, show is true only if isHide is exactly
				// "false", and calc is true only if isCalcAfterHide is exactly "false". A missing
				// key therefore hides the report and marks it as not needing calculation. Items
				// without custom properties keep both flags true.
				if (cp != null) {
					isHide = (String) cp.get("isHide");
					hideExp = (String) cp.get("hideExp");
					isCalcAfterHide = (String) cp.get("isCalcAfterHide");
					show = ("false".equals(isHide)) ? true : false;
					calc = "false".equals(isCalcAfterHide) ? true : false;
				}
				JSONObject rptObj = new JSONObject();
				rptObj.put("name", item.getHtmlId());
				rptObj.put("title", item.getTitle());

				SubReportConfig config = rmd.getSubReportConfig(item.getName());
				ReportDefine define = (ReportDefine) entry.getReportDefine();
				rptObj.put("reportName", entry.getReportName());
				rptObj.put("url", config.getURL());
				rptObj.put("isInput", define.getInput() != 0);
				rptObj.put("isLine", define.getReportType() == 1);
				// Each report gets its own context from cloneContext. Its parameters are built
				// from the item's parameter names and values, and its macros are taken from the
				// mapped group macros.
				Context ctx = cloneContext(context, buildParamMetaData(item
						.getParamNames(), item.getParamValues()),
						buildMacroMap(item.getMacroNames(), item
								.getGroupMacroNames()));
				ReportCache cache = null;
				if (define.getInput() != 0) {
					// 填报表缓存保留两小时
					cache = entry.getReportCache(ctx, 7200000L);
				} else {
					cache = entry.getReportCache(ctx, time);
				}
				rptObj.put("cacheId", cache.getId());
				rptObj.put("calced", false);
				// 如果在未计算之前表达式已经可以确定是否隐藏,则不用计算
				if (!show && (!(hideExp == null || "".equals(hideExp)))) {
					// A hidden report that has a hide expression is evaluated once against the
					// group context. A result whose text is "true" in any case keeps the report
					// hidden, any other non-null text makes it shown, and a null result leaves it
					// hidden.
					Expression expression = new Expression(context, hideExp);
					Object o = expression.calculate(context, true);
					if (o != null) {
						show = !Boolean.parseBoolean(o.toString());
					}
				}

				rptObj.put("show", show);
				rptObj.put("needCalc", calc);
				reports.put(rptObj);
			} catch (Exception e) {
				if (e instanceof JSONException) {
					continue;
				}
				throw e;
			}
		}
		return reports;
	}

	/**
	 * Emits, in order, the event dispatcher setup, the group setup, and the creation and init of
	 * the GroupView, all taking the same group object.
	 */
	private void appendInitScript(StringBuffer buf, String objName) {
		buf.append("_initEventDispatcher(").append(objName).append(");\n");
		buf.append("_initReportGroup(").append(objName).append(");\n");
		buf.append(objName).append("_view=new GroupView(").append(objName)
				.append(");\n");
		buf.append(objName).append("_view.init();\n");
	}

	/**
	 * 读取获取报表组对象
	 * 
	 * @return ReportGroup
	 * @throws Exception
	 */

	protected ReportGroup readReportGroup() throws Exception {

		// For srcType "file", the group is read from a path built from the main directory and
		// fileName. For any other source it is taken from the request attribute named beanName,
		// which is then removed, so a second read in the same request gets null. groupName is set
		// to fileName or beanName here; in the file case resolveGroupPath then replaces it with
		// the last path segment.
		ReportGroup grp = null;
		HttpServletRequest req = (HttpServletRequest) pageContext.getRequest();
		if ("file".equals(srcType)) {
			this.groupName = fileName;
			// 从服务器上读取一个文件的路径
			String path = Context.getMainDir();
			// A slash is added only when fileName lacks a leading one.
			if (!fileName.startsWith("/")) {
				path = path + "/";
			}
			path = resolveGroupPath(path);
			path = PathUtils.getGezRealPath(pageContext.getServletContext(),
					path);

			grp = ReportUtils.readReportGroup(path);

		} else {
			this.groupName = beanName;
			// 从request中获得报表组的对象
			grp = (ReportGroup) req.getAttribute(beanName);
			req.removeAttribute(beanName);
		}
		return grp;
	}

	/**
	 * Appends each segment of fileName to path, blanking any segment equal to any segment of path,
	 * and sets groupName to the last segment. If the main directory were "/rf" and fileName
	 * "rf/sub/g.rpg", path "/rf/" splits into "" and "rf", so "rf" is blanked. The result is
	 * "/rf///sub/g.rpg", with groupName "g.rpg". A matching segment is blanked wherever it occurs
	 * in fileName, not only at the start.
	 */
	private String resolveGroupPath(String path) {
		String path1[] = path.split("/");
		String path2[] = fileName.split("/");

		for (int i = 0; i < path2.length; i++) {
			for (String str1 : path1) {
				if (str1.equals(path2[i])) {
					path2[i] = "";
				}
			}
			path = path + "/" + path2[i];
		}
		groupName = path2[path2.length - 1];
		return path;
	}

	/**
	 * 准备报表组所需要的context对象
	 * 
	 * @param group
	 * @param paramsMap
	 * @return Context
	 * @throws Exception
	 */
	protected Context prepareContext(ReportGroup group, Map paramsMap)
			throws Exception {
		// Starts from a Context supplied in the request attribute named contextName, which is
		// removed after reading, or from a new Context when none is there. The group's static
		// parameters and macros are loaded from the page parameters first, with calcAttribute run
		// between the two. The dynamic parameters and macros are calculated afterwards on the same
		// context.
		Context ctx = null;
		HttpServletRequest req = (HttpServletRequest) pageContext.getRequest();
		if (this.contextName != null) {
			ctx = (Context) req.getAttribute(this.contextName);
			req.removeAttribute(this.contextName);
		}
		if (ctx == null) {
			ctx = new Context();
		}
		ctx.setHttpSession(pageContext.getSession());

		// 组级参数和宏的处理
		ParamMetaData pmd = group.getParamMetaData();
		ContextHelper.putStaticParams(ctx, pmd, paramsMap);
		CalcReport.calcAttribute(pmd, ctx);

		MacroMetaData mmd = group.getMacroMetaData();
		ContextHelper.putStaticMacros(ctx, mmd, paramsMap);
		CalcReport.calcDynamicParam(pmd, ctx);
		CalcReport.calcDynamicMacro(mmd, ctx);

		return ctx;
	}

	/**
	 * 将报表相关信息转换为json对象，以供javascript调用。
	 * 
	 * @param group
	 * @param context
	 * @return JSONArray
	 * @throws Exception
	 */
	private JSONArray buildReports(ReportGroup group, Context context)
			throws Exception {
		// Builds one JSON object per group item whose sub-report entry can be found. Items with no
		// entry are left out, so array positions can fall behind item positions, while
		// putSheetSettings still receives the item index i. Each object holds the report's names,
		// URL, input and line flags, cache id, visibility and per-sheet settings. A JSONException
		// is printed and skips the item; other exceptions are printed and end the build.
		long time = -1;
		if (!ReportConfig.isAlwaysReloadDefine()) {
			time = ReportConfig.getCachedReportTimeout();
		}
		// Same timeout rules as in buildReportsFromEngine. parseInt throws on a null or
		// non-numeric timeout.
		long minutes = Integer.parseInt(this.timeout);
		if (minutes >= 0) {
			time = minutes * 1000 * 60;
		}
		if ("no".equalsIgnoreCase(this.useCache)) {
			time = 0;
		}

		JSONArray reports = new JSONArray();
		SubReportMetaData rmd = group.getReportMetaData();
		HttpServletRequest req = (HttpServletRequest) pageContext.getRequest();
		for (int i = 0; i < group.getItemCount(); i++) {
			ReportGroupItem item = group.getItem(i);
			try {
				String[] paramNames = item.getParamNames(); // 报表参数的name
				String[] paramValues = item.getParamValues(); // 组中报表参数所对应的表达式
				Map cp = item.getCustomProperties();
				String isHide = null;
				String hideExp = null;
				String isCalcAfterHide = null;
				boolean show = true;
				boolean calc = true;
				if (cp != null) {
					isHide = (String) cp.get("isHide");
					hideExp = (String) cp.get("hideExp");
					isCalcAfterHide = (String) cp.get("isCalcAfterHide");
					show = ("false".equals(isHide)) ? true : false;
					calc = "false".equals(isCalcAfterHide) ? true : false;
				}
				JSONObject rptObj = new JSONObject();
				rptObj.put("name", item.getHtmlId());
				rptObj.put("title", item.getTitle());
				SubReportConfig config = rmd.getSubReportConfig(item.getName());
				ReportEntry entry = getSubReportEntry(config, req);
				if (entry != null) {
					rptObj.put("reportName", entry.getReportName());
					rptObj.put("url", config.getURL());
					// 子报表说明
					ReportDefine define = (ReportDefine) entry
							.getReportDefine();
					rptObj.put("isInput", define.getInput() != 0);
					rptObj.put("isLine", define.getReportType() == 1);
					// 子报表相关参数
					Context ctx = cloneContext(
							context,
							buildParamMetaData(item.getParamNames(), item
									.getParamValues()),
							buildMacroMap(item.getMacroNames(), item
									.getGroupMacroNames()));
					// After cloneContext has applied the static values, each value that starts
					// with "=" once trimmed has its macros replaced from ctx. It is then
					// calculated as an expression, and the result overrides the parameter in ctx.
					// Values without "=" keep what cloneContext set. The loop reads paramValues up
					// to getParamCount, so the array must be at least that long.
					int size = item.getParamCount();
					for (int j = 0; j < size; j++) {
						String value = paramValues[j];
						  if (value != null && value.length() > 0) {
							  value = value.trim();
							  if (value.charAt(0) == '=') {
								  value = value.substring(1);
								  value = MacroResolver2.replaceMacros(value,
										  ctx);
								  ctx.setParamValue(paramNames[j], Variant2
											.getValue(
													new Expression(ctx, value).calculate(ctx, false), false, false));
							  }
						  }
					}
					// The cache is requested with this report's own context and the time computed
					// above; its id is what the client receives as cacheId.
					ReportCache cache = entry.getReportCache(ctx, time);
					rptObj.put("cacheId", cache.getId());
					rptObj.put("calced", false);
					// 如果在未计算之前表达式已经可以确定是否隐藏,则不用计算
					if (!show && (!(hideExp == null || "".equals(hideExp)))) {
						Expression expression = new Expression(context, hideExp);
						Object o = expression.calculate(context, true);
						if (o != null) {
							show = !Boolean.parseBoolean(o.toString());
						}
					}

					rptObj.put("show", show);
					rptObj.put("needCalc", calc);
					putSheetSettings(rptObj, i);
					reports.put(rptObj);
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (e instanceof JSONException) {
					continue;
				}
				throw e;
			}
		}
		return reports;
	}

	/**
	 * 获取子报表单独配置的属性
	 * 
	 * @param rptObj
	 * @param i
	 * @throws JSONException
	 */
	private void putSheetSettings(JSONObject rptObj, int i) throws JSONException {
		// Looks up "sheet" + (i + 1), so the first item reads "sheet1". Keys present in that
		// sheet's JSON override the tag values and arrive as strings. Absent keys fall back to the
		// tag fields with their own types, such as scrollWidth as a float, and needPageMark is
		// converted to a boolean in every branch. Invalid settings JSON or a missing "sheets" key
		// throws JSONException, which makes buildReports skip that report.
		if (settings.length() > 0 && !"".equals(settings)) {
			JSONObject settingsObj = new JSONObject(settings);
			JSONObject sheetsObj = new JSONObject(settingsObj
					.getString("sheets"));
			if (!sheetsObj.has("sheet" + (i + 1))) {
				rptObj.put(INPUT_LISTENER, "");
				rptObj.put(VIEW_REPORT_LISTENER, "");
				rptObj.put(EXTEND_BUTTONS, "");
				rptObj.put("needPage", this.needPage);
				rptObj.put("needScroll",
						this.needScroll);
				rptObj.put("width",
						this.reportAreaWidth);
				rptObj.put("height",
						this.reportAreaHeight);
				rptObj.put("scrollWidth",
						this.scrollWidth);
				rptObj.put("scrollHeight",
						this.scrollHeight);
				rptObj.put("scrollBorder",
						this.scrollBorder);
				rptObj.put("needLinkStyle", this.needLinkStyle);
				rptObj.put("needPageMark", ViewReportUtils
						.toBooleanValue(this.needPageMark));
			} else {
				String sheetSettingStr = sheetsObj
						.getString("sheet" + (i + 1));
				JSONObject sheetObj = new JSONObject(sheetSettingStr);
				rptObj.put(INPUT_LISTENER, !sheetObj.has(INPUT_LISTENER) ? ""
						: sheetObj.getString(INPUT_LISTENER));
				rptObj
						.put(
								VIEW_REPORT_LISTENER,
								!sheetObj.has(VIEW_REPORT_LISTENER) ? ""
										: sheetObj
												.getString(VIEW_REPORT_LISTENER));
				rptObj.put(EXTEND_BUTTONS,
						!sheetObj.has(EXTEND_BUTTONS) ? "" : sheetObj
								.getString(EXTEND_BUTTONS));
				rptObj
						.put("needPage",
								!sheetObj.has("needPage") ? this.needPage
										: sheetObj
												.getString("needPage"));
				rptObj
						.put("needScroll",
								!sheetObj
										.has("needScroll") ? this.needScroll
										: sheetObj
												.getString("needScroll"));
				rptObj
						.put("width",
								!sheetObj
										.has("width") ? this.reportAreaWidth
										: sheetObj
												.getString("width"));
				rptObj
						.put("height",
								!sheetObj
										.has("height") ? this.reportAreaHeight
										: sheetObj
												.getString("height"));
				rptObj
						.put(
								"scrollWidth",
								!sheetObj
										.has("scrollWidth") ? this.scrollWidth
										: sheetObj
												.getString("scrollWidth"));
				rptObj
						.put(
								"scrollHeight",
								!sheetObj
										.has("scrollHeight") ? this.scrollHeight
										: sheetObj
												.getString("scrollHeight"));
				rptObj
						.put(
								"scrollBorder",
								!sheetObj
										.has("scrollBorder") ? this.scrollBorder
										: sheetObj
												.getString("scrollBorder"));
				rptObj.put("needLinkStyle", !sheetObj
						.has("needLinkStyle") ? this.needLinkStyle
						: sheetObj.getString("needLinkStyle"));
				rptObj.put("needPageMark", !sheetObj
						.has("needPageMark") ? ViewReportUtils
						.toBooleanValue(this.needPageMark) : ViewReportUtils
						.toBooleanValue(sheetObj.getString("needPageMark")));
			}
		} else {
			// With no settings, every report gets empty listener and button keys and the tag-level
			// layout values.
			rptObj.put(INPUT_LISTENER, "");
			rptObj.put(VIEW_REPORT_LISTENER, "");
			rptObj.put(EXTEND_BUTTONS, "");
			rptObj.put("needPage", this.needPage);
			rptObj.put("needScroll", this.needScroll);
			rptObj.put("width", this.reportAreaWidth);
			rptObj.put("height",
					this.reportAreaHeight);
			rptObj.put("scrollWidth", this.scrollWidth);
			rptObj.put("scrollHeight",
					this.scrollHeight);
			rptObj.put("scrollBorder", this.scrollBorder);
			rptObj.put("needLinkStyle", this.needLinkStyle);
			rptObj.put("needPageMark", ViewReportUtils
					.toBooleanValue(this.needPageMark));
		}
	}

	/**
	 * 获取报表组中子报表的缓存
	 * 
	 * @param config
	 * @param req
	 * @return
	 * @throws Exception
	 */
	private ReportEntry getSubReportEntry(SubReportConfig config,
			HttpServletRequest req) throws Exception {
		// Finds or creates the cache entry for one sub-report, under the name beanName + "_" + the
		// sub-report's config name. For a non-file source, a report definition left in the request
		// under that name takes priority. Its sub-reports are resolved, and any cached entry of
		// the same name is deleted and rebuilt from it. Otherwise the URL type decides where the
		// definition comes from, and an existing cache entry is reused as it is.
		ReportEntry entry = null;
		boolean flag = true;
		CacheManager cm = CacheManager.getInstance();
		byte urlType = config.getURLType();
		String url = config.getURL();
		if (!"file".equals(srcType)) {
			String entryName = this.beanName + "_" + config.getName();
			IReport report = (IReport) req.getAttribute(entryName);
			report = report == null ? null : (IReport) resolveSubReports(report);
			if (report != null) {
				flag = false;
				if (!cm.hasReportEntry(entryName)) {
					newGroupSheetLoader localGroupSheetLoader = new newGroupSheetLoader(report);
					entry = cm.getReportEntry(entryName, localGroupSheetLoader);
				} else {
					// 如果该子报表在缓存中已经存在，去除该子报表在缓存中的备份，以免缓存池报错。
					cm.deleteReportEntry(entryName);
					newGroupSheetLoader localGroupSheetLoader = new newGroupSheetLoader(report);
					entry = cm.getReportEntry(entryName, localGroupSheetLoader);
				}
			}
		}

		if (flag) {
			// 0: 相对路径
			if (urlType == 0) {
				// A relative-path report is read and resolved only when no cache entry exists. The
				// loaded definition is then put into the request under the entry name, so for a
				// non-file source a later call for the same name in this request takes the request
				// branch above.
				String entryName = this.beanName + "_" + config.getName();
				if (!cm.hasReportEntry(entryName)) {
					IReport report = null;
					if ("file".equals(srcType)) {
						String path = PathUtils.getGezRealPath(pageContext
								.getServletContext(),
								Context.getMainDir() + "/" + config.getURL());
						report = ReportUtils.read(path);
					} else {
						report = (IReport) ShowReportUtils
								.getReportDefineWithPath(Context.getMainDir()
										+ "/" + config.getURL(),
										18);
					}
					report = (IReport) resolveSubReports(report);
					newGroupSheetLoader localGroupSheetLoader = new newGroupSheetLoader(report);
					entry = cm.getReportEntry(entryName, localGroupSheetLoader);
					req.setAttribute(entryName, entry.getReportDefine());
				} else {
					entry = cm.getReportEntry(entryName);
				}
			} else {
				// For the other URL types, the definition is read and its sub-reports resolved on
				// every call, but a new entry is built from it only when none exists under the
				// name.
				ReportDefine define = null;
				String entryName = this.beanName + "_" + config.getName();
				// 3: 报表定义已在配置中
				if (urlType == 3) {
					define = (ReportDefine) config.getSubReportDefine();
				} else {
					InputStream in = null;
					switch (urlType) {
					case 1: {
						// 本地文件
						in = new FileInputStream(url);
						break;
					}
					case 2: {
						// http地址
						in = new URL(url).openStream();
						break;
					}
					default:
						break;
					}
					define = (ReportDefine) ReportUtils.read(in);
					in.close();
				}
				define = (ReportDefine) resolveSubReports(define);
				if (!cm.hasReportEntry(entryName)) {
					newGroupSheetLoader localGroupSheetLoader = new newGroupSheetLoader(define);
					entry = cm.getReportEntry(entryName, localGroupSheetLoader);
				} else {
					entry = cm.getReportEntry(entryName);
				}
			}
		}
		return entry;
	}

	/**
	 * 根据子报表的参数名和表达式构造参数定义
	 * 
	 * @param names
	 * @param exps
	 * @return
	 */
	private ParamMetaData buildParamMetaData(String[] names, String[] exps) {
		// Turns a sub-report's parameter names and expressions into parameter metadata, pairing
		// them up to the shorter of the two arrays. A value that starts with "=" after trimming
		// becomes type 1 with the "=" removed; any other value becomes type 0. When the remaining
		// text equals the name of a group parameter, that parameter's value is used instead. So
		// "=year" with a group parameter year of value "x" gives a type-1 parameter with value
		// "x", while "abc" stays "abc" unless a group parameter is named "abc".
		ParamMetaData pmd = new ParamMetaData();
		ParamMetaData gpmd = reportGroup.getParamMetaData();
		List<String> gpNames = new ArrayList<String>();
		List<String> gpValues = new ArrayList<String>();
		if (gpmd != null) {
			for (int i = 0; i < gpmd.getParamCount(); i++) {
				Param p = gpmd.getParam(i);
				gpNames.add(p.getParamName());
				gpValues.add(p.getValue());
			}
		}

		if (names != null && exps != null) {
			String pName, pValue;
			byte pType;
			int len = Math.min(names.length, exps.length);
			for (int i = 0; i < len; i++) {
				pName = names[i];
				pValue = exps[i];
				if (pValue != null)
					pValue = pValue.trim();
				// 以"="开头的为动态参数(1)，否则为静态参数(0)
				pType = pValue.startsWith("=") ? (byte) 1
						: (byte) 0;
				if (pType == 1) {
					pValue = pValue.substring(1);
				}

				if (gpNames.contains(pValue)) {
					pmd.addParam(pName, "", pType, (byte) 11, (short) 0,
							(short) 0, false, null, gpValues.get(gpNames
									.indexOf(pValue)));
				} else {
					pmd.addParam(pName, "", pType, (byte) 11, (short) 0,
							(short) 0, false, null, pValue);
				}
			}
		}
		return pmd;
	}

	/**
	 * Maps each report macro name to the group macro it takes its value from, up to the shorter
	 * array. A repeated report macro name keeps its last mapping.
	 */
	private Map buildMacroMap(String[] names, String[] values) {
		Map<String, String> map = new HashMap<String, String>();
		if (names != null && values != null) {
			int len = Math.min(names.length, values.length);
			for (int i = 0; i < len; i++) {
				map.put(names[i], values[i]);
			}
		}
		return map;
	}

	/**
	 * 复制context对象
	 * 
	 * @param context
	 * @param params
	 * @param macros
	 * @return
	 * @throws Exception
	 */
	private Context cloneContext(Context context, ParamMetaData params,
			Map macros) throws Exception {
		// Works on the Context returned by ContextHelper.clone, bound to this page's session.
		// Static parameters are calculated into it first. Then each report macro is set to that
		// context's value of its mapped group macro; for example, {"m": "gm"} gives m the value of
		// gm.
		Context rptContext = ContextHelper.clone(context);
		rptContext.setHttpSession(this.pageContext.getSession());
		CalcReport.calcStaticParam(params, rptContext);
		String reportMacroName, groupMacroName;
		for (Object key : macros.keySet()) {
			reportMacroName = (String) key;
			groupMacroName = (String) macros.get(key);
			String macroValue = rptContext.getMacroValue(groupMacroName);
			rptContext.setMacroValue(reportMacroName, macroValue);
		}
		return rptContext;
	}

	/**
	 * fileName and groupFileName each default to the other through getInitValue, so setting either
	 * one is enough. printedRpg, when set, replaces groupFileName last, after fileName has already
	 * been taken, so fileName keeps the original group file. Other attributes get their defaults
	 * here, for example isInput "auto" and asyncLoad "yes".
	 */
	@Override
	protected void initAttribute() {
		super.initAttribute();
		this.fileName = this.getInitValue(this.fileName, this.groupFileName);
		this.groupFileName = this
				.getInitValue(this.groupFileName, this.fileName);
		this.isInput = getInitValue(this.isInput, "auto");
		this.border = getInitValue(this.border, "4px double peachpuff");
		this.margin = getInitValue(this.margin, "8");
		this.tabFontColor = getInitValue(this.tabFontColor, "black");
		this.tabHLFontColor = getInitValue(this.tabHLFontColor, "red");
		this.tabFontName = getInitValue(this.tabFontName, "宋体");
		this.tabFontSize = getInitValue(this.tabFontSize, "13px");
		this.asyncLoad = getInitValue(asyncLoad, "yes");
		this.useTabControl = getInitValue(this.useTabControl, "yes");
		this.settings = getInitValue(this.settings, "");
		this.scrollBorder = getInitValue(this.scrollBorder, null);
		this.needExportRat = getInitValue(this.needExportRat, "no");
		this.autoCalcOnDisplay = getInitValue(this.autoCalcOnDisplay, "no");
		// 设置了打印模板时，改为加载打印模板文件
		this.groupFileName = getInitValue(this.printedRpg, this.groupFileName);
	}

	/**
	 * 是否输入表
	 * 
	 * @return
	 */
	public String getIsInput() {
		return this.isInput;
	}

	/**
	 * Accepts "auto" in addition to the values ViewReportUtils converts to booleans; with "auto",
	 * appendGroupObject decides from the reports.
	 */
	public void setIsInput(String isInput) {
		this.isInput = isInput;
	}

	/**
	 * 获得报表组的分页区域位置
	 * 
	 * @return
	 */
	public String getSheetLocation() {
		return sheetLocation;
	}

	/**
	 * 设置报表组的分页区域位置
	 * 
	 * @param sheetLocation
	 */
	public void setSheetLocation(String sheetLocation) {
		this.sheetLocation = sheetLocation;
	}

	/**
	 * 获得报表组名称
	 * 
	 * @return
	 */
	public String getGroupFileName() {
		return groupFileName;
	}

	/**
	 * 设置报表组名称
	 * 
	 * @param groupFileName
	 */
	public void setGroupFileName(String groupFileName) {
		this.groupFileName = groupFileName;
	}

	/**
	 * 获得边框大小
	 * 
	 * @return
	 */
	public String getBorder() {
		return border;
	}

	/**
	 * 设置边框大小
	 * 
	 * @param border
	 */
	public void setBorder(String border) {
		this.border = border;
	}

	/**
	 * 获得边距
	 * 
	 * @return
	 */
	public String getMargin() {
		return margin;
	}

	/**
	 * 设置边距
	 * 
	 * @param margin
	 */
	public void setMargin(String margin) {
		this.margin = margin;
	}

	/**
	 * 获得分页颜色
	 * 
	 * @return
	 */
	public String getTabFontColor() {
		return tabFontColor;
	}

	/**
	 * 设置分页颜色
	 * 
	 * @param tabFontColor
	 */
	public void setTabFontColor(String tabFontColor) {
		this.tabFontColor = tabFontColor;
	}

	public String getTabHLFontColor() {
		return tabHLFontColor;
	}

	public void setTabHLFontColor(String tabHLFontColor) {
		this.tabHLFontColor = tabHLFontColor;
	}

	/**
	 * 获得分页字体名称
	 * 
	 * @return
	 */
	public String getTabFontName() {
		return tabFontName;
	}

	/**
	 * 设置分页字体名称
	 * 
	 * @param tabFontName
	 */
	public void setTabFontName(String tabFontName) {
		this.tabFontName = tabFontName;
	}

	/**
	 * 获得分页字体大小
	 * 
	 * @return
	 */
	public String getTabFontSize() {
		return tabFontSize;
	}

	/**
	 * 设置分页字体大小
	 * 
	 * @param tabFontSize
	 */
	public void setTabFontSize(String tabFontSize) {
		this.tabFontSize = tabFontSize;
	}

	/**
	 * 获得是否使用分页控件
	 * 
	 * @return
	 */
	public String getUseTabControl() {
		return useTabControl;
	}

	/**
	 * 设置是否使用分页控件
	 * 
	 * @param useTabControl
	 */
	public void setUseTabControl(String useTabControl) {
		this.useTabControl = useTabControl;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getIsGroup() {
		return isGroup;
	}

	public void setIsGroup(String isGroup) {
		this.isGroup = isGroup;
	}

	public String getAsyncLoad() {
		return asyncLoad;
	}

	/**
	 * The group JSON carries the converted boolean. appendGroupScripts rewrites it to false when
	 * validity or auto-calc scripts are emitted.
	 */
	public void setAsyncLoad(String asyncLoad) {
		this.asyncLoad = asyncLoad;
	}

	/**
	 * 获得设置
	 * 
	 * @return
	 */
	public String getSettings() {
		return settings;
	}

	/**
	 * 设置设置
	 * 
	 * @param settings
	 */
	public void setSettings(String settings) {
		// Expects the JSON text described at the settings field; buildReports parses it once per
		// report through putSheetSettings.
		this.settings = settings;
	}

	public float getScrollWidth() {
		return scrollWidth;
	}

	/**
	 * Serves as the fallback for each sheet's scrollWidth, and -1 is passed through unchanged when
	 * it is not set.
	 */
	public void setScrollWidth(float scrollWidth) {
		this.scrollWidth = scrollWidth;
	}

	public float getScrollHeight() {
		return scrollHeight;
	}

	public void setScrollHeight(float scrollHeight) {
		this.scrollHeight = scrollHeight;
	}

	public String getScrollBorder() {
		return scrollBorder;
	}

	public void setScrollBorder(String scrollBorder) {
		this.scrollBorder = scrollBorder;
	}

	/**
	 * @return the needPageMark
	 */
	public String getNeedPageMark() {
		return needPageMark;
	}

	/**
	 * @param needPageMark
	 *            the needPageMark to set
	 */
	public void setNeedPageMark(String needPageMark) {
		this.needPageMark = needPageMark;
	}

	public String getNeedExportRat() {
		return needExportRat;
	}

	public void setNeedExportRat(String needExportRat) {
		this.needExportRat = needExportRat;
	}

	/**
	 * @return the version
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * @param version the version to set
	 */
	public void setVersion(String version) {
		// "5.0" switches the input scripts in appendCommonScripts; the value is also passed to the
		// client in the group JSON.
		this.version = version;
	}

	/**
	 * @return the autoCalcOnDisplay
	 */
	public String getAutoCalcOnDisplay() {
		return autoCalcOnDisplay;
	}

	/**
	 * @param autoCalcOnDisplay the autoCalcOnDisplay to set
	 */
	public void setAutoCalcOnDisplay(String autoCalcOnDisplay) {
		this.autoCalcOnDisplay = autoCalcOnDisplay;
	}

	/**
	 * @return the printedRpg
	 */
	public String getPrintedRpg() {
		return printedRpg;
	}

	/**
	 * @param printedRpg the printedRpg to set
	 */
	public void setPrintedRpg(String printedRpg) {
		// Takes effect through initAttribute, where it replaces groupFileName.
		this.printedRpg = printedRpg;
	}
	/**
	 * @return
	 * 是否点击菜单栏中的本地打印
	 */
	public String getLocalPrint() {
		return localPrint;
	}

	/**
	 * @param localPrint
	 */
	public void setLocalPrint(String localPrint) {
		this.localPrint = localPrint;
	}


	/*
	 * 将报表中按路径引用的子报表读入，并改为直接引用报表定义
	 */
	private Object resolveSubReports(Object rtnObj) throws Exception {

		// Replaces each sub-report config of a report definition with a loaded definition and
		// marks it as URL type 3, so later reads use the definition held in the config. The
		// argument must be a ReportDefine; it is changed in place and returned. For type 0, a
		// first read uses a path built from the application's physical path, the main directory
		// and the URL, and a failure there is ignored. For every type, the physical path prefix is
		// then stripped and "//" collapsed, and the definition read again through ShowReportUtils
		// is the one stored.
		IReport rpt = (ReportDefine) rtnObj;
		SubReportMetaData subRmd = rpt.getSubReportMetaData();
		if (subRmd != null) {
			int subRptLen = subRmd.getSubReportCount();
			for (int i = 0; i < subRptLen; i++) {
				SubReportConfig subRptConfig = subRmd.getSubReportConfig(i);
				String srcPath = "";
				IReport subReportDefine = null;
				if (subRptConfig.getURLType() == 0) {
					srcPath = PathUtils.getAppPhyPath() + Context.getMainDir()
							+ "/" + subRptConfig.getURL();
					try {
						subReportDefine = (ReportDefine) ShowReportUtils
								.getReportDefineWithPath(srcPath,
										18);
					} catch (Exception e) {

					}
				} else {
					srcPath = subRptConfig.getURL();
				}

				srcPath = srcPath.replace(PathUtils.getAppPhyPath(), "");
				srcPath = srcPath.replace("//", "/");
				subReportDefine = (ReportDefine) ShowReportUtils
						.getReportDefineWithPath(srcPath,
								18);
				subRptConfig.setSubReportDefine(subReportDefine);
				subRptConfig.setURLType((byte) 3);
			}
		}
		return rtnObj;

	}
	/*
	 * 预先读取组中各报表的子报表定义
	 */
	private void resolveAllSubReports(Object groupEngine) throws Exception {
		// Resolves the sub-reports of each report held by a cross-domain engine, by position,
		// before buildReportsFromEngine reads them.
		ReportGroupEngine reg=(ReportGroupEngine)groupEngine;
		for(int i=0;i<reg.count();i++){
			resolveSubReports(reg.get(i));
		}
	}
}
