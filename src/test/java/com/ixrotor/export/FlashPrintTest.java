/*
 * Tests flash printing through the export servlet: flash_print on a viewed report,
 * buildFlashWithSize on a chosen paper, batch lists from getBatchJsonWithCache, flashBatchPrint,
 * and delFlashRabish. Flash files are checked by pages, which pulls the row and cell text out of a
 * file, and by frame, which reads the width and height from the SWF header. Every name passed to
 * pages is recorded in made, and the class teardown asks the servlet to delete all of them and
 * removes the fast caches written since STARTED. Tests therefore call pages on files they don't
 * check, only so that those files get cleaned up.
 */
package com.ixrotor.export;

import static com.ixrotor.export.ExportHttp.b64;
import static com.ixrotor.export.ExportHttp.enc;
import static com.ixrotor.export.ExportHttp.export;
import static com.ixrotor.export.ExportHttp.viewReport;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ixrotor.common.util.Base64Util;
import com.ixrotor.utils.NGRPathUtils;

/** Flash printing through ExportServlet: the flash files of a report, at a paper size, in batches. */
public class FlashPrintTest {

	/**
	 * Folder under the webapp where the servlet writes the flash files; pages and frame read from
	 * here.
	 */
	static final File FLASH = new File("src/main/webapp" + NGRPathUtils.getSWFPath() + "gezFlashPrint/flash");
	static final List<String> made = new ArrayList<String>();
	static String north;
	static final long STARTED = System.currentTimeMillis();

	@BeforeClass
	public static void viewTheReport() throws Exception {
		north = viewReport("orders.raq", "area=North");
	}

	@AfterClass
	public static void dropTheFlashFiles() throws Exception {
		export("action=delFlashRabish&rabishFile=" + enc(String.join(",", made)));
		ExportHttp.dropFastCaches(STARTED);
	}

	/** The text of the pages a flash file holds, "|" between cells, a line per row. */
	static String pages(String name) throws Exception {
		// The name is recorded before the read, so a file whose checks fail is still deleted at
		// teardown.
		made.add(name);
		String swf = new String(Files.readAllBytes(new File(FLASH, name).toPath()), StandardCharsets.UTF_8);
		StringBuilder sb = new StringBuilder();
		Matcher row = Pattern.compile("<row>(.*?)</row>").matcher(swf);
		while (row.find()) {
			// Cells in a row are joined by "|" and each row ends with a newline, so the result
			// ends in "\n".
			sb.append(row.group(1).replace("</c><c>", "|").replace("<c>", "").replace("</c>", "")).append('\n');
		}
		return sb.toString();
	}

	/** The frame size of a flash file in twips: width and height (its header's rectangle). */
	static int[] frame(String name) throws Exception {
		byte[] b = Files.readAllBytes(new File(FLASH, name).toPath());
		StringBuilder bits = new StringBuilder();
		// The header's rectangle starts at byte 8, after signature, version and file length; 12
		// bytes give 96 bits, enough for the 5-bit size n and four n-bit values while n is at most
		// 22.
		for (int i = 8; i < 20; i++) {
			bits.append(String.format("%8s", Integer.toBinaryString(b[i] & 0xff)).replace(' ', '0'));
		}
		// The first 5 bits give n; the width is Xmax at bits 5+n to 5+2n and the height is Ymax at
		// bits 5+3n to 5+4n, both read unsigned, with Xmin and Ymin skipped.
		int n = Integer.parseInt(bits.substring(0, 5), 2);
		return new int[] { Integer.parseInt(bits.substring(5 + n, 5 + 2 * n), 2),
				Integer.parseInt(bits.substring(5 + 3 * n, 5 + 4 * n), 2) };
	}

	/** The URL-encoded JSON answer of buildFlashWithSize. */
	static JSONObject sized(String form) throws Exception {
		// The reply text is URL-encoded JSON, so it is decoded before parsing; przoomdata=100 is
		// sent with every call.
		return new JSONObject(URLDecoder.decode(export("action=buildFlashWithSize&przoomdata=100&" + form).text(StandardCharsets.UTF_8), "UTF-8"));
	}

