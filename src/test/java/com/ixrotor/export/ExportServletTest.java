/*
 * Checks the export servlet's default action on one complex report, the orders report viewed with
 * area=North, written in each format either to the browser or to a save folder. The class setup
 * registers saveHome as the save folder of the name ordersNorth under FID and views the report
 * once. Every test then reuses the same reportName and cacheId through north and complex(format).
 * The readers in ExportHttp turn each written file back into "|"-joined rows, which are compared
 * with HEAD plus NORTH.
 */
package com.ixrotor.export;

import static com.ixrotor.export.ExportHttp.GBK;
import static com.ixrotor.export.ExportHttp.NORTH;
import static com.ixrotor.export.ExportHttp.b64;
import static com.ixrotor.export.ExportHttp.export;
import static com.ixrotor.export.ExportHttp.lines;
import static com.ixrotor.export.ExportHttp.mhtPage;
import static com.ixrotor.export.ExportHttp.ratRows;
import static com.ixrotor.export.ExportHttp.sheetRows;
import static com.ixrotor.export.ExportHttp.viewReport;
import static com.ixrotor.export.ExportHttp.wordRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ixrotor.common.util.Base64Util;
import com.ixrotor.export.ExportHttp.Reply;
import com.ixrotor.view.ViewConfig;

/** ExportServlet's default action: a report built through its object type, written in a format. */
public class ExportServletTest {

	static final String HEAD = "City|Product|Amount\n";
	/** Parent id under which the tests' save folders are registered in t_res. */
	static final int FID = 7700;
	static File saveHome;
	/** The demo report viewed with area=North: "reportName=..&cacheId=..". */
	static String north;

	@BeforeClass
	public static void viewTheReport() throws Exception {
		saveHome = ExportHttp.tempDir("exports");
		ExportHttp.saveHome(7701, FID, "ordersNorth", saveHome);
		// viewReport makes the first request and so also starts the fixture; no separate start
		// call is needed.
		north = viewReport("orders.raq", "area=North");
	}

	static String complex(String format) throws Exception {
		// saveAsName is sent Base64-encoded; the file name test sends a plain, URL-encoded one
		// instead.
		return "object=complex&reportType=1&" + north + "&saveAsName=" + b64("ordersNorth") + "&format=" + format;
	}

	@Test
	public void theComplexReportGoesToTheBrowserInEachFormat() throws Exception {
		Reply r = export(complex("text"));
		assertEquals("ordersNorth.txt", r.fileName);
		assertEquals(HEAD + NORTH, lines(r.text(GBK), "\t"));
		assertEquals(HEAD + NORTH, lines(export(complex("csv")).text(GBK), ","));
		r = export(complex("excel"));
		assertEquals("ordersNorth.xlsx", r.fileName);
		// the amounts carry the report effect excelDispFormat:0.00
		assertEquals(HEAD + NORTH, sheetRows(r.body, 0));
		r = export(complex("word"));
		assertEquals("ordersNorth.docx", r.fileName);
		assertEquals(HEAD + NORTH, wordRows(r.body));
		assertEquals(HEAD + NORTH, ratRows(export(complex("rat")).body));
		// ISO-8859-1 maps each byte to one char, so the PDF bytes can be searched as text; PDF
		// text strings sit in parentheses, and Shanghai, an East city, must be absent.
		String pdf = export(complex("pdf")).text(StandardCharsets.ISO_8859_1);
		assertTrue(pdf.startsWith("%PDF") && pdf.contains("(Tianjin)") && !pdf.contains("(Shanghai)"));
	}

	/** remote=yes: the file goes to the report's save folder (HTML and MHT are written only there). */
	@Test
	public void theComplexReportIsSavedToTheRemoteFolderInEachFormat() throws Exception {
		// html and mht are checked only here, as they are written only to the save folder.
		for (String format : new String[] { "text", "csv", "excel", "word", "pdf", "rat", "html", "mht" }) {
			JSONObject json = new JSONObject(export(complex(format) + "&remote=yes&sys_Fid=" + FID).text(GBK));
			File file = new File(json.getString("path"));
			assertEquals("success", json.getString("result"));
			assertEquals(saveHome, file.getParentFile());
			byte[] body = Files.readAllBytes(file.toPath());
			if ("excel".equals(format)) {
				assertEquals(HEAD + NORTH, sheetRows(body, 0));
			} else if ("word".equals(format)) {
				assertEquals(HEAD + NORTH, wordRows(body));
			} else if ("rat".equals(format)) {
				assertEquals(HEAD + NORTH, ratRows(body));
			} else {
				// An MHT file is a MIME message; mhtPage takes its first body part, the HTML page.
				String text = "mht".equals(format) ? mhtPage(body) : new String(body, GBK);
				assertTrue(format, text.contains("Tianjin") && !text.contains("Shanghai"));
			}
		}
	}

	@Test
	public void theFileNameAndTheWriterFollowTheOptions() throws Exception {
		// a plain saveAsName loses its folder and .raq; Excel and Word 2003 write .xls and .doc
		String form = "object=complex&reportType=1&" + north + "&saveAsName=" + ExportHttp.enc("reports/North orders.raq");
		Reply r = export(form + "&format=excel&excelFormat=2003");
		assertEquals("North orders.xls", r.fileName);
		assertEquals(HEAD + NORTH, sheetRows(r.body, 0));
		r = export(form + "&format=word&wordFormat=2003");
		assertEquals("North orders.doc", r.fileName);
		assertTrue(r.text(GBK).startsWith("{\\rtf") && r.text(GBK).contains("Tianjin"));
		r = export(form + "&format=text&textDataSeparator=;");
		assertEquals(HEAD + NORTH, lines(r.text(GBK), ";"));
		// without saveAsName the file takes the report's name
		String bean = Base64Util.Base64Decode(URLDecoder.decode(north.replaceAll("reportName=([^&]*).*", "$1"), "UTF-8"));
		assertEquals(bean + ".txt", export("object=complex&reportType=1&" + north + "&format=text").fileName);
	}

	@Test
	public void withoutASaveFolderOfItsOwnAReportIsSavedToTheViewSettingsFolder() throws Exception {
		// northElsewhere has no t_res row, so the file goes to ViewConfig's remote save home; it
		// lies outside the temp folder and is deleted in the finally block.
		JSONObject json = new JSONObject(export(complex("csv").replace(b64("ordersNorth"), b64("northElsewhere"))
				+ "&remote=yes&sys_Fid=" + FID).text(GBK));
		File file = new File(json.getString("path"));
		try {
			assertEquals(new File(ViewConfig.getRemoteSaveHome(), "northElsewhere.csv"), file);
			assertEquals(HEAD + NORTH, lines(new String(Files.readAllBytes(file.toPath()), GBK), ","));
		} finally {
			file.delete();
		}
	}

	@Test
	public void needExportRatDumpsTheReportForDebugging() throws Exception {
		String bean = Base64Util.Base64Decode(URLDecoder.decode(north.replaceAll("reportName=([^&]*).*", "$1"), "UTF-8"));
		// The dump is named after the report name plus _1.rat, under the webapp's error/export
		// folder, and is deleted once read.
		File dump = new File("src/main/webapp/mis2/vrsr/error/export/" + bean + "_1.rat");
		export(complex("text") + "&needExportRat=yes");
		try {
			assertEquals(HEAD + NORTH, ratRows(Files.readAllBytes(dump.toPath())));
		} finally {
			dump.delete();
		}
	}
}
