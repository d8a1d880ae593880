package com.ixrotor.view;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import com.ixrotor.WebAppFixture;
import com.ixrotor.common.util.Base64Util;

/** What a report page does: opens the view tag's page, then asks the view servlet for actions. */
public class ViewPages {

	/** The page of the view tag for the report file raq with the tag's params ("k=v;k=v"). */
	public static String open(String raq, String params) throws Exception {
		return WebAppFixture.request("/viewReport.jsp?raq=" + raq + "&params=" + enc(params), null);
	}

	/** The value of the hidden field name of a page. */
	public static String field(String page, String name) {
		Matcher m = Pattern.compile("name=\"" + name + "\" value=\"([^\"]*)\"").matcher(page);
		return m.find() ? m.group(1) : null;
	}

	/** The report name and cache id of a page, as the page's script sends them. */
	public static String report(String page) throws Exception {
		return "reportName=" + enc(field(page, "reportName")) + "&cacheId=" + field(page, "cacheId");
	}

	/** Posts a form to the view servlet and reads its JSON answer. */
	public static JSONObject vr(String form) throws Exception {
		return new JSONObject(WebAppFixture.request("/reportmis/viewReportServlet", form));
	}

	/** The texts of the cells of an HTML table, row by row. */
	public static List<String> cells(String html) {
		List<String> cells = new ArrayList<String>();
		Matcher m = Pattern.compile("<td[^>]*>([^<]*)</td>").matcher(html);
		while (m.find()) {
			cells.add(m.group(1));
		}
		return cells;
	}

	/** The bean of the show report whose HTML action 43 gave. */
	public static String bean(String html) {
		Matcher m = Pattern.compile("report_name='([^']*)'").matcher(html);
		if (!m.find()) {
			throw new AssertionError(html);
		}
		return m.group(1);
	}

	public static String enc(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8");
	}

	public static String b64(String s) throws Exception {
		return enc(Base64Util.Base64Encode(s));
	}
}
