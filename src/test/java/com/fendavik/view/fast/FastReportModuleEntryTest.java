/*
 * Tests the fast-report module entry through /moduleEntry, and the id scheme of
 * ReportCacheManager. Creating and opening a configuration must each succeed, and the opened
 * definition must carry a fast_report_define_ id that the viewer opens by action 0. Registering
 * two configurations ten times each, alternating between them, must give twenty distinct ids, each
 * resolving to the very object registered.
 */
package com.fendavik.view.fast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

import com.ixrotor.WebAppFixture;
import com.ixrotor.show.cache.ReportCacheManager;
import com.ixrotor.show.domain.fast.FastReportConfig;

public class FastReportModuleEntryTest {

	private static String entry(String form) throws Exception {
		return WebAppFixture.request("/moduleEntry",
				"moduleEntryClass=com.fendavik.view.fast.FastReportModuleEntry&" + form);
	}

	@Test
	public void createsAndOpensReportConfigs() throws Exception {
		JSONObject created = new JSONObject(entry("action=create.report.config"));
		assertEquals("success", created.getString("status"));
		assertTrue(created.getString("reportDefineId").startsWith("fast_report_define_"));

		String xml = new String(Files.readAllBytes(Paths.get("src/main/webapp/mis2/reportcenter/res/fastReport/demoFast.xml")), "UTF-8");
		// The demo definition is sent URL-encoded as the defineXML form field.
		JSONObject opened = new JSONObject(entry("action=open.report.config&defineXML=" + URLEncoder.encode(xml, "UTF-8")));
		assertEquals("success", opened.getString("status"));
		// the definition comes back with the id it is registered under
		java.util.regex.Matcher id = java.util.regex.Pattern.compile("reportDefineId=\"(fast_report_define_\\d+)\"")
				.matcher(opened.getString("xml"));
		assertTrue(opened.getString("xml"), id.find());
		// the viewer opens the report under that id
		assertEquals("Orders", new JSONObject(WebAppFixture.request("/showFastReportServlet",
				"action=0&reportDefineId=" + id.group(1))).getString("title"));
	}

	@Test
	public void definitionsRegisteredBackToBackKeepIdsOfTheirOwn() {
		FastReportConfig config = new FastReportConfig(new HashMap());
		FastReportConfig other = new FastReportConfig(new HashMap());
		Map<String, FastReportConfig> configs = new HashMap<String, FastReportConfig>();
		for (int i = 0; i < 10; i++) {
			configs.put(ReportCacheManager.cacheReportDefine(config), config);
			configs.put(ReportCacheManager.cacheReportDefine(other), other);
		}
		// Twenty keys mean no two registrations shared an id, even when the same object was
		// registered again.
		assertEquals(20, configs.size());
		for (Map.Entry<String, FastReportConfig> e : configs.entrySet()) {
			// assertSame requires the identical object, not an equal copy.
			assertSame(e.getValue(), ReportCacheManager.getReportConfig(e.getKey()));
		}
	}
}
