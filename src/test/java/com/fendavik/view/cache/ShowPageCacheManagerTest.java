/*
 * Tests the static-page cache of showReport.jsp through real requests and checks the files it
 * writes under showCache. The first test has a page written from the template, checks that each
 * custom file it references exists, shows the report through it and then deletes it. The second
 * shows that an existing page is served without being rewritten, and that a resource without one
 * gets the general page. After each test all pages are deleted, so no page carries over.
 */
package com.fendavik.view.cache;

import static com.ixrotor.view.ViewPages.cells;
import static com.ixrotor.view.ViewPages.enc;
import static com.ixrotor.view.ViewPages.report;
import static com.ixrotor.view.ViewPages.vr;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;

import com.ixrotor.WebAppFixture;

/**
 * The page mis2/vrsr/showReport.jsp shows a resource through ShowPageCacheManager: resource 9001
 * asks for a static page in its SYS_BACK2 (with its own scripts and styles), 9002 does not.
 */
public class ShowPageCacheManagerTest {

	/**
	 * The tests expect written pages here, in the web app's source folder.
	 */
	private static final File PAGES = new File("src/main/webapp/mis2/vrsr/showCache");

	private static String show(String query) throws Exception {
		return WebAppFixture.request("/mis2/vrsr/showReport.jsp?" + query, null);
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@After
	public void deleteAllPages() throws Exception {
		// Runs after each test, even a failed one, and requires the reply "deleted".
		assertEquals("deleted", show("action=deleteAll").trim());
	}

	@Test
	public void aResourceAskingForAStaticPageIsShownThroughThePageWrittenFromTheTemplate() throws Exception {
		String body = show("resID=9001&params=" + enc("area=North"));
		File page = new File(PAGES, "showReport_9001.jsp");
		String text = read(page);
		assertTrue(text, text.contains("fileName=\"customOrders.raq\""));
		// the resource's own style; each own file that the page names ships
		assertTrue(text, text.contains("href=\"<%= request.getContextPath() %>/mis2/custom/vrsr/orders.css?v="));
		// Every /mis2/custom/ reference, cut at its ? or quote, must name a file that exists under
		// src/main/webapp.
		for (Matcher own = Pattern.compile("/mis2/custom/[^?\"]+").matcher(text); own.find();) {
			assertTrue(own.group(), new File("src/main/webapp" + own.group()).isFile());
		}
		// the page served is that page, showing the report of the request's params
		assertTrue(body, body.contains("/mis2/custom/vrsr/orders.css?v="));
		assertTrue(body, body.contains("\"raq\":\"customOrders.raq\""));
		// Action 3, with the report identifiers taken from the served body, fetches the report
		// HTML; its fifth cell must read Beijing.
		assertEquals("Beijing", cells(vr("action=3&name=report1&" + report(body)).getString("html")).get(4));

		assertEquals("deleted", show("resID=9001&action=delete").trim());
		assertFalse(page.exists());
	}

	@Test
	public void anExistingPageIsServedAsItStandsAndAResourceWithoutOneGetsTheGeneralPage() throws Exception {
		show("resID=9001");
		File page = new File(PAGES, "showReport_9001.jsp");
		// Appends a marker and shows the resource again. The marker surviving proves the page on
		// disk is served as it stands and not rewritten.
		Files.write(page.toPath(), (read(page) + "<!-- kept -->").getBytes(StandardCharsets.UTF_8));
		show("resID=9001");
		assertTrue(read(page).endsWith("<!-- kept -->"));

		String body = show("resID=9002");
		// Resource 9002 gets no page file and none of 9001's style, yet still shows the same
		// report.
		assertFalse(new File(PAGES, "showReport_9002.jsp").exists());
		assertFalse(body.contains("orders.css"));
		assertTrue(body, body.contains("\"raq\":\"customOrders.raq\""));
	}
}
