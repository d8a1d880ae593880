/*
 * Exports a cached report, identified by report name and cache id, to one of six formats, writing
 * it either to the HTTP response or to a file under a configured server folder. toLocalFile and
 * toRemoteFile prepare the target stream and pass it to writeReport, which dispatches on the
 * format field to a writer for that format. Most writers load page 0 through ReportEngine and let
 * an optional ViewReportListener, named by a request parameter, replace the report in
 * applyBeforeExport before the report library's exporter runs. Request parameters control file
 * naming, separators, paging, the Excel flavour and the PDF style. Export status objects are kept
 * per report name in a session map.
 */
package com.ixrotor.view;

import com.runqian.base4.util.Logger;
import com.runqian.report4.cache.CacheManager;
import com.runqian.report4.cache.PagerCache;
import com.runqian.report4.cache.ReportCache;
import com.runqian.report4.usermodel.Area;
import com.runqian.report4.usermodel.ExportConfig;
import com.runqian.report4.usermodel.IReport;
import com.runqian.report4.usermodel.PageBuilder;
import com.runqian.report4.usermodel.PagerInfo;
import com.runqian.report4.util.ReportParser;
import com.runqian.report4.util.ReportUtils;
import com.runqian.report4.util.ReportUtils2;
import com.runqian.report4.view.excel.ExcelReport;
import com.runqian.report4.view.text.TextCell;
import com.ixrotor.common.util.Base64Util;
import com.ixrotor.view.listener.ViewReportListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.poi2.hssf.usermodel.HSSFWorkbook;

/**
 * One instance serves one report, cache id and format, all fixed by the three-argument
 * constructor; the no-argument form leaves them null.
 */
public class ReportExporter {

	private String reportName;
	private String cacheId;
	/**
	 * Holds one of the FORMAT_ constants; writeReport rejects any other value, including the
	 * default null, with an IOException.
	 */
	private String format = null;

	public static final String FORMAT_RAT = "rat";
	public static final String FORMAT_TEXT = "text";
	public static final String FORMAT_WORD = "word";
	public static final String FORMAT_EXCEL = "excel";
	public static final String FORMAT_PDF = "pdf";
	public static final String FORMAT_CSV = "csv";

	/**
	 * Maps each format constant to the file extension used by getSaveAsFileName; there the Excel
	 * entry gains a trailing x unless the 2003 format is requested.
	 */
	public static Map<String, String> EXT_MAP = null;
	static {
		EXT_MAP = new HashMap<String, String>();
		EXT_MAP.put(FORMAT_TEXT, "txt");
		EXT_MAP.put(FORMAT_WORD, "doc");
		EXT_MAP.put(FORMAT_EXCEL, "xls");
		EXT_MAP.put(FORMAT_PDF, "pdf");
		EXT_MAP.put(FORMAT_CSV, "csv");
		EXT_MAP.put(FORMAT_RAT, "rat");
	}

	public ReportExporter() {
	}

	public ReportExporter(String reportName, String cacheId, String format) {
		this.reportName = reportName;
		this.cacheId = cacheId;
		this.format = format;
	}

	/**
	 * 从request中获取另存为的文件名,若另存为为空，则取当前报表名(剔除.raq)
	 * 
	 * @param request
	 * @return
	 */
	private String getSaveAsFileName(HttpServletRequest request) {
		// The name arrives Base64-encoded; if decoding throws, the raw parameter value is kept.
		String name = request.getParameter("saveAsName");
		try {
			name = Base64Util.Base64Decode(name);
		} catch (Exception e) {
		}
		// 文件名为空,则取当前报表名
		if ((name == null) || "".equals(name.trim())) {
			name = reportName;
		}
		// Keeps only the part after the last slash or backslash, so a supplied name cannot add
		// folders; with neither character present, pos is 0 and the whole name is kept.
		int pos = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1;
		name = name.substring(pos);
		if (name.toLowerCase().endsWith(".raq")) {
			name = name.substring(0, name.length() - 4);
		}
		// For example, reportName reports/sales.RAQ with format excel gives sales, then sales.xls,
		// then sales.xlsx when excelFormat is absent; with excelFormat 2003 it stays sales.xls.
		// The .raq check ignores case.
		name = name + "." + EXT_MAP.get(format);
		if (FORMAT_EXCEL.equals(format)) {
			String excelFormat = request.getParameter("excelFormat");
			if(excelFormat == null){
				excelFormat = "2007";
			}
			if (!"2003".equals(excelFormat)) {
				name = name + "x";
			}
		}
		return name;
	}

