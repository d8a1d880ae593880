/*
 * Drives DBFExports with hand-made servlet objects: request() builds dynamic proxies for the
 * request and session that answer getParameter, getSession and getAttribute from plain maps, and
 * response() captures the body in a byte stream and the headers in a shared map. The class setup
 * reads the orders report definition and a context with area North into the session map, under the
 * bean and context names the exports are given. read() parses the produced dBASE III bytes into a
 * field line, one line per record and an end check, which the tests compare with the North orders.
 */
package com.ixrotor.javadbf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ixrotor.WebAppFixture;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.IReport;
import com.runqian.report4.util.ReportUtils;

/**
 * DBF export of a report that a page holds in the session (its definition under beanName, its
 * context under contextName), to the response or to a folder.
 */
public class DBFExportsTest {

	/**
	 * Static and shared by every test: the session proxy reads attributes from it, and a test may
	 * add further beans.
	 */
	static final Map<String, Object> session = new HashMap<String, Object>();
	/**
	 * Headers set on any response proxy land here and stay across tests.
	 */
	static final Map<String, String> headers = new HashMap<String, String>();

	@BeforeClass
	public static void putTheReportInTheSession() throws Exception {
		WebAppFixture.start();
		session.put("ordersBean", ReportUtils.read("src/main/webapp/reportFiles/orders.raq"));
		Context ctx = new Context();
		ctx.setParamValue("area", "North");
		session.put("ordersCtx", ctx);
	}

	/** The page's request: its params and the session above. */
	static HttpServletRequest request(Map<String, String> params) {
		// Every session method except getAttribute answers null.
		HttpSession s = (HttpSession) Proxy.newProxyInstance(DBFExportsTest.class.getClassLoader(),
				new Class[] { HttpSession.class }, (p, m, a) -> "getAttribute".equals(m.getName()) ? session.get(a[0]) : null);
		return (HttpServletRequest) Proxy.newProxyInstance(DBFExportsTest.class.getClassLoader(),
				new Class[] { HttpServletRequest.class }, (p, m, a) -> "getSession".equals(m.getName()) ? s
						: "getParameter".equals(m.getName()) ? params.get(a[0]) : null);
	}

	static HttpServletResponse response(ByteArrayOutputStream body) {
		// Collects the bytes the export writes; the array writes inherited from OutputStream all
		// pass through this single-byte write.
		ServletOutputStream out = new ServletOutputStream() {
			public void write(int b) {
				body.write(b);
			}

			public boolean isReady() {
				return true;
			}

			public void setWriteListener(WriteListener l) {
			}
		};
		// setHeader is recorded and getOutputStream answers the capturing stream; any other call,
		// such as setContentType, answers null.
		return (HttpServletResponse) Proxy.newProxyInstance(DBFExportsTest.class.getClassLoader(),
				new Class[] { HttpServletResponse.class }, (p, m, a) -> {
					if ("setHeader".equals(m.getName())) {
						headers.put((String) a[0], (String) a[1]);
					}
					return "getOutputStream".equals(m.getName()) ? out : null;
				});
	}

