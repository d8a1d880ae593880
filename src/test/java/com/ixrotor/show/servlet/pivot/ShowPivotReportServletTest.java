/*
 * Drives the pivot report servlet end to end through WebAppFixture, reading its answers back as
 * JSON, files under the web root, workbooks, images and the engine's report cache. The class setup
 * starts the web app and registers the demo pivot definition once. Most tests then post
 * action-coded forms carrying that shared definition id, the resource id and a fixed cache folder.
 * They first call open so that later actions work on a report rebuilt by action 0. Tests share the
 * static id and the on-disk cache folder, so what one test writes there is visible to the next.
 */
package com.ixrotor.show.servlet.pivot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.imageio.ImageIO;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.jdom.Element;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ixrotor.WebAppFixture;
import com.ixrotor.common.schema.SchemaPool;
import com.ixrotor.common.util.Base64Util;
import com.ixrotor.show.config.ShowConfig;
import com.ixrotor.show.domain.ReportConfigManager;
import com.runqian.report4.cache.CacheManager;

/**
 * The jobs of the pivot servlet on the demo pivot report (area and city down, product across, the
 * sum of the amounts of demo_orders), as its page drives them.
 */
public class ShowPivotReportServletTest {

	/**
	 * WEB is the web root on disk; CACHE is a web path both sent as cacheFileDir and joined to WEB
	 * to find the files the servlet writes.
	 */
	static final String WEB = "src/main/webapp";
	static final String CACHE = "/mis2/vrsr/showCache/pivot";

	/**
	 * Set once in openThePage and reused by every test that goes through the short pivot(form)
	 * overload.
	 */
	private static String defineId;

	@BeforeClass
	public static void openThePage() throws Exception {
		// The app must be running before any request; the id registered here serves all later
		// tests.
		WebAppFixture.start();
		defineId = register("demoPivot");
	}

	/** What the view tag does for a pivot page: registers its definition and hands the page the id. */
	public static String register(String resID) throws Exception {
		// Answers the id that cacheReportConfig gives the definition text; requests name the
		// report by this id as reportDefineId.
		return ReportConfigManager.getInstance().cacheReportConfig(definition(resID));
	}

	public static String definition(String resID) throws Exception {
		// Reads the definition as UTF-8 from the webapp's res/pivot folder, so a resID without a
		// file there makes readAllBytes throw.
		return new String(Files.readAllBytes(Paths.get(WEB + "/mis2/reportcenter/res/pivot/" + resID + ".xml")), "UTF-8");
	}

	public static String pivot(String resID, String id, String form) throws Exception {
		// The caller's form comes first and resID, reportDefineId and cacheFileDir are appended
		// with "&", so form must not start with "&"; for example "action=1" becomes
		// "action=1&resID=demoPivot&reportDefineId=" followed by the id and the cache folder.
		return WebAppFixture.request("/showPivotReportServlet",
				form + "&resID=" + resID + "&reportDefineId=" + id + "&cacheFileDir=" + CACHE);
	}

	private static String pivot(String form) throws Exception {
		return pivot("demoPivot", defineId, form);
	}

	/** Opens the report afresh (action 0) and asks its size (action 1), as the page does first. */
	private static JSONObject open() throws Exception {
		// Action 0 is sent with clearCache=true before action 1, so the size comes from a report
		// built now rather than state left by an earlier test.
		pivot("action=0&clearCache=true");
		return new JSONObject(pivot("action=1"));
	}

	public static JSONObject window(String resID, String id, int rowBegin, int rowLength, int colBegin, int colLength)
			throws Exception {
		// Action 4 asks for rowLength lines from rowBegin and colLength columns from colBegin; the
		// tests ask 20 by 10, more than the 4 by 4 table, so the whole table comes back.
		return new JSONObject(pivot(resID, id, "action=4&rowBegin=" + rowBegin + "&rowLength=" + rowLength
				+ "&colBegin=" + colBegin + "&colLength=" + colLength));
	}

