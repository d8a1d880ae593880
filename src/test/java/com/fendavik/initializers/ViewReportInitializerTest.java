/*
 * Tests the periodic initializer against the running web app and its database. Each test seeds
 * rows or sets shared static state, then polls the monitor table T_GEZ_SYSMONITORDATA or the
 * report caches until background runs have acted. insertMonitorRow, count and waitFor all use the
 * caller's connection. waitFor bounds each wait, so a run that never comes fails an assertion
 * instead of hanging the test.
 */
package com.fendavik.initializers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import com.ixrotor.WebAppFixture;
import com.ixrotor.common.util.Base64Util;
import com.ixrotor.showReport.record.SRPerfRecord;
import com.ixrotor.showReport.utils.ShowReportCacheUtils;
import com.ixrotor.view.cache.ViewReportCacheManager;

/**
 * The initializer runner calls ViewReportInitializer.execute every second (web.xml) from the start
 * of the web app.
 */
public class ViewReportInitializerTest {

	private static final long HOUR = 3600 * 1000L;

	/**
	 * Back-dates the row's recordTime by age milliseconds, so a purge by record age can be checked
	 * without waiting hours.
	 */
	private static void insertMonitorRow(Connection conn, String tag, long age) throws Exception {
		PreparedStatement ps = conn.prepareStatement(
				"insert into T_GEZ_SYSMONITORDATA (recordTime, monitorType, monitorTag1) values (?, 'test', ?)");
		ps.setTimestamp(1, new Timestamp(System.currentTimeMillis() - age));
		ps.setString(2, tag);
		ps.executeUpdate();
	}

	private static int count(Connection conn, String where) throws Exception {
		ResultSet rs = conn.createStatement().executeQuery("select count(*) from T_GEZ_SYSMONITORDATA where " + where);
		rs.next();
		return rs.getInt(1);
	}

	/** Waits up to 15 seconds until rows match where (present) or none does. */
	private static boolean waitFor(Connection conn, String where, boolean present) throws Exception {
		// 150 tries of 100 ms give the 15 seconds. The check parses as (count > 0) == present, so
		// it is met by any match when present is true and by no match when it is false.
		for (int i = 0; i < 150; i++) {
			if (count(conn, where) > 0 == present) {
				return true;
			}
			Thread.sleep(100);
		}
		return false;
	}

	@Test
	public void eachRunTimesTheDemoReportWritesTheMonitorRowsAndPurgesOldOnes() throws Exception {
		try (Connection conn = WebAppFixture.db()) {
			insertMonitorRow(conn, "nine hours old", 9 * HOUR);
			insertMonitorRow(conn, "seven hours old", 7 * HOUR);
			// -1 marks "not calculated yet"; the loop below waits for a run to overwrite it with a
			// time of zero or more.
			ShowReportCacheUtils.reportCalcTime = -1;
			// Only counter rows recorded from this moment count, so rows left by earlier runs
			// cannot satisfy the checks below.
			Timestamp since = new Timestamp(System.currentTimeMillis());
			// the purge comes every fifth run
			assertTrue(waitFor(conn, "monitorTag1 = 'nine hours old'", false));
			// The seven-hour row must survive the purge that removed the nine-hour row.
			assertEquals(1, count(conn, "monitorTag1 = 'seven hours old'"));
			for (String tag : new String[] { "showReportStartNum", "showReportEndNum", "calcReportStartNum", "calcReportEndNum" }) {
				assertTrue(tag, waitFor(conn, "monitorType = 'SRPerfRecord' and monitorTag1 = '" + tag + "' and recordTime >= '" + since + "'", true));
			}
			// the demo report was read and calculated
			for (int i = 0; i < 30 && ShowReportCacheUtils.reportCalcTime < 0; i++) {
				Thread.sleep(100);
			}
			assertTrue(ShowReportCacheUtils.reportCalcTime >= 0);
		}
	}

	@Test
	public void aRunReportsTheCountersSinceTheLastRunAndZeroesThem() throws Exception {
		try (Connection conn = WebAppFixture.db()) {
			// The counter is set directly. The first wait finds a run that reported it, and the
			// later row with 0, recorded after that, shows the run reset it.
			SRPerfRecord.calcReportEndNum = 4711;
			assertTrue(waitFor(conn, "monitorTag1 = 'calcReportEndNum' and valueStr1 = '4711'", true));
			Timestamp after = new Timestamp(System.currentTimeMillis());
			assertTrue(waitFor(conn, "monitorTag1 = 'calcReportEndNum' and valueStr1 = '0' and recordTime > '" + after + "'", true));
		}
	}

	/**
	 * Asserts a match exists and answers its first group.
	 */
	private static String find(String text, String regex) {
		Matcher m = Pattern.compile(regex).matcher(text);
		assertTrue(text, m.find());
		return m.group(1);
	}

	/** Shows a report twice: by its resource (a show report is cached) and by its page (a view context is cached). */
	private static String[] showReport() throws Exception {
		// Action 43 takes the resource id and the Base64-encoded report name. The page's
		// report_name and vrCacheId are then the keys of the two caches checked.
		String html = WebAppFixture.request("/reportmis/viewReportServlet",
				"action=43&resID=9001&reportName=" + Base64Util.Base64Encode("rep9001"));
		String page = WebAppFixture.request("/viewReport.jsp?raq=customOrders.raq", null);
		return new String[] { find(html, "report_name='([^']*)'"), find(page, "\"vrCacheId\":\"([^\"]+)\"") };
	}

	@Test
	public void theCachesOfReportsShownLongerAgoThanTheCacheTimeAreCleared() throws Exception {
		// the defaults of viewConfig: a clearing every 5 runs, of the caches older than 60 seconds
		long start = System.currentTimeMillis();
		String[] old = showReport();
		assertNotNull(ShowReportCacheUtils.getShowReport(old[0]));
		assertNotNull(ViewReportCacheManager.getVRCacheContext(old[1], null));
		// Shows the second pair 30 seconds later, so for a while only the first pair is older than
		// the 60-second cache time.
		Thread.sleep(30000);
		String[] recent = showReport();
		// Polls for up to 80 seconds from the start until a clearing has dropped the old show
		// report.
		while (ShowReportCacheUtils.getShowReport(old[0]) != null && System.currentTimeMillis() - start < 80000) {
			Thread.sleep(200);
		}
		// the view cache was last read a moment after the show-report cache: one more clearing
		Thread.sleep(7000);
		// Nothing may be cleared before the 60-second cache time has passed since the first
		// showing.
		assertTrue(System.currentTimeMillis() - start >= 60000);
		assertNull(ShowReportCacheUtils.getShowReport(old[0]));
		assertNull(ViewReportCacheManager.getVRCacheContext(old[1], null));
		assertNotNull(ShowReportCacheUtils.getShowReport(recent[0]));
		// The recent pair, younger than the cache time, must still be cached.
		assertNotNull(ViewReportCacheManager.getVRCacheContext(recent[1], null));
	}
}
