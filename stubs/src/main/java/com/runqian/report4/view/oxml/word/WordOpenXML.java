/*
 * Stand-in for the reporting engine's Word (.docx) writer, written with Apache POI: writeHead
 * starts the document, each export adds a report as a table (on a new page after the first), and
 * writeEnd writes the document to the stream.
 */
package com.runqian.report4.view.oxml.word;

import com.runqian.report4.usermodel.INormalCell;
import com.runqian.report4.usermodel.IReport;
import com.runqian.report4.view.CellGrid;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;

import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.UnderlinePatterns;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STMerge;

public class WordOpenXML {

	private final OutputStream out;
	private XWPFDocument doc;
	private int tables;

	public WordOpenXML(OutputStream out) {
		this.out = out;
	}

	/**
	 * Starts the document.
	 */
	public void writeHead() {
		doc = new XWPFDocument();
	}

	/**
	 * Adds the report's visible cells as a table.
	 */
	public void export(IReport report) {
		if (doc == null) {
			writeHead();
		}
		CellGrid grid = new CellGrid(report);
		int[] rows = grid.getRows();
		short[] cols = grid.getCols();
		if (rows.length == 0 || cols.length == 0) {
			return;
		}
		if (tables > 0) {
			doc.createParagraph().setPageBreak(true);
		}
		tables++;
		XWPFTable table = doc.createTable(rows.length, cols.length);
		for (int i = 0; i < rows.length; i++) {
			int r = rows[i];
			XWPFTableRow tr = table.getRow(i);
			tr.setHeight(Math.round(grid.getRowHeight(r) * 15));
			// right to left, so removing a covered cell keeps the indexes still to come
			for (int j = cols.length - 1; j >= 0; j--) {
				short c = cols[j];
				XWPFTableCell cell = tr.getCell(j);
				boolean covered = grid.isCovered(r, c);
				if (covered && !grid.isVerticalCover(r, c)) {
					tr.removeCell(j);
					continue;
				}
				int cs = grid.getColSpan(r, c);
				float width = 0;
				for (int k = j; k < j + cs && k < cols.length; k++) {
					width += grid.getColWidth(cols[k]);
				}
				cell.setWidth(Integer.toString(Math.round(width * 15)));
				CTTcPr pr = cell.getCTTc().isSetTcPr() ? cell.getCTTc().getTcPr() : cell.getCTTc().addNewTcPr();
				if (cs > 1) {
					pr.addNewGridSpan().setVal(BigInteger.valueOf(cs));
				}
				if (covered) {
					pr.addNewVMerge().setVal(STMerge.CONTINUE);
					continue;
				}
				if (grid.getRowSpan(r, c) > 1) {
					pr.addNewVMerge().setVal(STMerge.RESTART);
				}
				fill(cell, grid.getCell(r, c), grid.getText(r, c));
			}
		}
	}

	private static void fill(XWPFTableCell cell, INormalCell src, String text) {
		XWPFParagraph p = cell.getParagraphs().get(0);
		if (src == null) {
			return;
		}
		String ha = CellGrid.hAlign(src);
		if ("center".equals(ha)) {
			p.setAlignment(ParagraphAlignment.CENTER);
		} else if ("right".equals(ha)) {
			p.setAlignment(ParagraphAlignment.RIGHT);
		}
		String va = CellGrid.vAlign(src);
		if ("middle".equals(va)) {
			cell.setVerticalAlignment(XWPFTableCell.XWPFVertAlign.CENTER);
		} else if ("bottom".equals(va)) {
			cell.setVerticalAlignment(XWPFTableCell.XWPFVertAlign.BOTTOM);
		}
		XWPFRun run = p.createRun();
		String[] lines = text.split("\n", -1);
		for (int k = 0; k < lines.length; k++) {
			if (k > 0) {
				run.addBreak();
			}
			run.setText(lines[k]);
		}
		if (src.getFontName() != null && src.getFontName().length() > 0) {
			run.setFontFamily(src.getFontName());
		}
		if (src.getFontSize() > 0) {
			run.setFontSize(src.getFontSize());
		}
		run.setBold(src.isBold());
		run.setItalic(src.isItalic());
		if (src.isUnderline()) {
			run.setUnderline(UnderlinePatterns.SINGLE);
		}
	}

	/**
	 * Writes the document; the stream stays open.
	 */
	public void writeEnd() throws IOException {
		if (doc == null) {
			writeHead();
		}
		doc.write(out);
		out.flush();
	}
}