	/** The key of each cell, cells joined by ",", lines by "|". */
	public static String cells(JSONArray lines, String key) throws Exception {
		// For lines [{v:a},{v:b}] and [{v:c}] the result is "a,b|c"; optString gives "" for a
		// missing key, so an absent value shows as an empty slot such as ",300".
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < lines.length(); i++) {
			JSONArray line = lines.getJSONArray(i);
			sb.append(i > 0 ? "|" : "");
			for (int j = 0; j < line.length(); j++) {
				sb.append(j > 0 ? "," : "").append(line.getJSONObject(j).optString(key));
			}
		}
		return sb.toString();
	}

	@Test
	public void opensTheReportWithItsStyleAndCornerImage() throws Exception {
		// Empties and removes the cache folder, so the corner image read below can only have been
		// written by this action 0; the exists check avoids iterating a null listFiles result.
		File folder = new File(WEB + CACHE);
		for (File f : folder.exists() ? folder.listFiles() : new File[0]) {
			f.delete();
		}
		folder.delete();
		File corner = new File(folder, "demoPivot_null.jpg");
		JSONObject config = new JSONObject(pivot("action=0&clearCache=true"));
		assertEquals("Orders by area", config.getString("title"));
		assertEquals("[\"AREA\",\"CITY\"]", config.getJSONArray("rowDims").toString());
		assertEquals("#dce6f0", config.getJSONObject("css").getJSONObject("corner").getString("backgroundColor"));
		// ImageIO.read returns null when the file is not a readable image, so a missing corner
		// fails here with a NullPointerException rather than an assertion.
		BufferedImage image = ImageIO.read(corner);
		assertEquals(180, image.getWidth());
		assertEquals(24, image.getHeight());
	}

	@Test
	public void givesTheSizeOfTheCrossTable() throws Exception {
		JSONObject size = open();
		// The 4 rows are East, North, South and the grand total; the 4 columns are Porcelain,
		// Silk, Tea and the total, as the window test shows.
		assertEquals("4", size.getString("reportRowCount"));
		assertEquals("4", size.getString("reportColCount"));
	}

	@Test
	public void aReportOverTheCellLimitIsTooLargeAndTheNextOneIsNot() throws Exception {
		File limit = File.createTempFile("showConfig", ".xml");
		try {
			// A maxCellCount of 1 puts the 4 by 4 table over the limit.
			Files.write(limit.toPath(), "<root><config><name>maxCellCount</name><value>1</value></config></root>".getBytes("UTF-8"));
			ShowConfig.init(limit.getPath());
			assertTrue(open().getBoolean("tooLarge"));
		} finally {
			// Restored in finally even when the assertion fails, so later tests never run under
			// the limit of 1.
			ShowConfig.init(WEB + "/mis2/vrsr/config/showConfig.xml");
			limit.delete();
		}
		// under the shipped limit the report opens again
		assertEquals("4", open().getString("reportRowCount"));
	}

	@Test
	public void givesAWindowWithFormatsAndLinks() throws Exception {
		open();
		JSONObject w = window("demoPivot", defineId, 0, 20, 0, 10);
		// Row headers have two levels, area and city; while collapsed, the city slot is empty,
		// hence "East," with nothing after the comma.
		assertEquals("East,|North,|South,|总计,", cells(w.getJSONArray("rowData"), "v"));
		assertEquals("Porcelain,Silk,Tea,总计", cells(w.getJSONArray("colData"), "v"));
		// South has no Porcelain, so its first cell is empty; totals add across
		// (600+300+120.5=1020.5) and down (600+450.25=1050.25).
		assertEquals("600,300,120.5,1020.5|450.25,150,80,680.25|,210,95.75,305.75|1050.25,660,296.25,2006.5",
				cells(w.getJSONArray("data"), "v"));
		// fv formats with two decimals and a thousands comma, so 1020.5 shows as "1,020.50" and
		// that comma mixes with the cell separators in the joined string.
		assertEquals("600.00,300.00,120.50,1,020.50", cells(new JSONArray().put(w.getJSONArray("data").get(0)), "fv"));
		assertTrue(cells(w.getJSONArray("cornerData"), "v").endsWith("/demoPivot_null.jpg"));
		assertEquals("/mis2/orders.jsp?area=North", w.getJSONArray("rowData").getJSONArray(1).getJSONObject(0).getString("h"));
		JSONObject cell = w.getJSONArray("data").getJSONArray(1).getJSONObject(2);
		assertEquals("drill", cell.getString("h"));
		JSONObject params = new JSONObject(Base64Util.Base64Decode(cell.getString("hrefParams")));
		assertEquals("North Tea 80 Amount", params.getString("AREA") + " " + params.getString("PRODUCT") + " "
				+ params.getString("Amount") + " " + params.getString("MEASURES"));
	}

	@Test
	public void expandsAndCollapsesARowMember() throws Exception {
		open();
		// Expanding East replaces its one line with Hangzhou, Shanghai and an East subtotal, so
		// the row count goes from 4 to 6.
		assertEquals("{\"statu\":\"success\"}", pivot("action=5&level=0&clz=rowHeader&dimValue=East"));
		assertEquals("6", new JSONObject(pivot("action=1")).getString("reportRowCount"));
		JSONObject w = window("demoPivot", defineId, 0, 20, 0, 10);
		assertEquals("East,Hangzhou|East,Shanghai|East,East合计|North,|South,|总计,", cells(w.getJSONArray("rowData"), "v"));
		// Hangzhou has only Silk 300 and Shanghai has Porcelain 600 and Tea 120.5; the East
		// subtotal line equals the collapsed East line.
		assertEquals(",300,,300|600,,120.5,720.5|600,300,120.5,1020.5", cells(
				new JSONArray().put(w.getJSONArray("data").get(0)).put(w.getJSONArray("data").get(1)).put(w.getJSONArray("data").get(2)), "v"));
		// Collapse answers statu as the number 200 where expand answered the string success.
		assertEquals("{\"statu\":200}", pivot("action=6&level=0&clz=rowHeader&dimValue=East"));
		assertEquals("4", new JSONObject(pivot("action=1")).getString("reportRowCount"));
	}

	@Test
	public void sizeWindowAndExpandLeaveNoDatabaseConnectionOpen() throws Exception {
		open();
		// The loop repeats size, window, expand and collapse three times; allowing a rise of at
		// most one means the count may not grow with each round.
		int before = WebAppFixture.sessions();
		for (int i = 0; i < 3; i++) {
			pivot("action=1");
			window("demoPivot", defineId, 0, 20, 0, 10);
			pivot("action=5&level=0&clz=rowHeader&dimValue=East");
			pivot("action=6&level=0&clz=rowHeader&dimValue=East");
		}
		assertTrue(WebAppFixture.sessions() - before <= 1);
	}

	@Test
	public void clearsTheCache() throws Exception {
		open();
		// After action 7 answers empty data without error, the report must still open with its 4
		// rows.
		assertEquals("{\"data\":\"\",\"error\":false}", pivot("action=7"));
		assertEquals("4", open().getString("reportRowCount"));
	}

	@Test
	public void exportsToTheResponse() throws Exception {
		open();
		// "PK" is the zip signature that begins an xlsx file, so the body is checked as a workbook
		// without parsing it.
		assertTrue(pivot("action=8&format=excel").startsWith("PK"));
		// pages that divide the 4 rows exactly end with the last row
		assertTrue(pivot("action=8&format=excel&perPageCount=2").startsWith("PK"));
	}

	@Test
	public void opensByResourceIdAndAnswersTheIdForLaterRequests() throws Exception {
		// No reportDefineId is sent, so the id comes from action 0's answer and is used by every
		// later request in this test.
		String id = new JSONObject(WebAppFixture.request("/showPivotReportServlet",
				"action=0&resID=demoPivot&cacheFileDir=" + CACHE)).optString("reportDefineId");
		pivot("demoPivot", id, "action=1");
		// the corner image lands on the config that action 0 answers
		assertTrue(cells(window("demoPivot", id, 0, 20, 0, 10).getJSONArray("cornerData"), "v").endsWith("/demoPivot_null.jpg"));
		assertTrue(pivot("demoPivot", id, "action=8&format=excel").startsWith("PK"));
	}

	@Test
	public void exportsToAServerFolder() throws Exception {
		open();
		File file = new File(WEB + "/mis2/vrsr/showCache/pivotExport/demoPivot.xlsx");
		// Removed first so the workbook read below can only be the one action 9 writes.
		file.delete();
		assertEquals("{\"result\":\"success\",\"remoteExportDir\":\"/mis2/vrsr/showCache/pivotExport\"}",
				pivot("action=9&format=excel&remoteExportDir=/mis2/vrsr/showCache/pivotExport"));
		StringBuilder text = new StringBuilder();
		try (XSSFWorkbook book = new XSSFWorkbook(file)) {
			for (Row row : book.getSheetAt(0)) {
				for (Cell c : row) {
					text.append(c.toString()).append(';');
				}
			}
			assertEquals(1, book.getAllPictures().size());
		}
		// Cells are joined by ";", so East's empty city cell gives ";;" and the amounts appear
		// formatted as in fv.
		assertTrue(text.toString(), text.toString().contains("East;;600.00;300.00;120.50;1,020.50;"));
	}

	@Test
	public void preparesTheAppletPrint() throws Exception {
		open();
		JSONObject print = new JSONObject(pivot("action=10"));
		assertEquals("success", print.getString("result"));
		// Action 10 stores a report in the engine cache under the answered cacheId; its cell (1,1)
		// must hold the title.
		assertEquals("Orders by area", CacheManager.getInstance().getReportCache("demoPivot", print.getString("cacheId"))
				.getReport().getCell(1, (short) 1).getValue());
	}

	@Test
	public void drawsTheChart() throws Exception {
		open();
		JSONObject chart = new JSONObject(pivot("action=11"));
		assertEquals(200, chart.getInt("state"));
		// path is a web path joined to WEB; the image written there must be as wide as the
		// answered width.
		assertEquals(chart.getInt("width"), ImageIO.read(new File(WEB + chart.getString("path"))).getWidth());
	}

	@Test
	public void drillsThroughToADetailReport() throws Exception {
		open();
		// hrefParam is Base64 of "field:value;" pairs; the body answered is a schema id whose
		// attributes carry the drill report's definition id.
		String schemaId = pivot("action=12&hrefParam=" + Base64Util.Base64Encode("Area:East;Product:Tea;MEASURES:AMOUNT;"));
		String drillId = SchemaPool.getSchema(schemaId).getAttributes().get("reportDefineId");
		StringBuilder fields = new StringBuilder();
		for (Object f : ReportConfigManager.getInstance().getReportConfig(drillId).getDoc().getRootElement()
				.getChild("selectFields").getChildren()) {
			fields.append(((Element) f).getAttributeValue("name")).append('=')
					.append(((Element) f).getAttributeValue("dataFilter")).append(';');
		}
		// PRODUCT and AREA are filtered to the drilled values and CITY is left as ALLDATA; 120.50,
		// the East by Tea amount, must appear somewhere in the fields.
		assertTrue(fields.toString(), fields.toString().startsWith("PRODUCT=Tea;AREA=East;CITY=ALLDATA;AMOUNT="));
		assertTrue(fields.toString(), fields.toString().contains("120.50"));
	}

	@Test
	public void listsTheValuesOfADimensionForTheFilterDialog() throws Exception {
		// The filter dialog page is requested directly with no form; with sort=asc South comes
		// last and closes the datas list.
		String xml = WebAppFixture.request("/pivotFieldFilter.jsp?fieldName=AREA&sort=asc&reportDefineId=" + defineId, null);
		assertTrue(xml, xml.contains(">East</data>") && xml.contains(">North</data>") && xml.contains(">South</data></datas>"));
	}

	@Test
	public void answersAnUnknownActionWithTheErrorMessage() throws Exception {
		// Action 2 gets the error JSON with its message instead of a result.
		assertEquals("{\"data\":\"无效的动作标记\",\"error\":true}", pivot("action=2"));
	}
}
