/*
 * Checks the view servlet's action 43, which answers a resource's report as JSON holding an html
 * grid, and the actions that save query params and build a cache for them. Params reach the report
 * as plain form fields or as a URL-encoded JSON object, a title may name a cell, and a schema id
 * may supply params. Every call goes through html, which fails on a false status, and grids are
 * compared by the cell texts that ViewPages.cells extracts.
 */
package com.ixrotor.showReport;

import static com.ixrotor.view.ViewPages.b64;
import static com.ixrotor.view.ViewPages.bean;
import static com.ixrotor.view.ViewPages.cells;
import static com.ixrotor.view.ViewPages.enc;
import static com.ixrotor.view.ViewPages.report;
import static com.ixrotor.view.ViewPages.vr;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;

import com.ixrotor.WebAppFixture;

/** The view servlet's actions on a show report: the report of a resource (t_res 5001, orders.raq). */
public class ShowReportActionsTest {

	/**
	 * The status is asserted before html is read, so a failing action reports its whole JSON
	 * instead of a missing key.
	 */
	private static String html(String form) throws Exception {
		JSONObject answer = vr(form);
		assertTrue(answer.toString(), answer.getBoolean("status"));
		return answer.getString("html");
	}

	@Test
	public void givesTheHtmlOfAResourcesReportWithThePagesParams() throws Exception {
		// city is no param of the report: it reaches the data set through the show report's context
		String html = html("action=43&resID=5001&area=North&city=Beijing&reportName=" + b64("orders1"));
		// The report div must carry the resource id 5001, with resPath written as null when the
		// report is shown by id.
		assertTrue(html, html.contains("<div name='orders1'  id='orders1_reportDiv'  resPath='null'  resID='5001'"));
		// Three headers come first, then three cells per row: the two rows are both Beijing,
		// matching area North and city Beijing.
		assertEquals(Arrays.asList("City", "Product", "Amount", "Beijing", "Tea", "80.00", "Beijing", "Silk", "150.00"), cells(html));
		assertTrue(html, html.contains("<form id=\"orders1_submitForm\""));
		// params given as JSON
		assertEquals("Guangzhou", cells(html("action=43&resID=5001&reportName=" + b64("orders2") + "&params="
				+ enc("{\"area\":\"South\"}"))).get(3));
	}

	@Test
	public void aTitleNamingACellKeepsTheReport() throws Exception {
		// [Cell:C1] is column C of row 1, in either case
		assertEquals("City", cells(html("action=43&resID=5001&area=North&reportName=" + b64("orders6") + "&title=" + enc("[Cell:C1]"))).get(0));
		// The lower-case c1 must pick the same cell.
		assertEquals("City", cells(html("action=43&resID=5001&area=North&reportName=" + b64("orders7") + "&title=" + enc("[Cell:c1]"))).get(0));
	}

	@Test
	public void aResourcesReportLeavesNoDatabaseConnectionOpen() throws Exception {
		// One show runs before the count is taken, so only the five repeats are measured.
		html("action=43&resID=5001&reportName=" + b64("orders8"));
		int before = WebAppFixture.sessions();
		for (int i = 0; i < 5; i++) {
			html("action=43&resID=5001&reportName=" + b64("orders8"));
		}
		// The five repeats may raise the session count by one at most.
		assertTrue(WebAppFixture.sessions() - before <= 1);
	}

	@Test
	public void aNamedParamSchemaGivesItsParams() throws Exception {
		// Resource 9001 with the schema southOrders must list orders 5 in Guangzhou and 6 in
		// Shenzhen among its cells.
		String html = html("action=43&resID=9001&reportName=" + b64("orders4") + "&schemaId=southOrders");
		assertTrue(cells(html).toString(), cells(html).containsAll(Arrays.asList("5", "Guangzhou", "210.00", "6", "Shenzhen", "95.75")));
	}

	@Test
	public void savesTheQueryParamsForThePageAndRebuildsTheCacheForAQuery() throws Exception {
		// bean reads the bean name from the html so that action 31 can save params against it.
		String bean = bean(html("action=43&resID=5001&reportName=" + b64("orders3")));
		String paramsId = vr("action=31&beanName=" + bean + "&json=" + b64("{\"query\":{\"args\":\"area=South\"}}"))
				.getString("reportParamsId");
		// The saved params id opens the plain view page, whose hidden fields then name the cache
		// for action 3.
		String page = WebAppFixture.request("/viewReport.jsp?raq=orders.raq&reportParamsId=" + paramsId, null);
		// Index 3 is the first data cell after the three headers, which is Guangzhou for area
		// South; with two South rows of three cells, action 2 below counts 2 * 3 = 6.
		assertEquals("Guangzhou", cells(html("action=3&name=report1&" + report(page))).get(3));
		// the cells the report is to have with those params: ds1.count() * 3
		assertEquals(6, vr("action=2&reportParamsId=" + paramsId + "&" + report(page)).getLong("cellsNum"));
		// Action 311 builds a new cache for the bean with area North and answers both a cacheId
		// and a vrCacheId starting with vr_.
		JSONObject cache = vr("action=311&beanName=" + bean + "&json=" + b64("{\"query\":{\"args\":\"area=North\"}}"));
		assertTrue(cache.toString(), cache.getString("vrCacheId").startsWith("vr_"));
		// Index 6 is the first cell of the second data row, which is Tianjin for area North.
		assertEquals("Tianjin", cells(html("action=3&name=report1&reportName=" + b64(bean) + "&cacheId="
				+ cache.getString("cacheId"))).get(6));
	}
}
