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
	public void aRequestWithoutActionFailsInTheFilter() throws Exception {
		// the filter parses "action" before the servlet is reached: the servlet's own answer would be 400
		assertEquals(500, get("").getResponseCode());
		assertEquals(500, get("?action=x&resultPage=/orders.jsp").getResponseCode());
	}
}
