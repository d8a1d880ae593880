/*
 * Drives the view servlet's export actions on the demo input report opened with open("f"), with
 * each request naming it through ids(r). Action 6 answers the export in the response body, and
 * each format is checked by how the body starts. Action 7 writes the export under remoteSavePath
 * and answers JSON with the file's path, or a false status. Action 30 reports the session's export
 * status, so that test keeps cookies across its requests.
 */
package com.ixrotor.view.input;

import static com.ixrotor.view.input.InputPages.b64;
import static com.ixrotor.view.input.InputPages.ids;
import static com.ixrotor.view.input.InputPages.open;
import static com.ixrotor.view.input.InputPages.vr;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;

/** The view servlet's exports of the demo input report: actions 6, 7 and 30. */
public class ViewExportTest {

	/** Format, extra request parameters, start of the written file. */
	private static final String[][] FORMATS = {
		{ "rat", "", "<?xml" }, { "text", "", "Id\tName\tQty\tf\r\n51\tCup\t9" }, { "word", "", "{\\rtf1" },
		{ "word", "&wordFormat=openxml", "PK" },
		{ "excel", "", "PK" }, { "excel", "&excelFormat=openxml", "PK" }, { "pdf", "", "%PDF" },
		{ "csv", "", "Id,Name,Qty,f\r\n51,Cup,9" } };

	@Test(timeout = 60000)
	public void theReportIsSentToTheBrowserInEachFormat() throws Exception {
		String[] r = open("f");
		for (String[] f : FORMATS) {
			String body = vr("action=6&format=" + f[0] + f[1] + "&" + ids(r));
			// The message carries the format, its extra parameters and the body, so a failing case
			// shows what came back.
			assertTrue(f[0] + f[1] + ": " + body, body.startsWith(f[2]));
		}
		assertTrue(vr("action=6&format=rat&" + ids(r)).contains("value=\"Cup\""));
	}

	@Test(timeout = 60000)
	public void theReportIsSavedOnTheServerOnlyUnderTheSaveHome() throws Exception {
		String[] r = open("f");
		String save = "&remoteSavePath=vrExports&saveAsName=" + b64("items") + "&" + ids(r);
		File dir = null;
		try {
			for (String[] f : new String[][] { { "excel", "&excelFormat=2003", "xls" }, { "excel", "", "xlsx" },
					{ "excel", "&excelFormat=2003&excelUsePaperSize=no", "xls" }, { "text", "", "txt" }, { "pdf", "", "pdf" } }) {
				// The parent folder is remembered so the finally block can remove everything
				// written.
				File file = new File(new JSONObject(vr("action=7&format=" + f[0] + f[1] + save)).getString("path"));
				dir = file.getParentFile();
				assertEquals("items." + f[2], file.getName());
				assertEquals("vrExports", dir.getName());
				byte[] head = Files.readAllBytes(file.toPath());
				// ISO-8859-1 maps each byte to one char, so the first two bytes of the file
				// compare as these two chars.
				String magic = f[2].equals("xls") ? "\u00d0\u00cf" : f[2].equals("xlsx") ? "PK" : f[2].equals("pdf") ? "%P" : "Id";
				assertEquals(f[0] + f[1], magic, new String(head, 0, 2, "ISO-8859-1"));
			}
			// A save path that climbs out with ../.. must be refused with a false status.
			JSONObject refused = new JSONObject(vr("action=7&format=csv&remoteSavePath=../../outside&" + ids(r)));
			assertFalse(refused.getBoolean("status"));
			assertTrue(refused.getString("error").contains("导出路径无效"));
			// a listener that can't be made fails the export instead of saving an empty file
			assertFalse(new JSONObject(vr("action=7&format=text&viewReportListener=com.ixrotor.view.NoListener" + save)).getBoolean("status"));
		} finally {
			// dir stays null when no save answered a path. Its files are deleted first because
			// File.delete does not remove a folder that still has files in it.
			if (dir != null) {
				for (File f : dir.listFiles()) {
					f.delete();
				}
				dir.delete();
			}
		}
	}

	@Test(timeout = 60000)
	public void theExportStatusFollowsTheExportsOfTheSession() throws Exception {
		CookieHandler before = CookieHandler.getDefault();
		// A CookieManager keeps the session cookie between requests, so every action 30 call sees
		// this session's exports; the old handler comes back in finally.
		CookieHandler.setDefault(new CookieManager());
		try {
			String[] r = open("f");
			String statu = "action=30&" + ids(r);
			// Before any export in the session, the status is -1.
			assertEquals(-1, new JSONObject(vr(statu)).getJSONObject("exportStatu").getInt("statu"));
			vr("action=6&format=csv&" + ids(r));
			JSONObject done = new JSONObject(vr(statu)).getJSONObject("exportStatu");
			assertEquals(100, done.getInt("statu"));
			assertEquals("完成导出", done.getString("message"));

			// After a dbf export the status reads -1 again, although the csv export before it
			// finished at 100.
			vr("action=6&format=dbf&" + ids(r));
			assertEquals(-1, new JSONObject(vr(statu)).getJSONObject("exportStatu").getInt("statu"));
		} finally {
			CookieHandler.setDefault(before);
		}
	}
}
