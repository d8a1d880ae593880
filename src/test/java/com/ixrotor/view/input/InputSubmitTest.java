/*
 * Submits cell data of the demo input report through the view servlet and checks the database rows
 * afterwards: single submits (action 10), batches of reports (100), report groups (25), and the
 * key check (28) followed by insert-only (29). Each test opens its own group of demo_input_items,
 * so the tests' rows do not mix. Data goes as Base64 text of cell="value" pairs separated by ';'.
 * The failing cases assert that the rows are unchanged, since a failed write must not be applied
 * in part.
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

import org.json.JSONObject;
import org.junit.Test;

import com.ixrotor.common.util.Base64Util;

/** Submitting the demo input report: actions 10, 100, 25, 28 and 29. */
public class InputSubmitTest {

	/**
	 * One report of a batch for action 100: its Base64 data with the report name and cache id from
	 * open(), and an empty inputListener.
	 */
	private static String item(String[] r, String data) throws Exception {
		return new JSONObject().put("data", Base64Util.Base64Encode(data)).put("reportName", r[0]).put("cacheId", r[1])
				.put("inputListener", "").toString();
	}

	@Test(timeout = 60000)
	public void submitUpdatesInsertsAndDeletesRowsThenShowsTheNewPage() throws Exception {
		String[] r = open("a");
		// B2 changes row 1's name. A4 to C4 fill a new row, so id 3 is inserted.
		// backAndRefresh=yes answers the new page's HTML under a new cache id.
		JSONObject res = new JSONObject(vr("action=10&backAndRefresh=yes&name=report1&" + ids(r) + "&data="
				+ b64("B2=\"Pencil\";A4=\"3\";B4=\"Brush\";C4=\"6\"")));
		assertEquals("1 Pencil 10\n2 Ink 5\n3 Brush 6\n", rows("a"));
		assertTrue(res.getString("html").contains(">Brush<"));
		assertFalse(r[1].equals(res.getString("cacheId")));

		// The next submit must use the cache id answered by the last one.
		r[1] = res.getString("cacheId");
		// submitType marks ds1 as delete, so the row whose B3 is Ink (id 2) is removed. Without
		// backAndRefresh the cache id stays the same.
		res = new JSONObject(vr("action=10&" + ids(r) + "&submitType=" + b64("{\"ds1\":\"delete\"}") + "&data=" + b64("B3=\"Ink\"")));
		assertEquals(r[1], res.getString("cacheId"));
		assertEquals("1 Pencil 10\n3 Brush 6\n", rows("a"));
	}

	@Test(timeout = 60000)
	public void aFailedSubmitWritesNothingAndAnswersTheMessageAndTheExceptionPage() throws Exception {
		String[] r = open("f");
		// C3="many" cannot go into the numeric QTY column, so the submit fails with a cast error
		// and B2's change to the name is not written.
		String form = "action=10&" + ids(r) + "&data=" + b64("B2=\"Mug\";A3=\"52\";C3=\"many\"");
		JSONObject res = new JSONObject(vr(form + "&inputExceptionPage=inputError.jsp"));
		assertFalse(res.getBoolean("status"));
		assertTrue(res.getString("exception"), res.getString("exception").contains("cast"));
		String name = Base64Util.Base64Decode(r[0]);
		// The exception page comes back under the app root, with the decoded report name plus
		// "_exception" as its parameter.
		assertEquals("/inputError.jsp?exception=" + name + "_exception", res.getString("inputExceptionPage"));
		// without an exception page the message alone comes back
		assertTrue(new JSONObject(vr(form)).getString("error").contains("cast"));
		// an existing key inserted again, with key-repeat errors on
		res = new JSONObject(vr("action=10&keyRepeatError=true&" + ids(r) + "&submitType=" + b64("{\"ds1\":\"insert\"}")
				+ "&data=" + b64("A3=\"51\";B3=\"Dup\"")));
		// Item 51 already exists, so inserting it with keyRepeatError=true is answered with a
		// repeated-key error.
		assertTrue(res.getString("error"), res.getString("error").contains("主键重复"));
		// a report no longer in the cache
		res = new JSONObject(vr("action=10&reportName=" + enc(r[0]) + "&cacheId=gone&data=" + b64("B2=\"Mug\"")));
		// An unknown cache id is answered with a cache error before any write.
		assertTrue(res.getString("error").contains("报表缓存已失效"));
		assertEquals("51 Cup 9\n", rows("f"));
	}

