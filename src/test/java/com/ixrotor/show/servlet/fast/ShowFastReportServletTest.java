/*
 * Exercises the fast report servlet over HTTP through WebAppFixture. open registers the demo
 * definition with ReportConfigManager and answers its id; fast posts an action number, that id as
 * reportDefineId and URL-encoded name, value pairs; page asks action 3 for rows from 0, 40 long.
 * Most tests first send action 0, which computes the report and writes cache files under CACHE,
 * then flatten a page with rows into "header | data" lines to compare with DEMO_PAGE. Save actions
 * change the stored definition, and tests read the change back with action 35 or a page sent with
 * refresh=no. Teardown deletes the cache files made for the registered ids and for demoFast.
 */
package com.ixrotor.show.servlet.fast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Test;

import com.ixrotor.WebAppFixture;
import com.ixrotor.show.domain.ReportConfigManager;

/**
 * The fast report servlet on the demo report (demo_orders grouped by area: count of cities and sum
 * of amounts per area, then a total). The page is opened as its opener opens it: the definition is
 * registered and the page sends its id back as reportDefineId.
 */
public class ShowFastReportServletTest {

	/**
	 * Read and registered again by every call of open.
	 */
	static final String DEMO = "src/main/webapp/mis2/reportcenter/res/fastReport/demoFast.xml";
	static final File WEB = new File("src/main/webapp");
	/**
	 * The servlet's cache files for a report start with its id and an underscore, which is what
	 * cacheFiles matches.
	 */
	static final File CACHE = new File(WEB, "mis2/vrsr/showCache/fast");

	/** The grid of the demo report: row header | data cells, one line per row. */
	static final String[] DEMO_PAGE = { "East | Shanghai Tea 120.50", "East | Hangzhou Silk 300.00",
			"East | Shanghai Porcelain 600.00", "East 合计 | 3", "East 合计 | 1020.50", "North | Beijing Tea 80.00",
			"North | Tianjin Porcelain 450.25", "North | Beijing Silk 150.00", "North 合计 | 3", "North 合计 | 680.25",
			"South | Guangzhou Silk 210.00", "South | Shenzhen Tea 95.75", "South 合计 | 2", "South 合计 | 305.75",
			"Area 总计 | 8 2006.50" };

	/**
	 * Registers the demo definition, read as UTF-8; the id answered is what the page sends back as
	 * reportDefineId.
	 */
	static String open() throws Exception {
		WebAppFixture.start();
		return ReportConfigManager.getInstance()
				.cacheReportConfig(new String(Files.readAllBytes(Paths.get(DEMO)), "UTF-8"));
	}

	/** Sends action with the other name, value pairs to the servlet for the report id. */
	static String fast(String id, int action, String... params) throws Exception {
		return fast("", id, action, params);
	}

	/** As fast, in the session of the path parameter session (";jsessionid=..." or ""). */
	static String fast(String session, String id, int action, String... params) throws Exception {
		// Only the values are URL-encoded, as UTF-8; params must come in name, value pairs, since
		// an odd count reads past the end of the array.
		StringBuilder form = new StringBuilder("action=" + action + "&reportDefineId=" + id);
		for (int i = 0; i < params.length; i += 2) {
			form.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
		}
		// The session part goes on the path, before the form, where the servlet container reads a
		// jsessionid.
		return WebAppFixture.request("/showFastReportServlet" + session, form.toString());
	}

