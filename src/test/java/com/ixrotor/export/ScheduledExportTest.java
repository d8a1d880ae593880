/*
 * Runs the export entry points the way a scheduler would, with no HTTP request. ExportUtils.export
 * takes a parameter map and writes one file into a save folder, while FastExporter and
 * PivotExporter take a map built by exporterParams and return a map from format code to written
 * path. The class setup starts the web app fixture, makes temp folders for saved files and for the
 * fast cache, and registers the three reports with the save folder under FID through
 * ExportHttp.saveHome; teardown drops the fast caches made since STARTED. Each test decodes the
 * written bytes with the ExportHttp helpers and checks that known rows of the demo data appear.
 */
package com.ixrotor.export;

import static com.ixrotor.export.ExportHttp.GBK;
import static com.ixrotor.export.ExportHttp.lines;
import static com.ixrotor.export.ExportHttp.mhtPage;
import static com.ixrotor.export.ExportHttp.ratRows;
import static com.ixrotor.export.ExportHttp.sheetRows;
import static com.ixrotor.export.ExportHttp.wordRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ixrotor.WebAppFixture;
import com.ixrotor.export.excute.FastExporter;
import com.ixrotor.export.excute.PivotExporter;
import com.ixrotor.schedule.utils.PathUtils;

/** Exports without a request, as a scheduler runs them: to a folder, from a map of params. */
public class ScheduledExportTest {

	/**
	 * The same id goes into every saveHome registration and into sys_Fid, which links the export
	 * calls to those registrations.
	 */
	static final int FID = 7720;
	/**
	 * Taken when the class loads and handed to dropFastCaches at the end as the point in time for
	 * this run's caches.
	 */
	static final long STARTED = System.currentTimeMillis();
	/**
	 * Every ExportUtils export writes here; file() asserts that each written file's parent is
	 * exactly this folder.
	 */
	static File saveHome;
	/**
	 * Given as cacheFileDir to the fast report export.
	 */
	static File cache;

	@BeforeClass
	public static void start() throws Exception {
		WebAppFixture.start();
		saveHome = ExportHttp.tempDir("scheduled");
		cache = ExportHttp.tempDir("scheduledCache");
		// All three reports share FID and this save folder, each under its own id and name.
		ExportHttp.saveHome(7721, FID, "orders", saveHome);
		ExportHttp.saveHome(7722, FID, "demoFast", saveHome);
		ExportHttp.saveHome(7723, FID, "demoPivot", saveHome);
	}

	@AfterClass
	public static void dropTheCaches() {
		ExportHttp.dropFastCaches(STARTED);
	}

	/**
	 * Parses the JSON answer of ExportUtils.export, requires result success and a file directly in
	 * saveHome, and returns the file decoded as GBK; a failed export fails an assertion before any
	 * file is read.
	 */
	static String file(String json) throws Exception {
		JSONObject result = new JSONObject(json);
		assertEquals("success", result.getString("result"));
		File f = new File(result.getString("path"));
		assertEquals(saveHome, f.getParentFile());
		return new String(Files.readAllBytes(f.toPath()), GBK);
	}

	@Test
	public void exportUtilsWritesEachObjectTypeToTheSaveFolder() throws Exception {
		// One map serves all three report types, so each section removes or overwrites the keys of
		// the one before; keys it leaves alone, such as reportType and sys_Fid, carry over to the
		// fast and pivot exports.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("reportType", "2");
		params.put("format", "text");
		params.put("sys_Fid", String.valueOf(FID));
		params.put("serverPath", "/reportFiles/orders.raq");
		params.put("saveAsName", "orders");
		// the report's params keep their defaults: the area East
		assertEquals("City|Product|Amount\nShanghai|Tea|120.50\nHangzhou|Silk|300.00\nShanghai|Porcelain|600.00",
				lines(file(ExportUtils.export(params, "text", "complex")), "\t"));
		// the amounts' effect gives their Excel format
		params.put("format", "excel");
		// The workbook's first sheet must read back as the same rows as the text export.
		JSONObject orders = new JSONObject(ExportUtils.export(params, "excel", "complex"));
		assertEquals("City|Product|Amount\nShanghai|Tea|120.50\nHangzhou|Silk|300.00\nShanghai|Porcelain|600.00",
				sheetRows(Files.readAllBytes(Paths.get(orders.getString("path"))), 0));

		// Moves to the fast report: the complex report's file keys go, and the report is named by
		// reportId, with its definition folder, cache folder and an empty query.
		params.remove("serverPath");
		params.remove("saveAsName");
		params.put("reportId", "demoFast");
		params.put("fastReportDir", "/mis2/reportcenter/res/fastReport/");
		params.put("cacheFileDir", cache.getPath());
		params.put("query", "{}");
		params.put("format", "csv");
		// lines splits each line on the given separator and joins the cells with '|', so the
		// expected CSV text below has its commas turned into bars to match.
		String fast = lines(file(ExportUtils.export(params, "csv", "fast")), ",");
		assertTrue(fast, fast.contains("North,Beijing,Tea,80.00\nNorth,Tianjin,Porcelain,450.25".replace(",", "|")));
		JSONObject book = new JSONObject(ExportUtils.export(params, "excel", "fast"));
		String sheet = sheetRows(Files.readAllBytes(Paths.get(book.getString("path"))), 0);
		// In the workbook the repeated area North is blank on the group's second row, while the
		// CSV repeats it.
		assertTrue(sheet, sheet.contains("North|Beijing|Tea|80.00\n|Tianjin|Porcelain|450.25"));

		params.remove("saveAsName");
		params.put("reportId", "demoPivot");
		params.put("resID", "demoPivot");
		// The pivot definition folder replaces the fast one; reportId and resID both name the
		// pivot.
		params.put("fastReportDir", "/mis2/reportcenter/res/pivot/");
		// the pivot's corner image goes to this folder of the web app
		params.put("cacheFileDir", "/mis2/vrsr/showCache/pivot/");
		params.put("format", "text");
		String pivot = lines(file(ExportUtils.export(params, "text", "pivot")), "\t");
		// North's pivot row: an empty cell after the header, then the product amounts 450.25,
		// 150.00 and 80.00, and their total 680.25.
		assertTrue(pivot, pivot.contains("North||450.25|150.00|80.00|680.25"));
	}

