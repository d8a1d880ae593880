/*
 * Calls the view servlet's effect-data action (41) on the demo input report, giving a cell type
 * and options for each cell, and checks the value each type answers. It also checks a list source
 * class and a list operation (action 42) on database rows. Tests change rows of demo_input_items
 * directly with JDBC and read them back through InputPages.rows. Group f's quantity is put back to
 * 9 afterwards because other tests expect item 51 at 9.
 */
package com.ixrotor.view.input;

import static com.ixrotor.view.input.InputPages.b64;
import static com.ixrotor.view.input.InputPages.enc;
import static com.ixrotor.view.input.InputPages.ids;
import static com.ixrotor.view.input.InputPages.open;
import static com.ixrotor.view.input.InputPages.rows;
import static com.ixrotor.view.input.InputPages.vr;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;

import org.json.JSONObject;
import org.junit.Test;

import com.fendavik.view.effects.demo.InputItemList;
import com.ixrotor.WebAppFixture;

/** Effect data of the demo input report's cells (action 41) and a list operation (action 42). */
public class EffectDataTest {

	/**
	 * Sends the Base64 JSON of cell specs (cell name to type and options) for the ids of an opened
	 * group-f page.
	 */
	private static JSONObject refresh(String[] r, String details) throws Exception {
		return new JSONObject(vr("action=41&grp=f&" + ids(r) + "&details=" + b64(details)));
	}

	/**
	 * Changes item 51 in the database only; the report cached by open() keeps the value it was
	 * calculated with.
	 */
	private static void setQty(int qty) throws Exception {
		try (Connection c = WebAppFixture.db()) {
			c.createStatement().executeUpdate("update demo_input_items set QTY = " + qty + " where ITEM_ID = 51");
		}
	}

	@Test(timeout = 60000)
	public void eachCellTypeAnswersItsData() throws Exception {
		// open() calculates the page while QTY is still 9. The update after it makes the cache and
		// the database differ: "cache" answers 9, while "self" reads the database and answers 10.
		String[] r = open("f");
		setQty(10);
		try {
			JSONObject data = refresh(r, "{\"C2\":{\"type\":\"cache\"},\"D1\":{\"type\":\"random\",\"min\":7,\"max\":7},"
					+ "\"C1\":{\"type\":\"sql\"},\"X1\":{\"type\":\"report\",\"raq\":\"inputItems.raq\",\"cell\":\"B2\"},"
					+ "\"A2\":{\"type\":\"custom\",\"class\":\"no.such.Generator\"}}").getJSONObject("refreshData");
			assertEquals(9, data.getInt("C2"));
			// min and max are both 7, so the random type can only give 7.
			assertEquals(7, data.getInt("D1"));
			assertEquals("[[\"AREA\",\"N\"],[\"East\",3],[\"North\",3],[\"South\",2]]", data.getJSONArray("C1").toString());
			// "report" calculates another report file and answers one of its cells, here B2 of
			// inputItems.raq.
			assertEquals("Cup", data.getString("X1"));
			// an unknown class falls back to the page's report calculated again
			assertEquals(51, data.getInt("A2"));
			assertEquals(10, refresh(r, "{\"C2\":{\"type\":\"self\"}}").getJSONObject("refreshData").getInt("C2"));
		} finally {
			setQty(9);
		}
		JSONObject ds = refresh(r, "{\"C1\":{\"type\":\"dataSet\",\"dataSourceName\":\"gezdemo\",\"dataSetName\":\"orders\"}}");
		assertEquals("[\"AREA\",\"CITY\",\"PRODUCT\",\"AMOUNT\"]", ds.getJSONObject("refreshData").getJSONArray("C1").get(0).toString());
		// The header row plus eight rows of the orders dataset.
		assertEquals(9, ds.getJSONObject("refreshData").getJSONArray("C1").length());

		// A raq path that climbs out of the report folder is refused with status false.
		JSONObject refused = refresh(r, "{\"X1\":{\"type\":\"report\",\"raq\":\"../WEB-INF/web.xml\"}}");
		assertFalse(refused.getBoolean("status"));
		assertTrue(refused.getString("error").contains("not in the report folder"));
	}

	@Test(timeout = 60000)
	public void aNamedListSourceGetsItsLinksAndAListOperationRuns() throws Exception {
		try (Connection c = WebAppFixture.db()) {
			c.createStatement().executeUpdate("insert into demo_input_items values (81, 'h', 'Pen', 1), (82, 'h', 'Ink', 2)");
		}
		// idCol=1 and detailsEvent index 2 pick ITEM_ID and NAME from names, counting from 1. So
		// NAME becomes a showItem link and each action gets the row's id.
		String list = vr("action=41&grp=h&className=" + InputItemList.class.getName() + "&idCol=1&names=" + enc("[\"ITEM_ID\",\"NAME\",\"QTY\"]")
				+ "&detailsEvent=" + enc("{\"index\":2,\"onclick\":\"showItem\"}")
				+ "&actions=" + enc("[{\"name\":\"del\",\"onclick\":\"delItem\",\"value\":\"Delete\"}]"));
		JSONObject row = new JSONObject(list).getJSONArray("rows").getJSONObject(1);
		assertEquals("<a href=\"javascript:void(0)\" onclick=\"showItem('Ink')\">Ink</a>", row.getString("NAME"));
		assertTrue(row.getString("action").endsWith("<a href=\"javascript:void(0)\" id=\"del\" onclick=\"delItem('82')\">Delete</a>"));

		// Action 42 runs the list class's operation on id 82. Only item 81 stays in group h.
		assertEquals(1, new JSONObject(vr("action=42&id=82&actionClass=" + InputItemList.class.getName())).getInt("removed"));
		assertEquals("81 Pen 1\n", rows("h"));
	}
}
