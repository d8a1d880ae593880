package com.ixrotor.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ixrotor.WebAppFixture;
import com.ixrotor.view.tags.ViewGroupTagTest;

/**
 * The view servlet's action 21: before the group page exports its group, the sheets it shows are
 * computed and cached again under their URLs, and the export form sends those caches.
 */
public class GroupExportPreparationTest {

	@BeforeClass
	public static void start() throws Exception {
		WebAppFixture.start();
	}

	private static String b64(String s) throws Exception {
		return URLEncoder.encode(Base64.getEncoder().encodeToString(s.getBytes("UTF-8")), "UTF-8");
	}

	@Test
	public void cachesTheComputedSheetsUnderTheirUrlsForTheExport() throws Exception {
		// the group's param region is the orders sheet's area
		JSONArray reports = ViewGroupTagTest.groupObject(WebAppFixture.request("/viewGroup.jsp?params=region%3DNorth", null))
				.getJSONArray("reports");
		String names = reports.getJSONObject(0).getString("reportName") + "," + reports.getJSONObject(1).getString("reportName");
		String ids = reports.getJSONObject(0).getString("cacheId") + "," + reports.getJSONObject(1).getString("cacheId");
		String urls = reports.getJSONObject(0).getString("url") + "," + reports.getJSONObject(1).getString("url");
		String body = WebAppFixture.request("/reportmis/viewReportServlet", "action=21&reportName=" + b64(names)
				+ "&cacheId=" + ids + "&url=" + b64(urls));
		String cacheIds = new JSONObject(body.trim()).getString("cacheIds");
		assertEquals(2, cacheIds.split(",").length);

		// the export reads the sheets from those caches: North's orders, not a new calculation
		String text = WebAppFixture.request("/ExportServlet", "action=6&object=group&reportType=2&srcType=file&format=text"
				+ "&reportName=" + b64("demoGroup.rpg") + "&serverPath=" + b64("demoGroup.rpg")
				+ "&reportNames=" + b64(urls) + "&cacheIds=" + cacheIds);
		assertTrue(text, text.contains("Beijing\t80.00") && text.contains("Tianjin\t450.25") && text.contains("Target\t1000"));
		assertFalse(text.contains("Shanghai"));
	}
}
