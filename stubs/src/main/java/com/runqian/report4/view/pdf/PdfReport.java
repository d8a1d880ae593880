/*
 * Stand-in for the reporting engine's PDF writer, handing the writing on to Apache PDFBox: the
 * computed cells of the reports as ruled tables of text on A4 pages, in Helvetica (a character it
 * cannot show is written as '?'). With anamorphic output a report wider than the page is shrunk to
 * the page width; without it the columns that do not fit go on further pages.
 */
package com.runqian.report4.view.pdf;

import com.runqian.report4.usermodel.INormalCell;
import com.runqian.report4.usermodel.IReport;
import com.runqian.report4.view.CellGrid;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

public class PdfReport {

	private static final float PAGE_W = PDRectangle.A4.getWidth();
	private static final float PAGE_H = PDRectangle.A4.getHeight();
	private static final float MARGIN = 36f;
	/** Points per pixel. */
	private static final float PT = 0.75f;
	private static final float DEFAULT_FONT = 9f;
	private static final PDFont FONT = PDType1Font.HELVETICA;

	private final OutputStream out;
	private final PDDocument doc = new PDDocument();
	private boolean anamorphic = true;

	public PdfReport(OutputStream out) {
		this.out = out;
	}

	/**
	 * On: a report wider than the page is shrunk to fit it.
	 */
	public void setAnamorphic(boolean anamorphic) {
		this.anamorphic = anamorphic;
	}