	/** The fields ("name type length.decimals") and records of a dBASE III file, with its end mark. */
	static List<String> read(byte[] dbf) {
		// dBASE header numbers are little-endian: record count in four bytes from offset 4, header
		// length in two from 8, record length in two from 10; masking with 0xff keeps bytes above
		// 127 from turning negative.
		int count = (dbf[4] & 0xff) | (dbf[5] & 0xff) << 8 | (dbf[6] & 0xff) << 16 | (dbf[7] & 0xff) << 24;
		int headerLength = (dbf[8] & 0xff) | (dbf[9] & 0xff) << 8;
		int recordLength = (dbf[10] & 0xff) | (dbf[11] & 0xff) << 8;
		List<String> out = new ArrayList<String>();
		List<Integer> lengths = new ArrayList<Integer>();
		StringBuilder fields = new StringBuilder();
		// Field descriptors are 32 bytes each from offset 32 until the 0x0D terminator: name in
		// the first 11 bytes, type letter at 11, length at 16, decimal count at 17.
		for (int pos = 32; dbf[pos] != 0x0D; pos += 32) {
			// trim strips the padding NULs at the ends, since they lie below the space; replace
			// removes any left inside.
			String name = new String(dbf, pos, 11, Charset.forName("GB2312")).trim().replace("\0", "");
			lengths.add(dbf[pos + 16] & 0xff);
			fields.append(fields.length() > 0 ? "," : "").append(name).append(' ').append((char) dbf[pos + 11])
					.append(' ').append(dbf[pos + 16] & 0xff).append('.').append(dbf[pos + 17]);
		}
		out.add(fields.toString());
		for (int r = 0; r < count; r++) {
			// The +1 skips the one-byte deletion flag each record starts with.
			int pos = headerLength + r * recordLength + 1;
			StringBuilder rec = new StringBuilder();
			for (int len : lengths) {
				rec.append(rec.length() > 0 ? "|" : "").append(new String(dbf, pos, len, Charset.forName("GB2312")).trim());
				pos += len;
			}
			out.add(rec.toString());
		}
		// A complete file is header, records and one 0x1A byte; for the three fields below, header
		// 32 + 3 × 32 + 1 = 129 and record 1 + 7 + 9 + 6 = 23, so three records give 129 + 69 + 1
		// = 199 bytes.
		out.add(dbf.length == headerLength + count * recordLength + 1 && dbf[dbf.length - 1] == 0x1A ? "end" : "no end");
		return out;
	}

	@Test
	public void exportToDBFWritesTheCalculatedRowsToTheResponse() throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		params.put("fileName", "/reportFiles/orders.raq");
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DBFExports.exportToDBF(request(params), response(body), "ordersBean", "ordersCtx");
		// The attachment is named after the report file's base name, with .dbf.
		assertEquals("attachment;filename=orders.dbf", headers.get("Content-Disposition"));
		// The widths match the longest North values: 7 for Tianjin, 9 for Porcelain, and 6 with 2
		// decimals for 450.25.
		assertEquals("[City C 7.0,Product C 9.0,Amount N 6.2, Beijing|Tea|80.00, Tianjin|Porcelain|450.25, "
				+ "Beijing|Silk|150.00, end]", read(body.toByteArray()).toString());
	}

	@Test
	public void exportToDBF3WritesTheDataSetInChunksToTheExportFolder() throws Exception {
		// exportToDBF3 gets no response: it writes fileName plus .dbf into exportPath and reads
		// the data set cacheRowNum rows at a time, here 2, so the three rows take two reads.
		File folder = Files.createTempDirectory("dbf").toFile();
		Map<String, String> params = new HashMap<String, String>();
		params.put("fileName", "orders");
		params.put("exportPath", folder.getPath());
		params.put("cacheRowNum", "2");
		DBFExports.exportToDBF3(request(params), null, "ordersBean", "ordersCtx");
		List<String> dbf = read(Files.readAllBytes(new File(folder, "orders.dbf").toPath()));
		// subList from 1 leaves out the field line and compares only records and end mark.
		assertEquals("[Beijing|Tea|80.00, Tianjin|Porcelain|450.25, Beijing|Silk|150.00, end]",
				dbf.subList(1, dbf.size()).toString());

		// a data set whose data source is not configured gives no file, not an empty one
		IReport broken = ReportUtils.read("src/main/webapp/reportFiles/orders.raq");
		// Points the first data set at a data source that does not exist, so reading it fails.
		broken.getDataSetMetaData().getDataSetConfig(0).setDataSourceName("noSuchSource");
		session.put("brokenBean", broken);
		params.put("fileName", "broken");
		DBFExports.exportToDBF3(request(params), null, "brokenBean", "ordersCtx");
		assertFalse(new File(folder, "broken.dbf").exists());
	}
}
