/*
 * Loads showFastReport.jsp in HtmlUnit through WebAppFixture for fast and pivot reports and reads
 * the rendered grid back as text lines. Tests then click cells to fold a group or expand a member
 * and read the grid again. open fails on any JavaScript error the fixture collects, rows flattens
 * the table's lines, and click waits for the requests a click starts before the next read. A fast
 * report is opened either by its resource id or by an id the module entry servlet adds to its
 * definition.
 */
package com.ixrotor.show.tag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.htmlunit.html.DomNode;
import org.htmlunit.html.HtmlElement;
import org.htmlunit.html.HtmlPage;
import org.json.JSONObject;
import org.junit.Test;

import com.ixrotor.WebAppFixture;

/** The fast and pivot page (ShowFastPivotTag) in HtmlUnit: DataViewer.js against the servlets. */
public class DataViewerPageTest {

	/**
	 * Filled by the fixture while a page loads; JUnit makes a new instance for each test, so each
	 * test starts with an empty list.
	 */
	private final List<String> errors = new ArrayList<String>();

	private HtmlPage open(String query) throws Exception {
		HtmlPage page = WebAppFixture.page("/showFastReport.jsp?" + query, errors);
		assertEquals("[]", errors.toString());
		return page;
	}

	/** The grid's lines, the texts of a line's non-empty cells joined by " ". */
	private static List<String> rows(HtmlPage page) {
		List<String> rows = new ArrayList<String>();
		for (Object tr : page.getByXPath("//table[@class='dataViewerTable']//tr")) {
			StringBuilder sb = new StringBuilder();
			for (DomNode td : ((DomNode) tr).getChildren()) {
				String text = td.getTextContent().trim();
				// A space goes only between non-empty texts, so empty cells leave no double
				// spaces; "South", "", "210.00" gives "South 210.00".
				sb.append(text.length() > 0 && sb.length() > 0 ? " " : "").append(text);
			}
			rows.add(sb.toString());
		}
		return rows;
	}

	/** Clicks the first grid cell showing text and waits for the requests it starts. */
	private static void click(HtmlPage page, String text) throws Exception {
		// normalize-space matches the whole trimmed cell text, and the first match in document
		// order is taken; when nothing matches td is null and click throws a NullPointerException.
		HtmlElement td = page.getFirstByXPath("//table[@class='dataViewerTable']//td[normalize-space(.)='" + text + "']");
		td.click();
		// Waits up to 10000 ms, so rows read afterwards show the servlet's reply.
		page.getWebClient().waitForBackgroundJavaScript(10000);
	}

	@Test
	public void fastPageByResourceIdShowsSubtotalsAndFoldsAGroup() throws Exception {
		HtmlPage page = open("reportType=fast&reportId=demoFast");
		List<String> rows = rows(page);
		// Under each area the detail lines come first, then two 合计 lines: the count 3 and the sum
		// 1020.50.
		assertEquals("[Area City Product Amount, East Shanghai Tea 120.50, East Hangzhou Silk 300.00, "
				+ "East Shanghai Porcelain 600.00, East 合计 3, East 合计 1020.50]", rows.subList(0, 6).toString());
		assertEquals("Area 总计 8 2006.50", rows.get(rows.size() - 1));

		// Clicking North folds its group to its two subtotal lines before South; the second click
		// unfolds it again.
		click(page, "North");
		rows = rows(page);
		assertEquals("[North 3, North 680.25, South Guangzhou Silk 210.00]", rows.subList(6, 9).toString());
		click(page, "North");
		assertEquals("North Beijing Tea 80.00", rows(page).get(6));
	}

	@Test
	public void fastPageByTheModuleEntrysId() throws Exception {
		String xml = new String(Files.readAllBytes(Paths.get("src/main/webapp/mis2/reportcenter/res/fastReport/demoFast.xml")), "UTF-8");
		String xmlWithId = new JSONObject(WebAppFixture.request("/moduleEntry", "moduleEntryClass="
				+ "com.fendavik.view.fast.FastReportModuleEntry&action=open.report.config&defineXML="
				+ URLEncoder.encode(xml, "UTF-8"))).getString("xml");
		// Takes the reportDefineId attribute that the module entry adds to the definition XML.
		java.util.regex.Matcher id = java.util.regex.Pattern.compile("reportDefineId=\"([^\"]+)\"").matcher(xmlWithId);
		assertTrue(xmlWithId, id.find());
		List<String> rows = rows(open("reportType=fast&reportId=" + id.group(1)));
		assertEquals("South 合计 305.75", rows.get(rows.size() - 2));
	}

	@Test
	public void pivotPageShowsTheWindowAndExpandsAMember() throws Exception {
		HtmlPage page = open("reportType=pivot&reportId=demoPivot");
		assertEquals("[Porcelain Silk Tea 总计, East 600.00 300.00 120.50 1,020.50, North 450.25 150.00 80.00 680.25, "
				+ "South 210.00 95.75 305.75, 总计 1,050.25 660.00 296.25 2,006.50]", rows(page).toString());
		HtmlElement corner = page.getFirstByXPath("//table[@class='dataViewerTable']//img");
		// Only the resID prefix is fixed; the suffix after "_" may be any word characters.
		assertTrue(corner.getAttribute("src").matches(".*/demoPivot_\\w+\\.jpg"));

		// Expanding East replaces its line with Hangzhou, Shanghai and an East合计 line, pushing
		// North to the fifth line.
		click(page, "East");
		assertEquals("[Porcelain Silk Tea 总计, East Hangzhou 300.00 300.00, East Shanghai 600.00 120.50 720.50, "
				+ "East East合计 600.00 300.00 120.50 1,020.50, North 450.25 150.00 80.00 680.25]",
				rows(page).subList(0, 5).toString());
	}
}