	/**
	 * 获取远程文件保存路径
	 * 
	 * @param request
	 * @return
	 */
	private String getRemoteSavePath(HttpServletRequest request) {
		StringBuffer buf = new StringBuffer();
		// Falls back to the working directory when no remote save home is configured, then turns
		// backslashes into slashes and adds a trailing slash if missing.
		String path = ViewConfig.getRemoteSaveHome();
		if (path == null || "".equals(path.trim())) {
			path = System.getProperty("user.dir");
		}
		path = path.replaceAll("\\\\", "/");
		buf.append(path);
		if (!path.endsWith("/")) {
			buf.append("/");
		}
		// home is captured before the client-supplied subfolder is appended, so it is the bound
		// checked below.
		String home = buf.toString();
		path = request.getParameter("remoteSavePath");
		if (path != null && !"".equals(path.trim())) {
			buf.append(path);
			if (!path.endsWith("/")) {
				buf.append("/");
			}
		}
		buf.append(getSaveAsFileName(request));
		String savePath = buf.toString();
		// Rejects any path that, once resolved, falls outside home; for example, remoteSavePath
		// ../x resolves beside the home folder and throws.
		if (!isInsideFolder(home, savePath)) {
			throw new IllegalArgumentException("导出路径无效：" + path);
		}
		return savePath;
	}

