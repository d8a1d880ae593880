/*
 * Renders the markup for an editable report on top of the inherited report view tag. Each
 * overridden hook first lets the parent write its output into the shared StringBuffer, then
 * appends the input-specific parts. Those parts are a hidden post form that carries report state
 * back to the servlet, page-global script variables, and script and stylesheet tags chosen by
 * browser and by the version field. Page-scoped attributes keep the servlet-served input scripts
 * from being written more than once when several such tags share one page.
 */
package com.ixrotor.view.tags;

import com.ixrotor.common.util.Base64Util;
import com.ixrotor.utils.NGRPathUtils;

import javax.servlet.http.HttpServletRequest;

public class ViewInputTag extends ViewReportTag{
	private static final long serialVersionUID = 1L;
	
	@Override
	protected void appendHiddenHTMLCode(StringBuffer buf){
		// The parent's hidden markup is written first so it precedes this form. The form's id and
		// name are the tag name plus "_submitForm", and it posts to the current servlet path with
		// action=10.
		super.appendHiddenHTMLCode(buf);
		
		// 表单提交
		buf.append("<form id=\"").append(name).append("_submitForm\" name=\"").append(name)
			.append("_submitForm\" method=\"post\" action=\"").append(getServletPath()).append("?action=").append(10)
			.append("\" report=\"").append(name).append("\">");
		// The report entry name is Base64-encoded here, as is the submit type below, while cacheId
		// and inputListener are written into their value attributes unencoded.
		buf.append("<input type=\"hidden\" name=\"reportName\" value=\"").append(Base64Util.Base64Encode(entryName)).append("\" />");
		buf.append("<input type=\"hidden\" name=\"cacheId\" value=\"").append(cacheId).append("\" />");
		buf.append("<input type=\"hidden\" name=\"inputListener\" value=\"").append(inputListener).append("\" />");
		// Always sent as "no"; nothing in this class changes it.
		buf.append("<input type=\"hidden\" name=\"saveDataByListener\" value=\"no\" />");
		buf.append("<input type=\"hidden\" name=\"submitType\" value=\"").append(Base64Util.Base64Encode(submitType)).append("\" />");
		// Written with an empty value, so the form posts no report data unless this value is set
		// in the browser before submission.
		buf.append("<input type=\"hidden\" name=\"data\" value=\"\" />");
		buf.append("</form>\n");
		// Hidden container for two calendar inputs and the oncetree pair; the onvaluechanged
		// attribute names oncetreeChangeHandler, which must be defined by the page's scripts.
		buf.append("<div style=\"display: none;\">");
		buf.append("<input type=\"text\" class=\"rqdate\" monthNum=\"1\" name=\"calendar1\"	style=\"\"/>");
		buf.append("<input type=\"text\" class=\"rqtime\" monthNum=\"1\" name=\"calendar2\"	style=\"\"/>");
		buf.append("<input id=\"oncetree\" type=\"hidden\" value=\"\" onvaluechanged=\"oncetreeChangeHandler()\"/>");
		buf.append("<input id=\"oncetree_hidden\" type=\"hidden\" />");
		buf.append("</div>");
	}
	
	@Override
	protected void appendScriptCode(StringBuffer buf)throws Exception{
		super.appendScriptCode(buf);
		// Declares a page-global JavaScript flag named after the tag, e.g. tag name "r1" gives var
		// r1_validOnSubmit = true; so each tag on a page gets its own flag.
		buf.append("<script type=\"text/javascript\">").append("var ")
				.append(name).append("_validOnSubmit = true;")
				.append("</script>\n");
	}
	
