/* Stand-in for the reporting engine's report file and export helpers. */
package com.runqian.report4.util;

import com.runqian.base4.util.ReportError;
import com.runqian.report4.usermodel.Area;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.INormalCell;
import com.runqian.report4.usermodel.IReport;
import com.runqian.report4.usermodel.PageBuilder;
import com.runqian.report4.usermodel.ReportGroup;
import com.runqian.report4.view.ParamsPool;
import com.runqian.report4.view.excel2007.Excel2007Report;
import com.runqian.report4.view.html.HtmlReport;
import com.runqian.report4.view.pdf.PdfReport;
import com.runqian.report4.view.text.TextFile;
import com.runqian.report4.view.word.WordReport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

/**
 * Report definitions (.raq) and groups (.rpg) are files of the format described in ReportXml.
 */
public class ReportUtils {

	/**
	 * Reads the report definition in the file at path.
	 */
	public static IReport read(String path) throws Exception {
		InputStream in = new FileInputStream(path);
		try {
			return ReportXml.read(in);
		} finally {
			in.close();
		}
	}

	/**
	 * Reads a report definition; the stream is left open.
	 */
	public static IReport read(InputStream in) throws Exception {
		if (in == null) {
			throw new ReportError("no report definition to read");
		}
		return ReportXml.read(in);
	}

	/**
	 * Reads the report group in the file at path.
	 */
	public static ReportGroup readReportGroup(String path) throws Exception {
		InputStream in = new FileInputStream(path);
		try {
			return ReportGroup.read(in);
		} finally {
			in.close();
		}
	}

	/**
	 * Writes a report definition or calculated report; the stream is left open.
	 */
	public static void write(OutputStream out, IReport report) throws Exception {
		ReportXml.write(out, report);
	}

	/**
	 * Writes a report definition or calculated report to the file at path.
	 */
	public static void write(String path, IReport report) throws Exception {
		OutputStream out = new FileOutputStream(path);
		try {
			ReportXml.write(out, report);
		} finally {
			out.close();
		}
	}

	/**
	 * Writes the report as an HTML page in the file at path, in charset, its sizes scaled by scale.
	 */
	public static void exportToHTML(String path, IReport report, String charset, float scale) throws Exception {
		String name = new File(path).getName();
		if (name.indexOf('.') > 0) {
			name = name.substring(0, name.indexOf('.'));
		}
		HtmlReport hr = new HtmlReport(report, name, "", null);
		hr.setScale(scale);
		String html = hr.generateHtml();
		Writer w = new OutputStreamWriter(new FileOutputStream(path), charset);
		try {
			w.write("<html>\n<head>\n<meta http-equiv=\"Content-Type\" content=\"text/html; charset=" + charset
					+ "\">\n</head>\n<body>\n");
			w.write(html);
			w.write("\n</body>\n</html>\n");
		} finally {
			w.close();
		}
	}

	/**
	 * Writes the shown text of the report's visible cells, separator between the cells of a row and
	 * lineBreak after each row, in the pages' charset (Context.getJspCharset()). The stand-in writes
	 * cell text only, whatever textOnly says. The stream is left open.
	 */
	public static void exportToText(OutputStream out, IReport report, String separator, boolean textOnly,
			String lineBreak) throws Exception {
		Writer w = new OutputStreamWriter(out, Context.getJspCharset());
		w.write(new TextFile(report, separator, lineBreak).toString());
		w.flush();
	}

	/**
	 * Writes the report as a word processor document; the stream is left open.
	 */
	public static void exportToDOC(OutputStream out, IReport report) throws Exception {
		WordReport wr = new WordReport();
		wr.export(report);
		wr.saveTo(out);
	}

	/**
	 * Writes the report as an .xlsx workbook of one sheet; formulas: text values beginning with "="
	 * become formulas. The stream is left open.
	 */
	public static void exportToExcel2007(OutputStream out, IReport report, boolean formulas) throws Exception {
		Excel2007Report er = new Excel2007Report();
		er.setFomulaExported(formulas);
		er.export("Sheet1", report);
		er.saveTo(out);
	}

	/**
	 * Writes the report as a PDF; pageBroken: page by page as the report's print setup pages it,
	 * else as one report laid on as many pages as it needs. The stand-in writes text pages, so
	 * graphicOut changes nothing. The stream is left open.
	 */
	public static void exportToPDF(OutputStream out, IReport report, boolean pageBroken, boolean graphicOut)
			throws Exception {
		PdfReport pr = new PdfReport(out);
		if (pageBroken) {
			IReport[] pages = new PageBuilder(report).getAllPages();
			for (int i = 0; i < pages.length; i++) {
				pr.export(pages[i]);
			}
		} else {
			pr.export(report);
		}
		pr.save();
	}

	/**
	 * Merges the cells of area: each cell of it gets the area (one shared object).
	 */
	public static void mergeReport(IReport report, Area area) {
		for (int r = area.getBeginRow(); r <= area.getEndRow(); r++) {
			for (short c = area.getBeginCol(); c <= area.getEndCol(); c++) {
				INormalCell cell = report.getCell(r, c);
				if (cell != null) {
					cell.setMergedArea(area);
				}
			}
		}
	}

	/**
	 * The value of a report param or macro passed to the page in the param pool entry named by the
	 * request param reportParamsId, or null.
	 */
	public static String getReportParamValue(HttpServletRequest request, String name) {
		Hashtable table = ParamsPool.get(request.getParameter("reportParamsId"));
		if (table == null || name == null) {
			return null;
		}
		Object v = table.get(name);
		return v == null ? null : v.toString();
	}
}