	@Test
	public void flashPrintMakesTheFlashOfTheReportAndThePlayerMarkup() throws Exception {
		// flash_print answers JSON with the flash file names, the paper info as a nested JSON
		// string, and the player markup.
		JSONObject json = new JSONObject(export("object=complex&reportType=1&format=flash_print&" + north).text(StandardCharsets.UTF_8));
		String swf = json.getString("swfFileNames");
		assertEquals("City|Product|Amount\nBeijing|Tea|80.00\nTianjin|Porcelain|450.25\nBeijing|Silk|150.00\n", pages(swf));
		assertEquals("A4", new JSONObject(json.getString("paperInfo")).getString("type"));
		assertTrue(json.getString("flashObjStr").contains("gezFlashPrint/flash/flashprint.swf' />")
				&& json.getString("flashObjStr").contains("&flashReportName=" + swf + "&"));
	}

	@Test
	public void buildFlashWithSizeLaysTheReportOutOnTheChosenPaper() throws Exception {
		String name = Base64Util.Base64Decode(URLDecoder.decode(north.replaceAll("reportName=([^&]*).*", "$1"), "UTF-8"));
		// This action takes the report name decoded from Base64 and the cache id as it stands,
		// under the parameter name cacheID.
		String cache = "reportObject=complex&reportName=" + enc(name) + "&cacheID=" + north.replaceAll(".*cacheId=", "");
		JSONObject json = sized(cache + "&paperType=A3&oratation=" + enc("横向") + "&paperMargin=5,5,5,5");
		assertEquals("true", json.getString("rlt"));
		// A3 turned to landscape: 420 x 297 mm
		int[] size = frame(json.getString("flash"));
		// 1 mm is 1440 / 25.4 ≈ 56.69 twips, so 420 mm gives 23811 and 297 mm gives 16838.
		assertEquals(23811, size[0]);
		assertEquals(16838, size[1]);
		assertTrue(pages(json.getString("flash")).contains("Tianjin|Porcelain|450.25"));

		// An unknown orientation and empty margins still yield a flash file; its width of 8391
		// twips is 148 mm.
		json = sized(cache + "&paperType=A5&oratation=x&paperMargin=,,,");
		assertEquals(8391, frame(json.getString("flash"))[0]);
		pages(json.getString("flash"));
	}

	@Test
	public void buildFlashWithSizeMakesTheFlashOfAFastReport() throws Exception {
		// The fast report is named only by its resource id, 7101, with no cached view needed.
		JSONObject json = sized("reportObject=fast&resID=7101&paperType=A4&oratation=x&paperMargin=10,10,10,10");
		String pages = pages(json.getString("flash"));
		assertTrue(pages, pages.contains("North|Beijing|Tea|80.00\n|Tianjin|Porcelain|450.25"));
		// first in a batch: the names of the flash files are joined without a leading comma
		String list = export("action=getBatchJsonWithCache&printJson=" + b64("[{\"reportType\":\"12\",\"resID\":\"7101\",\"serverPath\":\"\"},"
				+ "{\"reportType\":\"18\",\"resID\":\"5001\",\"serverPath\":\"\"}]")).text(StandardCharsets.UTF_8);
		// The batch list reply is passed back unchanged as printJson; with isBatch=true, flash
		// holds one name per item.
		String[] swfs = sized("isBatch=true&resID=7101&printJson=" + enc(list) + "&paperType=A4&oratation=x&paperMargin=10,10,10,10")
				.getString("flash").split(",");
		assertEquals(2, swfs.length);
		assertTrue(pages(swfs[0]).contains("|Tianjin|Porcelain|450.25"));
		pages(swfs[1]);
	}

	static final String ITEMS = "[{\"reportType\":\"18\",\"resID\":\"5001\",\"serverPath\":\"\"},"
			+ "{\"reportType\":\"12\",\"resID\":\"7101\",\"serverPath\":\"\"},"
			+ "{\"reportType\":\"14\",\"resID\":\"7102\",\"serverPath\":\"\"},"
			+ "{\"reportType\":\"32\",\"resID\":\"\",\"serverPath\":\"/reportFiles/demoGroup.rpg\"}]";