	@Override
	protected void appendJSFileCode(StringBuffer buf){
		super.appendJSFileCode(buf);
		HttpServletRequest req = (HttpServletRequest) pageContext.getRequest();
		String temp = "";
		// A missing user-agent header counts as non-IE. For example, "Mozilla/5.0 (Windows NT
		// 10.0)" has no "msie", so temp becomes "4ns", while an IE header containing "MSIE" keeps
		// it empty.
		if (req.getHeader("user-agent") == null || !((req.getHeader("user-agent").toLowerCase()).indexOf("msie") >= 0)) {
			temp = "4ns";
		}
		String inputTemp = temp;
		// Only the exact string "5.0" adds the suffix: a non-IE browser with version "5.0" loads
		// input4ns5.js, while IE without it loads input.js.
		if (version != null && version.equals("5.0")) {
			inputTemp = inputTemp + "5";
		}
		
	
		// pageContext.setAttribute without a scope uses page scope, so the first input tag on a
		// page writes the two servlet scripts and later tags on the same page skip them.
		if (pageContext.getAttribute("View_Input_JS_Flag")==null) {
			buf.append("<script type=\"text/javascript\" src=\"").append(contextPath).append("/reportServlet?action=").append(10).append(
					"&file=%2Fcom%2Frunqian%2Freport4%2Finput%2Finput" + inputTemp + ".js").append("\"></script>\n");
			buf.append("<script type=\"text/javascript\" src=\"").append(contextPath).append("/reportServlet?action=").append(10).append(
			"&file=%2Fcom%2Frunqian%2Freport4%2Fview%2Fhtml%2Frqdialog.js").append("\"></script>\n");
			pageContext.setAttribute("View_Input_JS_Flag", Boolean.TRUE);
		}
		// The line-input script uses temp rather than inputTemp, so its file name never carries
		// the "5" suffix.
		if (isLine){
			if (pageContext.getAttribute("View_Input_Line_JS_Flag")==null) {
				buf.append("<script type=\"text/javascript\" src=\"").append(contextPath).append("/reportServlet?action=").append(10).append(
					"&file=%2Fcom%2Frunqian%2Freport4%2Finput%2FlineInput" + temp + ".js").append("\"></script>\n");
				pageContext.setAttribute("View_Input_Line_JS_Flag", Boolean.TRUE);
			}
		}
		// input需要的js
		includeJSFile(buf,"gezComponents/jquery/jquery.js",NGRPathUtils.getSWFPath());
		// These static component scripts have no page flag of their own. jQuery is included just
		// above them because script tags run in document order and these plugins build on it.
		includeJSFile(buf,"gezComponents/gezSpellClass/ChineseSpellUtil.js",NGRPathUtils.getSWFPath());
		includeJSFile(buf,"gezComponents/gezSpellClass/gezSpellClass.js",NGRPathUtils.getSWFPath());
		
		includeJSFile(buf,"gezComponents/formstyle/js/form.js",NGRPathUtils.getSWFPath());
		// jQuery UI core, widget and mouse are included before sortable, which depends on them.
		includeJSFile(buf,"gezComponents/tabs/js/ui/jquery.ui.core.js",NGRPathUtils.getSWFPath());
		includeJSFile(buf,"gezComponents/tabs/js/ui/jquery.ui.widget.js",NGRPathUtils.getSWFPath());
		includeJSFile(buf,"gezComponents/tabs/js/ui/jquery.ui.mouse.js",NGRPathUtils.getSWFPath());
		includeJSFile(buf,"gezComponents/tabs/js/ui/jquery.ui.sortable.js",NGRPathUtils.getSWFPath());
		includeJSFile(buf,"gezComponents/tabs/js/ixrotor.tabs.js",NGRPathUtils.getSWFPath());
		
		// 日期控件
		includeJSFile(buf,"gezComponents/jquery/jqueryui/jqueryuijs/i18n/jquery.ui.datepicker-zh-CN.js",NGRPathUtils.getSWFPath());
		includeJSFile(buf,"gezComponents/jquery/jqueryui/jqueryuijs/jqueryui.js",NGRPathUtils.getSWFPath());
		includeJSFile(buf,"gezComponents/datetime/js/jquery.datetimepicker.js",NGRPathUtils.getSWFPath());
		includeJSFile(buf,"gezComponents/datetime/js/rqdatetime.js",NGRPathUtils.getSWFPath());
		
		// 树控件
		includeJSFile(buf,"gezComponents/jquery/jquerytreeview/js/resTree/jquery.treeview.js",NGRPathUtils.getSWFPath());
		includeJSFile(buf,"gezComponents/jquery/jquerytreeview/js/resTree/jquery.treeview.async.js",NGRPathUtils.getSWFPath());
		includeJSFile(buf,"gezComponents/jquery/jquerytreeview/js/resTree/jquery.treeview.edit.js",NGRPathUtils.getSWFPath());
		
		includeJSFile(buf,"gezComponents/gezTree/js/rqtree.js",NGRPathUtils.getSWFPath());
		includeJSFile(buf,"gezComponents/jsUtils/PathUtils.js",NGRPathUtils.getSWFPath());
		
		// 5.0版本的样式控件
		if (version != null && version.equals("5.0")) {
			// This larger set is chosen only when version equals "5.0". A null version or any
			// other value, such as "5", takes the else branch and gets only inputReportStyle.js.
			includeJSFile(buf,"gezComponents/rqEditStyle/rqEditStyle.js",NGRPathUtils.getSWFPath());
			includeJSFile(buf,"gezComponents/rqEditStyle/rqEditStyleComponent.js",NGRPathUtils.getSWFPath());
			includeJSFile(buf,"custom/editStyle/editStyle.js",NGRPathUtils.getSWFPath());
			includeJSFile(buf,"vrsr/js/vr_input.js",NGRPathUtils.getSWFPath());
			// 帮助提示功能
			includeJSFile(buf,"gezComponents/helptips/js/helptip.js",NGRPathUtils.getSWFPath());
			includeJSFile(buf,"vrsr/js/jqgrid/jquery.jqGrid.min.js",NGRPathUtils.getSWFPath());
			includeJSFile(buf,"gezComponents/browserAppFiles/js/browser.js",NGRPathUtils.getSWFPath());
			includeJSFile(buf,"reportcenter/saveAndLoad/js/saveAndLoadDialog.js",NGRPathUtils.getSWFPath());
			
			// 颜色选择控件
			includeJSFile(buf,"gezComponents/colorselect/colorselect.js",NGRPathUtils.getSWFPath());
			includeJSFile(buf,"gezComponents/swfupload/js/handlers.js",NGRPathUtils.getSWFPath());
			includeJSFile(buf,"gezComponents/swfupload/js/swfupload.js",NGRPathUtils.getSWFPath());
			includeJSFile(buf,"gezComponents/swfupload/js/rqupload.js",NGRPathUtils.getSWFPath());
			
			includeJSFile(buf,"gezComponents/stepper/js/jquery.stepper.min.js",NGRPathUtils.getSWFPath());

			includeJSFile(buf,"vrsr/effects/js/CircleChart.js",NGRPathUtils.getSWFPath());
			includeJSFile(buf,"vrsr/effects/js/PieChart.js",NGRPathUtils.getSWFPath());
			includeJSFile(buf,"vrsr/effects/js/SmallPointer1.js",NGRPathUtils.getSWFPath());
			includeJSFile(buf,"vrsr/effects/js/SmallPointer2.js",NGRPathUtils.getSWFPath());
			includeJSFile(buf,"vrsr/effects/js/SmallProgressBar1.js",NGRPathUtils.getSWFPath());
			includeJSFile(buf,"vrsr/effects/js/SmallProgressBar2.js",NGRPathUtils.getSWFPath());
			includeJSFile(buf,"vrsr/js/vr_effect.js",NGRPathUtils.getSWFPath());
			includeJSFile(buf,"vrsr/js/gezFunc.js",NGRPathUtils.getSWFPath());
		}else{
			includeJSFile(buf,"vrsr/js/inputReportStyle.js",NGRPathUtils.getSWFPath());
		}
		// Runs after the component scripts, so any sorting or dragging script lands later in the
		// page than jQuery.
		appendFormatAdjustJS(buf);
		// contextPath and tableID are plain page globals, so with two input tags on one page the
		// later tag's values overwrite the earlier ones.
		buf.append("<script type=\"text/javascript\">var contextPath=\"").append(contextPath).append("\";var tableID = \"").append(name).append("\";</script>\n");
	}
	
