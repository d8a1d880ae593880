/*
 * Exercises the export servlet on report groups, big groups, fast reports and pivot reports,
 * posting forms through ExportHttp and reading back the files it returns or saves. The class setup
 * starts the fixture and registers one temp save folder under the parent FID for four save names,
 * so that remote=yes exports of those names land in saveHome and can be read there. The class
 * teardown deletes the fast and pivot cache files written since the class was loaded. Group
 * exports first need viewGroup, which views the group page and caches its sheets again, so that
 * the export form carries current cache ids.
 */
package com.ixrotor.export;

import static com.ixrotor.export.ExportHttp.GBK;
import static com.ixrotor.export.ExportHttp.b64;
import static com.ixrotor.export.ExportHttp.export;
import static com.ixrotor.export.ExportHttp.lines;
import static com.ixrotor.export.ExportHttp.sheetNames;
import static com.ixrotor.export.ExportHttp.sheetRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ixrotor.WebAppFixture;
import com.ixrotor.export.ExportHttp.Reply;
import com.ixrotor.show.domain.ReportConfigManager;
import com.ixrotor.view.tags.ViewGroupTagTest;
import com.runqian.report4.view.ParamsPool;
import com.runqian.report4.view.ReportServlet;

/** ExportServlet on the other object types: a report group, a big group, a fast and a pivot report. */
public class ExportObjectsTest {

	/**
	 * Parent id sent as sys_Fid on remote exports; the t_res rows added in start sit under it.
	 */
	static final int FID = 7710;
	static File saveHome;
	/**
	 * Class-load time; dropFastCaches deletes only cache files modified at or after it, so older
	 * cache files stay.
	 */
	static long started = System.currentTimeMillis();

	@BeforeClass
	public static void start() throws Exception {
		WebAppFixture.start();
		saveHome = ExportHttp.tempDir("objects");
		// Each name gets its own t_res row (ids 7711 to 7714), but all four point at the same temp
		// folder, so every remote export in this class lands in saveHome.
		ExportHttp.saveHome(7711, FID, "demoGroup", saveHome);
		ExportHttp.saveHome(7712, FID, "demoFast", saveHome);
		ExportHttp.saveHome(7713, FID, "demoPivot", saveHome);
		ExportHttp.saveHome(7714, FID, "missingFast", saveHome);
	}

	@AfterClass
	public static void dropTheCaches() {
		ExportHttp.dropFastCaches(started);
	}

	/** The group page with region=North, its sheets cached again for the export (action 21). */
	static String viewGroup() throws Exception {
		// The group page's object lists the group's reports; only the first two are used, and they
		// become the Orders and Plan sheets.
		JSONArray reports = ViewGroupTagTest.groupObject(WebAppFixture.request("/viewGroup.jsp?params=region%3DNorth", null))
				.getJSONArray("reports");
		String urls = reports.getJSONObject(0).getString("url") + "," + reports.getJSONObject(1).getString("url");
		// Action 21 takes the comma-joined report names and URLs of both items (Base64) and their
		// cache ids, and answers JSON whose cacheIds field goes into the export form.
		String body = WebAppFixture.request("/reportmis/viewReportServlet", "action=21&reportName="
				+ b64(reports.getJSONObject(0).getString("reportName") + "," + reports.getJSONObject(1).getString("reportName"))
				+ "&cacheId=" + reports.getJSONObject(0).getString("cacheId") + "," + reports.getJSONObject(1).getString("cacheId")
				+ "&url=" + b64(urls));
		// reportNames carries the items' URLs rather than their report names, Base64-encoded like
		// serverPath.
		return "object=group&reportType=2&serverPath=" + b64("demoGroup.rpg") + "&reportNames=" + b64(urls)
				+ "&cacheIds=" + new JSONObject(body.trim()).getString("cacheIds");
	}

