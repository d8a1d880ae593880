/*
 * Checks the pivot cube and data window behind the pivot servlet, with helpers from
 * ShowPivotReportServletTest: register caches a definition and answers its id, pivot sends an
 * action, and window asks for a block given as row start, row count, column start and column
 * count. cells joins a block's values with ',' within a row and '|' between rows. The class setup
 * registers demoPivot, with one measure, and demoPivotCount, with two, once; open rebuilds a
 * report's cube with a cleared cache before each test reads it.
 */
package com.ixrotor.show.service.pivot;

import static com.ixrotor.show.servlet.pivot.ShowPivotReportServletTest.cells;
import static com.ixrotor.show.servlet.pivot.ShowPivotReportServletTest.definition;
import static com.ixrotor.show.servlet.pivot.ShowPivotReportServletTest.pivot;
import static com.ixrotor.show.servlet.pivot.ShowPivotReportServletTest.register;
import static com.ixrotor.show.servlet.pivot.ShowPivotReportServletTest.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ixrotor.WebAppFixture;
import com.ixrotor.show.domain.ReportConfigManager;

/**
 * The rules of the cube and of the data window behind the pivot jobs: scrolling windows, the
 * last level, several measures with a descending dimension, and the servlet's error paths.
 */
public class PivotCubeTest {

	/**
	 * Ids of the two registered definitions, shared by every test.
	 */
	private static String demo;
	private static String count;

	@BeforeClass
	public static void openThePages() throws Exception {
		WebAppFixture.start();
		demo = register("demoPivot");
		count = register("demoPivotCount");
	}

	/**
	 * Action 0 with clearCache builds the cube anew; action 1 then answers its row and column
	 * counts as JSON.
	 */
	private static String open(String resID, String id) throws Exception {
		pivot(resID, id, "action=0&clearCache=true");
		return pivot(resID, id, "action=1");
	}

	@Test
	public void scrollingCutsTheWindowAndShiftsItBackAtTheEnd() throws Exception {
		open("demoPivot", demo);
		JSONObject inner = window("demoPivot", demo, 1, 2, 1, 2);
		// Rows run East, North, South, total and columns Porcelain, Silk, Tea, total, so the block
		// from row 1 and column 1 is North and South by Silk and Tea.
		assertEquals("North,|South,", cells(inner.getJSONArray("rowData"), "v"));
		assertEquals("Silk,Tea", cells(inner.getJSONArray("colData"), "v"));
		assertEquals("150,80|210,95.75", cells(inner.getJSONArray("data"), "v"));
		// Two rows from row 3 would pass the last row, index 3, so the window shifts back to rows
		// 2 and 3: South and the total.
		JSONObject lastRows = window("demoPivot", demo, 3, 2, 1, 2);
		assertEquals("South,|总计,", cells(lastRows.getJSONArray("rowData"), "v"));
		assertEquals("210,95.75|660,296.25", cells(lastRows.getJSONArray("data"), "v"));
		// The same holds for columns: two from column 3 shift back to Tea and the total.
		JSONObject lastCols = window("demoPivot", demo, 0, 2, 3, 2);
		assertEquals("Tea,总计", cells(lastCols.getJSONArray("colData"), "v"));
		assertEquals("120.5,1020.5|80,680.25", cells(lastCols.getJSONArray("data"), "v"));
		// A one-column window at column 1 gives just Silk: 300 for East, 150 for North.
		assertEquals("300|150", cells(window("demoPivot", demo, 0, 2, 1, 1).getJSONArray("data"), "v"));
	}

	@Test
	public void expandingTheLastLevelSendsNothing() throws Exception {
		open("demoPivot", demo);
		// Tea and Shanghai sit on the last level, so expanding them answers empty and the cube
		// stays 4 by 4.
		assertEquals("", pivot("demoPivot", demo, "action=5&level=0&clz=colHeader&dimValue=Tea"));
		assertEquals("", pivot("demoPivot", demo, "action=5&level=1&clz=rowHeader&dimValue=Shanghai"));
		assertEquals("{\"reportColCount\":\"4\",\"reportRowCount\":\"4\"}", pivot("demoPivot", demo, "action=1"));
	}

	@Test
	public void severalMeasuresRepeatEachRowPerMeasure() throws Exception {
		// two definitions registered in the same millisecond keep ids of their own
		ReportConfigManager configs = ReportConfigManager.getInstance();
		assertNotEquals(configs.cacheReportConfig(configs.getReportConfig(demo)), configs.cacheReportConfig(configs.getReportConfig(count)));
		assertEquals("{\"reportColCount\":\"3\",\"reportRowCount\":\"4\"}", open("demoPivotCount", count));
		JSONObject w = window("demoPivotCount", count, 0, 20, 0, 10);
		// Each area row repeats once per measure, Amount then Orders, so four rows show as eight;
		// the areas come in descending order.
		assertEquals("South,Amount|South,Orders|North,Amount|North,Orders|East,Amount|East,Orders|总计,Amount|总计,Orders",
				cells(w.getJSONArray("rowData"), "v"));
		assertEquals("Porcelain,Silk,Tea", cells(w.getJSONArray("colData"), "v"));
		// South sold no porcelain, so both its cells there are empty.
		assertEquals(",210,95.75|,1,1|450.25,150,80|1,1,1|600,300,120.5|1,1,1|1050.25,660,296.25|2,3,3",
				cells(w.getJSONArray("data"), "v"));
		// Two measures give two cells in the first corner row.
		assertEquals(2, w.getJSONArray("cornerData").getJSONArray(0).length());
	}

	@Test
	public void eachReportsWindowTakesItsOwnSize() throws Exception {
		open("demoPivotCount", count);
		open("demoPivot", demo);
		// Opening demoPivot afterwards must not change this report's window, so each report keeps
		// its own size.
		assertEquals(",210,95.75|,1,1|450.25,150,80|1,1,1|600,300,120.5|1,1,1|1050.25,660,296.25|2,3,3",
				cells(window("demoPivotCount", count, 0, 20, 0, 10).getJSONArray("data"), "v"));
	}

	@Test
	public void theFilterOfTheDefinitionLimitsTheCube() throws Exception {
		// The North-only filter goes into a new definition with an id of its own, leaving
		// demoPivot's unchanged.
		String filtered = ReportConfigManager.getInstance().cacheReportConfig(definition("demoPivot")
				.replace("<filtrate/>", "<filtrate><dim field=\"AREA\">North</dim></filtrate>"));
		assertEquals("{\"reportColCount\":\"4\",\"reportRowCount\":\"2\"}", open("demoPivot", filtered));
		JSONObject w = window("demoPivot", filtered, 0, 20, 0, 10);
		assertEquals("North,|总计,", cells(w.getJSONArray("rowData"), "v"));
		// With one area left, the total row equals North's row.
		assertEquals("450.25,150,80,680.25|450.25,150,80,680.25", cells(w.getJSONArray("data"), "v"));
	}

	@Test
	public void aReportWithoutChartAnswersNotFound() throws Exception {
		open("demoPivotCount", count);
		// The error comes as state 404 in the JSON body.
		assertEquals(404, new JSONObject(pivot("demoPivotCount", count, "action=11")).getInt("state"));
	}

	@Test
	public void aRequestWithoutActionGetsAnEmptyAnswer() throws Exception {
		assertEquals("", WebAppFixture.request("/showPivotReportServlet", "resID=demoPivot"));
	}
}