	/** The rows of a page, "row header | data", blank cells left out. */
	static List<String> rows(String page) throws Exception {
		JSONObject json = new JSONObject(page);
		JSONArray rowData = json.getJSONArray("rowData");
		JSONArray data = json.getJSONArray("data");
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < data.length(); i++) {
			// A data row with no row header left in rowData gets an empty header.
			rows.add((rowData.length() > i ? cells(rowData.getJSONArray(i)) : "") + " | " + cells(data.getJSONArray(i)));
		}
		return rows;
	}

	private static String cells(JSONArray row) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (int j = 0; j < row.length(); j++) {
			// Blank cells are dropped after trimming, so a subtotal row shows just its filled
			// cells, such as East 合计 | 3.
			String v = row.getJSONObject(j).getString("v").trim();
			if (v.length() > 0) {
				sb.append(sb.length() > 0 ? " " : "").append(v);
			}
		}
		return sb.toString();
	}

	static String page(String id, String... params) throws Exception {
		// begin 0 and length 40 come first, then the caller's pairs; 40 is more than the 15 rows
		// of the demo grid, so one page holds it all.
		String[] all = new String[params.length + 4];
		System.arraycopy(new String[] { "begin", "0", "length", "40" }, 0, all, 0, 4);
		System.arraycopy(params, 0, all, 4, params.length);
		return fast(id, 3, all);
	}

	static List<String> cacheFiles(String id) {
		List<String> names = new ArrayList<String>();
		String[] all = CACHE.list();
		// list answers null while the folder does not exist; the loop treats that as no files.
		for (int i = 0; all != null && i < all.length; i++) {
			if (all[i].startsWith(id + "_")) {
				names.add(all[i]);
			}
		}
		return names;
	}

	@Test
	public void opensTheReportWithItsViewConfigAndStyleAndFillsTheCache() throws Exception {
		String id = open();
		JSONObject config = new JSONObject(fast(id, 0));
		assertEquals("Orders", config.getString("title"));
		assertEquals("[\"AREA\"]", config.getJSONArray("groupFields").toString());
		assertEquals("[\"CITY\",\"PRODUCT\",\"AMOUNT\"]", config.getJSONArray("selectFields").toString());
		// the css of the areas comes from the style file style/fast/style_default.xml
		assertEquals("#dde4ee", config.getJSONObject("css").getJSONObject("colHeader").getString("backgroundColor"));
		assertEquals("24.0", config.getString("rowHeight"));
		// Opening writes at least four cache files for the id.
		assertTrue(cacheFiles(id).toString(), cacheFiles(id).size() >= 4);

		// Action 35 reads the config again, here giving the colour of the sum header.
		JSONObject reread = new JSONObject(fast(id, 35));
		assertEquals("Orders", reread.getString("title"));
		assertEquals("#e8d8b0", reread.getJSONObject("css").getJSONObject("sumHeader").getString("backgroundColor"));
	}

	@Test
	public void countsAndPagesTheGridWithSubtotalsAndTotal() throws Exception {
		String id = open();
		fast(id, 0);
		// 15 rows: 8 orders, two subtotal rows for each of the 3 areas, and the total.
		assertEquals(15, new JSONObject(fast(id, 1)).getInt("reportRowCount"));
		String page = page(id);
		assertEquals(java.util.Arrays.asList(DEMO_PAGE), rows(page));
		JSONObject json = new JSONObject(page);
		assertEquals("[[{\"a\":0,\"cellWidth\":\"99.0\",\"v\":\"AREA\"}]]", json.getJSONArray("cornerData").toString());
		assertEquals("City", json.getJSONObject("dispValues").getString("CITY"));
		// rows 4 and 5 are subtotals (state -1), the last the total (-2)
		assertEquals(-1, json.getJSONArray("data").getJSONArray(3).getJSONObject(0).getInt("s"));
		assertEquals(-2, json.getJSONArray("data").getJSONArray(14).getJSONObject(0).getInt("s"));
		// a page from row 5 on, 3 rows long
		assertEquals(java.util.Arrays.asList(DEMO_PAGE).subList(5, 8), rows(fast(id, 3, "begin", "5", "length", "3")));
	}

	@Test
	public void foldsAndUnfoldsAGroupAndClearsTheCache() throws Exception {
		String id = open();
		fast(id, 0);
		// Action 5 folds the level-0 group at row 0, East: its three orders go, so the grid drops
		// from 15 rows to 12.
		assertEquals("{\"statu\":200}", fast(id, 5, "level", "0", "rowno", "0"));
		assertEquals(12, new JSONObject(fast(id, 1)).getInt("reportRowCount"));
		List<String> folded = rows(page(id));
		assertEquals("[East | 3, East | 1020.50, North | Beijing Tea 80.00]", folded.subList(0, 3).toString());
		// Action 4 unfolds the same group, bringing back the full grid.
		assertEquals("{\"statu\":200}", fast(id, 4, "level", "0", "rowno", "0"));
		assertEquals(java.util.Arrays.asList(DEMO_PAGE), rows(page(id)));

		assertFalse(cacheFiles(id).isEmpty());
		// Action 6 clears the cache, removing every file of this id.
		assertEquals("{\"data\":\"\",\"error\":false}", fast(id, 6));
		assertTrue(cacheFiles(id).toString(), cacheFiles(id).isEmpty());
	}

	@Test
	public void exportsToTheResponseAndToAServerFolder() throws Exception {
		String id = open();
		fast(id, 0);
		// Action 7 streams the export as the response body; xlsx and docx are both ZIP files,
		// which begin with PK.
		assertTrue(fast(id, 7, "format", "excel", "resID", "demoFast").startsWith("PK"));
		assertTrue(fast(id, 7, "format", "word", "resID", "demoFast").startsWith("PK"));
		File file = new File(WEB, "mis2/vrsr/showCache/export/demoFast.docx");
		file.delete();
		// Action 8 writes the export under remoteExportDir in the web app, named after resID, and
		// answers JSON.
		JSONObject result = new JSONObject(fast(id, 8, "format", "word", "resID", "demoFast", "remoteExportDir",
				"/mis2/vrsr/showCache/export"));
		assertEquals("success", result.getString("result"));
		try (XWPFDocument doc = new XWPFDocument(Files.newInputStream(file.toPath()))) {
			// the titles of the fields, as the page shows them
			assertEquals("Area City Product Amount", doc.getTables().get(0).getRow(1).getTableCells().stream()
					.map(c -> c.getText()).collect(java.util.stream.Collectors.joining(" ")));
		}
		file.delete();
	}

	@Test
	public void printsThroughTheEngineCacheAndDrawsTheChart() throws Exception {
		String id = open();
		fast(id, 0);
		// Action 9 prepares printing through the report engine and answers its cache id.
		JSONObject print = new JSONObject(fast(id, 9, "resID", "demoFast"));
		assertEquals("success", print.getString("result"));
		assertTrue(print.getString("cacheId").length() > 0);

		File png = new File(CACHE, "demoFast_tempGraph.png");
		png.delete();
		// Action 10 draws the chart into CACHE as resID_tempGraph.png.
		JSONObject chart = new JSONObject(fast(id, 10, "resID", "demoFast"));
		assertEquals(200, chart.getInt("state"));
		assertFalse(chart.getBoolean("isFlashGraph"));
		// the bar of South, the last area, reaches the right of the plot: no empty category follows
		BufferedImage image = ImageIO.read(png);
		// Reads the green channel of the pixel at 9/10 of the width and 4/5 of the height; the
		// test expects the bar there, with green below 150.
		assertTrue((image.getRGB(image.getWidth() * 9 / 10, image.getHeight() * 4 / 5) >> 8 & 0xff) < 150);
	}

	@Test
	public void readsTheFieldsGroupsConfigAndStyleNames() throws Exception {
		String id = open();
		// Action 11 answers the fields of the data set; the fourth, AMOUNT, is a select field with
		// dataType 7.
		JSONObject fields = new JSONObject(fast(id, 11));
		// the columns of the data set gezdemo.orders, titled as the report titles them
		assertEquals("{\"use\":\"select\",\"dataType\":\"7\",\"name\":\"AMOUNT\",\"title\":\"Amount\"}",
				fields.getJSONArray("fields").getJSONObject(3).toString());
		// Action 32 answers the group fields, 12 the definition XML and 22 the style name.
		assertEquals("[\"AREA\"]", fast(id, 32));
		assertTrue(fast(id, 12).contains("<field name=\"AMOUNT\" title=\"Amount\" dataType=\"7\" statExp=\"sum\" />"));
		assertEquals("style_default", fast(id, 22));
	}

	@Test
	public void fieldGroupAndSortSavesChangeTheNextReadAndPage() throws Exception {
		String id = open();
		fast(id, 0);
		// Action 13 saves the select and group fields and answers 1; afterwards the page loses the
		// product column.
		assertEquals("1", fast(id, 13, "data", "{\"selectFields\":[\"CITY\",\"AMOUNT\"],\"groupFields\":[\"AREA\"]}"));
		assertEquals("[\"CITY\",\"AMOUNT\"]", new JSONObject(fast(id, 11)).getJSONArray("selectFields").toString());
		assertEquals("[\"CITY\",\"AMOUNT\"]", new JSONObject(fast(id, 35)).getJSONArray("selectFields").toString());
		assertEquals("East | Shanghai 120.50", rows(page(id, "refresh", "no")).get(0));

		// Action 30 reads one field's detail and 31 saves it; making CITY a group adds it as the
		// second group level.
		assertEquals("{\"statExp\":\"count\",\"name\":\"CITY\",\"group\":false,\"order\":\"\"}", fast(id, 30, "fieldName", "CITY"));
		assertEquals("1", fast(id, 31, "fieldName", "CITY", "data", "{\"group\":true,\"statExp\":\"\"}"));
		assertEquals("[\"AREA\",\"CITY\"]", fast(id, 32));
		fast(id, 35);
		List<String> byCity = rows(page(id, "refresh", "no"));
		// With CITY grouped inside AREA, East's cities come Hangzhou then Shanghai, each followed
		// by its subtotal.
		assertEquals("[East Hangzhou | 300.00, East Hangzhou 合计 | 300.00, East Shanghai | 120.50]",
				byCity.subList(0, 3).toString());

		// Action 14 reads sort orders and 15 saves them; the descending AREA order then puts South
		// first.
		assertEquals("升序", new JSONObject(fast(id, 14)).getJSONArray("groupFields").getJSONObject(0).getString("data"));
		assertEquals("1", fast(id, 15, "data", "{\"groupFields\":[{\"name\":\"AREA\",\"data\":\"降序\"},"
				+ "{\"name\":\"CITY\",\"data\":\"升序\"}],\"selectFields\":[{\"name\":\"AMOUNT\",\"data\":\"降序\"}]}"));
		fast(id, 35);
		JSONObject sorts = new JSONObject(fast(id, 14));
		assertEquals("降序", sorts.getJSONArray("groupFields").getJSONObject(0).getString("data"));
		assertEquals("降序", sorts.getJSONArray("selectFields").getJSONObject(0).getString("data"));
		assertTrue(rows(page(id, "refresh", "no")).get(0).startsWith("South Guangzhou"));
	}

	@Test
	public void filterColumnHidingAndDataSetSavesChangeTheNextReadAndPage() throws Exception {
		String id = open();
		fast(id, 0);
		// Action 21 saves a filter keeping Tea and Silk; action 20 reads it back, PRODUCT's entry
		// second.
		assertEquals("1", fast(id, 21, "data", "[{\"name\":\"PRODUCT\",\"data\":\"Tea,Silk\"}]"));
		assertEquals("Tea,Silk", new JSONArray(fast(id, 20)).getJSONObject(1).getString("data"));
		fast(id, 35);
		List<String> filtered = rows(page(id, "refresh", "no"));
		assertEquals("East | Shanghai Tea 120.50", filtered.get(0));
		// The two porcelain orders, 600.00 and 450.25, drop out: 8 − 2 = 6 orders and 2006.50 −
		// 1050.25 = 956.25.
		assertEquals("Area 总计 | 6 956.25", filtered.get(filtered.size() - 1));

		// Action 25 hides a column and 24 shows it again; each answers the hidden list, also
		// returned by action 35 and in the page.
		assertEquals("[\"PRODUCT\"]", fast(id, 25, "fieldName", "PRODUCT"));
		assertEquals("[\"PRODUCT\"]", new JSONObject(fast(id, 35)).getJSONArray("hiddenFields").toString());
		assertEquals("[\"PRODUCT\"]", new JSONObject(page(id)).getJSONArray("hiddenFields").toString());
		assertEquals("[]", fast(id, 24, "fieldName", "PRODUCT"));

		// Action 23 replaces the data set with one that keeps amounts over 200.
		assertEquals("1", fast(id, 23, "data", "<dataset name=\"orders\" datasource=\"gezdemo\" type=\"complex_sql\">"
				+ "<sql>select * from demo_orders where AMOUNT &gt; 200</sql></dataset>"));
		// the new data set, still filtered to tea and silk
		List<String> big = rows(page(id, "refresh", "no"));
		// Of the tea and silk orders, Hangzhou 300.00 and Guangzhou 210.00 are over 200: two
		// orders, 510.00.
		assertEquals("[East | Hangzhou Silk 300.00, East 合计 | 1, East 合计 | 300.00, South | Guangzhou Silk 210.00, "
				+ "South 合计 | 1, South 合计 | 210.00, Area 总计 | 2 510.00]", big.toString());
	}

	@Test
	public void basicPrintAndFieldDetailSavesChangeTheNextReadAndPage() throws Exception {
		String id = open();
		fast(id, 0);
		// Action 16 reads the basic settings and 17 saves them; the page size starts at 20.
		assertEquals(20, new JSONObject(fast(id, 16)).getInt("pagingRows"));
		assertEquals("1", fast(id, 17, "data", "{\"pagingRows\":30,\"noPageSeparator\":true}"));
		JSONObject basic = new JSONObject(fast(id, 16));
		assertEquals(30, basic.getInt("pagingRows"));
		assertTrue(basic.getBoolean("noPageSeparator"));

		// Action 18 reads the print settings and 19 saves them.
		assertEquals("0", new JSONObject(fast(id, 18)).getString("orientation"));
		assertEquals("1", fast(id, 19, "data", "{\"orientation\":\"1\"}", "resID", "demoFast"));
		assertEquals("1", new JSONObject(fast(id, 18)).getString("orientation"));

		// Action 28 reads a field's detail and 29 saves it; with max, each area's amount subtotal
		// is its largest order.
		assertEquals("sum", new JSONObject(fast(id, 28, "fieldName", "AMOUNT")).getString("statExp"));
		assertEquals("1", fast(id, 29, "fieldName", "AMOUNT", "data", "{\"statExp\":\"max\"}"));
		assertEquals("max", new JSONObject(fast(id, 28, "fieldName", "AMOUNT")).getString("statExp"));
		fast(id, 35);
		List<String> maxima = rows(page(id, "refresh", "no"));
		assertEquals("East 合计 | 600.00", maxima.get(4));
		assertEquals("South 合计 | 210.00", maxima.get(13));
		// the average of a group of three is that of its three rows, not of the last row and the rest
		assertEquals("1", fast(id, 29, "fieldName", "AMOUNT", "data", "{\"statExp\":\"avg\"}"));
		fast(id, 35);
		// East's average is (120.50 + 300.00 + 600.00) / 3 = 340.1666666666667.
		assertEquals("East 合计 | 340.1666666666667", rows(page(id, "refresh", "no")).get(4));
	}

	@Test
	public void readsAndSavesTheCommonQueryAndTheQueryCondition() throws Exception {
		String id = open();
		fast(id, 0);
		// without a saved query, the data set's default: a filter per column
		JSONObject query = new JSONObject(fast(id, 26));
		JSONArray filters = query.getJSONArray("groups").getJSONObject(0).getJSONArray("filters");
		assertEquals("orders", query.getJSONArray("groups").getJSONObject(0).getString("name"));
		assertEquals("[AREA, CITY, PRODUCT, AMOUNT]", names(filters));

		String east = "{\"groups\":[],\"macros\":[],\"args\":\"\",\"sql\":[{\"value\":\"demo_orders.AREA = 'East'\"}]}";
		// Action 34 saves the query given as the query member of a JSON object.
		assertEquals("{\"result\":\"success\"}", fast(id, 34, "query", "{\"query\":" + east + "}"));
		// the table prefix is dropped from the saved condition
		assertEquals("AREA = 'East'", new JSONObject(fast(id, 26)).getJSONArray("sql").getJSONObject(0).getString("value"));
		// The saved condition limits the next page to East's three orders, 1020.50.
		List<String> rows = rows(page(id, "refresh", "no"));
		assertEquals("Area 总计 | 3 1020.50", rows.get(rows.size() - 1));

		String south = east.replace("demo_orders.AREA = 'East'", "AREA = 'South'");
		assertEquals("{\"result\":\"success\"}",
				fast(id, 27, "jsonStr", java.util.Base64.getEncoder().encodeToString(south.getBytes("UTF-8"))));
		rows = rows(page(id, "refresh", "no"));
		assertEquals("[South | Guangzhou Silk 210.00, South | Shenzhen Tea 95.75, South 合计 | 2, South 合计 | 305.75, "
				+ "Area 总计 | 2 305.75]", rows.toString());

		// the filters of a query: an "or" before an empty filter, then amounts outside 100..400
		String filter = "{\"col\":0,\"row\":0,\"condition\":\"1\",\"editor\":\"\",\"editorConfig\":\"\","
				+ "\"editorConfigArg\":\"\",\"leftBrace\":0,\"rightBrace\":0,\"title\":\"\",";
		String north = "{\"groups\":[{\"name\":\"orders\",\"filters\":[" + filter
				+ "\"name\":\"AREA\",\"compare\":1,\"dataType\":11,\"editorArg\":\"North\",\"logic\":1}," + filter
				+ "\"name\":\"CITY\",\"compare\":1,\"dataType\":11,\"editorArg\":\"\",\"logic\":1}]}]}";
		fast(id, 27, "jsonStr", java.util.Base64.getEncoder().encodeToString(north.getBytes("UTF-8")));
		rows = rows(page(id, "refresh", "no"));
		// The empty CITY filter drops out, leaving North: 3 orders, 680.25.
		assertEquals("Area 总计 | 3 680.25", rows.get(rows.size() - 1));
		String outside = "{\"groups\":[{\"name\":\"orders\",\"filters\":[" + filter
				+ "\"name\":\"AMOUNT\",\"compare\":13,\"dataType\":7,\"editorArg\":\"100-_-400\",\"logic\":0}]}]}";
		fast(id, 27, "jsonStr", java.util.Base64.getEncoder().encodeToString(outside.getBytes("UTF-8")));
		rows = rows(page(id, "refresh", "no"));
		// Outside 100 to 400 lie 600.00, 450.25, 80.00 and 95.75: four orders totalling 1226.00.
		assertEquals("Area 总计 | 4 1226.00", rows.get(rows.size() - 1));
	}

	private static String names(JSONArray items) throws Exception {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < items.length(); i++) {
			names.add(items.getJSONObject(i).getString("name"));
		}
		return names.toString();
	}

	@Test
	public void answersUnknownAndMissingActionsAndUnknownReports() throws Exception {
		String id = open();
		// Action 2 is not a known action, and the answer is a JSON error.
		assertEquals("{\"data\":\"无效的动作标识\",\"error\":true}", fast(id, 2));
		// A request with no action at all ends in HTTP 500.
		assertEquals(500, ((HttpURLConnection) new URL(WebAppFixture.start() + "/showFastReportServlet?reportDefineId=" + id)
				.openConnection()).getResponseCode());
		// a report that is not registered, and a save without its data
		assertTrue(fast("report_define_0", 1).startsWith("{\"state\":500,\"message\":\"java.lang.NullPointerException"));
		// Action 17 with no data answers state 500 with the JSON exception.
		assertEquals("{\"state\":500,\"message\":\"org.json.JSONException:no data given\"}", fast(id, 17));
	}

	@Test
	public void opensByResourceIdWithoutARegisteredDefinition() throws Exception {
		WebAppFixture.start();
		// the definition is read from the report folder as <resID>.xml, registered and computed anew
		assertEquals("Orders", new JSONObject(WebAppFixture.request("/showFastReportServlet?action=0&resID=demoFast", null))
				.getString("title"));
		String page = WebAppFixture.request("/showFastReportServlet?action=3&resID=demoFast&begin=0&length=40&refresh=no", null);
		assertEquals(java.util.Arrays.asList(DEMO_PAGE), rows(page));
	}

	@Test
	public void acceptsTheIdInBase64AndSortsFromTheGridHeader() throws Exception {
		String id = open();
		// The servlet also takes the registered id Base64-encoded.
		String base64 = java.util.Base64.getEncoder().encodeToString(id.getBytes("UTF-8"));
		fast(base64, 0);
		assertEquals(15, new JSONObject(fast(base64, 1)).getInt("reportRowCount"));
		// a click on a column header sorts inside the groups and refills the cache
		String setJson = "{\"colName\":\"" + java.util.Base64.getEncoder().encodeToString("AMOUNT".getBytes("UTF-8"))
				+ "\",\"sort\":\"desc\",\"inVisible\":\"false\",\"clearHid\":\"false\",\"filterData\":[]}";
		// setJson names the column in Base64 with the sort direction; within each area the amounts
		// come in descending order.
		List<String> sorted = rows(page(id, "refresh", "no", "setJson", setJson));
		assertEquals("[East | Shanghai Porcelain 600.00, East | Hangzhou Silk 300.00, East | Shanghai Tea 120.50]",
				sorted.subList(0, 3).toString());
		// Index 5 is North's first row, after East's three orders and two subtotal rows.
		assertEquals("North | Tianjin Porcelain 450.25", sorted.get(5));
	}

	@Test
	public void savesTheDefinitionAsANewResourceAndOverItForASignedInUser() throws Exception {
		String id = open();
		File saved = new File(WEB, "mis2/vrsr/showCache/saved/copy.xml");
		saved.delete();
		// Action 33 with operation save_as writes fileName.fileExtName into filePath and adds a
		// resource; without a signed-in user it fails and writes nothing.
		String[] saveAs = { "operation", "save_as", "filePath", "/mis2/vrsr/showCache/saved", "fileName", "copy",
				"fileExtName", "xml", "resName", "copy", "resDirId", "0" };
		assertEquals("fail", new JSONObject(fast(id, 33, saveAs)).getString("status"));
		assertFalse(saved.exists());

		String session = ";jsessionid=" + signIn("tester");
		// With a signed-in session the same save succeeds.
		assertEquals("success", new JSONObject(fast(session, id, 33, saveAs)).getString("status"));
		assertTrue(new String(Files.readAllBytes(saved.toPath()), "UTF-8").contains("demo_orders"));
		String resId;
		try (Connection db = WebAppFixture.db(); Statement st = db.createStatement();
				ResultSet rs = st.executeQuery("select res_id, res_type, res_creator from t_res where res_name='copy'"
						+ " and res_server_path='/mis2/vrsr/showCache/saved/copy.xml'")) {
			assertTrue(rs.next());
			// The new resource has type 12 and the signed-in user as its creator.
			assertEquals("12 tester", rs.getInt(2) + " " + rs.getString(3));
			resId = rs.getString(1);
		}

		// saving over: the resource's modifier is stored; an unknown resource must be saved as a new one
		saved.delete();
		// Saving over takes the resource id and server path Base64-encoded.
		String path = b64("/mis2/vrsr/showCache/saved/copy.xml");
		assertEquals("success", new JSONObject(fast(session, id, 33, "resID", b64(resId), "serverPath", path))
				.getString("status"));
		assertTrue(saved.exists());
		saved.delete();
		// A resource id that is not known, such as -5, fails with a conflict message and writes no
		// file.
		JSONObject conflict = new JSONObject(fast(session, id, 33, "resID", b64("-5"), "serverPath", path));
		assertEquals("fail 该资源修改冲突，需要另存为新资源。", conflict.getString("status") + " " + conflict.getString("message"));
		assertFalse(saved.exists());
	}

	private static String b64(String text) throws Exception {
		return java.util.Base64.getEncoder().encodeToString(text.getBytes("UTF-8"));
	}

	/** Signs a new session in through the sign-in stand-in; answers its session id. */
	private static String signIn(String userId) throws Exception {
		// The session id is the cookie value from the first '=' to the first ';': "JSESSIONID=abc;
		// Path=/" gives abc.
		HttpURLConnection conn = (HttpURLConnection) new URL(WebAppFixture.start() + "/signIn?userId=" + userId)
				.openConnection();
		assertEquals(200, conn.getResponseCode());
		String cookie = conn.getHeaderField("Set-Cookie");
		return cookie.substring(cookie.indexOf('=') + 1, cookie.indexOf(';'));
	}

	@AfterClass
	public static void removeCacheFiles() {
		// Deletes the cache files of the ids open registered, which start with report_define_, and
		// those of the demoFast resource.
		File[] files = CACHE.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			if (files[i].getName().startsWith("report_define_") || files[i].getName().startsWith("demoFast")) {
				files[i].delete();
			}
		}
	}

	@Test
	public void listsTheValuesOfAFieldForTheFilterDialog() throws Exception {
		String id = open();
		// The filter dialog page answers PRODUCT's values as XML data elements; all three products
		// must appear.
		String xml = WebAppFixture.request("/fastFieldFilter.jsp?fieldName=PRODUCT&reportDefineId=" + id, null);
		assertTrue(xml, xml.contains(">Tea</data>") && xml.contains(">Silk</data>") && xml.contains(">Porcelain</data>"));
	}
}