	/**
	 * Lays the report's visible cells out on as many pages as they need.
	 */
	public void export(IReport report) {
		CellGrid grid = new CellGrid(report);
		int[] rows = grid.getRows();
		short[] cols = grid.getCols();
		float usableW = PAGE_W - 2 * MARGIN;
		float usableH = PAGE_H - 2 * MARGIN;
		float total = 0;
		for (int j = 0; j < cols.length; j++) {
			total += grid.getColWidth(cols[j]) * PT;
		}
		float scale = anamorphic && total > usableW ? usableW / total : 1f;

		// bands of columns that fit the page width
		List<int[]> bands = new ArrayList<int[]>();
		int start = 0;
		float w = 0;
		for (int j = 0; j < cols.length; j++) {
			float cw = grid.getColWidth(cols[j]) * PT * scale;
			if (j > start && w + cw > usableW + 0.01f) {
				bands.add(new int[] { start, j });
				start = j;
				w = 0;
			}
			w += cw;
		}
		if (start < cols.length) {
			bands.add(new int[] { start, cols.length });
		}
		for (int[] band : bands) {
			int i = 0;
			while (i < rows.length) {
				float y = PAGE_H - MARGIN;
				int first = i;
				while (i < rows.length) {
					float h = grid.getRowHeight(rows[i]) * PT * scale;
					if (i > first && PAGE_H - MARGIN - y + h > usableH) {
						break;
					}
					y -= h;
					i++;
				}
				PDPage page = new PDPage(PDRectangle.A4);
				doc.addPage(page);
				// the page's text stays plain (not compressed)
				try (PDPageContentStream stream = new PDPageContentStream(doc, page, PDPageContentStream.AppendMode.OVERWRITE,
						false)) {
					drawBand(stream, grid, scale, band[0], band[1], first, i);
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			}
		}
	}

	/** Draws the cells of rows [r0, r1) and columns [c0, c1) of the visible grid. */
	private void drawBand(PDPageContentStream stream, CellGrid grid, float scale, int c0, int c1, int r0, int r1)
			throws IOException {
		int[] rows = grid.getRows();
		short[] cols = grid.getCols();
		float[] xs = new float[c1 - c0 + 1];
		xs[0] = MARGIN;
		for (int j = c0; j < c1; j++) {
			xs[j - c0 + 1] = xs[j - c0] + grid.getColWidth(cols[j]) * PT * scale;
		}
		float[] ys = new float[r1 - r0 + 1];
		ys[0] = PAGE_H - MARGIN;
		for (int i = r0; i < r1; i++) {
			ys[i - r0 + 1] = ys[i - r0] - grid.getRowHeight(rows[i]) * PT * scale;
		}
		stream.setLineWidth(0.5f);
		stream.setStrokingColor(0.6f, 0.6f, 0.6f);
		for (int i = r0; i < r1; i++) {
			for (int j = c0; j < c1; j++) {
				int r = rows[i];
				short c = cols[j];
				// a merged area is drawn from its first cell, or from the band's first row/column it reaches
				if (grid.isCovered(r, c) && !startsHere(grid, rows, cols, i, j, r0, c0)) {
					continue;
				}
				int rs = Math.min(spanRows(grid, rows, i, c), r1 - i);
				int cs = Math.min(spanCols(grid, cols, r, j), c1 - j);
				float x = xs[j - c0];
				float right = xs[j - c0 + cs];
				float top = ys[i - r0];
				float bottom = ys[i - r0 + rs];
				stream.addRect(x, bottom, right - x, top - bottom);
				stream.stroke();
				INormalCell cell = grid.getCell(r, c);
				String text = grid.isCovered(r, c) ? "" : grid.getText(r, c);
				if (cell != null && text.length() > 0) {
					drawText(stream, cell, text, x, bottom, right, top, scale);
				}
			}
		}
	}

	/** True when the covered cell at (i, j) is where its area first shows in this band. */
	private static boolean startsHere(CellGrid grid, int[] rows, short[] cols, int i, int j, int r0, int c0) {
		boolean rowStart = i == r0 || !sameArea(grid, rows[i - 1], cols[j], rows[i], cols[j]);
		boolean colStart = j == c0 || !sameArea(grid, rows[i], cols[j - 1], rows[i], cols[j]);
		return rowStart && colStart;
	}

	private static boolean sameArea(CellGrid grid, int r1, short c1, int r2, short c2) {
		INormalCell a = grid.getCell(r1, c1);
		INormalCell b = grid.getCell(r2, c2);
		return a != null && b != null && a.getMergedArea() != null && b.getMergedArea() != null
				&& a.getMergedArea().getBeginRow() == b.getMergedArea().getBeginRow()
				&& a.getMergedArea().getBeginCol() == b.getMergedArea().getBeginCol();
	}

	private static int spanRows(CellGrid grid, int[] rows, int i, short c) {
		int n = 1;
		while (i + n < rows.length && sameArea(grid, rows[i], c, rows[i + n], c)) {
			n++;
		}
		return n;
	}

	private static int spanCols(CellGrid grid, short[] cols, int r, int j) {
		int n = 1;
		while (j + n < cols.length && sameArea(grid, r, cols[j], r, cols[j + n])) {
			n++;
		}
		return n;
	}

	private void drawText(PDPageContentStream stream, INormalCell cell, String text, float x, float bottom, float right,
			float top, float scale) throws IOException {
		float size = (cell.getFontSize() > 0 ? cell.getFontSize() : DEFAULT_FONT) * scale;
		float pad = 2f;
		float avail = right - x - 2 * pad;
		String[] lines = text.split("\n");
		float lineH = size * 1.2f;
		float blockH = lineH * lines.length;
		String va = CellGrid.vAlign(cell);
		float y;
		if ("top".equals(va)) {
			y = top - pad - size;
		} else if ("bottom".equals(va)) {
			y = bottom + pad + blockH - lineH + size * 0.2f;
		} else {
			y = (top + bottom) / 2 + blockH / 2 - size;
		}
		String ha = CellGrid.hAlign(cell);
		stream.setNonStrokingColor(0f, 0f, 0f);
		for (int k = 0; k < lines.length; k++) {
			String line = fit(showable(lines[k].replace("\r", "")), size, avail);
			float lw = width(line, size);
			float lx = "center".equals(ha) ? x + (right - x - lw) / 2 : "right".equals(ha) ? right - pad - lw : x + pad;
			stream.beginText();
			stream.setFont(FONT, size);
			stream.newLineAtOffset(lx, y - k * lineH);
			stream.showText(line);
			stream.endText();
		}
	}

	/** The text with a control character as a space and a character the font cannot show as '?'. */
	private static String showable(String s) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i) < 32 ? ' ' : s.charAt(i);
			try {
				FONT.encode(String.valueOf(ch));
				sb.append(ch);
			} catch (IllegalArgumentException e) {
				sb.append('?');
			}
		}
		return sb.toString();
	}

	private static float width(String s, float size) throws IOException {
		return FONT.getStringWidth(s) / 1000 * size;
	}

	private static String fit(String s, float size, float avail) throws IOException {
		String t = s;
		while (t.length() > 0 && width(t, size) > avail) {
			t = t.substring(0, t.length() - 1);
		}
		return t;
	}

	/**
	 * Writes the PDF; the stream stays open.
	 */
	public void save() {
		try {
			if (doc.getNumberOfPages() == 0) {
				doc.addPage(new PDPage(PDRectangle.A4));
			}
			// PDFBox closes the stream it saves to
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			doc.save(buf);
			doc.close();
			buf.writeTo(out);
			out.flush();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
