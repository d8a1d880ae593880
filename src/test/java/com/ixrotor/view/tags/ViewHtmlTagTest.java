package com.ixrotor.view.tags;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ixrotor.WebAppFixture;

/**
 * The HTML tag's page (viewHtml.jsp) on the report reportFiles/groupArea.raq (orders of an area),
 * read from its file or handed over by the page in the request.
 */
public class ViewHtmlTagTest {

	@BeforeClass
	public static void start() throws Exception {
		WebAppFixture.start();
	}

	/** The report object the tag writes: rptObj_report1={...} */
	private static JSONObject reportObject(String page) throws Exception {
		int at = page.indexOf("rptObj_report1={");
		assertTrue(page, at >= 0);
		return new JSONObject(page.substring(page.indexOf('=', at) + 1, page.indexOf("\n", at)));
	}

	/** The cells of the report's cache as the view servlet renders them (action 3). */
	private static String cells(JSONObject report) throws Exception {
		String body = WebAppFixture.request("/reportmis/viewReportServlet", "action=3&name=report1&reportName="
				+ URLEncoder.encode(Base64.getEncoder().encodeToString(report.getString("reportName").getBytes("UTF-8")), "UTF-8")
				+ "&cacheId=" + report.getString("cacheId"));
		return new JSONObject(body).getString("html");
	}

	@Test
	public void rendersAReportFromItsFileName() throws Exception {
		String page = WebAppFixture.request("/viewHtml.jsp", null);
		assertTrue(page.contains("<div class=\"reportDivClass\" id=\"report1_reportDiv\"></div>"));
		JSONObject report = reportObject(page);
		assertEquals("groupArea.raq", report.getString("reportName"));
		assertFalse(report.getBoolean("isInput"));
		String html = cells(report);
		assertTrue(html, html.contains("Shanghai") && html.contains("Hangzhou"));
		assertFalse(html.contains("Beijing"));
	}

	@Test
	public void rendersAReportFromABeanInTheRequestWithTheParamsOfTheTag() throws Exception {
		String page = WebAppFixture.request("/viewHtml.jsp?srcType=defineBean&params=area%3DNorth", null);
		JSONObject report = reportObject(page);
		assertEquals("ordersBean", report.getString("reportName"));
		String html = cells(report);
		assertTrue(html, html.contains("Beijing") && html.contains("Tianjin"));
		assertFalse(html.contains("Shanghai"));
	}
}
