/*
 * Turns an uploaded Excel workbook into an HTML reply whose scripts either push the cell values
 * into report tables in the parent window or send them to the server for saving. service reads the
 * multipart fields and opens the workbook with the .xls or .xlsx importer. When there are several
 * sheets and sheet choice is allowed, it parks the importer in excelMap and returns a picker form
 * that posts back with sheetIndex and excelKey. On the pass that imports, an ordinary table goes
 * to writeSheetScript, a row-set table goes to writeRowImport, and a group report maps sheet i to
 * table i. The richText and lookupCodeValue fields are set in service before any writer reads
 * them.
 */
package com.ixrotor.view;

import com.runqian.base4.util.ArgumentTokenizer;
import com.runqian.base4.util.Escape;
import com.runqian.base4.util.Logger;
import com.runqian.base4.util.Upload;
import com.runqian.report4.cache.ReportCache;
import com.runqian.report4.cache.ReportEntry;
import com.runqian.report4.ide.ExcelImporter;
import com.runqian.report4.input.ExcelImporter2007;
import com.runqian.report4.input.ExcelNotation;
import com.runqian.report4.input.WebDataSaver;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.IReport;
import com.runqian.report4.usermodel.ReportGroup;
import com.runqian.report4.usermodel.input.IExcelListener;
import com.runqian.report4.usermodel.input.IInputListener;
import com.runqian.report4.util.ReportParser;
import com.runqian.report4.util.ReportUtils2;
import com.runqian.report4.view.GroupEngine;
import com.runqian.report4.view.ReportServlet;
import com.runqian.report4.view.ServerMsg;
import com.runqian.report4.view.ServletMappings;
import com.ixrotor.showReport.utils.ShowReportUtils;