	@Override
	protected void appendJSFileCodeWithDontLoadJS(StringBuffer buf){
		// Writes the same servlet scripts, flags, format-adjust scripts and globals as the full
		// variant, but leaves out every static component library include.
		super.appendJSFileCodeWithDontLoadJS(buf);
		HttpServletRequest req = (HttpServletRequest) pageContext.getRequest();
		String temp = "";
		if (req.getHeader("user-agent") == null || !((req.getHeader("user-agent").toLowerCase()).indexOf("msie") >= 0)) {
			temp = "4ns";
		}
		String inputTemp = temp;
		if (version != null && version.equals("5.0")) {
			inputTemp = inputTemp + "5";
		}
		if (pageContext.getAttribute("View_Input_JS_Flag")==null) {
			buf.append("<script type=\"text/javascript\" src=\"").append(contextPath).append("/reportServlet?action=").append(10).append(
					"&file=%2Fcom%2Frunqian%2Freport4%2Finput%2Finput" + inputTemp + ".js").append("\"></script>\n");
			buf.append("<script type=\"text/javascript\" src=\"").append(contextPath).append("/reportServlet?action=").append(10).append(
			"&file=%2Fcom%2Frunqian%2Freport4%2Fview%2Fhtml%2Frqdialog.js").append("\"></script>\n");
			pageContext.setAttribute("View_Input_JS_Flag", Boolean.TRUE);
		}
		if (isLine){
			if (pageContext.getAttribute("View_Input_Line_JS_Flag")==null) {
				buf.append("<script type=\"text/javascript\" src=\"").append(contextPath).append("/reportServlet?action=").append(10).append(
					"&file=%2Fcom%2Frunqian%2Freport4%2Finput%2FlineInput" + temp + ".js").append("\"></script>\n");
				pageContext.setAttribute("View_Input_Line_JS_Flag", Boolean.TRUE);
			}
		}
		appendFormatAdjustJS(buf);
		buf.append("<script type=\"text/javascript\">var contextPath=\"").append(contextPath).append("\";var tableID = \"").append(name).append("\";</script>\n");
	}
	
