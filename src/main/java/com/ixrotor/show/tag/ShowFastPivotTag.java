/*
 * Renders a JSP tag that writes script markup into the page when the tag opens. doStartTag stores
 * the current request, appends six script includes under the context path and then an inline
 * script that builds a DataViewer from the reportId, filePath and reportType attributes. The
 * buffer is logged at debug level, then printed to the page writer. The request field must be set
 * before either append method runs, because both read the context path from it.
 */
package com.ixrotor.show.tag;

import com.ixrotor.common.log.Logger;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * fastPivot JSP标签.
 *
 */
public class ShowFastPivotTag extends TagSupport {

	/** 报表ID. */
	private String reportId;
	/** 报文路径. */
	private String filePath;
	/** 报表类型. */
	private String reportType;
	/** http请求. */
	private HttpServletRequest request;

	@Override
	public int doStartTag() throws JspException {
		// Stored in a field so the append helpers can read the context path without taking it as a
		// parameter.
		request = (HttpServletRequest) this.pageContext.getRequest();

		StringBuffer buf = new StringBuffer();

		appendScripts(buf);
		appendDataViewerScript(buf);
	
		JspWriter out = this.pageContext.getOut();

		Logger.debug(buf);

		try {
			out.print(buf);
		} catch (IOException e) {
			throw new JspException(e);
		}
		// EVAL_BODY_INCLUDE makes the container render the tag body after the generated scripts.
		return TagSupport.EVAL_BODY_INCLUDE;

	}

	/**
	 * 拼接dataViewer初始化脚本.
	 * @param buf 缓存
	 */
	private void appendDataViewerScript(StringBuffer buf) {
		// The viewer's height is the body height minus the toolbar height. Each argument sits
		// inside a quoted JavaScript literal, so each goes through escapeJs.
		buf.append("<script type=\"text/javascript\">\n").append("\tvar width = $(\"body\").width();\n")
				.append("\tvar height = $(\"body\").height() - $(\".toolbarTopClass\").height();\n")
				.append("\tvar dataView = new DataViewer('").append(escapeJs(request.getContextPath())).append("', '")
				.append(escapeJs(reportId)).append("','").append(escapeJs(filePath)).append("', '")
				.append(escapeJs(reportType))
				.append("', $(\"body\"), width, height).init().show();\n").append("</script>\n");
	}

	/**
	 * 转义JavaScript字符串字面量中的字符.
	 * @param value 原始值
	 * @return 转义后的值
	 */
	private static String escapeJs(String value) {
		// String.valueOf turns a null attribute into the text "null" instead of throwing.
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c < 0x20 || c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c == '&'
					|| c == '/' || c == '\u2028' || c == '\u2029') {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * 拼接js引用.
	 * @param buf 缓存
	 */
	private void appendScripts(StringBuffer buf) {

		appendScript(buf, "mis2/vrsr/show/js/jquery.js");
		appendScript(buf, "mis2/gezComponents/loadingTips/js/loadingtip.js");
		appendScript(buf, "mis2/gezComponents/jsUtils/Base64.js");
		appendScript(buf, "mis2/vrsr/show/js/CacheDataManager.js");
		appendScript(buf, "mis2/vrsr/show/js/DataViewer.js");
		appendScript(buf, "mis2/vrsr/show/js/jsScroll.js");
	}

	private void appendScript(StringBuffer buf, String file) {
		// Each URL is the context path, "/", the relative file path and a fixed ?v=1 query.
		buf.append("<script type=\"text/javascript\" src=\"").append(request.getContextPath()).append("/").append(file)
				.append("?v=1\" charset=\"UTF-8\"></script>\n");
	}

	public String getReportId() {
		return reportId;
	}

	public void setReportId(String reportId) {
		this.reportId = reportId;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getReportType() {
		return reportType;
	}

	public void setReportType(String reportType) {
		this.reportType = reportType;
	}

}
