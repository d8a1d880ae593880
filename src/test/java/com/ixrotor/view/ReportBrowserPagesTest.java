/*
 * Loads the report pages in HtmlUnit and checks the tables the viewer scripts draw, the script
 * errors collected and, for input pages, what reaches the database. WebAppFixture.page fills the
 * errors list as scripts run, so each test checks it after loading or submitting. Edits go through
 * a click on a cell, which puts a text input inside it, then a submit click and a wait for
 * background scripts.
 */
package com.ixrotor.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.htmlunit.html.DomElement;
import org.htmlunit.html.HtmlElement;
import org.htmlunit.html.HtmlPage;
import org.htmlunit.html.HtmlTextInput;
import org.junit.Test;

import com.ixrotor.WebAppFixture;

/** The report pages in HtmlUnit: the viewer scripts draw the report the servlet calculates. */
public class ReportBrowserPagesTest {

	/** The texts of the cells of the table id of a page. */
	private static List<String> cells(HtmlPage page, String id) {
		// Collects the trimmed text of every td below the element, in document order.
		List<String> cells = new ArrayList<String>();
		for (HtmlElement td : page.getElementById(id).getElementsByTagName("td")) {
			cells.add(td.getTextContent().trim());
		}
		return cells;
	}

	@Test
	public void theReportPageShowsTheOrdersOfItsArea() throws Exception {
		List<String> errors = new ArrayList<String>();
		HtmlPage page = WebAppFixture.page("/viewReport.jsp?raq=orders.raq&params=area=South", errors);
		assertEquals("[]", errors.toString());
		// Three headers, then the two South rows.
		assertEquals(Arrays.asList("City", "Product", "Amount", "Guangzhou", "Silk", "210.00", "Shenzhen", "Tea", "95.75"),
				cells(page, "report1"));
	}

	@Test
	public void theHtmlPageShowsItsReport() throws Exception {
		List<String> errors = new ArrayList<String>();
		HtmlPage page = WebAppFixture.page("/viewHtml.jsp", errors);
		assertEquals("[]", errors.toString());
		assertEquals(Arrays.asList("City", "Amount", "Shanghai", "120.50", "Hangzhou", "300.00", "Shanghai", "600.00"),
				cells(page, "report1"));
	}

	@Test
	public void anEditedCellOfTheInputPageIsSaved() throws Exception {
		List<String> errors = new ArrayList<String>();
		HtmlPage page = WebAppFixture.page("/viewInput.jsp?raq=inputItems.raq&params=grp=b", errors);
		DomElement name = page.getElementById("report1_B2"); // item 11
		// The click puts a text input into the cell, the first child that is set below.
		name.click();
		((HtmlTextInput) name.getFirstElementChild()).setValue("Chalk");
		page.getElementById("report1_submit").click();
		// Waits up to 10 seconds for the submit's scripts before the database is read.
		page.getWebClient().waitForBackgroundJavaScript(10000);
		assertEquals("[]", errors.toString());
		try (Connection c = WebAppFixture.db();
				ResultSet rs = c.createStatement().executeQuery("select NAME from demo_input_items where ITEM_ID = 11")) {
			assertTrue(rs.next());
			assertEquals("Chalk", rs.getString(1));
		}
		// backAndRefresh: the recalculated page
		assertEquals("Chalk", cells(page, "report1").get(5));
	}

	@Test
	public void theGroupPageShowsBothSheets() throws Exception {
		List<String> errors = new ArrayList<String>();
		HtmlPage page = WebAppFixture.page("/viewGroup.jsp?params=region=North", errors);
		// the tag's own script calls element.watch, which browsers no longer have
		assertEquals(1, errors.size());
		assertTrue(errors.get(0), errors.get(0).contains("watch"));
		assertEquals(Arrays.asList("City", "Amount", "Beijing", "80.00", "Tianjin", "450.25", "Beijing", "150.00"),
				cells(page, "report1"));
		// The second sheet starts with a target of 1000 and empty gaps.
		assertEquals(Arrays.asList("Target", "1000", "Gap", "", "Gap x 2", ""), cells(page, "report2"));
		// the group's rules: Gap = Target - report1.B2, Gap x 2; a target below B2 fails the validity on submit
		List<String> alerts = new ArrayList<String>();
		// Alerts are collected rather than shown, so the validity message can be checked.
		page.getWebClient().setAlertHandler((p, message) -> alerts.add(message));
		page.getElementById("report2_tab").click(); // the sheet Plan
		DomElement target = page.getElementById("report2_B1");
		target.click();
		((HtmlTextInput) target.getFirstElementChild()).setValue("50");
		page.getElementById("group1_submit").click();
		page.getWebClient().waitForBackgroundJavaScript(10000);
		// With target 50 and report1's B2 of 80.00, Gap is 50 - 80 = -30 and Gap x 2 is -60.
		assertEquals(Arrays.asList("Target", "50", "Gap", "-30", "Gap x 2", "-60"), cells(page, "report2"));
		// As 50 is below 80, the validity fails with one alert.
		assertEquals(Arrays.asList("Target below the first order"), alerts);
		// The submit adds no further script error.
		assertEquals(1, errors.size());
	}
}