	// 按允许的格式调整项（以|分隔）引入排序或拖拽脚本
	private void appendFormatAdjustJS(StringBuffer buf){
		// Reached for any non-null value; a null value skips all adjust scripts.
		if (allowedFormatAdjust!=null || "".equals(allowedFormatAdjust)) {
			// The pipe is escaped because split takes a regular expression.
			// "colheadsort|colheaddrag" yields both tokens and adds both scripts, while an empty
			// string yields one empty token that matches neither.
			String[] ads = allowedFormatAdjust.split("\\|");
			// Tokens are compared exactly, without trimming or case folding, so " colheaddrag" or
			// "ColHeadSort" add nothing, and a repeated token calls includeJSFile again.
			for (String adjust : ads) {
				if ("colheadsort".equals(adjust)) {
					includeJSFile(buf,"vrsr/js/vr_sortable.js",NGRPathUtils.getSWFPath());
				} else if ("colheaddrag".equals(adjust)) {
					includeJSFile(buf,"vrsr/js/vr_dragable.js",NGRPathUtils.getSWFPath());
				}
			}
		}
	}
	
	@Override
	protected void appendStyleCode(StringBuffer buf) {
		// Parent styles are written first. The base set below is always added, while the grid,
		// help tip, browser, upload and stepper styles are added only for version "5.0", matching
		// the extra scripts of the full script variant.
		super.appendStyleCode(buf);
		includeCSSFile(buf,"gezComponents/jquery/jqueryui/jqueryuicss/jqueryui.css",NGRPathUtils.getSWFPath());
		includeCSSFile(buf,"gezComponents/formstyle/css/form.css",NGRPathUtils.getSWFPath());
		
		// 日期控件
		includeCSSFile(buf,"gezComponents/datetime/css/jquery.datetime.css",NGRPathUtils.getSWFPath());
		includeCSSFile(buf,"gezComponents/jquery-toolbar/css/jquery.toolbar.css",NGRPathUtils.getSWFPath());
		includeCSSFile(buf,"gezComponents/jquery-toolbar/css/jquery.ui.theme.css",NGRPathUtils.getSWFPath());
		
		// 树控件
		includeCSSFile(buf,"gezComponents/jquery/jquerytreeview/css/resTree/jquery.treeview.css",NGRPathUtils.getSWFPath());
		includeCSSFile(buf,"gezComponents/gezSpellClass/css/gezSpellClass.css",NGRPathUtils.getSWFPath());
		// 5.0版本的样式控件
		if (version != null && version.equals("5.0")) {
			// jquery jqgrid 组件
			includeCSSFile(buf,"gezComponents/jquery/jqgrid/css/ui.jqgrid.css",NGRPathUtils.getSWFPath());
			// 帮助控件
			includeCSSFile(buf,"gezComponents/helptips/style/css/helptip.css",NGRPathUtils.getSWFPath());
			includeCSSFile(buf,"gezComponents/browserAppFiles/css/browser.css",NGRPathUtils.getSWFPath());
			
			/*
			 * swfupload 文件上传控件
			 */
			includeCSSFile(buf,"gezComponents/swfupload/css/layout.css",NGRPathUtils.getSWFPath());
			/*
			 * stepper 组件
			 */
			includeCSSFile(buf,"gezComponents/stepper/css/jquery.stepper.css",NGRPathUtils.getSWFPath());
		}
		
	}
}
