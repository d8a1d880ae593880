/*
 * Tests the Excel import of the demo input report. Action 33 serves the import form, and posting
 * that form with its hidden fields to its action URL (action 34) either answers script that fills
 * the page's cells or writes the rows to the database. The multipart body is built by hand so the
 * fields go in the browser's order. One test drives the real page in HtmlUnit through the import
 * popup and the submit. Workbooks are made in memory with POI, both .xls (HSSF) and .xlsx (XSSF).
 */
package com.ixrotor.view.input;

import static com.ixrotor.view.input.InputPages.ids;
import static com.ixrotor.view.input.InputPages.open;
import static com.ixrotor.view.input.InputPages.rows;
import static com.ixrotor.view.input.InputPages.vr;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.htmlunit.html.HtmlElement;
import org.htmlunit.html.HtmlFileInput;
import org.htmlunit.html.HtmlInlineFrame;
import org.htmlunit.html.HtmlPage;
import org.junit.Test;

import com.ixrotor.WebAppFixture;
import com.ixrotor.common.util.Base64Util;

/**
 * The Excel import of the demo input report: the form (action 33), then the upload (action 34),
 * over HTTP and from the page's import button in HtmlUnit.
 */
public class ExcelImportTest {

	/** A workbook with one sheet per array of rows (cells as text, numbers as numbers). */
	private static byte[] book(Workbook wb, Object[][]... sheets) throws Exception {
		// The Workbook type decides the file format. Each array becomes the next sheet, and row r,
		// column c of the array become sheet row r, column c.
		for (Object[][] rows : sheets) {
			Sheet sheet = wb.createSheet();
			for (int r = 0; r < rows.length; r++) {
				Row row = sheet.createRow(r);
				for (int c = 0; c < rows[r].length; c++) {
					if (rows[r][c] instanceof Number) {
						// Any Number is stored as a numeric cell value. Every other value is cast
						// to String, so another type would throw ClassCastException.
						row.createCell(c).setCellValue(((Number) rows[r][c]).doubleValue());
					} else {
						row.createCell(c).setCellValue((String) rows[r][c]);
					}
				}
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		wb.write(out);
		return out.toByteArray();
	}

	/**
	 * A header row, then two items, so item 71's name lands in B2 and item 72's quantity in C3.
	 */
	private static final Object[][] ITEMS = { { "Id", "Name", "Qty" }, { 71, "Mug", 3 }, { 72, "Bowl", 4 } };

	/** The hidden fields of a form page, name then value. */
	private static List<String> hidden(String page) {
		List<String> fields = new ArrayList<String>();
		// The form's hidden inputs are unquoted attributes with values quoted or not. Names and
		// values are added in turn, the flat pairs that post() reads.
		Matcher m = Pattern.compile("<input type=hidden name=(\\w+) value=\"?([^\">]*)\"?>").matcher(page);
		while (m.find()) {
			fields.add(m.group(1));
			fields.add(m.group(2));
		}
		return fields;
	}

	/** Posts a multipart form as the browser does: the fields in order, then the file (if any). */
	private static String post(String path, List<String> fields, String fileName, byte[] file) throws Exception {
		// The nanoTime suffix keeps the boundary out of any field value or file byte.
		String b = "----part" + System.nanoTime();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (int i = 0; i < fields.size(); i += 2) {
			body.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"" + fields.get(i) + "\"\r\n\r\n"
					+ fields.get(i + 1) + "\r\n").getBytes("UTF-8"));
		}
		if (file != null) {
			// The file part is named file1, the name the import form uses for its file input.
			body.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"file1\"; filename=\"" + fileName
					+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
			body.write(file);
			body.write("\r\n".getBytes("UTF-8"));
		}
		body.write(("--" + b + "--\r\n").getBytes("UTF-8"));
		HttpURLConnection conn = (HttpURLConnection) new URL(WebAppFixture.start() + path).openConnection();
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + b);
		try (OutputStream out = conn.getOutputStream()) {
			out.write(body.toByteArray());
		}
		ByteArrayOutputStream in = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		// Reads until the stream reports end with -1. The answer is decoded as UTF-8 to match the
		// body.
		for (int n; (n = conn.getInputStream().read(buf)) > 0;) {
			in.write(buf, 0, n);
		}
		return in.toString("UTF-8");
	}

	/** The import form of the page of a group; its action and hidden fields. */
	private static String form(String[] r, String extra) throws Exception {
		// Action 33 wants the decoded report name as fileName and the cache id under the key
		// cachedId. extra adds options such as canSelectSheet.
		return vr("action=33&cachedId=" + r[1] + "&fileName=" + Base64Util.Base64Decode(r[0])
				+ "&srcType=file&webTableName=report1&backAndRefresh=no&canImport2DB=1" + extra);
	}

	private static String action(String page) {
		Matcher m = Pattern.compile("(?i)ACTION=\"([^\"]+)\"").matcher(page);
		// If the page has no action attribute, group() throws IllegalStateException and the test
		// fails there.
		m.find();
		return m.group(1);
	}

	@Test(timeout = 60000)
	public void anXlsFileFillsThePageCells() throws Exception {
		String page = form(open("f"), "");
		for (String id : new String[] { "file1", "okbtn", "uptype", "importToDB", "importToDBLabel", "closebtn", "winsize" }) {
			assertTrue(id, page.contains("id=\"" + id + "\""));
		}
		assertTrue(action(page).startsWith("/reportmis/viewReportServlet?action=34&"));
		// importTo=web asks for the cells of the page to be filled, not the database, and goes
		// before the hidden fields.
		List<String> fields = new ArrayList<String>(Arrays.asList("importTo", "web"));
		fields.addAll(hidden(page));
		String js = post(action(page), fields, "items.xls", book(new HSSFWorkbook(), ITEMS));
		// Sheet row 1, column 1 ("Mug") is set into B2, and row 2, column 2 (4) into C3 as text.
		// The script ends by calling the page's report1_autoCalc.
		assertTrue(js, js.contains("setCellValue( cell, 'Mug', 'B2' )"));
		assertTrue(js.contains("setCellValue( cell, '4', 'C3' )"));
		assertTrue(js.contains("parent[\"report1_autoCalc\"]('')"));
	}

	@Test(timeout = 60000)
	public void theInputPageImportsAWorkbookIntoItsCellsAndSubmitsThem() throws Exception {
		// Group i's rows 91 and 92 exist before the import, so the workbook's rows overwrite them
		// on the page and the submit updates them.
		try (Connection c = WebAppFixture.db()) {
			c.createStatement().executeUpdate("insert into demo_input_items values (91, 'i', 'Pen', 3), (92, 'i', 'Ink', 4)");
		}
		List<String> errors = new ArrayList<String>();
		List<String> alerts = new ArrayList<String>();
		HtmlPage page = WebAppFixture.page("/viewInput.jsp?raq=inputItems.raq&params=grp=i", errors);
		// Alerts are collected instead of shown, so the refusal of the .txt file can be checked.
		page.getWebClient().setAlertHandler((p, message) -> alerts.add(message));
		((HtmlElement) page.getElementById("report1_importExcel")).click();
		page.getWebClient().waitForBackgroundJavaScript(10000);
		HtmlPage form = (HtmlPage) ((HtmlInlineFrame) page.getElementById("rq_popupFrame")).getEnclosedPage();
		File dir = Files.createTempDirectory("import").toFile();
		File text = new File(dir, "items.txt");
		Files.write(text.toPath(), "91,Lamp,2".getBytes("UTF-8"));
		HtmlFileInput file = (HtmlFileInput) form.getElementById("file1");
		file.setFiles(text);
		form.getElementById("okbtn").click();
		// Choosing a .txt file gives only this one alert from the form.
		assertEquals(Arrays.asList("请选择要导入的Excel文件"), alerts);

		File xls = new File(dir, "items.xls");
		Object[][] items = { { "Id", "Name", "Qty" }, { 91, "Lamp", 2 }, { 92, "Desk", 1 } };
		Files.write(xls.toPath(), book(new HSSFWorkbook(), items));
		file.setFiles(xls);
		form.getElementById("okbtn").click();
		page.getWebClient().waitForBackgroundJavaScript(10000);
		assertEquals("Lamp 2 Desk 1", page.getElementById("report1_B2").getTextContent() + " "
				+ page.getElementById("report1_C2").getTextContent() + " " + page.getElementById("report1_B3").getTextContent()
				+ " " + page.getElementById("report1_C3").getTextContent());
		// After a good import the popup container is hidden and the cells of the page hold the
		// workbook's values; only the submit writes them to the database.
		assertFalse(((HtmlElement) page.getElementById("rq_popupContainer")).isDisplayed());
		((HtmlElement) page.getElementById("report1_submit")).click();
		page.getWebClient().waitForBackgroundJavaScript(10000);
		// errors collects script errors of the page, so an empty list shows the import and the
		// submit ran clean.
		assertEquals("[]", errors.toString());
		assertEquals("91 Lamp 2\n92 Desk 1\n", rows("i"));
	}

	@Test(timeout = 60000)
	public void anXlsxFileIsWrittenToTheDatabase() throws Exception {
		String page = form(open("g"), "");
		List<String> fields = new ArrayList<String>(Arrays.asList("importTo", "db"));
		fields.addAll(hidden(page));
		// importTo=db writes the sheet's rows into group g, and the answer is script that alerts.
		String js = post(action(page), fields, "items.xlsx", book(new XSSFWorkbook(), ITEMS));
		assertTrue(js, js.contains("alert( 'Excel数据已导入')"));
		assertEquals("71 Mug 3\n72 Bowl 4\n", rows("g"));
	}

	@Test(timeout = 60000)
	public void theSheetOfAWorkbookCanBeChosen() throws Exception {
		String page = form(open("f"), "&canSelectSheet=yes");
		List<String> fields = new ArrayList<String>(Arrays.asList("importTo", "web"));
		fields.addAll(hidden(page));
		Object[][] other = { { "Id", "Name" }, { 81, "Vase" } };
		String choice = post(action(page), fields, "items.xls", book(new HSSFWorkbook(), ITEMS, other));
		// With canSelectSheet=yes the first upload answers a page to choose a sheet, not the
		// import script.
		assertTrue(choice, choice.contains("<select name=sheetIndex"));
		// The hidden fields of the sheet page are posted back with no file. sheetIndex 1 picks the
		// second sheet (counting from 0), so Vase is imported and Mug is not.
		fields = hidden(choice);
		fields.add("sheetIndex");
		fields.add("1");
		String js = post(action(choice), fields, null, null);
		assertTrue(js, js.contains("setCellValue( cell, 'Vase', 'B2' )"));
		assertTrue(!js.contains("'Mug'"));
	}
}
