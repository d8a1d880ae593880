/*
 * Drives the SR test console through the unified module entry after reports have been shown or
 * calculated through the view servlet, and checks what each numbered console action answers.
 * Reports are shown by posting to the view servlet with a listener class named in the form, so
 * each test shows or calculates a report before it asks the console about it. Some console answers
 * last for one read only, which is why several assertions repeat a call and expect the second
 * answer to be empty. Two tests write temporary files under the webapp source tree and delete them
 * in finally blocks.
 */
package com.ixrotor.show.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;

import com.ixrotor.WebAppFixture;
import com.ixrotor.common.util.Base64Util;

/**
 * The SR test console (SRTestServlet through the unified entry) after reports were shown with the
 * test listeners ShowReportAttr and ViewReportAttr.
 */
public class SRTestServletTest {

	/**
	 * URL-encodes a form value as UTF-8 so Base64 text, file paths and key=value pairs arrive as
	 * one parameter; a raw '+' from Base64 would otherwise be read as a space.
	 */
	private static String e(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8");
	}

	/**
	 * The entry dispatches on the class named in moduleEntryClass; the caller's form adds the
	 * action and its arguments after it.
	 */
	private static String console(String form) throws Exception {
		return WebAppFixture.request("/moduleEntry", "moduleEntryClass=com.ixrotor.show.test.servlet.SRTestServlet&" + form);
	}

	/**
	 * Answers the raw response text, which callers read as HTML or parse as JSON.
	 */
	private static String vr(String form) throws Exception {
		return WebAppFixture.request("/reportmis/viewReportServlet", form);
	}

	/** Shows resource 9001 (reportFiles/customOrders.raq) by its id with the SR listener ShowReportAttr; answers the SR's bean name. */
	private static String showResource(String more) throws Exception {
		// Action 43 shows resource 9001; the report name is Base64-encoded and then URL-encoded,
		// and the text in more is appended after the listener.
		String html = vr("action=43&resID=9001&reportName=" + e(Base64Util.Base64Encode("rep9001"))
				+ "&showReportListener=com.ixrotor.show.test.ShowReportAttr" + more);
		// The page names its bean in report_name='...'; only the first match is taken, and a page
		// without one fails the test with the whole page as the message.
		Matcher m = Pattern.compile("report_name='([^']*)'").matcher(html);
		assertTrue(html, m.find());
		return m.group(1);
	}

	/**
	 * Matches only markup written exactly as name="..." value="..." in that order, and answers
	 * null when the page has no such field.
	 */
	private static String field(String page, String name) {
		Matcher m = Pattern.compile("name=\"" + name + "\" value=\"([^\"]*)\"").matcher(page);
		return m.find() ? m.group(1) : null;
	}

	@Test
	public void theConsoleAnswersAboutTheReportsShownLast() throws Exception {
		// The extra area param is given so that console action 0 can be checked for it.
		showResource("&area=North");
		// 0: the SR's attributes, once per report shown
		String attrs = console("action=0");
		assertTrue(attrs, attrs.contains("resID=9001") && attrs.contains("area=North"));
		// A second read answers the literal text null, so the attributes are given only to the
		// first read after a show.
		assertEquals("null", console("action=0"));
		// 4: the SYS_BACK2 settings of the resource shown last
		assertTrue(console("action=4").startsWith("{\"fastShowPage\":\"yes\""));

		// 1: the params of the context a report was calculated in with the listener ViewReportAttr; 8 forgets it
		String page = WebAppFixture.request("/viewReport.jsp?raq=customOrders.raq&params=area%3DSouth", null);
		// Action 3 calculates report1 of the page's cache with ViewReportAttr; the reportName and
		// cacheId come from the page's hidden fields.
		vr("action=3&name=report1&viewReportListener=com.ixrotor.show.test.ViewReportAttr&reportName="
				+ e(field(page, "reportName")) + "&cacheId=" + field(page, "cacheId"));
		assertTrue(console("action=1").contains("area=South"));
		// Action 8 answers an empty text, and action 1 answers empty after it.
		assertEquals("", console("action=8"));
		assertEquals("", console("action=1"));

		// 5, 6: a parameter schema registered and read back; 7: the SR log level
		String schemaId = console("action=5&params=" + e("area=East"));
		assertTrue(console("action=6&schemaID=" + schemaId).contains("area=East"));
		// Action 7 answers the word success once the level is set.
		assertEquals("success", console("action=7&level=DEBUG"));
		// 3: the global style settings
		assertTrue(console("action=3").contains("excelFormat="));
	}