	@Test
	public void aGroupIsExportedOneSheetPerItemNamedAfterItsTitle() throws Exception {
		String group = viewGroup();
		Reply r = export(group + "&format=excel&saveAsName=" + b64("demoGroup"));
		assertEquals("demoGroup.xlsx", r.fileName);
		// Each item becomes a sheet named after its title; the amounts show as plain numbers here,
		// so 80.00 reads as 80.
		assertEquals(Arrays.asList("Orders", "Plan"), sheetNames(r.body));
		assertEquals("City|Amount\nBeijing|80\nTianjin|450.25\nBeijing|150", sheetRows(r.body, 0));
		// The two Gap rows have an empty second cell.
		assertEquals("Target|1000\nGap|\nGap x 2|", sheetRows(r.body, 1));

		// With remote=yes the reply is JSON holding the saved path; because demoGroup is
		// registered under FID, that path is saveHome/demoGroup.txt.
		JSONObject json = new JSONObject(export(group + "&format=text&remote=yes&sys_Fid=" + FID + "&saveAsName=" + b64("demoGroup")).text(GBK));
		String text = new String(Files.readAllBytes(Paths.get(json.getString("path"))), GBK);
		assertEquals(new File(saveHome, "demoGroup.txt").getPath(), json.getString("path"));
		assertTrue(text, text.contains("Tianjin\t450.25") && text.contains("Target\t1000"));
	}

	@Test
	public void aBigGroupIsExportedOnOneSheetOrOneSheetPerItem() throws Exception {
		// the group page keeps the group in the engine's temp folder and its params in the pool
		Files.copy(Paths.get("src/main/webapp/reportFiles/demoGroup.rpg"), Paths.get(ReportServlet.tempDir, "bigGroup.rpg"),
				StandardCopyOption.REPLACE_EXISTING);
		// The pool entry named by reportParamsId supplies region=South, so only the South orders,
		// Guangzhou and Shenzhen, appear.
		Hashtable<String, Object> params = new Hashtable<String, Object>();
		params.put("region", "South");
		ParamsPool.put("bigGroupParams", params);
		String big = "object=big&reportType=4&groupFileName=bigGroup.rpg&reportParamsId=bigGroupParams&format=excel"
				+ "&reportName=" + b64("demoGroup") + "&exportExcelOneSheet=";
		// With exportExcelOneSheet=yes both items are stacked on one sheet, the Orders rows first
		// and the Plan rows after them.
		Reply one = export(big + "yes");
		assertEquals("demoGroup.xlsx", one.fileName);
		assertEquals(1, sheetNames(one.body).size());
		assertEquals("City|Amount\nGuangzhou|210\nShenzhen|95.75\nTarget|1000\nGap|\nGap x 2|", sheetRows(one.body, 0));
		// With no, each item gets its own sheet, and the second holds the same Plan rows as in the
		// group export.
		Reply each = export(big + "no");
		assertEquals(2, sheetNames(each.body).size());
		assertEquals("Target|1000\nGap|\nGap x 2|", sheetRows(each.body, 1));
	}

	static final String FAST = "object=fast&reportType=1&resID=demoFast&refresh=no";
	/**
	 * Each area shows its name on its first row only, then a subtotal row with the row count in
	 * the City column and a row with the amount sum: East 120.50 + 300.00 + 600.00 = 1020.50,
	 * North 680.25, South 305.75. The last row counts all 8 orders and sums 2006.50, for 15 lines
	 * in all.
	 */
	static final String FAST_ROWS = "East|Shanghai|Tea|120.50\n|Hangzhou|Silk|300.00\n|Shanghai|Porcelain|600.00\n"
			+ "East 合计|3||\n|||1020.50\nNorth|Beijing|Tea|80.00\n|Tianjin|Porcelain|450.25\n|Beijing|Silk|150.00\n"
			+ "North 合计|3||\n|||680.25\nSouth|Guangzhou|Silk|210.00\n|Shenzhen|Tea|95.75\nSouth 合计|2||\n|||305.75\n"
			+ "Area 总计|8||2006.50";

