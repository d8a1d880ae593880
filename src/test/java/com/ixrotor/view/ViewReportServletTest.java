/*
 * Drives the view servlet's numbered actions over HTTP against the demo report orders.raq and
 * checks the JSON, HTML or text each one answers. Most tests open the view page for the report
 * name and cache id, calculate with action 3, then send more actions with the same form fragment.
 * Any action that reads a calculated report works only after that step. Cell checks go through
 * ViewPages.cells, which flattens a table into one list: three header texts, then three cells per
 * order row. Tests that write files under src/main/webapp delete them in a finally block.
 */
package com.ixrotor.view;

import static com.ixrotor.view.ViewPages.b64;
import static com.ixrotor.view.ViewPages.bean;
import static com.ixrotor.view.ViewPages.cells;
import static com.ixrotor.view.ViewPages.enc;
import static com.ixrotor.view.ViewPages.field;
import static com.ixrotor.view.ViewPages.open;
import static com.ixrotor.view.ViewPages.report;
import static com.ixrotor.view.ViewPages.vr;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;

import com.ixrotor.WebAppFixture;
import com.ixrotor.common.util.Base64Util;

/** The view actions of ViewReportServlet on the demo report orders.raq (the orders of an area). */
public class ViewReportServletTest {

	/**
	 * The North page as cells() flattens it: the three headers, then the three orders of the area,
	 * in the order the report lists them.
	 */
	private static final List<String> NORTH = Arrays.asList("City", "Product", "Amount", "Beijing", "Tea", "80.00",
			"Tianjin", "Porcelain", "450.25", "Beijing", "Silk", "150.00");

	/**
	 * Checks status first and puts the whole answer in the assertion message, so a failed action
	 * shows its error instead of a missing "html" key.
	 */
	private static String html(String form) throws Exception {
		JSONObject answer = vr(form);
		assertTrue(answer.toString(), answer.getBoolean("status"));
		return answer.getString("html");
	}

	/** A calculated page of the demo report for an area: its report name and cache id. */
	private static String calculated(String area) throws Exception {
		// Returns the "reportName=...&cacheId=..." fragment only after action 3 has run on it, so
		// callers can go straight to actions that need a calculated report.
		String r = report(open("orders.raq", "area=" + area));
		html("action=3&name=report1&" + r);
		return r;
	}

	@Test
	public void calculatesAndRendersThePageOfTheGivenParamValue() throws Exception {
		String r = report(open("orders.raq", "area=North"));
		// Action 4 only renders a report that is already calculated, so before action 3 it answers
		// with an error.
		assertTrue(vr("action=4&name=report1&" + r).getString("error").contains("报表未被运算"));
		JSONObject calc = vr("action=3&name=report1&" + r);
		assertEquals(1, calc.getInt("pageCount"));
		assertEquals(NORTH, cells(calc.getString("html")));
		// South is opened as a page of its own with its own cache id, so its two orders do not
		// disturb the North cache used below.
		assertEquals(Arrays.asList("City", "Product", "Amount", "Guangzhou", "Silk", "210.00", "Shenzhen", "Tea", "95.75"),
				cells(html("action=3&name=report1&" + report(open("orders.raq", "area=South")))));
		// action 4: the HTML of the report computed before
		assertEquals(NORTH, cells(html("action=4&name=report1&" + r)));
	}

	@Test
	public void pagesTheReportAndScalesItToTheArea() throws Exception {
		String r = report(open("orders.raq", "area=North"));
		// paper of 45 mm less 2 x 10 mm margins: two rows of 25 px a page
		JSONObject paged = vr("action=3&name=report1&width=210&height=45&page=2&" + r);
		assertEquals(2, paged.getInt("pageCount"));
		assertEquals(Arrays.asList("Tianjin", "Porcelain", "450.25", "Beijing", "Silk", "150.00"), cells(paged.getString("html")));
		// 240 px wide in an area of 130 px (less 10): half size
		JSONObject fit = vr("action=3&name=report1&needPage=false&scale=auto&reportAreaWidth=130&reportAreaHeight=1000&" + r);
		// scale=auto fits the width: 130 less 10 gives 120 px of area for the 240 px report, so
		// 120 / 240 = 0.5, and the 80 px first column is drawn at 40 px.
		assertEquals(0.5, fit.getDouble("scale"), 0.001);
		assertTrue(fit.getString("html"), fit.getString("html").contains("<col style=\"width:40px\">"));
	}