	@Test
	public void theParamFormValuesOfTheReportShownLastAreAnsweredOnce() throws Exception {
		// The first show supplies a bean that action 31 can save param values against.
		String bean = showResource("");
		// Action 31 saves the query args of the Base64 JSON for the bean and answers a
		// reportParamsId.
		String saved = vr("action=31&beanName=" + bean + "&json="
				+ e(Base64Util.Base64Encode("{\"query\":{\"args\":\"area=South\"}}")));
		String paramsId = new JSONObject(saved).getString("reportParamsId");
		// Showing again with that id gives console action 2 the saved values; the first read
		// answers them as a map and the second an empty map.
		showResource("&reportParamsId=" + paramsId);
		assertEquals("{area=South}", console("action=2"));
		assertEquals("{}", console("action=2"));
	}

	@Test
	public void aGraphFileIsReadAndDrawn() throws Exception {
		// The XML is written under the webapp folder so that the drawn PNG lands beside it and its
		// web path can be checked.
		File dir = new File("src/main/webapp/mis2/vrsr/error/graph/xml");
		dir.mkdirs();
		File xml = new File(dir, "srTestGraph.xml");
		File png = new File(dir, "srTestGraph.png");
		// A 200 x 100 bar graph titled Orders with three data slots, the middle one empty.
		Files.write(xml.toPath(), ("<graphInfo><graphType>bar</graphType><graphClass/><attribute><width>200</width>"
				+ "<height>100</height><title>Orders</title></attribute><data><data0>3</data0><data1/><data2>5</data2></data>"
				+ "</graphInfo>").getBytes(StandardCharsets.UTF_8));
		try {
			String path = e(xml.getAbsolutePath());
			// Action 9 answers the graph's params as text, which must hold the title and width
			// from the XML.
			String params = console("action=9&path=" + path);
			assertTrue(params, params.contains("title=Orders") && params.contains("width=200"));
			// Action 10 writes the PNG next to the XML and answers its web path as src.
			JSONObject drawn = new JSONObject(console("action=10&path=" + path));
			assertEquals("/mis2/vrsr/error/graph/xml/srTestGraph.png", drawn.getString("src"));
			// The image's size must match the width and height set in the XML.
			BufferedImage img = ImageIO.read(png);
			assertEquals(200, img.getWidth());
			assertEquals(100, img.getHeight());
		} finally {
			// Both files are deleted whatever the outcome, so a failed run leaves no graph behind.
			xml.delete();
			png.delete();
		}
	}

	@Test
	public void theDebugListenerShowsTheDataOfTheDebugFilesInPlaceOfTheDataSets() throws Exception {
		File dir = new File("src/main/webapp/mis2/custom/debug/debugtest");
		dir.mkdirs();
		File data = new File(dir, "ds1.txt");
		// Each line is one record whose fields are joined by &*&, each field being a name, a
		// number and a value joined by =; the second CITY is null, and a third record follows a
		// blank line.
		Files.write(data.toPath(), ("ORDER_ID=4=41&*&CITY=11=Testville&*&AMOUNT=7=9.50\n"
				+ "ORDER_ID=4=42&*&CITY=11=null&*&AMOUNT=7=1.25\n\nORDER_ID=4=43&*&CITY=11=After&*&AMOUNT=7=2\n")
				.getBytes(StandardCharsets.UTF_8));
		try {
			// Shows the same resource with the debug listener in place of ShowReportAttr; the
			// answer is JSON whose html holds the grid.
			String html = vr("action=43&resID=9001&reportName=" + e(Base64Util.Base64Encode("rep9001"))
					+ "&showReportListener=com.ixrotor.showReport.test.TestSRListener");
			// Every td's text is followed by one space, so an empty cell shows as two spaces in a
			// row, as in "42  1.25".
			Matcher m = Pattern.compile("<td[^>]*>([^<]*)</td>").matcher(new JSONObject(html).getString("html"));
			StringBuilder cells = new StringBuilder();
			while (m.find()) {
				cells.append(m.group(1)).append(' ');
			}
			// the first line names and types the columns and is a record too; "null" is empty; a blank line ends the data
			assertEquals("Order City Amount 41 Testville 9.50 42  1.25 ", cells.toString());
		} finally {
			data.delete();
		}
	}
}