	/**
	 * Builds the map both exporters take: all eight format codes "0" to "7", the output folder,
	 * 100 rows per page and the web app's real path as rootPath; callers overwrite formats and
	 * perPageCount to change what is written.
	 */
	static Map<String, Object> exporterParams(String reportId, File folder) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("exportDocPath", folder.getPath());
		params.put("formats", new String[] { "0", "1", "2", "3", "4", "5", "6", "7" });
		params.put("reportId", reportId);
		params.put("userId", "sched");
		params.put("serverPath", "");
		params.put("query", "{}");
		params.put("perPageCount", Integer.valueOf(100));
		params.put("rootPath", PathUtils.getAppRealPath());
		params.put("object", reportId);
		return params;
	}

	/** Checks the file of each format code holds the row (PDF, HTML and MHT: the word). */
	static void eachFormatHolds(Map<String, String> files, String row, String word) throws Exception {
		// Every one of the eight codes requested by exporterParams must come back with a file.
		assertEquals(8, files.size());
		for (Map.Entry<String, String> e : files.entrySet()) {
			byte[] body = Files.readAllBytes(Paths.get(e.getValue()));
			String text;
			// Each code's bytes become text its own way: 0 the first sheet, 1 raw Latin-1, 2 word
			// rows, 4 GBK, 5 the MHT page, 6 rat rows; 3 and 7 fall to the default, GBK text split
			// on tabs or, for 7, on commas.
			switch (Integer.parseInt(e.getKey())) {
			case 0: text = sheetRows(body, 0); break;
			case 1: text = new String(body, StandardCharsets.ISO_8859_1); break;
			case 2: text = wordRows(body); break;
			case 4: text = new String(body, GBK); break;
			case 5: text = mhtPage(body); break;
			case 6: text = ratRows(body); break;
			default: text = lines(new String(body, GBK), e.getKey().equals("7") ? "," : "\t");
			}
			// "145".contains(key) picks codes 1, 4 and 5, which need just the word; every other
			// code needs the whole row.
			assertTrue(e.getKey() + ": " + text, text.contains("145".contains(e.getKey()) ? word : row));
		}
	}

	@Test
	public void fastExporterWritesEachRequestedFormat() throws Exception {
		File folder = ExportHttp.tempDir("fastExporter");
		Map<String, String> files = new FastExporter().export(exporterParams("demoFast", folder));
		// The text file is named after the report, then a date of four, two and two digits and a
		// time of three two-digit parts, all joined by underscores, ending in .txt.
		assertTrue(files.get("3"), files.get("3").matches(".*/demoFast_\\d{4}-\\d\\d-\\d\\d_\\d\\d_\\d\\d_\\d\\d\\.txt"));
		eachFormatHolds(files, "Tianjin|Porcelain|450.25", "Tianjin");
	}

	@Test
	public void pivotExporterWritesEachRequestedFormat() throws Exception {
		File folder = ExportHttp.tempDir("pivotExporter");
		Map<String, Object> params = exporterParams("demoPivot", folder);
		params.put("perPageCount", Integer.valueOf(4)); // the 4 rows of the cross table, exactly
		// The word-only formats need just North's total, 680.25.
		eachFormatHolds(new PivotExporter().export(params), "450.25|150.00|80.00|680.25", "680.25");
	}

	@Test
	public void htmlMhtAndRatHoldEveryPage() throws Exception {
		Map<String, Object> params = exporterParams("demoPivot", ExportHttp.tempDir("pivotPages"));
		params.put("formats", new String[] { "4", "5", "6" });
		params.put("perPageCount", Integer.valueOf(2)); // East and North, then South and the total
		Map<String, String> files = new PivotExporter().export(params);
		// HTML and MHT put every page into one file, so areas from both pages show up in each.
		String html = new String(Files.readAllBytes(Paths.get(files.get("4"))), GBK);
		String mht = mhtPage(Files.readAllBytes(Paths.get(files.get("5"))));
		for (String text : new String[] { html, mht }) {
			assertTrue(text, text.contains("East") && text.contains("South"));
		}
		// a rat file holds one page: the second one lies beside the first, numbered
		assertTrue(ratRows(Files.readAllBytes(Paths.get(files.get("6")))).contains("East"));
		assertTrue(ratRows(Files.readAllBytes(Paths.get(files.get("6").replace(".rat", "_2.rat")))).contains("South"));

		params = exporterParams("demoFast", ExportHttp.tempDir("fastPages"));
		params.put("formats", new String[] { "6" });
		params.put("perPageCount", Integer.valueOf(10)); // the orders, then South's subtotal and the total
		files = new FastExporter().export(params);
		assertTrue(ratRows(Files.readAllBytes(Paths.get(files.get("6")))).contains("Tianjin"));
		// 2006.50 is the grand total of all eight orders, which falls on the second page.
		assertTrue(ratRows(Files.readAllBytes(Paths.get(files.get("6").replace(".rat", "_2.rat")))).contains("2006.50"));
	}
}
