package com.ixrotor.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;

import com.ixrotor.WebAppFixture;
import com.runqian.report4.usermodel.Context;

public class ReportServletFilterTest {

	private static HttpURLConnection get(String query) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(WebAppFixture.start() + "/reportServlet" + query)
				.openConnection();
		conn.setInstanceFollowRedirects(false);
		return conn;
	}

	@Test
	public void aRequestPassesWithTheEnginesCharset() throws Exception {
		// the engine servlet takes the form back to its result page without a content type of its own
		HttpURLConnection conn = get("?action=8&resultPage=/orders.jsp&area=East");
		assertEquals(302, conn.getResponseCode());
		assertTrue(conn.getHeaderField("Location").endsWith("/orders.jsp?area=East"));
		assertTrue(conn.getContentType().equalsIgnoreCase("text/html;charset=" + Context.getJspCharset()));
	}

	@Test
	public void aRequestWithoutActionIsPassedOnToTheServlet() throws Exception {
		// the filter lets a missing or non-numeric "action" through, and the servlet answers 400
		assertEquals(400, get("").getResponseCode());
		assertEquals(400, get("?action=x&resultPage=/orders.jsp").getResponseCode());
	}
}