	@Test
	public void theDefaultListenerAppliesTheStyleLibraryAndTheEffectsThenThePageListenerRuns() throws Exception {
		String page = open("orders.raq", "area=North");
		String html = html("action=3&name=report1&viewReportListener=com.ixrotor.view.MarkingListener&" + report(page));
		// the header cell City takes the style demoHeader of the style library
		assertTrue(html, html.contains("font-family:Arial;font-size:14pt;color:#0000ff;background-color:#ffff00;font-weight:bold"));
		// MarkingListener runs after the default listener and changes the Product header to
		// "Product*".
		assertEquals("Product*", cells(html).get(1));
		// the amounts' effect, in the form that the exporters read
		String rat = WebAppFixture.request("/reportmis/viewReportServlet", "action=6&format=rat&" + report(page));
		assertTrue(rat, rat.contains("\"effectDetail\":\"excelDispFormat:0.00\"") && rat.contains("\"effectType\":\"\""));
	}

	@Test
	public void makesANewCacheFromTheContextOfTheOldOne() throws Exception {
		String page = open("orders.raq", "area=North");
		// Action 1 makes a new cache from the old cache's context and answers the new id.
		String cacheId = vr("action=1&" + report(page)).getString("cacheId");
		assertNotEquals(field(page, "cacheId"), cacheId);
		// The old cache id no longer answers action 4. The new id gives the North orders again, so
		// the area param was carried over.
		assertFalse(vr("action=4&name=report1&" + report(page)).getBoolean("status"));
		assertEquals(NORTH, cells(html("action=3&name=report1&reportName=" + enc(field(page, "reportName")) + "&cacheId=" + cacheId)));
	}