	@Test
	public void theBatchListNamesEachItemsObjectAndCachesTheComplexOnes() throws Exception {
		// The reply is Base64 JSON; each item's exportObject follows its reportType (18 complex,
		// 12 fast, 14 pivot, 32 group), and only the complex item gets a raqCacheId.
		JSONArray items = new JSONArray(Base64Util.Base64Decode(export("action=getBatchJsonWithCache&printJson="
				+ b64(ITEMS)).text(StandardCharsets.UTF_8)));
		assertEquals("complex", items.getJSONObject(0).getString("exportObject"));
		assertEquals("fast", items.getJSONObject(1).getString("exportObject"));
		assertEquals("pivot", items.getJSONObject(2).getString("exportObject"));
		assertEquals("group", items.getJSONObject(3).getString("exportObject"));
		assertTrue(items.getJSONObject(0).getString("raqCacheId").length() > 0);
		assertFalse(items.getJSONObject(1).has("raqCacheId"));
	}

	@Test
	public void aBatchIsPrintedFromItsCachedComplexReports() throws Exception {
		// The substring keeps the first object of ITEMS (resource 5001), and a second complex item
		// is added by its serverPath, groupArea.raq.
		String list = export("action=getBatchJsonWithCache&printJson=" + b64("[" + ITEMS.substring(1, ITEMS.indexOf("},") + 1)
				+ ",{\"reportType\":\"18\",\"resID\":\"\",\"serverPath\":\"/reportFiles/groupArea.raq\"}]")).text(StandardCharsets.UTF_8);

		JSONObject json = new JSONObject(export("action=flashBatchPrint&format=flash_print&printJson=" + enc(list))
				.text(StandardCharsets.UTF_8));
		String[] swfs = json.getString("swfFileNames").split(",");
		assertEquals(2, swfs.length);
		// the demo reports with their default area East
		assertTrue(pages(swfs[0]).contains("Shanghai|Porcelain|600.00"));
		assertTrue(pages(swfs[1]).contains("Hangzhou|300.00"));

		json = sized("isBatch=true&printJson=" + enc(list) + "&paperType=B5&oratation=x&paperMargin=10,10,10,10");
		swfs = json.getString("flash").split(",");
		assertEquals(2, swfs.length);
		// The B5 paper width of 9978 twips is 176 mm.
		assertEquals(9978, frame(swfs[1])[0]);
		assertTrue(pages(swfs[1]).contains("Hangzhou|300.00"));
		pages(swfs[0]);
	}

	@Test
	public void theItemsOfABatchArePrintedOnThePaperOfTheFirst() throws Exception {
		// The file sets its own print paper and orientation, unlike the first item's report.
		File a5 = new File(ExportHttp.tempDir("a5"), "a5.raq");
		Files.write(a5.toPath(), "<report><print paper=\"11\" orientation=\"0\"/><cell row=\"1\" col=\"1\" value=\"A5\"/></report>"
				.getBytes(StandardCharsets.UTF_8));
		String list = export("action=getBatchJsonWithCache&printJson=" + b64("[{\"reportType\":\"18\",\"resID\":\"5001\",\"serverPath\":\"\"},"
				+ "{\"reportType\":\"18\",\"resID\":\"\",\"serverPath\":\"" + a5.getPath() + "\"}]")).text(StandardCharsets.UTF_8);
		// The second item is printed on the first item's paper rather than on its own settings.
		String[] swfs = new JSONObject(export("action=flashBatchPrint&format=flash_print&printJson=" + enc(list))
				.text(StandardCharsets.UTF_8)).getString("swfFileNames").split(",");
		assertEquals("A5\n", pages(swfs[1]));
		pages(swfs[0]);
		// A4 width, 210 mm
		assertEquals(11906, frame(swfs[1])[0]);
	}

	@Test
	public void delFlashRabishRemovesTheNamedFlashFiles() throws Exception {
		String swf = new JSONObject(export("object=complex&reportType=1&format=flash_print&" + north)
				.text(StandardCharsets.UTF_8)).getString("swfFileNames");
		assertTrue(new File(FLASH, swf).isFile());
		// The flash name is given behind a context and folder prefix and comma-joined with another
		// entry; the flash file under FLASH must still be gone afterwards.
		export("action=delFlashRabish&rabishFile=" + enc("/ctx/mis2/gezFlashPrint/flash/" + swf + ",../export.sql"));
		assertFalse(new File(FLASH, swf).exists());
	}
}
