package com.ixrotor.view.input;

import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.ixrotor.WebAppFixture;
import com.ixrotor.common.util.Base64Util;

/** The demo input page and the view servlet, as the page's scripts call them. */
final class InputPages {

	private InputPages() {
	}

	/**
	 * Opens the input page of a group and calculates it (action 3): {reportName (Base64), cacheId,
	 * vrCacheId}.
	 */
	static String[] open(String grp) throws Exception {
		String page = WebAppFixture.request("/viewInput.jsp?raq=inputItems.raq&params=grp%3D" + grp, null);
		String[] r = { field(page, "reportName"), field(page, "cacheId"), field(page, "vrCacheId") };
		vr("action=3&name=report1&" + ids(r));
		return r;
	}

	static String field(String page, String name) {
		Matcher m = Pattern.compile("name=\"" + name + "\" value=\"([^\"]*)\"").matcher(page);
		return m.find() ? m.group(1) : null;
	}

	static String ids(String[] r) throws Exception {
		return "reportName=" + enc(r[0]) + "&cacheId=" + r[1] + "&vrCacheId=" + r[2];
	}

	static String vr(String form) throws Exception {
		return WebAppFixture.request("/reportmis/viewReportServlet", form);
	}

	static String enc(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8");
	}

	/** Base64, then URL-encoded, as the page posts it. */
	static String b64(String s) throws Exception {
		return enc(Base64Util.Base64Encode(s));
	}

	/** The items of a group as "id name qty" lines, by id. */
	static String rows(String grp) throws Exception {
		StringBuilder sb = new StringBuilder();
		try (Connection c = WebAppFixture.db();
				ResultSet rs = c.createStatement().executeQuery(
						"select ITEM_ID, NAME, QTY from demo_input_items where GRP = '" + grp + "' order by ITEM_ID")) {
			while (rs.next()) {
				sb.append(rs.getInt(1)).append(' ').append(rs.getString(2)).append(' ').append(rs.getObject(3)).append('\n');
			}
		}
		return sb.toString();
	}
}
