/*
 * Checks the server side of the report tags: the markup and hidden fields of the view and input
 * pages, the tree report servlet's fragments and the freeing of unused contexts. Most tests open a
 * page, read its hidden reportName and cacheId fields and pass them back to the view servlet,
 * whose answer html asserts a true status. The last test lowers the context settings for a short
 * while and restores the shipped values in a finally block, even when it fails.
 */
package com.ixrotor.view;

import static com.ixrotor.view.ViewPages.cells;
import static com.ixrotor.view.ViewPages.field;
import static com.ixrotor.view.ViewPages.open;
import static com.ixrotor.view.ViewPages.report;
import static com.ixrotor.view.ViewPages.vr;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

import com.ixrotor.WebAppFixture;
import com.ixrotor.common.util.Base64Util;

/** The report tags' pages, the tree report servlet and the freeing of idle contexts. */
public class ReportPagesTest {

	/**
	 * The status is asserted before html is read, so a failing action reports its whole JSON.
	 */
	private static String html(String form) throws Exception {
		JSONObject answer = vr(form);
		assertTrue(answer.toString(), answer.getBoolean("status"));
		return answer.getString("html");
	}

	@Test
	public void theViewTagPageHoldsTheReportsMarkupAndItsCache() throws Exception {
		String page = open("orders.raq", "area=North");
		assertTrue(page, page.contains("<div class=\"reportDivClass\" id=\"report1_reportDiv\""));
		assertTrue(page, page.contains("\"servlet\":\"/reportmis/viewReportServlet\""));
		// The vr_ cache id is needed later to get the report back once its context is freed.
		assertTrue(page, field(page, "vrCacheId").startsWith("vr_"));
		// the page's script then asks for the report of the cache it names
		String name = Base64Util.Base64Decode(field(page, "reportName"));
		assertTrue(page, page.contains("\"cacheId\":\"" + field(page, "cacheId") + "\"") && name.startsWith("bean_"));
		// Index 3 is the first data cell, Beijing for area North.
		assertEquals("Beijing", cells(html("action=3&name=report1&" + report(page))).get(3));
	}

	@Test
	public void theInputTagPageAddsItsSubmitFormAndTheInputHtmlTheSpreadsheetFunctions() throws Exception {
		String page = WebAppFixture.request("/viewInput.jsp?raq=orders.raq&params=area%3DNorth", null);
		assertTrue(page, page.contains("<form id=\"report1_submitForm\" name=\"report1_submitForm\" method=\"post\" "
				+ "action=\"/reportmis/viewReportServlet?action=10\" report=\"report1\">"));
		assertTrue(page, page.contains("<input type=\"hidden\" name=\"cacheId\" value=\"" + field(page, "cacheId") + "\" /><input type=\"hidden\" name=\"inputListener\""));
		// With isInput the html gives each cell an id such as report1_A2.
		String html = html("action=3&isInput=true&name=report1&" + report(page));
		assertTrue(html, html.contains("<td id=\"report1_A2\""));
		// the functions of jsExportExcelConfig.xml and of the project's customerJsExportExcelConfig.xml
		assertTrue(html, html.contains("function rq_sum2(a,b)") && html.contains("function rq_half(a)"));
	}

	@Test
	public void theTreeServletCalculatesAFragmentAndRefusesPathsOutsideTheReportFolder() throws Exception {
		// With type left, action calc answers JSON with result and the rows' markup as trs.
		JSONObject tree = new JSONObject(WebAppFixture.request("/treeReportServlet?action=calc&raq=orders.raq&type=left&area=South", null));
		assertEquals("ok", tree.getString("result"));
		assertEquals(Arrays.asList("City", "Product", "Amount", "Guangzhou", "Silk", "210.00", "Shenzhen", "Tea", "95.75"),
				cells(tree.getString("trs")));
		// without a type, the fragment is calculated too
		assertEquals("ok", new JSONObject(WebAppFixture.request("/treeReportServlet?action=calc&raq=orders.raq&area=South", null))
				.getString("result"));
		// A raq path that climbs out of the report folder answers HTTP 500 and no fragment.
		assertEquals(500, ((HttpURLConnection) new URL(WebAppFixture.start() + "/treeReportServlet?action=calc&raq=../WEB-INF/web.xml&type=left")
				.openConnection()).getResponseCode());
	}

	@Test
	public void idleContextsAreFreedAndThePageGetsItsOwnBack() throws Exception {
		String page = open("orders.raq", "area=North");
		String r = report(page);
		// Calculating once gives the cache a context to be freed later.
		html("action=3&name=report1&" + r);
		// viewConfig.xml keeps an unused context for minutes
		Thread.sleep(5500);
		// After 5.5 seconds action 4 still succeeds under the shipped timeout.
		assertTrue(vr("action=4&name=report1&" + r).getBoolean("status"));
		// this test's own settings: freed after 1 s unused, checked every second
		Map<String, String> shipped = new HashMap<String, String>();
		Map<String, String> quick = new HashMap<String, String>();
		// The shipped values are kept so the finally block can put them back.
		for (String key : new String[] { "contextCheckPeriod", "contextTimeout" }) {
			shipped.put(key, ViewConfig.getConfigValue(key));
			quick.put(key, "1");
		}
		ViewConfig.init(quick);
		try {
			// The cleaner runs under the quick settings, and the 2.5-second wait leaves time for
			// two checks.
			ContextCleaner.start();
			Thread.sleep(2500);
		} finally {
			// Restored even on failure, so later tests run under the shipped timeouts.
			ViewConfig.init(shipped);
		}
		JSONObject refresh = vr("action=1&" + r);
		// After the context is freed, action 1 fails with a cache error message.
		assertFalse(refresh.getBoolean("status"));
		assertTrue(refresh.getString("error"), refresh.getString("error").contains("缓存已失效"));
		// Without the view cache id, action 4 fails as well.
		assertFalse(vr("action=4&name=report1&" + r).getBoolean("status"));
		// With vrCacheId added, action 4 rebuilds the report and answers Beijing at index 3 again.
		assertEquals("Beijing", cells(html("action=4&name=report1&vrCacheId=" + field(page, "vrCacheId") + "&" + r)).get(3));
	}
}