import java.io.ByteArrayInputStream;
import java.io.PrintWriter;
import java.util.Date;
import java.util.HashMap;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class VRUploadExcelServlet {

	/**
	 * Set from the richText upload field on each request; when it is non-null the .xls importer
	 * exports rich text, and the .xlsx importer receives the raw value.
	 */
	private String richText;
	/**
	 * Set from the request; whether it is null decides which parent editing function the generated
	 * scripts call and what value tbl.lookupCodeValue gets.
	 */
	private String lookupCodeValue = null;

	/**
	 * Writes one HTML page that is either a sheet-picker form or the import scripts; every failure
	 * ends up as the page text through the catch block.
	 */
	public void service(HttpServletRequest req, HttpServletResponse res,
			ServletConfig config, ServletContext servletContext)
			throws ServletException {
		PrintWriter pw = null;

		try {
			res.setContentType("text/html;charset=" + Context.getJspCharset());
			pw = res.getWriter();
			pw.println("<html><body>");
			pw.print("<script language=javascript>\n");
			// Setting document.domain to the configured value lets this reply, loaded in a frame,
			// reach the parent window's functions when the two come from sibling subdomains.
			if (ReportServlet.jsDomain.length() > 0) {
				pw.println("document.domain = \"" + ReportServlet.jsDomain +
						"\";");
			}
			pw.println("</script>");

			// The request is multipart, so all fields are read through Upload rather than through
			// req.getParameter.
			Upload upload = new Upload(config, req, res);
			String cachedId = upload.getParameter("cachedId");
			String fileName = upload.getParameter("fileName");
			String srcType = upload.getParameter("srcType");
			String inputListener = upload.getParameter("inputListener");
			String backAndRefresh = upload.getParameter("backAndRefresh");
			String webTableName = upload.getParameter("webTableName");
			String importTo = upload.getParameter("importTo");
			String isGroup = upload.getParameter("isGroup");
			String isScroll = upload.getParameter("isScroll");
			String canSelectSheet = upload.getParameter("canSelectSheet");
			String isLi = upload.getParameter("isLi");
			richText = upload.getParameter("richText");
			lookupCodeValue = upload.getParameter("lookupCodeValue");
			String listener = upload.getParameter("listener");
			// True when the user-agent header is absent or does not contain "msie"; it is passed
			// on to writeSetCellValueScript.
			boolean inNS = req.getHeader("user-agent") == null || req.getHeader("user-agent").toLowerCase().indexOf(
					"msie") < 0;

			Object importer = null;
			String sheetIndexs = upload.getParameter("sheetIndex");
			int sheetIndex = 0;
			boolean is2007 = false;

			// A missing sheetIndex means this is the first post carrying the file, and a present
			// one means the picker form posted back.
			if (sheetIndexs == null) {
				String name = upload.getFileName(0);

				if (name == null) {
					throw new Exception(ServerMsg.getMessage(req,
							"input.upload.nofile"));
				}
				// Only the file name's extension picks the 2007 importer. The version check
				// compares strings, so "1.4.2" sorts before "1.5" and is refused.
				if (name.toLowerCase().endsWith(".xlsx")) {
					is2007 = true;
					if (System.getProperty("java.version").compareTo("1.5") < 0) {
						throw new Exception(
								"Server JDK version lower than 1.5, not support Excel 2007");
					}
				}

				ByteArrayInputStream bis = upload
						.getByteArrayInputStream(0);
				String[] sheetNames = null;
				if (!is2007) {
					importer = new ExcelImporter(bis);
					((ExcelImporter) importer).setExportRichText(richText != null);
					sheetNames = ((ExcelImporter) importer).getSheetNames();
				} else {
					importer = new ExcelImporter2007(bis, richText);
					sheetNames = ((ExcelImporter2007) importer).getSheetNames();
				}

				// Needs more than one sheet and canSelectSheet equal to "yes" in any case;
				// otherwise the code falls through and imports sheet 0 at once.
				if (sheetNames.length > 1 && "yes".equalsIgnoreCase(canSelectSheet)) {
					// 选择导哪一个sheet
					String excelKey = System.currentTimeMillis() + "";
					// The importer is kept in the static map under a millisecond timestamp key
					// until the picker form posts back.
					excelMap.put(excelKey, importer);
					String appRoot = ReportServlet.getUrlPrefix(req);

					// The form posts back to the ReportServlet mapping with multipart encoding, so
					// the next request is parsed by Upload again and carries sheetIndex.
					pw.print("<FORM id=form1 name=form1 METHOD=POST ACTION=\"" +
							appRoot +
							ServletMappings.getMapping(
									"com.runqian.report4.view.ReportServlet") +
							"?action=" + 16 +
							"&time=" + (new Date()).getTime() +
							"\" ENCTYPE=\"multipart/form-data\">\n");

					// Each original field is echoed as a hidden input so the second pass sees the
					// same options; escapeHtml turns a null value into the text "null".
					pw.print("<input type=hidden name=cachedId value=\"" +
							escapeHtml(cachedId) + "\">\n");
					pw.print("<input type=hidden name=fileName value=\"" +
							escapeHtml(fileName) + "\">\n");
					pw.print("<input type=hidden name=srcType value=\"" +
							escapeHtml(srcType) + "\">\n");
					pw.print(
							"<input type=hidden name=backAndRefresh value=\"" +
							escapeHtml(backAndRefresh) + "\">\n");
					pw.print("<input type=hidden name=importTo value=\"" +
							escapeHtml(importTo) + "\">\n");
					pw.print(
							"<input type=hidden name=webTableName value=\"" +
							escapeHtml(webTableName) + "\">\n");

					String replaceRow = upload.getParameter("replaceRow");
					// Row-set layout values are echoed only when isLi is present, because only the
					// row-set path parses them.
					if (isLi != null) {
						pw.print(
								"<input type=hidden name=isLi value=\"1\">\n");
						String header = upload.getParameter("header");
						pw.print(
								"<input type=hidden name=header value=\"" +
								escapeHtml(header) + "\">\n");
						String footer = upload.getParameter("footer");
						pw.print(
								"<input type=hidden name=footer value=\"" +
								escapeHtml(footer) + "\">\n");
						String drows = upload.getParameter("drows");
						pw.print(
								"<input type=hidden name=drows value=\"" +
								escapeHtml(drows) + "\">\n");
						String footStart = upload.getParameter("footStart");
						pw.print(
								"<input type=hidden name=footStart value=\"" +
								escapeHtml(footStart) + "\">\n");

						if (replaceRow != null) {
							pw.print(
									"<input type=hidden name=replaceRow value=\"" +
									escapeHtml(replaceRow) + "\">\n");
							String currRowNo = upload.getParameter("currRowNo");
							pw.print(
									"<input type=hidden name=currRowNo value=\"" +
									escapeHtml(currRowNo) + "\">\n");
						}
					}
					// Group imports also carry importInfo, which the group branch splits into
					// per-table row-set settings.
					if (isGroup != null) {
						pw.print(
								"<input type=hidden name=isGroup value=\"" +
								escapeHtml(isGroup) + "\">\n");
						if (replaceRow != null) {
							pw.print(
									"<input type=hidden name=replaceRow value=\"" +
									escapeHtml(replaceRow) + "\">\n");
						}
						String importInfo = upload.getParameter("importInfo");
						pw.print(
								"<input type=hidden name=importInfo value=\"" +
								escapeHtml(importInfo) + "\">\n");
					}

					pw.print(
							"<input type=hidden name=isScroll value=\"" +
							escapeHtml(isScroll) + "\">\n");
					if (inputListener != null) {
						pw.print(
								"<input type=hidden name=inputListener value=\"" +
								escapeHtml(inputListener) + "\">\n");
					}
					if (listener != null) {
						pw.print(
								"<input type=hidden name=listener value=\"" +
								escapeHtml(listener) + "\">\n");
					}
					String params = upload.getParameter("params");
					if (params != null) {
						pw.print(
								"<input type=hidden name=params value=\"" +
								escapeHtml(params) + "\">\n");
					}

					// excelKey ties the post-back to the importer stored in excelMap.
					pw.print(
							"<input type=hidden name=excelKey value=\"" +
							excelKey + "\">\n");
					String label = ServerMsg.getMessage(req,
							"importExcel.selectSheet");
					pw.print(label +
							"<select name=sheetIndex onchange=\"document.getElementById( 'form1' ).submit()\" style=\"width:200px\">\n");
					// The blank first option keeps the initial selection off the real sheets, so
					// onchange fires when the user picks one. For sheets A and B the options are
					// blank=0, A=0, B=1.
					pw.println("<option value=\"0\" selected></option>");
					for (int k = 0; k < sheetNames.length; k++) {
						pw.println(
								"<option value=\"" + k + "\">" + escapeHtml(sheetNames[k]) +
								"</option>");
					}
					pw.println("</select>");
					pw.print("</FORM>\n");
					// Returning here skips the import; the finally block still closes the writer.
					return;
				}
			}
			else {
				// A non-numeric sheetIndex throws here, and the catch block prints the parse error
				// as the page.
				sheetIndex = Integer.parseInt(sheetIndexs);
				String excelKey = upload.getParameter("excelKey");
				// Removing the entry takes the importer out of the shared map as it is used.
				importer = excelMap.remove(excelKey);
			}

			// The generated per-cell code calls setCellValue, so that helper must be printed
			// before any sheet script.
			if (importTo.equals("web")) {
				writeSetCellValueScript(pw, inNS);
			}
			// A missing isGroup means a single report; otherwise every table of a group definition
			// is filled.
			if (isGroup == null) {
				IReport sheet = null;
				if (importer instanceof ExcelImporter2007) {
					sheet = ((ExcelImporter2007) importer).getReport(sheetIndex);
				}
				else {
					sheet = ((ExcelImporter) importer).getReport(sheetIndex);
				}

				// 监听类的处理
				if (listener != null) {
					// newListener refuses classes that do not implement IExcelListener by throwing
					// ClassCastException.
					IExcelListener iel = (IExcelListener) newListener(
							listener, IExcelListener.class);

					// 获取当前报表
					ReportEntry entry =
							ReportUtils2.getReportEntry(fileName,
							srcType, req,
							new Context());
					// The cached report for cachedId is tried first; if there is none, a new cache
					// is taken from the entry with a new Context and 0L.
					ReportCache cache = null;
					if (cachedId != null) {
						cache = entry.getReportCache(cachedId);
					}
					if (cache == null) {
						cache = entry.getReportCache(new Context(), 0L);
					}

					// process runs before the sheet is written out, so the sheet is written in
					// whatever state it is in after the listener ran.
					iel.setReports(cache.getReport(), sheet);
					iel.process();
				}

				// A missing isLi means an ordinary cell-for-cell table rather than a row-set.
				if (isLi == null) {
					// For a non-web target, writeSheetScript fills this buffer with name=value
					// pairs instead of printing a script.
					StringBuffer data = new StringBuffer();
					// A startRow of -1 tells writeSheetScript to cover every row of the sheet.
					writeSheetScript(sheet, webTableName, pw, importTo, data,
							0, "1".equals(isScroll), -1, -1, false, null);
					// Calls the parent function named webTableName + "_autoCalc" to recalculate,
					// then closes the popup.
					if (importTo.equals("web")) {
						pw.println(
								"<script language=javascript>parent[\"" +
								escapeJs(webTableName + "_autoCalc") +
								"\"]('');parent.rq_hidePopWin();</script>");
					}
					else {
						// Server-side save: the optional input listener must implement
						// IInputListener, and the two lookup failures become localized messages.
						IInputListener iil = null;
						if (inputListener != null) {
							try {
								iil = (IInputListener) newListener(inputListener,
										IInputListener.class);
							}
							catch (ClassNotFoundException cnfe) {
								throw new Exception(ServerMsg.getMessage(req,
										"input.noListenerClass", inputListener));
							}
							catch (ClassCastException cce) {
								throw new Exception(ServerMsg.getMessage(req,
										"input.errorListenerClass",
										inputListener));
							}
						}

						// WebDataSaver receives the semicolon-joined cell pairs built above,
						// together with the report's identifiers.
						WebDataSaver saver = new WebDataSaver(cachedId,
								fileName, srcType, iil, servletContext, req,
								res);
						saver.setData(data.toString());
						saver.save();

						pw.println("<script language=javascript>alert( '" +
								ServerMsg.getMessage(req, "input.excelLoaded") +
								"');");
						// Assigning parent.location to itself reloads the parent page after the
						// alert.
						if (backAndRefresh.equalsIgnoreCase("yes")) {
							pw.println("\tparent.location = parent.location;");
						}
						pw.println("\tparent.rq_hidePopWin();");
						pw.println("</script>");
					}
				}
				else { // 行集
					// header, footer and drows must be integers or parsing throws. currRowNo is
					// optional.
					int header = Integer.parseInt(upload.getParameter("header"));
					int footer = Integer.parseInt(upload.getParameter("footer"));
					int drows = Integer.parseInt(upload.getParameter("drows"));
					String footStartId = upload.getParameter("footStart");
					String replaceRow = upload.getParameter("replaceRow");
					int currRowNo = 0;
					// A missing or non-numeric currRowNo leaves it at 0.
					try {
						currRowNo = Integer.parseInt(upload.getParameter("currRowNo"));
					}
					catch (Exception ex) {}
					// A single table uses sheet index 0, so its generated function is named im0.
					writeRowImport(sheet, pw, webTableName, 0, header, footer,
							drows, replaceRow, currRowNo, isScroll, footStartId);

					StringBuffer sb = new StringBuffer();
					sb.append("<script>\n");
					sb.append("\tparent.rq_hidePopWin();\n");
					sb.append("</script>\n");
					pw.println(sb.toString());
				}
			}
			else { // 分组表的导入
				// The report definition is loaded from the main directory plus fileName. The
				// engine's count gives the number of tables, and sheet i is imported into the
				// table with html id i.
				Context ctx = new Context();
				fileName = Context.getMainDir() + "/" + fileName;
				ReportGroup rg = (ReportGroup) ShowReportUtils.getReportDefineWithPath(fileName, 10010);

				GroupEngine engine = new GroupEngine(rg, ctx, -1L);
				int count = engine.count();
				String info = upload.getParameter("importInfo");
				String replaceRow = upload.getParameter("replaceRow");

				// importInfo holds entries like "t1|1,0,2,f1,0;t2|...", one per row-set table: the
				// table id, then header, footer, drows, foot start id and current row number.
				ArgumentTokenizer at = new ArgumentTokenizer(info, ';');
				HashMap rowTables = new HashMap(at.countTokens());
				while (at.hasMoreTokens()) {
					String tmp = at.nextToken();
					ArgumentTokenizer at1 = new ArgumentTokenizer(tmp, '|');
					rowTables.put(at1.nextToken(), at1.nextToken());
				}

				for (int i = 0; i < count; i++) {
					IReport sheet = null;
					if (importer instanceof ExcelImporter2007) {
						sheet = ((ExcelImporter2007) importer).getReport(i);
					}
					else {
						sheet = ((ExcelImporter) importer).getReport(i);
					}

					// A table whose id appears in importInfo is filled as a row-set; any other
					// table is filled cell by cell.
					String tableId = engine.getHtmlId(i);
					if (rowTables.containsKey(tableId)) { // 行集
						String tmp = (String) rowTables.get(tableId);

						ArgumentTokenizer at2 = new ArgumentTokenizer(tmp, ',');
						int header = Integer.parseInt(at2.nextToken());
						int footer = Integer.parseInt(at2.nextToken());
						int drows = Integer.parseInt(at2.nextToken());
						String footStartId = at2.nextToken();
						int currRowNo = Integer.parseInt(at2.nextToken());
						writeRowImport(sheet, pw, tableId, i, header, footer,
								drows, replaceRow, currRowNo, isScroll,
								footStartId);
					}
					else { // 普通表
						// The call to autoCalc is wrapped in try so a table without that function
						// does not stop the next tables.
						writeSheetScript(sheet, tableId, pw, "web", null, i,
								"1".equals(isScroll), -1, -1, false, null);
						pw.println(
								"<script language=javascript>try{ parent." +
								tableId +
								"_autoCalc('');}catch(e){}</script>");
					}
				}

				pw.println(
						"<script language=javascript>parent.rq_hidePopWin();</script>");
			}
			pw.println("</body></html>");
		}
		catch (Throwable e) {
			Logger.debug(e.getMessage(), e);
			try {
				if (pw != null) {
					pw.println(e.getMessage());
				}
			}
			catch (Exception ee) {}
		}
		finally {
			// Closing in finally also runs after the early return from the picker branch.
			try {
				if (pw != null) {
					pw.close();
				}
			}
			catch (Exception ee) {}
		}
	}

	// Escapes a value for output into HTML text or a quoted attribute; null prints as "null".
	private static String escapeHtml(String s) {
		String text = String.valueOf(s);
		return text.replace("&", "&amp;").replace("\"", "&quot;")
				.replace("<", "&lt;").replace(">", "&gt;");
	}

	// Escapes a value for output inside a quoted JavaScript string in a script block; null prints as "null".
	private static String escapeJs(String s) {
		String text = String.valueOf(s);
		StringBuffer sb = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '\\': sb.append("\\\\"); break;
				case '"': sb.append("\\\""); break;
				case '\'': sb.append("\\'"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '<': sb.append("\\u003c"); break;
				case '>': sb.append("\\u003e"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	// Loads the named listener class and creates an instance once it is known to implement the given type.
	private static Object newListener(String className, Class type) throws Exception {
		Class c = Class.forName(className, false, VRUploadExcelServlet.class.getClassLoader());
		if (!type.isAssignableFrom(c)) {
			throw new ClassCastException(className);
		}
		return c.newInstance();
	}


	/**
	 * Builds a script with a function im<sheetIndex> that walks sheet rows startRow..endRow and,
	 * for each cell not covered by a merge, calls setCellValue for web imports or appends a pair
	 * to data. The script is printed only when importTo is web. isFoot places the rows below the
	 * footer's first row instead of at their sheet position.
	 */
	private void writeSheetScript(IReport sheet, String webTableName,
			PrintWriter pw, String importTo, StringBuffer data, int sheetIndex,
			boolean scroll, int startRow, int endRow, boolean isFoot, String footFirstRowId) {
		int rows = sheet.getRowCount();
		// A negative startRow means the whole sheet: for 12 rows, rows 1 to 12 are covered.
		if (startRow < 0) {
			startRow = 1;
			endRow = rows;
		}
		int cols = sheet.getColCount();
		ReportParser parser = new ReportParser(sheet);
		StringBuffer sb = new StringBuffer();
		sb.append("<script language=javascript>");
		// In the non-scrolling layout, footer rows are placed relative to the DOM rowIndex of the
		// element with footFirstRowId.
		if (isFoot) {
			sb.append("var footStart = parent.document.getElementById( \"" +
					escapeJs(footFirstRowId) + "\" ).rowIndex;\n");
		}
		// Sheet row i goes to tbl.rows[i-1], and footer rows go to rows[footStart + offset]; a
		// missing row ends the whole function.
		if (!scroll) { // 非滚动式单表
			sb.append("function im" + sheetIndex +
					"(){ var tbl = parent.document.getElementById( \"" +
					escapeJs(webTableName) + "\" );");
			sb.append("var row, cell;");

			for (int i = startRow; i <= endRow; i++) {
				if (isFoot) {
					sb.append("row = tbl.rows[footStart+" + (i - startRow) +
							"];if( row == null ) return;");
				}
				else {
					sb.append("row = tbl.rows[" + (i - 1) +
							"];if( row == null ) return;");
				}
				// colIndex counts only cells that are not hidden by a merge, which keeps it
				// aligned with HTML cells. With A1:B1 merged and C1 plain, A1 goes to cells[0] and
				// C1 to cells[1].
				int colIndex = -1;
				for (int j = 1; j <= cols; j++) {
					if (parser.isMerged(i, (short) j) &&
						!parser.isMergedFirstCell(i, (short) j, true)) {
						continue;
					}

					colIndex += 1;
					String value = (String) sheet.getCell(i, (short) j).getValue();
					if (value == null) {
						value = "";
					}
					String cellName = ExcelNotation.toExcelNotation(i,
							(short) j);

					if ("web".equals(importTo)) {
						sb.append("cell = row.cells[" + colIndex + "];");
						// setCellValue returns false when the parent's data type check fails, and
						// the return then stops the import of every remaining cell.
						sb.append("if( !setCellValue( cell, '" +
								Escape.add(value) +
								"', '" + cellName + "' ) ) return;");
					}
					else {
						// Pairs are separated by ";", for example A1=<value>;B1=<value>, with each
						// value passed through Escape.addEscAndQuote.
						if (data.length() > 0) {
							data.append(";");
						}
						data.append(cellName + "=" +
								Escape.addEscAndQuote(
								value));
					}
				}
			}
		}
		else { // 滚动单表
			// In the scrolling layout the fixed top part has id + "_$_top", and the plain id is
			// used when that element does not exist.
			sb.append("var tbl = parent.document.getElementById( \"" +
					escapeJs(webTableName) + "_$_top\" );");
			sb.append("if( tbl == null ) tbl = parent.document.getElementById( \"" +
					escapeJs(webTableName) + "\" );");
			if (isFoot) {
				sb.append("var fr = parent.document.getElementById( \"" +
						escapeJs(footFirstRowId) + "\" ); ");
				sb.append("var frn=fr.rn; if( frn==null ) frn = fr.getAttribute('rn');footStart=parseInt(frn);");
			}
			// sr is the sheet row number carried by the first table row's rn property, read as an
			// attribute when the property is absent.
			sb.append("var rn = tbl.rows[0].rn; if( rn == null ) rn=tbl.rows[0].getAttribute('rn'); var sr = parseInt( rn );");
			// $$ finds a cell by id table_colRow. For table T, row 3, sr 1 and column C it looks
			// up T_C3; with sr 5 it looks up T_C7.
			sb.append(
					"var $$ = function( r, startR, c ) { return parent.document.getElementById( \"" +
					escapeJs(webTableName) + "_\" + c + ( r + startR - 1 ) ); };");
			sb.append("function im" + sheetIndex + "(){ var cell;");

			for (int i = startRow; i <= endRow; i++) {
				for (int j = 1; j <= cols; j++) {
					if (parser.isMerged(i, (short) j) &&
						!parser.isMergedFirstCell(i, (short) j, true)) {
						continue;
					}

					String value = (String) sheet.getCell(i, (short) j)
							.getValue();
					if (value == null) {
						value = "";
					}
					String cellName = ExcelNotation.toExcelNotation(i,
							(short) j);

					if ("web".equals(importTo)) {
						// Footer cells use footStart, parsed from the footer row's rn, plus the
						// offset. With footStart 20, offset 1 and column B the id is T_B21.
						if (isFoot) {
							sb.append(
									"cell = $$(footStart+" + (i - startRow) +
									",1,\"" +
									ExcelNotation.toExcelCol((short) j) +
									"\");");
						}
						else {
							sb.append(
									"cell = $$(" + i + ",sr,\"" +
									ExcelNotation.toExcelCol((short) j) +
									"\");");
						}
						sb.append("if( !setCellValue( cell, '" +
								Escape.add(value) +
								"', '" + cellName + "' ) ) return;");
					}
					else {
						if (data.length() > 0) {
							data.append(";");
						}
						data.append(cellName + "=" +
								Escape.addEscAndQuote(
								value));
					}
				}
			}
		}

		// After the function runs, the editor's text is refreshed from the editing cell's new
		// value; the try block covers tables with no current editor.
		if ("web".equals(importTo)) {
			sb.append("}im" + sheetIndex + "();");
			sb.append(
					"try { var editor = parent.document.getElementById( \"" +
					escapeJs(webTableName) + "\" ).currEditor;");
			sb.append("\t\teditor.value = editor.editingCell.getAttribute('value');");
			sb.append("\t}catch(e){}");
			sb.append("</script>");
			pw.println(sb.toString());
		}
	}


	/**
	 * Prints the setCellValue helper that the sheet scripts call. A null cell counts as success. A
	 * cell that is not writable, has no listed editStyle, or is hidden is skipped and also returns
	 * true. Any other cell must pass parent._checkDataType, with type '1' used when inputDataType
	 * is absent.
	 */
	private void writeSetCellValueScript(PrintWriter pw, boolean inNS) {
		pw.println("<script language=javascript>");
		pw.println("function setCellValue( cell, value, cellName ) {");
		pw.println("\tif( cell == null ) return true;");
		pw.println("\tvar es = cell.getAttribute( \"editStyle\" );");
		pw.println(
				"\tif( ( cell.getAttribute( 'writable' ) || es == '6' || es == '8' || es == '11' || es == '12') && ( cell.style.display != \"none\" && cell.parentNode.style.display != \"none\" ) ) {");
		pw.println(
				"\tvar type = cell.getAttribute( \"inputDataType\" );");
		pw.println(
				"\tif( ! parent._checkDataType( type == null ? '1' : type, value, cellName ) ) { return false;}");

		// 先赋于编辑器关联单元格格式化后的值（序号的代码值）
		// 再赋于单元格一份表达式格式的值（数据的代码值）
		if (lookupCodeValue != null) {
			pw.println(
					"\tparent._setEditingValue2( cell, value );parent._formatCalcValue( cell );}return true;");
		}
		else {
			pw.println(
					"\tparent._setEditingValue( cell, value, value);parent._formatCalcValue( cell );}return true;");
		}
		pw.println("}");
		pw.println("</script>");
	}


	/**
	 * Imports a row-set table in three steps: sheet rows 1..header through writeSheetScript, then
	 * the body in records of drows rows through parent._iRA, or through _iRR when replaceRow is
	 * set, and finally the footer rows through writeSheetScript with isFoot set.
	 */
	private void writeRowImport(IReport sheet, PrintWriter pw,
			String tableId, int sheetIndex, int header, int footer, int drows,
			String replaceRow, int currRowNo, String isScroll, String footStartId) throws
			Exception {
		int rows = sheet.getRowCount();
		int cols = sheet.getColCount();
		ReportParser parser = new ReportParser(sheet);
		// Passing startRow 1 with endRow header means a header of 0 covers no rows, yet the empty
		// function is still printed and called.
		writeSheetScript(sheet, tableId, pw, "web", null, sheetIndex,
						 "1".equals(isScroll), 1, header, false, null);

		StringBuffer sb = new StringBuffer();
		sb.append("<script language=javascript>\n");

		int importedRows = 0;
		sb.append(
				"\tvar tbl = parent.document.getElementById('" +
				escapeJs(tableId) + "');\n");
		// isImport stays true while records are added and is cleared after the loop.
		sb.append("\ttbl.isImport = true;\n");
		sb.append("\ttbl.rowNoInGroupLookuped = false;\n");
		// 先赋于编辑器关联单元格格式化后的值（序号的代码值）
		// 再赋于单元格一份表达式格式的值（数据的代码值）
		if (lookupCodeValue != null) {
			sb.append("\ttbl.lookupCodeValue = true;\n");
		}
		else {
			sb.append("\ttbl.lookupCodeValue = false;\n");
		}

		// Body records start after the header and step by drows. With 9 rows, header 1, footer 2
		// and drows 2, records start at rows 2, 4 and 6, and the last one covers rows 6 and 7.
		for (int i = header + 1; i <= rows - footer; i += drows) {
			StringBuffer s = new StringBuffer();
			for (int j = i; j < i + drows; j++) {
				// Within a record, rows are separated by "{}" and cells by "|"; with no merges a
				// two-row record reads a|b{}c|d.
				if (j > i) {
					s.append("{}");
				}

				StringBuffer s1 = new StringBuffer();
				for (int k = 1; k <= cols; k++) {
					if (parser.isMerged(j, (short) k) &&
						!parser.isMergedFirstCell(j, (short) k, true)) {
						continue;
					}

					String value = (String) sheet.getCell(j, (short) k)
							.getValue();
					if (value == null) {
						value = "";
					}
					if (k > 1) {
						if (!parser.isMerged(j, (short) (k - 1)) ||
							parser.isMergedFirstCell(j, (short) (k - 1), true)) {
							s1.append("|");
						}
					}
					s1.append(value);
				}
				s.append(s1.toString());
			}
			// _iRA receives the record and its 0-based record number; _iRR also receives currRowNo
			// and drows so it can replace rows starting at the current one.
			if (replaceRow == null) {
				sb.append(
						"\tparent._iRA( tbl, " +
						Escape.addEscAndQuote(s.toString()) +
						", " + importedRows + " );\n");
			}
			else {
				sb.append(
					"\tparent._iRR( tbl, " +
					Escape.addEscAndQuote(s.toString()) +
					", " + currRowNo + ", " +
					importedRows + "," + drows + " );\n");
			}

			importedRows++;
		}
		sb.append("\ttbl.isImport = false;\n");
		sb.append("\ttbl.appendIndex = -1;\n");
		sb.append(
			"\ttry{ tbl.currEditor.value = tbl.currEditor.editingCell.getAttribute('value'); }catch(e1){}\n");
		sb.append("\tparent._calcTbl( tbl, null );\n");
		sb.append("</script>\n");
		pw.println(sb.toString());
		// Footer rows are the last footer rows of the sheet. With 20 rows and footer 2 they are
		// rows 19 and 20, placed below footStartId.
		if (footer > 0) {
			int footStart = rows - footer + 1;
			writeSheetScript(sheet, tableId, pw, "web", null, sheetIndex,
							 "1".equals(isScroll), footStart, rows, true,
							 footStartId);
		}
	}


	/**
	 * Shared by every request; it holds an importer from the picker page until the post-back
	 * removes it by excelKey.
	 */
	public static HashMap excelMap = new HashMap();
}
