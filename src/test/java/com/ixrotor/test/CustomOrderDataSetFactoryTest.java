/*
 * Opens customOrders.raq through the view page with a params string, then reads its grid back
 * through the view servlet's action 3. The page's hidden reportName and cacheId fields carry the
 * calculated report from the first request to the second, so cells needs both calls in that order.
 */
package com.ixrotor.test;

import static org.junit.Assert.assertEquals;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;

import com.ixrotor.WebAppFixture;

public class CustomOrderDataSetFactoryTest {

	/** The texts of the cells of the report reportFiles/customOrders.raq shown with params. */
	static List<String> cells(String params) throws Exception {
		// The params string is URL-encoded whole, so its ';' and '=' reach the page as one value.
		String page = WebAppFixture.request("/viewReport.jsp?raq=customOrders.raq&params=" + URLEncoder.encode(params, "UTF-8"), null);
		String rn = "reportName=" + URLEncoder.encode(field(page, "reportName"), "UTF-8") + "&cacheId=" + field(page, "cacheId");
		String html = new JSONObject(WebAppFixture.request("/reportmis/viewReportServlet", "action=3&name=report1&" + rn))
				.getString("html");
		List<String> cells = new ArrayList<String>();
		// Only td elements holding plain text match, so a cell that holds markup is left out.
		Matcher m = Pattern.compile("<td[^>]*>([^<]*)</td>").matcher(html);
		while (m.find()) {
			cells.add(m.group(1));
		}
		return cells;
	}

	static String field(String page, String name) {
		Matcher m = Pattern.compile("name=\"" + name + "\" value=\"([^\"]*)\"").matcher(page);
		return m.find() ? m.group(1) : null;
	}

	@Test
	public void theReportShowsTheOrdersOfItsParams() throws Exception {
		// "area" names a column of demo_orders and filters; "year" names none and is left out
		assertEquals("[Order, City, Amount, 3, Beijing, 80.00, 4, Tianjin, 450.25, 8, Beijing, 150.00]",
				cells("area=North;year=2025").toString());
		// Empty params still give three orders, 1, 2 and 7, none of which is among the North
		// orders above.
		assertEquals("[Order, City, Amount, 1, Shanghai, 120.50, 2, Hangzhou, 300.00, 7, Shanghai, 600.00]",
				cells("").toString());
	}
}