	@Test(timeout = 60000)
	public void aBatchOfReportsIsCommittedOrRolledBackAsAWhole() throws Exception {
		String[] r1 = open("b"), r2 = open("b");
		String ok = "[" + item(r1, "B2=\"Quill\"") + "," + item(r2, "C3=\"40\"") + "]";
		// Both reports of group b are written in one call: item 11's name and item 12's quantity.
		assertFalse(vr("action=100&reports=" + enc(ok)).contains("error"));
		assertEquals("11 Quill 3\n12 Ink 40\n", rows("b"));

		String bad = "[" + item(r1, "B2=\"Brush\"") + "," + item(r2, "C3=\"lots\"") + "]";
		// "lots" fails in the second report, and the first report's Brush is not written either.
		assertTrue(new JSONObject(vr("action=100&reports=" + enc(bad))).getBoolean("error"));
		assertEquals("11 Quill 3\n12 Ink 40\n", rows("b"));
	}

	@Test(timeout = 60000)
	public void aReportGroupIsSubmittedInOneTransaction() throws Exception {
		String[] r1 = open("c"), r2 = open("c");
		// Action 25 takes one "||"-joined list with four values per report: Base64 report name,
		// cache id, Base64 data and the Base64 name of the report on the page.
		String ok = r1[0] + "||" + r1[1] + "||" + Base64Util.Base64Encode("B2=\"Quill\"") + "||" + Base64Util.Base64Encode("report1")
				+ "||" + r2[0] + "||" + r2[1] + "||" + Base64Util.Base64Encode("C3=\"80\"") + "||" + Base64Util.Base64Encode("report2");
		assertTrue(new JSONObject(vr("action=25&datas=" + enc(ok))).getBoolean("status"));
		assertEquals("21 Quill 7\n22 Ink 80\n", rows("c"));

		// Both data values are replaced, so a failure of one report must also undo the other's
		// change.
		String bad = ok.replace(Base64Util.Base64Encode("C3=\"80\""), Base64Util.Base64Encode("C3=\"x\""))
				.replace(Base64Util.Base64Encode("B2=\"Quill\""), Base64Util.Base64Encode("B2=\"Brush\""));
		assertFalse(new JSONObject(vr("action=25&datas=" + enc(bad))).getBoolean("status"));
		assertEquals("21 Quill 7\n22 Ink 80\n", rows("c"));
	}

	@Test(timeout = 60000)
	public void theKeyCheckReportsRepeatedKeysAndInsertOnlyWritesTheNewRows() throws Exception {
		String insert = "&submitType=" + b64("{\"ds1\":\"insert\"}");
		String[] r = open("d");
		// Item 31 already exists in group d. Action 28 answers the repeated key values and writes
		// nothing, so 32 is not written yet.
		JSONObject res = new JSONObject(vr("action=28&" + ids(r) + insert + "&data="
				+ b64("A3=\"31\";B3=\"Dup\";C3=\"1\";A4=\"32\";B4=\"Ruler\";C4=\"2\"")));
		assertTrue(res.getBoolean("keyRepeat"));
		assertEquals("[[\"ITEM_ID\",\"31\"]]", res.getJSONObject("repeatJson").getJSONArray("keyValues").toString());
		assertEquals("31 Pen 1\n", rows("d"));
		// Action 29 then inserts only the rows whose key is new, so 31 keeps its old values.
		vr("action=29&onlyInsert=true&" + ids(r));
		assertEquals("31 Pen 1\n32 Ruler 2\n", rows("d"));

		// no repeated key: the check writes the rows at once
		r = open("e");
		res = new JSONObject(vr("action=28&" + ids(r) + insert + "&data=" + b64("A3=\"42\";B3=\"Ruler\";C3=\"2\"")));
		// When no key repeats, action 28 writes the rows at once and its answer has no keyRepeat
		// entry.
		assertFalse(res.has("keyRepeat"));
		assertEquals("41 Pen 2\n42 Ruler 2\n", rows("e"));
	}
}
