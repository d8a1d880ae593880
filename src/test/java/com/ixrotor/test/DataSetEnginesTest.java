/*
 * Builds the same demo orders in each data set form and checks that the fast report over each form
 * shows the grid the SQL table gives. readOrders loads the table rows once. grid then rewrites the
 * demo definition for a data set type, registers it, sends action 0 and reads the first page of 40
 * rows as header and data text. The expected grid comes from the unmodified definition, and the
 * txt, xml and xlsx files written to the data set folder are removed after all tests.
 */
package com.ixrotor.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ixrotor.WebAppFixture;
import com.ixrotor.show.domain.ReportConfigManager;

/**
 * The fast report engines of the data set types builtIn, txt, xml, excel and custom: the demo fast report
 * (demo_orders grouped by area) over the same orders held in the definition or in a file of the
 * data set folder shows the same grid as over the table.
 */
public class DataSetEnginesTest {

	/**
	 * The definition is read from disk on each call, so the rewrites never build on each other.
	 */
	private static final String DEMO = "src/main/webapp/mis2/reportcenter/res/fastReport/demoFast.xml";
	private static final File FOLDER = new File("src/main/webapp/mis2/reportcenter/res/dataset");
	/**
	 * The one column order shared by the text header, the XML element names and the sheet's first
	 * row.
	 */
	private static final String[] COLUMNS = { "AREA", "CITY", "PRODUCT", "AMOUNT" };

	/**
	 * Filled once before the tests in ORDER_ID order, so every generated data set lists the orders
	 * as the table does.
	 */
	private static List<String[]> orders = new ArrayList<String[]>();