	/**
	 * 判断文件路径是否位于指定目录之下
	 * 
	 * @param folder
	 * @param filePath
	 * @return
	 */
	private boolean isInsideFolder(String folder, String filePath) {
		try {
			// Both paths are made canonical, so dot segments and links are resolved before the
			// prefix comparison.
			String base = new File(folder).getCanonicalPath();
			String target = new File(filePath).getCanonicalPath();
			// Appending the separator stops a sibling such as /data/home2 from matching the base
			// /data/home by prefix; any IOException counts as outside.
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			return target.startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * 导出文件到本地（客户端导出）
	 * 
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	public void toLocalFile(HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		String fileName = this.getSaveAsFileName(request);
		// The name is URL-encoded as UTF-8 so that non-ASCII names can be carried in the header.
		fileName = URLEncoder.encode(fileName, "utf-8");

		if (!FORMAT_TEXT.equals(format) && !FORMAT_CSV.equals(format)) {
			response.setContentType("application/x-msdownload");
			response.setHeader("Content-Disposition", "attachment; filename="
					+ fileName);
		} else {
			response.setContentType("application/octet-stream");
			response.setHeader("Content-Disposition", "attachment;filename="
					+ fileName);
			response.setHeader("Pragma", "No-cache");
		}

		// writeReport flushes and closes this response stream when it succeeds.
		OutputStream out = response.getOutputStream();

		// 写入流
		writeReport(request, out);
	}

	/**
	 * 导出文件到服务器(服务端导出)
	 * 
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	public String toRemoteFile(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// Throws IllegalArgumentException before anything is created if the resolved path leaves
		// the save home.
		String savePath = getRemoteSavePath(request);
		Logger.debug("导出文件到：" + savePath);
		// 自动创建文件夹
		String filePath = savePath.substring(0, savePath.lastIndexOf("/"));
		File file = new File(filePath);
		if (!file.exists()) {
			file.mkdirs();
		}
		// The stream is closed in finally so the file handle is released even when writing fails;
		// writeReport also closes it on success.
		FileOutputStream out = new FileOutputStream(savePath);
		try {
			// 写入流
			writeReport(request, out);
		} finally {
			out.close();
		}

		// Returns the full path that was written, using forward slashes.
		return savePath;
	}

	/**
	 * 写入流
	 * 
	 * @param request
	 * @param out
	 * @throws Exception
	 */
	private void writeReport(HttpServletRequest request, OutputStream out)
			throws Exception {
		// A null stream makes the call a no-op, and nothing is exported.
		if (out == null) {
			return;
		}
		// Exceptions from any writer are printed and rethrown unchanged; the stream is flushed and
		// closed only when the export succeeds.
		try {

			if (FORMAT_RAT.equals(format)) {
				// writeRat
				this.writeRat(request, out);

			} else if (FORMAT_TEXT.equals(format)) {
				// writeText
				this.writeText(request, out);

			} else if (FORMAT_WORD.equals(format)) {
				// writeWord
				this.writeWord(request, out);

			} else if (FORMAT_EXCEL.equals(format)) {
				// writeExcel
				this.writeExcel(request, out);

			} else if (FORMAT_PDF.equals(format)) {
				// writePdf
				this.writePdf(request, out);

			} else if (FORMAT_CSV.equals(format)) {
				// writeCsv
				ReportEngine eng = new ReportEngine(reportName, cacheId);
				// get the viewReportListener
				String vrListener = request.getParameter("viewReportListener");
				// An empty or absent parameter leaves the listener null, so applyBeforeExport
				// returns the report unchanged.
				ViewReportListener listener = null;
				if (vrListener != null && !"".equals(vrListener))
					listener = ViewReportUtils.newInstanceOf(vrListener, ViewReportListener.class);
				// get the report object
				IReport rpt = loadReport(listener, 0, request);
				rpt = applyBeforeExport(request, eng, listener, rpt);

				this.exportToCsv(rpt, out);
			} else {
				// Any format outside the six constants ends here.
				throw new IOException("不支持的导出格式！");
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}

		out.flush();
		out.close();
	}

	/**
	 * Writes the report in the library's own serialized form through ReportUtils.write, after the
	 * same load-and-listener sequence the other writers use.
	 */
	private void writeRat(HttpServletRequest request, OutputStream out)
			throws IOException {
		try {
			ReportEngine eng = new ReportEngine(reportName, cacheId);

			// get the viewReportListener
			String vrListener = request.getParameter("viewReportListener");
			ViewReportListener listener = null;
			if (vrListener != null && !"".equals(vrListener))
				listener = ViewReportUtils.newInstanceOf(vrListener, ViewReportListener.class);
			// get the report object
			IReport rpt = loadReport(listener, 0, request);
			rpt = applyBeforeExport(request, eng, listener, rpt);
			ReportUtils.write(out, rpt);
		} catch (Exception e) {
			e.printStackTrace();
			// IOExceptions pass through as they are; anything else is wrapped, so callers see a
			// single exception type.
			if (e instanceof IOException)
				throw (IOException) e;
			throw new IOException(e);
		}
	}

	/**
	 * 导出文本
	 * 
	 * @param request
	 * @param out
	 * @throws IOException
	 */
	private void writeText(HttpServletRequest request, OutputStream out)
			throws IOException {
		try {
			ReportEngine eng = new ReportEngine(reportName, cacheId);

			// get the viewReportListener
			String vrListener = request.getParameter("viewReportListener");
			ViewReportListener listener = null;
			if (vrListener != null && !"".equals(vrListener))
				listener = ViewReportUtils.newInstanceOf(vrListener, ViewReportListener.class);
			// get the report object
			IReport rpt = loadReport(listener, 0, request);
			rpt = applyBeforeExport(request, eng, listener, rpt);

			String textDataSeparator = request
					.getParameter("textDataSeparator");
			// Defaults to a tab between cells and CRLF between lines when the parameters are
			// absent; an empty parameter is used as given, not replaced.
			if (textDataSeparator == null)
				textDataSeparator = "\t";

			String textDataLineBreak = request
					.getParameter("textDataLineBreak");
			if (textDataLineBreak == null)
				textDataLineBreak = "\r\n";
			ReportUtils.exportToText(out, rpt, textDataSeparator, true,
					textDataLineBreak);

		} catch (Exception e) {
			e.printStackTrace();
			if (e instanceof IOException)
				throw (IOException) e;
			throw new IOException(e);
		}
	}

	/**
	 * Builds the whole CSV in memory, visiting only visible rows and columns in one-based order,
	 * then writes it as text to out.
	 */
	public void exportToCsv(IReport rpt, OutputStream out) throws IOException {
		try {
			int rowNum = rpt.getRowCount();
			short colNum = rpt.getColCount();
			ReportParser rp = new ReportParser(rpt);

			StringBuffer sb = new StringBuffer();
			// 计算列宽
			int[] cols = new int[rp.getColCount()];
			for (short i = 1; i <= rp.getColCount(); i++) {
				int j = Math.round(rp.getColWidth(i) / TextCell.PPC);
				if (j % 2 == 1)
					j++;
				cols[i - 1] = j;
			}
			// lastCol and lastRow locate the last visible column and row, so commas go only
			// between values. With three columns and column 3 hidden, lastCol is 2 and a row
			// prints a,b with no trailing comma; no CRLF follows the last visible row.
			short lastCol = colNum;
			while (lastCol > 0 && !rp.isColVisible(lastCol)) {
				lastCol--;
			}
			int lastRow = rowNum;
			while (lastRow > 0 && !rp.isRowVisible(lastRow)) {
				lastRow--;
			}
			for (int row = 1; row <= rowNum; row++) {
				if (rp.isRowVisible(row)) {
					for (short col = 1; col <= colNum; col++) {
						if (!rp.isColVisible(col)) {
							continue;
						}
						Object value;
						// Unmerged cells and the first cell of a merge give their own value. Other
						// merged cells take the top-left value when they lie below the merge's
						// first row, and are empty within that first row. In a 2x2 merge over rows
						// 1-2 and columns 1-2, cell (1,2) is empty while (2,1) and (2,2) repeat
						// (1,1).
						if (!rp.isMerged(row, col)
								|| rp.isMergedFirstCell(row, col, false)) {
							value = rp.getCell(row, col).getValue();
						} else {
							Area ma = rp.getMergedArea(row, col);
							if (row != ma.getBeginRow()) {
								// 对于合并区域里面除了第一个cell之外的cell，取合并区域左上角第一个单元格的值
								value = rp.getCell(ma.getBeginRow(),
										ma.getBeginCol()).getValue();
							} else {
								value = "";
							}
						}
						String temp;
						if (value == null) {
							temp = "";
						} else {
							temp = value.toString();
							// Object values whose text mentions the report library's package, such
							// as images, are written as the word null.
							if (temp.indexOf("com.runqian.report4") != -1) {
								// 如果单元格此时是图片等对象,输出null
								temp = "null";
							}
						}
						// Values containing a comma or a quote are wrapped in quotes with inner
						// quotes doubled, so a"b,c becomes "a""b,c".
						if (temp.contains(",") || temp.contains("\"")) {
							temp = temp.replaceAll("\"", "\"\"");
							temp = "\"" + temp + "\"";
						}
						sb.append(temp);
						if(col<lastCol){
							sb.append(",");
						}
					}
					if(row<lastRow){
						sb.append("\r\n");
					}
				}
			}

			// The text is encoded as GBK; the writer is flushed but not closed, so out stays open
			// for writeReport to close.
			OutputStreamWriter osw = new OutputStreamWriter(out, "GBK");
			osw.write(sb.toString());
			osw.flush();

		} catch (Exception e) {
			e.printStackTrace();
			if (e instanceof IOException)
				throw (IOException) e;
			throw new IOException(e);
		}
	}

	/**
	 * 导出DOC
	 * 
	 * @param request
	 * @param out
	 * @throws IOException
	 */
	private void writeWord(HttpServletRequest request, OutputStream out)
			throws IOException {
		try {
			ReportEngine eng = new ReportEngine(reportName, cacheId);

			// get the viewReportListener
			String vrListener = request.getParameter("viewReportListener");
			ViewReportListener listener = null;
			if (vrListener != null && !"".equals(vrListener))
				listener = ViewReportUtils.newInstanceOf(vrListener, ViewReportListener.class);
			// get the report object
			IReport rpt = loadReport(listener, 0, request);
			rpt = applyBeforeExport(request, eng, listener, rpt);
			ReportUtils.exportToDOC(out, rpt);
		} catch (Throwable e) {
			// Throwable is caught here, so Errors raised by the DOC exporter also reach the caller
			// as an IOException.
			e.printStackTrace();
			if (e instanceof IOException)
				throw (IOException) e;
			throw new IOException(e);
		}
	}

	/**
	 * 运行beforeexport前置事件
	 * 
	 * @param request
	 * @param eng
	 * @param listener
	 * @param rpt
	 * @return
	 * @throws Exception
	 */
	private IReport applyBeforeExport(HttpServletRequest request, ReportEngine eng, ViewReportListener listener,
			IReport rpt) throws Exception{
		// Without a listener the report is returned unchanged. Otherwise the listener sees every
		// request parameter with its first value, plus the session and the request; these two keys
		// are put last, so they replace any parameters with the same names.
		if (listener != null) {
			Map<String, Object> paramsMap = new HashMap<String, Object>();
			Enumeration e = request.getParameterNames();
			while (e.hasMoreElements()) {
				String key = (String) e.nextElement();
				paramsMap.put(key, request.getParameter(key));
			}
			paramsMap.put("session", request.getSession());
			paramsMap.put("request", request);
			// The listener's return value replaces the report, so it may substitute a different
			// report object.
			rpt = listener.BeforeExport(rpt, eng.getContext(), paramsMap);
		}
		return rpt;
	}

	/**
	 * 导出EXCEL
	 * 
	 * @param request
	 * @param out
	 * @throws IOException
	 */
	private void writeExcel(HttpServletRequest request, OutputStream out)
			throws IOException {
		try {
			// The sheet name is the save-as name without its extension, so sales.xlsx gives sales;
			// a name whose only dot is at position 0 is left whole.
			String excelName = this.getSaveAsFileName(request);
			if (excelName.lastIndexOf(".") > 0) {
				excelName = excelName.substring(0, excelName.lastIndexOf("."));
			}
			ReportEngine eng = new ReportEngine(reportName, cacheId);
			// get the viewReportListener
			String vrListener = request.getParameter("viewReportListener");
			ViewReportListener listener = null;
			if (vrListener != null && !"".equals(vrListener))
				listener = ViewReportUtils.newInstanceOf(vrListener, ViewReportListener.class);
			// get export style,pagestyle,1=按纸张页面输出,0=所有数据连续输出
			boolean pageBroken = false;
			// excelPageStyle 1 selects paged output; a non-numeric value throws
			// NumberFormatException, which reaches the caller as an IOException.
			if (request.getParameter("excelPageStyle") != null) {
				pageBroken = Integer.parseInt(request
						.getParameter("excelPageStyle")) == 1;
			}
			// do not use fixed width and height
			boolean excelUsePaperSize = !"no".equals(request
					.getParameter("excelUsePaperSize"));

			// is need formula
			boolean isNeedFormula = false;
			// Formulas are exported only for the exact value true; paper-size mode is on unless
			// excelUsePaperSize is exactly no.
			if (request.getParameter("isNeedFormula") != null) {
				isNeedFormula = "true"
						.equals(request.getParameter("isNeedFormula"));
			}
			// excelFormat
			String excelFormat = request.getParameter("excelFormat");
			// Both a missing excelFormat and the literal string null select 2007.
			if (excelFormat == null || "null".equals(excelFormat)) {
				excelFormat = "2007";// 默认为excel2007
			}

			// On the paper-size path the report comes from loadReport. Fully paged output is
			// switched off both before and after the listener runs, because the listener may
			// return a different report object.
			if (excelUsePaperSize) {
				IReport rpt = loadReport(listener, 0, request);
				rpt.getExportConfig().setFullyPaged(false);
				rpt = applyBeforeExport(request, eng, listener, rpt);
				rpt.getExportConfig().setFullyPaged(false);

				// 自动区分2003或2007版本
				if ("2007".equals(excelFormat)) {
					// The type starts at 21, becomes 22 when paged, and is forced to 23 when
					// formulas are wanted, whatever the paging.
					ExportConfig ec = rpt.getExportConfig();
					if (ec == null) {
						ec = new ExportConfig();
						rpt.setExportConfig(ec);
					}

					byte type = 21;
					if (pageBroken) {
						type++;
					}

					if (isNeedFormula) {
						// 是否导出公式
						type = 23;
					}

					// 2007版本
					com.runqian.report4.view.ReportExporter re = new com.runqian.report4.view.ReportExporter(
							out, type);
					re.addSheet(rpt, excelName);
					re.save();

				} else if ("openxml".equals(excelFormat.toLowerCase())) {
					// 输出openxml格式
					byte type = 24;
					// The openxml branch follows the same scheme from 24: 25 when paged, 26 with
					// formulas. Here the format name is matched without regard to case.
					if (pageBroken) {
						type++;
					}

					if (isNeedFormula) {
						// 是否导出公式
						type = 26;
					}

					// openxml格式
					com.runqian.report4.view.ReportExporter re = new com.runqian.report4.view.ReportExporter(
							out, type);
					re.addSheet(rpt, excelName);
					re.save();
				} else {
					// 2003版本
					ExcelReport er = new ExcelReport();
					// Any other format goes to the 2003 writer. Paged output takes the page
					// builder from the cached report's pager cache, so it is built from the cache
					// rather than from the report returned by the listener.
					er.setFomulaExported(isNeedFormula);
					if (pageBroken) {
						CacheManager cm = CacheManager.getInstance();
						ReportCache cache = cm.getReportCache(reportName,
								cacheId);
						er.export(cache.getPagerCache().getPageBuilder());
					} else {
						er.export(rpt);
					}
					er.saveTo(out);
				}
			} else {
				// 不使用纸张大小直接导出
				if (request.getParameter("isGroup") == null) {
					// This branch runs only when isGroup is absent. Unpaged output passes -1 for
					// width and height, and paged output parses them from the request; a missing
					// or malformed width, height or columns value stays 0.
					int j = 0, k = 0, m = 0;
					if (!pageBroken) {
						j = -1;
						k = -1;
					} else {
						try {
							j = Integer
									.parseInt(request.getParameter("width"));
						} catch (Exception e) {
						}

						try {
							k = Integer
									.parseInt(request.getParameter("height"));
						} catch (Exception e) {
						}
					}
					try {
						m = Integer.parseInt(request.getParameter("columns"));
					} catch (Exception e) {
					}

					// The pager info and pager cache are built from the cached report; pc is used
					// only by the paged 2003 export below.
					CacheManager cm = CacheManager.getInstance();
					ReportCache cache = cm.getReportCache(reportName, cacheId);
					// 获得页面信息对像
					PagerInfo pi = ReportUtils2.getPagerInfo(
							cache.getReport(false), j, k, m);
					PagerCache pc = cache.getPagerCache(pi);

					// This path skips loadReport and takes the cached report directly, before the
					// listener runs.
					IReport rpt = prepareReport(cache.getReport(false));
					rpt = applyBeforeExport(request, eng, listener, rpt);

					rpt.getExportConfig().setFullyPaged(false);

					// Here openxml must match exactly in lower case, so any value other than
					// openxml or 2007, including 2003 and OpenXML, falls through to the 2003
					// writer.
					if ("openxml".equals(excelFormat)) {
						// 输出openxml格式
						byte type = 24;
						if (pageBroken) {
							type++;
						}
						if (isNeedFormula) {
							// 是否导出公式
							type = 26;
						}
						com.runqian.report4.view.ReportExporter re = new com.runqian.report4.view.ReportExporter(
								out, type);
						re.addSheet(rpt, excelName);
						re.save();
					} else if (!"2007".equals(excelFormat)) {
						// 2003版本
						ExcelReport er = new ExcelReport();
						er.setFomulaExported(isNeedFormula);
						if (!pageBroken) {
							er.export(this.getSaveAsFileName(request), rpt);
						} else {
							er.export(this.getSaveAsFileName(request),
									pc.getPageBuilder());
						}
						// The 2003 writer's workbook is written straight to the stream as an HSSF
						// workbook.
						Object workBook = er.createWorkbook();
						((HSSFWorkbook) workBook).write(out);
					} else {
						// 2007版本
						ExportConfig ec = rpt.getExportConfig();
						if (ec == null) {
							ec = new ExportConfig();
							rpt.setExportConfig(ec);
						}
						// This uses the same 21, 22, 23 type choice as the 2007 branch on the
						// paper-size path.
						byte type = 21;
						if (pageBroken) {
							type++;
						}
						if (isNeedFormula) {
							// 是否导出公式
							type = 23;
						}
						com.runqian.report4.view.ReportExporter re = new com.runqian.report4.view.ReportExporter(
								out, type);
						re.addSheet(rpt, excelName);
						re.save();
					}
				}
			}

		} catch (Throwable e) {
			e.printStackTrace();
			if (e instanceof IOException)
				throw (IOException) e;
			throw new IOException(e);
		}
	}

	/**
	 * 导出PDF
	 * 
	 * @param request
	 * @param out
	 * @throws IOException
	 */
	private void writePdf(HttpServletRequest request, OutputStream out)
			throws IOException {
		try {
			ReportEngine eng = new ReportEngine(reportName, cacheId);

			// get the viewReportListener
			String vrListener = request.getParameter("viewReportListener");
			ViewReportListener listener = null;
			if (vrListener != null && !"".equals(vrListener))
				listener = ViewReportUtils.newInstanceOf(vrListener, ViewReportListener.class);
			// get the report object
			IReport rpt = loadReport(listener, 0, request);
			rpt = applyBeforeExport(request, eng, listener, rpt);
			new PageBuilder(rpt);

			// Without pdfExportStyle the PDF is paged with no graphic output. The parameter has
			// the form style,paged: graph,1 gives graphic paged output, and text,0 gives unpaged
			// output. A value without a comma throws ArrayIndexOutOfBoundsException, which is
			// wrapped as an IOException.
			if (request.getParameter("pdfExportStyle") == null) {
				ReportUtils.exportToPDF(out, rpt, true, false);

			} else {
				// 格式: 输出方式,是否分页(1=分页)
				String[] styles = request.getParameter("pdfExportStyle").split(
						",");
				boolean pageBroken = Integer.parseInt(styles[1]) == 1;
				boolean graphicOut = "graph".equalsIgnoreCase(styles[0]);

				ReportUtils.exportToPDF(out, rpt, pageBroken, graphicOut);
			}
		} catch (Throwable e) {
			e.printStackTrace();
			if (e instanceof IOException)
				throw (IOException) e;
			throw new IOException(e);
		}
	}

	/**
	 * Builds a new engine for this report name and cache id and fetches the given page, passing
	 * the listener and the request on to getPage.
	 */
	private IReport loadReport(ViewReportListener listener, int page,
			HttpServletRequest req) throws Exception {
		ReportEngine eng = new ReportEngine(reportName, cacheId);
		IReport report = eng.getPage(listener, page, req);
		return prepareReport(report);

	}

	/**
	 * Runs the FC graph check on the report and returns the same report; any exception there is
	 * printed and not propagated.
	 */
	private IReport prepareReport(IReport report) {
		try {
			new ReportEngine(reportName, cacheId);
			ReportEngine.hasFCGraph(report);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return report;
	}

	/**
	 * 设置报表的导出状态
	 * 
	 * @param session
	 * @param reportName
	 * @param exportStatu
	 */
	public void setExportStatu(HttpSession session, String reportName,
			ExportStatu exportStatu) {
		// Statuses are kept in a session map under this fixed attribute name, keyed by report
		// name; the map is set back on the session each time, so a newly created map is also
		// stored.
		String statuMapName = "SR_VR_EXPORT_STATUS";
		Map<String, ExportStatu> exportStatuMap = (Map<String, ExportStatu>) session
				.getAttribute(statuMapName);
		if (exportStatuMap == null) {
			exportStatuMap = new HashMap<String, ExportStatu>();
		}
		// A later call for the same report name replaces the earlier status.
		exportStatuMap.put(reportName, exportStatu);
		session.setAttribute(statuMapName, exportStatuMap);
	}

	/**
	 * 获取报表的导出状态
	 * 
	 * @param session
	 * @param reportName
	 * @return
	 */
	public ExportStatu getExportStatu(HttpSession session, String reportName) {
		ExportStatu rlt = null;
		String statuMapName = "SR_VR_EXPORT_STATUS";
		Map<String, ExportStatu> exportStatuMap = (Map<String, ExportStatu>) session
				.getAttribute(statuMapName);
		if (exportStatuMap == null) {
			exportStatuMap = new HashMap<String, ExportStatu>();
		}
		rlt = exportStatuMap.get(reportName);
		// An unknown report gets a placeholder status with code -1, which is stored so later
		// lookups return that same object.
		if (rlt == null) {
			rlt = new ExportStatu(-1, "未知");
			exportStatuMap.put(reportName, rlt);
		}
		session.setAttribute(statuMapName, exportStatuMap);
		return rlt;
	}

}
