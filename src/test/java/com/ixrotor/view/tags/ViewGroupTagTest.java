package com.ixrotor.view.tags;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ixrotor.WebAppFixture;
import com.ixrotor.view.ViewPages;

/**
 * The group tag's page (viewGroup.jsp) on the demo group reportFiles/demoGroup.rpg: the sheets
 * report1 (orders of an area) and report2 (an input plan), one validity rule and two auto-calc
 * rules over both.
 */
public class ViewGroupTagTest {

	@BeforeClass
	public static void start() throws Exception {
		WebAppFixture.start();
	}

	/** The group object the tag writes: groupObj_group1={...}; */
	public static JSONObject groupObject(String page) throws Exception {
		int at = page.indexOf("groupObj_group1={");
		assertTrue(page, at >= 0);
		return new JSONObject(page.substring(page.indexOf('=', at) + 1, page.indexOf(";\n", at)));
	}

	@Test
	public void showsTheSheetsWithTheValidityAndAutoCalcScriptsOfTheGroup() throws Exception {
		String page = WebAppFixture.request("/viewGroup.jsp", null);
		JSONObject group = groupObject(page);
		JSONArray reports = group.getJSONArray("reports");
		assertEquals(2, reports.length());
		JSONObject orders = reports.getJSONObject(0);
		assertEquals("report1", orders.getString("name"));
		assertEquals("Orders", orders.getString("title"));
		assertEquals("groupArea.raq", orders.getString("url"));
		assertFalse(orders.getBoolean("isInput"));
		assertEquals("report2", reports.getJSONObject(1).getString("name"));
		assertTrue(reports.getJSONObject(1).getBoolean("isInput"));
		assertTrue(orders.getString("cacheId").length() > 0);
		// isInput "auto": the group is in input mode as one sheet is an input report
		assertTrue(group.getBoolean("isInput"));
		// the rules need every sheet at once: no asynchronous loading
		assertFalse(group.getBoolean("asyncLoad"));

		assertTrue(page, page.contains("function group_valid() {\t\tif( ! ( "
				+ "_parseValue( document.getElementById( \"report2_B1\" ) ) >= "
				+ "_parseValue( document.getElementById( \"report1_B2\" ) ) ) ) {"
				+ "\t\t\talert( \"Target below the first order\" );\t\t\treturn false;\t\t}\t\treturn true;\t}"));
		// the cell that the rule reads is on the Orders sheet's page
		String sheet = ViewPages.vr("action=3&name=report1&reportName=" + ViewPages.b64(orders.getString("reportName"))
				+ "&cacheId=" + orders.getString("cacheId")).getString("html");
		assertTrue(sheet, sheet.contains("<td id=\"report1_B2\""));

		// B3's rule reads B2, so B2's rule comes first, and B3's is also set off by what B2 reads
		int gap = page.indexOf("cells = \",,report2_B1,report1_B2,\";\n"
				+ "\t\tif( cells.indexOf( ',' + cellName + ',' ) >= 0 ) {\n"
				+ "\t\t\ttry { value = _parseValue( document.getElementById( \"report2_B1\" ) ) - "
				+ "_parseValue( document.getElementById( \"report1_B2\" ) );\n"
				+ "\t\t\t\tdocument.getElementById( 'report2_B2' ).setAttribute( 'value', value + \"\" );");
		int twice = page.indexOf("cells = \",,report2_B2,report2_B1,report1_B2,\";\n"
				+ "\t\tif( cells.indexOf( ',' + cellName + ',' ) >= 0 ) {\n"
				+ "\t\t\ttry { value = _parseValue( document.getElementById( \"report2_B2\" ) ) * 2;\n"
				+ "\t\t\t\tdocument.getElementById( 'report2_B3' ).setAttribute( 'value', value + \"\" );");
		assertTrue(page, gap > 0 && twice > gap);
		assertTrue(page.contains("group_autoCalc('');"));

		// the engine's licence reports no Excel import
		assertFalse(page.contains("group_importExcel"));
	}

	@Test
	public void aGroupFileThatCannotBeReadGivesOnlyAnErrorScript() throws Exception {
		String page = WebAppFixture.request("/viewGroup.jsp?fileName=noSuchGroup.rpg", null);
		assertTrue(page, page.contains("<script type=\"text/javascript\">alert('发生错误："));
		assertFalse(page.contains("groupBox_group1"));
	}
}
