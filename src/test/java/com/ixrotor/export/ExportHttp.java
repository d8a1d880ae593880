package com.ixrotor.export;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;

import com.ixrotor.WebAppFixture;
import com.ixrotor.common.util.Base64Util;
import com.runqian.report4.usermodel.INormalCell;
import com.runqian.report4.usermodel.IReport;
import com.runqian.report4.util.ReportUtils;

/** Requests to the export servlet and readers of the files it writes, for the export tests. */
final class ExportHttp {

	static final Charset GBK = Charset.forName("GBK");
	/** The demo report's orders of the area North, as "city|product|amount" lines. */
	static final String NORTH = "Beijing|Tea|80.00\nTianjin|Porcelain|450.25\nBeijing|Silk|150.00";

	/** A reply: status, Content-Disposition file name and body. */
	static final class Reply {
		int code;
		String fileName;
		byte[] body;

		String text(Charset cs) {
			return new String(body, cs);
		}
	}

	private ExportHttp() {
	}

	static String enc(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8");
	}

	static String b64(String s) throws Exception {
		return enc(Base64Util.Base64Encode(s));
	}

	static Reply post(String path, String form) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(WebAppFixture.start() + path).openConnection();
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		try (OutputStream out = conn.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		Reply r = new Reply();
		r.code = conn.getResponseCode();
		String cd = conn.getHeaderField("Content-Disposition");
		r.fileName = cd == null ? null : URLDecoder.decode(cd.substring(cd.indexOf('=') + 1), "UTF-8");
		InputStream in = r.code < 400 ? conn.getInputStream() : conn.getErrorStream();
		r.body = in == null ? new byte[0] : readAll(in);
		return r;
	}

	static Reply export(String form) throws Exception {
		return post("/ExportServlet", form);
	}

	static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		for (int n; (n = in.read(b)) > 0;) {
			buf.write(b, 0, n);
		}
		in.close();
		return buf.toByteArray();
	}

	/**
	 * Opens the demo report on its page with the given params and lets the viewer calculate it, as
	 * the page's script does; answers the form fields "reportName=..&cacheId=.." of the report.
	 */
	static String viewReport(String raq, String params) throws Exception {
		String page = WebAppFixture.request("/viewReport.jsp?raq=" + raq + "&params=" + enc(params), null);
		String ids = "reportName=" + enc(field(page, "reportName")) + "&cacheId=" + field(page, "cacheId");
		WebAppFixture.request("/reportmis/viewReportServlet", "action=3&name=report1&" + ids);
		return ids;
	}

	static String field(String page, String name) {
		Matcher m = Pattern.compile("name=\"" + name + "\" value=\"([^\"]*)\"").matcher(page);
		return m.find() ? m.group(1) : null;
	}

	/** Points the platform's save folder of the files named name.* (under parent sys_Fid) at dir. */
	static void saveHome(int resId, int fid, String name, File dir) throws Exception {
		try (Connection c = WebAppFixture.db();
				PreparedStatement ps = c.prepareStatement(
						"insert into t_res (res_id, res_fatherid, res_name, SYS_BACK2) values (?, ?, ?, ?)")) {
			ps.setInt(1, resId);
			ps.setInt(2, fid);
			ps.setString(3, name);
			ps.setString(4, "{\"remoteSaveHome\":\"" + dir.getAbsolutePath().replace("\\", "/") + "\"}");
			ps.executeUpdate();
		}
	}

	static File tempDir(String name) throws Exception {
		return Files.createTempDirectory(name).toFile();
	}

	/** Lines of text with the cells separated by sep, given as "|"-joined lines. */
	static String lines(String text, String sep) {
		return text.trim().replace("\r\n", "\n").replace(sep, "|");
	}

	/** The shown text of each row of every sheet, cells joined by "|", a line per row. */
	static String sheetRows(byte[] book, int sheet) throws Exception {
		try (Workbook wb = WorkbookFactory.create(new ByteArrayInputStream(book))) {
			Sheet s = wb.getSheetAt(sheet);
			DataFormatter f = new DataFormatter();
			List<String> lines = new ArrayList<String>();
			for (Row row : s) {
				StringBuilder sb = new StringBuilder();
				for (int c = 0; c < row.getLastCellNum(); c++) {
					Cell cell = row.getCell(c);
					sb.append(c > 0 ? "|" : "").append(cell == null ? "" : f.formatCellValue(cell));
				}
				lines.add(sb.toString());
			}
			return String.join("\n", lines);
		}
	}

	static List<String> sheetNames(byte[] book) throws Exception {
		try (Workbook wb = WorkbookFactory.create(new ByteArrayInputStream(book))) {
			List<String> names = new ArrayList<String>();
			for (int i = 0; i < wb.getNumberOfSheets(); i++) {
				names.add(wb.getSheetName(i));
			}
			return names;
		}
	}

	/** The rows of the tables of a .docx, cells joined by "|". */
	static String wordRows(byte[] docx) throws Exception {
		try (XWPFDocument doc = new XWPFDocument(new ByteArrayInputStream(docx))) {
			List<String> lines = new ArrayList<String>();
			for (XWPFTable t : doc.getTables()) {
				for (XWPFTableRow row : t.getRows()) {
					StringBuilder sb = new StringBuilder();
					for (XWPFTableCell cell : row.getTableCells()) {
						sb.append(sb.length() > 0 ? "|" : "").append(cell.getText());
					}
					lines.add(sb.toString());
				}
			}
			return String.join("\n", lines);
		}
	}

	/** The cell values of a report written as .rat, cells joined by "|". */
	static String ratRows(byte[] rat) throws Exception {
		IReport r = ReportUtils.read(new ByteArrayInputStream(rat));
		List<String> lines = new ArrayList<String>();
		for (int row = 1; row <= r.getRowCount(); row++) {
			StringBuilder sb = new StringBuilder();
			for (short col = 1; col <= r.getColCount(); col++) {
				INormalCell cell = r.getCell(row, col);
				Object v = cell == null ? null : cell.getValue();
				sb.append(col > 1 ? "|" : "").append(v == null ? "" : v instanceof Number ? String.format("%.2f", ((Number) v).doubleValue()) : v);
			}
			lines.add(sb.toString());
		}
		return String.join("\n", lines);
	}

	/** Deletes the cache files of the fast and pivot reports made since the given time. */
	static void dropFastCaches(long since) {
		for (String dir : new String[] { "fast", "pivot" }) {
			File[] files = new File("src/main/webapp/mis2/vrsr/showCache/" + dir).listFiles();
			for (int i = 0; files != null && i < files.length; i++) {
				String name = files[i].getName();
				if ((name.startsWith("report_define_") || name.contains("_sch")) && files[i].lastModified() >= since) {
					files[i].delete();
				}
			}
		}
	}

	/** The HTML page held in an .mht file. */
	static String mhtPage(byte[] mht) throws Exception {
		MimeMessage msg = new MimeMessage(null, new ByteArrayInputStream(mht));
		return (String) ((MimeMultipart) msg.getContent()).getBodyPart(0).getContent();
	}
}