	@Test
	public void stopsARunningCalculation() throws Exception {
		// A report file whose only dataset comes from StoppableDataSetFactory, so its calculation
		// blocks until the test lets it go.
		File raq = new File("src/main/webapp/reportFiles/stoppable_i5.raq");
		Files.write(raq.toPath(), ("<report><dataset name=\"ds1\" kind=\"custom\" factory=\""
				+ StoppableDataSetFactory.class.getName() + "\"/><cell row=\"1\" col=\"1\" value=\"x\"/></report>")
				.getBytes(StandardCharsets.UTF_8));
		try {
			final String r = report(open(raq.getName(), ""));
			// A one-slot array lets the anonymous thread hand its answer back, since the local it
			// writes must be effectively final.
			final JSONObject[] calc = new JSONObject[1];
			Thread t = new Thread() {
				public void run() {
					try {
						calc[0] = vr("action=3&name=report1&" + r);
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}
			};
			t.start();
			// STARTED proves the calculation is running on the server before the stop is sent.
			assertTrue(StoppableDataSetFactory.STARTED.await(10, TimeUnit.SECONDS));
			// Action 5 stops the calculation of that cache while the other thread still waits in
			// the factory.
			assertTrue(vr("action=5&" + r).getBoolean("status"));
			// RELEASED lets the blocked dataset return. The stopped calculation then ends with an
			// "interrupted" error instead of a result.
			StoppableDataSetFactory.RELEASED.countDown();
			t.join(10000);
			assertFalse(calc[0].getBoolean("status"));
			assertTrue(calc[0].getString("error"), calc[0].getString("error").contains("interrupted"));
		} finally {
			raq.delete();
		}
	}

	@Test
	public void preparesThePrintThroughThePageListener() throws Exception {
		String page = open("orders.raq", "area=North");
		String r = report(page);
		html("action=3&name=report1&" + r);
		// With no page listener, action 8 answers the page's own cache id.
		assertEquals(field(page, "cacheId"), vr("action=8&" + r).getString("cacheId"));
		// With MarkingListener the print goes to a new cache. Rendering that cache with action 4,
		// together with the page's vrCacheId, shows the listener's "Printed" as the third cell.
		String printed = vr("action=8&viewReportListener=com.ixrotor.view.MarkingListener&" + r).getString("cacheId");
		assertNotEquals(field(page, "cacheId"), printed);
		assertEquals("Printed", cells(html("action=4&name=report1&reportName=" + enc(field(page, "reportName"))
				+ "&cacheId=" + printed + "&vrCacheId=" + field(page, "vrCacheId"))).get(2));
	}

	@Test
	public void resizesAColumn() throws Exception {
		String r = calculated("North");
		// Action 26 sets the width of the column of cell row 0, col 1. The width is given with its
		// unit, "200px".
		assertTrue(vr("action=26&row=0&col=1&width=200px&" + r).getBoolean("status"));
		// 200 pixels, kept in the report's unit (x 254/720) and drawn back in pixels, the second column only
		assertTrue(html("action=4&name=report1&" + r).contains("<colgroup><col style=\"width:80px\"><col style=\"width:200px\">"));
	}

	@Test
	public void requeriesWithNewParamsAndReturnsTheChangedCellsOrTheWholeReport() throws Exception {
		String r = calculated("North");
		// Action 27 recalculates the cached report with new params. width=0 and height=0 are sent
		// with it.
		JSONObject same = vr("action=27&params=" + enc("area=East") + "&width=0&height=0&" + r);
		assertEquals("data", same.getString("type"));
		// row 1 (the first order) changes in its columns 0 (city) and 2 (amount): Tea stays
		JSONObject row1 = same.getJSONObject("html").getJSONObject("1");
		assertEquals("Shanghai 120.50 false", row1.getString("0") + " " + row1.getString("2") + " " + row1.has("1"));
		// The requery answers a new cache id, not the one in r.
		assertFalse(r.endsWith("cacheId=" + same.getString("cacheId")));
		// This call starts from a fresh North calculation. South has two orders where North has
		// three, and the answer is type "report" with the whole table's HTML.
		JSONObject other = vr("action=27&params=" + enc("area=South") + "&width=0&height=0&name=report1&" + calculated("North"));
		assertEquals("report", other.getString("type"));
		assertEquals("Guangzhou", cells(other.getString("html")).get(3));
	}

	@Test
	public void dropsTheReportTheShowReportAndTheViewReportCaches() throws Exception {
		String page = open("orders.raq", "area=North");
		// Action 32 drops the report cache, so the same ids can no longer be calculated.
		assertTrue(vr("action=32&" + report(page)).getBoolean("status"));
		assertFalse(vr("action=3&name=report1&" + report(page)).getBoolean("status"));
		// Action 40 drops the view report cache of the page. "remove" tells whether there was an
		// entry, so the second call answers false.
		assertTrue(vr("action=40&vrCacheId=" + field(page, "vrCacheId")).getBoolean("remove"));
		assertFalse(vr("action=40&vrCacheId=" + field(page, "vrCacheId")).getBoolean("remove"));
		// Action 43 renders the show report of resource 5001 under the Base64 name "r43". bean()
		// pulls its cache key from the HTML, and action 39 drops that key, true once and then
		// false.
		String bean = bean(vr("action=43&resID=5001&reportName=" + b64("r43")).getString("html"));
		assertTrue(vr("action=39&cacheId=" + bean).getBoolean("remove"));
		assertFalse(vr("action=39&cacheId=" + bean).getBoolean("remove"));
	}

	@Test
	public void swapsAndSortsColumnsAndReadsTheSortState() throws Exception {
		String r = calculated("North");
		// Action 37 answers the sort state of the sortable columns, comma-separated. Each action
		// 36 on a column flips that column's entry: the first sort on column 0 goes up, and its
		// state becomes "desc".
		assertEquals("asc,asc", vr("action=37&" + r).getString("message"));
		assertTrue(vr("action=36&sortColumn=0&" + r).getBoolean("status"));
		assertEquals(Arrays.asList("Beijing", "Beijing", "Tianjin"), column(html("action=4&name=report1&" + r), 0));
		assertEquals("desc,asc", vr("action=37&" + r).getString("message"));
		vr("action=36&sortColumn=0&" + r);
		assertEquals(Arrays.asList("Tianjin", "Beijing", "Beijing"), column(html("action=4&name=report1&" + r), 0));
		// the amounts (decimals) sort by size, up then down
		vr("action=36&sortColumn=2&" + r);
		// Numeric order: as text, "150.00" would come before "450.25" before "80.00".
		assertEquals(Arrays.asList("80.00", "150.00", "450.25"), column(html("action=4&name=report1&" + r), 2));
		vr("action=36&sortColumn=2&" + r);
		assertEquals(Arrays.asList("450.25", "150.00", "80.00"), column(html("action=4&name=report1&" + r), 2));
		// the draggable header Product and its column trade places with City
		vr("action=35&dragCellIndex=1&targetCellIndex=0&" + r);
		List<String> cells = cells(html("action=4&name=report1&" + r));
		assertEquals(Arrays.asList("Product", "City", "Amount", "Porcelain", "Tianjin", "450.25"), cells.subList(0, 6));
	}

	private static List<String> column(String html, int col) {
		List<String> cells = cells(html);
		// The list starts with the three header cells, so the column of data row n (0 to 2) sits
		// at 3 + 3n + col.
		return Arrays.asList(cells.get(3 + col), cells.get(6 + col), cells.get(9 + col));
	}

	@Test
	public void resolvesHyperlinks() throws Exception {
		// Action 38 resolves a link. A resource link (/link5001) answers isRes, its resID and its
		// params, with the Base64 value of area decoded.
		JSONObject res = vr("action=38&link=" + enc("/link5001?area=" + Base64Util.Base64Encode("North")));
		assertTrue(res.getBoolean("isRes"));
		assertEquals("5001", res.getString("resID"));
		assertEquals("North", res.getJSONObject("hrefParams").getString("area"));
		// A page link answers its href, and the params sent in hrefParams come back parsed from
		// "k=v" into JSON.
		JSONObject page = vr("action=38&link=" + enc("/link5002") + "&hrefParams=" + enc("city=Beijing"));
		assertFalse(page.getBoolean("isRes"));
		assertEquals("/mis2/orders.jsp", page.getString("href"));
		assertEquals("Beijing", page.getJSONObject("hrefParams").getString("city"));
	}

	@Test
	public void readsAParamValueFromTheContextOrTheDefinition() throws Exception {
		String r = calculated("North");
		assertEquals("North", vr("action=88&paramName=area&" + r).getString("paramValue"));
		// city is not in the calculated context, so the value comes from the report's definition
		// of the param, here "0".
		assertEquals("0", vr("action=88&paramName=city&" + r).getString("paramValue"));
	}

	@Test
	public void givesTheCodeOfATreeReport() throws Exception {
		// Action 90 answers its tree code as a JSON string inside the JSON. Its "trs" rows are
		// table HTML, so index 3 is the first data cell.
		JSONObject code = new JSONObject(vr("action=90&raq=orders.raq&type=left&area=South").getString("code"));
		assertEquals("ok", code.getString("result"));
		assertEquals("Guangzhou", cells(code.getString("trs")).get(3));
	}

	@Test
	public void savesAndReadsAUsersColumnGroups() throws Exception {
		// The file action 91 writes for the saved groups. Its folder is deleted after it and stays
		// only if something else is in it.
		File saved = new File("src/main/webapp/mis2/vrsr/customer/customJsGroup.xml");
		try {
			// save stores the column groups under the Base64 report name. init reads them back as
			// the same text.
			assertTrue(vr("action=91&groupType=save&raq=" + b64("orders.raq") + "&groupData=" + enc("[[1,2]]")).getBoolean("status"));
			assertEquals("[[1,2]]", vr("action=91&groupType=init&raq=" + b64("orders.raq")).getString("groupData"));
		} finally {
			saved.delete();
			saved.getParentFile().delete();
		}
	}

	@Test
	public void anUnknownActionIsAnError() throws Exception {
		// Unknown action codes answer status false with an error that names the code.
		JSONObject answer = vr("action=99");
		assertFalse(answer.getBoolean("status"));
		assertTrue(answer.getString("error").contains("99"));
	}
}