	@Test
	public void aFastReportIsExportedWithItsGroupsAndSubtotals() throws Exception {
		Reply r = export(FAST + "&format=text");
		assertEquals("demoFast.txt", r.fileName);
		// The text export puts the title row Orders before the header and the foot demo after the
		// rows.
		String all = "Orders|||\nArea|City|Product|Amount\n" + FAST_ROWS + "\ndemo";
		assertEquals(all, lines(r.text(GBK), "\t"));
		// read anew from its resource (5) or from its file (2)
		for (String source : new String[] { "reportType=5&resID=7101", "reportType=2&serverPath=/mis2/reportcenter/res/fastReport/demoFast.xml" }) {
			// Both sources take cacheFileDir in place of refresh=no and must give the same text as
			// the resource demoFast.
			assertEquals(source, all, lines(export("object=fast&format=text&cacheFileDir=/mis2/vrsr/showCache/fast&" + source).text(GBK), "\t"));
		}

		JSONObject json = new JSONObject(export(FAST + "&format=excel&remote=yes&sys_Fid=" + FID).text(GBK));
		assertEquals(new File(saveHome, "demoFast.xlsx").getPath(), json.getString("path"));
		assertTrue(sheetRows(Files.readAllBytes(Paths.get(json.getString("path"))), 0).contains("North|Beijing|Tea|80.00\n|Tianjin|Porcelain|450.25"));
	}

	@Test
	public void aFastReportIsPagedByPerPageCount() throws Exception {
		// The 15 data lines are paged as 6, 6 and 3; splitting on the title line yields an empty
		// leading piece plus one piece per page, so length minus 1 is 3.
		String csv = lines(export(FAST + "&format=csv&perPageCount=6").text(GBK), ",");
		// 15 rows in pages of 6: each page repeats the title, the header and the foot
		assertEquals(3, csv.split("Orders\\|\\|\\|\n").length - 1);
		// The sixth data line ends page one, followed by the foot padded to four cells; page two
		// opens with the title and header and repeats North on its first row, where the unpaged
		// text leaves that cell blank.
		assertTrue(csv, csv.contains("North|Beijing|Tea|80.00\ndemo|||\nOrders|||\nArea|City|Product|Amount\nNorth|Tianjin"));
	}

	@Test
	public void aPivotReportIsExportedAsItsCrossTable() throws Exception {
		// The pivot definition is cached from its XML and its id is sent as reportDefineId; action
		// 0 on the pivot servlet must run before the export so that the pivot exists in
		// cacheFileDir.
		String id = ReportConfigManager.getInstance().cacheReportConfig(new String(Files.readAllBytes(
				Paths.get("src/main/webapp/mis2/reportcenter/res/pivot/demoPivot.xml")), "UTF-8"));
		String pivot = "&resID=demoPivot&reportDefineId=" + id + "&cacheFileDir=/mis2/vrsr/showCache/pivot";
		WebAppFixture.request("/showPivotReportServlet", "action=0" + pivot);
		String text = lines(export("object=pivot&reportType=1&format=text" + pivot).text(GBK), "\t");
		// Products are the columns in name order, followed by the total; the second column is
		// empty, and sums over 999 carry a thousands separator, e.g. 600.00 + 300.00 + 120.50 =
		// 1,020.50.
		assertTrue(text, text.contains("|Porcelain|Silk|Tea|总计\nEast||600.00|300.00|120.50|1,020.50\n"
				+ "North||450.25|150.00|80.00|680.25\nSouth|||210.00|95.75|305.75\n总计||1,050.25|660.00|296.25|2,006.50"));
		// in CSV a value holding a comma is quoted
		String csv = export("object=pivot&reportType=1&format=csv" + pivot).text(GBK);
		assertTrue(csv, csv.contains("\r\nEast,,600.00,300.00,120.50,\"1,020.50\"\r\n"));

		JSONObject json = new JSONObject(export("object=pivot&reportType=1&format=excel&remote=yes&sys_Fid=" + FID + pivot).text(GBK));
		assertEquals(new File(saveHome, "demoPivot.xlsx").getPath(), json.getString("path"));
		String rows = sheetRows(Files.readAllBytes(Paths.get(json.getString("path"))), 0);
		assertTrue(rows, rows.contains("North||450.25|150.00|80.00|680.25"));
	}

	@Test
	public void aFastReportThatCannotBeReadEndsTheExportWithAWarning() throws Exception {
		// The resource id noSuchReport names no fast report, so the remote export answers result
		// warning rather than success.
		JSONObject json = new JSONObject(export("object=fast&reportType=1&resID=noSuchReport&format=text&remote=yes&sys_Fid="
				+ FID + "&saveAsName=" + b64("missingFast")).text(GBK));
		assertEquals("warning", json.getString("result"));
	}
}