	@BeforeClass
	public static void readOrders() throws Exception {
		try (Connection conn = WebAppFixture.db();
				ResultSet rs = conn.createStatement().executeQuery("select AREA, CITY, PRODUCT, AMOUNT from demo_orders order by ORDER_ID")) {
			while (rs.next()) {
				orders.add(new String[] { rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4) });
			}
		}
		// The folder must exist before the test writes its files into it.
		FOLDER.mkdirs();
	}

	@AfterClass
	public static void deleteFiles() {
		for (String ext : new String[] { "txt", "xml", "xlsx" }) {
			// Missing files are skipped without error, since File.delete just answers false.
			new File(FOLDER, "engineOrders." + ext).delete();
		}
	}

	/** The rows of the first page of the demo report with the data set type and data set element given. */
	private static List<String> grid(String type, String dataset) throws Exception {
		// Each call registers a new definition and works with the id it answers.
		String id = define(type, dataset);
		// Action 0 is sent for the id before its page is asked for.
		fast(id, "0");
		// Action 3 with begin 0 and length 40 answers one page of row heads and data.
		JSONObject page = new JSONObject(fast(id, "3&begin=0&length=40"));
		JSONArray data = page.getJSONArray("data");
		JSONArray heads = page.getJSONArray("rowData");
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < data.length(); i++) {
			// Each row reads as its head values, a bar, then its data values, each value followed
			// by a space.
			rows.add(values(heads.getJSONArray(i)) + "|" + values(data.getJSONArray(i)));
		}
		return rows;
	}

	/** Registers the demo report with the data set type and element given (null: as it is); answers its id. */
	private static String define(String type, String dataset) throws Exception {
		String xml = new String(Files.readAllBytes(Paths.get(DEMO)), StandardCharsets.UTF_8);
		if (type != null) {
			// Every sql datasetType is replaced, and the greedy (?s) pattern swaps all text from
			// the first <datasets> to the last </datasets> for the given element.
			xml = xml.replace("<datasetType>sql</datasetType>", "<datasetType>" + type + "</datasetType>")
					.replaceAll("(?s)<datasets>.*</datasets>", "<datasets>" + dataset + "</datasets>");
		}
		// Answers the id under which the fast report servlet finds the definition.
		return ReportConfigManager.getInstance().cacheReportConfig(xml);
	}

	private static String values(JSONArray cells) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (int j = 0; j < cells.length(); j++) {
			sb.append(cells.getJSONObject(j).getString("v")).append(' ');
		}
		return sb.toString();
	}

	private static String fast(String id, String action) throws Exception {
		// The id is URL-encoded, and action may carry further params after its code, as in
		// 3&begin=0&length=40.
		return WebAppFixture.request("/showFastReportServlet", "reportDefineId=" + URLEncoder.encode(id, "UTF-8") + "&action=" + action);
	}

	@Test
	public void eachComplexConditionOfASqlDataSetIsAGroupOfItsOwn() throws Exception {
		// (East or North) and (Tea or Silk)
		List<String> rows = grid("sql", "<dataset name=\"orders\" datasource=\"gezdemo\" type=\"sql\"><table name=\"demo_orders\">"
				+ "<select field=\"AREA\"/><select field=\"CITY\"/><select field=\"PRODUCT\"/><select field=\"AMOUNT\"/></table>"
				+ "<condition><and type=\"complex\"><or exp=\"AREA='East'\"/><or exp=\"AREA='North'\"/></and>"
				+ "<and type=\"complex\"><or exp=\"PRODUCT='Tea'\"/><or exp=\"PRODUCT='Silk'\"/></and></condition></dataset>");
		// The last row is the total: data cells 4, an empty one and 650.50 for the orders in both
		// groups.
		assertEquals("Area 总计 |4  650.50 ", rows.get(rows.size() - 1));
	}

	@Test
	public void eachEngineReadsItsDataSetTypeAsTheTableWouldGiveIt() throws Exception {
		// The definition as shipped gives the expected rows, and more than 8 rows makes sure there
		// is data to compare.
		List<String> expected = grid(null, null);
		assertTrue(expected.toString(), expected.size() > 8);

		// The builtIn element names its columns first, then holds one record of v values per
		// order.
		StringBuilder builtIn = new StringBuilder("<dataset name=\"orders\" type=\"builtIn\">");
		StringBuilder text = new StringBuilder(String.join(",", COLUMNS) + "\n");
		StringBuilder xml = new StringBuilder("<orders>");
		for (String c : COLUMNS) {
			builtIn.append("<column name=\"").append(c).append("\"/>");
		}
		// Row 0 of the sheet holds the headers, so order r goes to row r + 1.
		XSSFWorkbook book = new XSSFWorkbook();
		Sheet sheet = book.createSheet();
		Row head = sheet.createRow(0);
		for (int c = 0; c < COLUMNS.length; c++) {
			head.createCell(c).setCellValue(COLUMNS[c]);
		}
		for (int r = 0; r < orders.size(); r++) {
			String[] o = orders.get(r);
			builtIn.append("<record>");
			xml.append("<order>");
			Row row = sheet.createRow(r + 1);
			for (int c = 0; c < COLUMNS.length; c++) {
				builtIn.append("<v>").append(o[c]).append("</v>");
				xml.append('<').append(COLUMNS[c]).append('>').append(o[c]).append("</").append(COLUMNS[c]).append('>');
				row.createCell(c).setCellValue(o[c]);
			}
			text.append(String.join(",", o)).append('\n');
			builtIn.append("</record>");
			xml.append("</order>");
		}
		builtIn.append("</dataset>");
		xml.append("</orders>");
		// The files are written before the grids that name them by file name within the data set
		// folder.
		Files.write(new File(FOLDER, "engineOrders.txt").toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
		Files.write(new File(FOLDER, "engineOrders.xml").toPath(), xml.toString().getBytes(StandardCharsets.UTF_8));
		try (FileOutputStream out = new FileOutputStream(new File(FOLDER, "engineOrders.xlsx"))) {
			book.write(out);
		}
		book.close();

		// Each engine must give exactly the rows the table gives.
		assertEquals(expected, grid("builtIn", builtIn.toString()));
		assertEquals(expected, grid("txt", "<dataset name=\"orders\" type=\"txt\" file=\"engineOrders.txt\"/>"));
		assertEquals(expected, grid("xml", "<dataset name=\"orders\" type=\"xml\" file=\"engineOrders.xml\"/>"));
		assertEquals(expected, grid("excel", "<dataset name=\"orders\" type=\"excel\" file=\"engineOrders.xlsx\"/>"));
		// the group sums over the project's own data set factory
		assertEquals(expected, grid("custom", "<dataset name=\"orders\" customDataSetClass=\"" + CustomOrderDataSetFactory.class.getName() + "\"/>"));
	}
}
