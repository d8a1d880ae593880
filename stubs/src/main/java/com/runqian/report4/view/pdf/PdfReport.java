/*
 * Stand-in for the reporting engine's PDF writer: a small hand-written PDF holding the computed
 * cells of the reports as ruled tables of text on A4 pages. Text in plain ASCII uses Helvetica,
 * other text the standard Chinese font STSong-Light (not embedded). With anamorphic output a report
 * wider than the page is shrunk to the page width; without it the columns that do not fit go on
 * further pages.
 */
package com.runqian.report4.view.pdf;

import com.runqian.report4.usermodel.INormalCell;
import com.runqian.report4.usermodel.IReport;
import com.runqian.report4.view.CellGrid;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PdfReport {

	private static final float PAGE_W = 595f;
	private static final float PAGE_H = 842f;
	private static final float MARGIN = 36f;
	/** Points per pixel. */
	private static final float PT = 0.75f;
	private static final float DEFAULT_FONT = 9f;

	private final OutputStream out;
	private final List<String> pages = new ArrayList<String>();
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
				StringBuilder page = new StringBuilder();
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
				drawBand(page, grid, scale, band[0], band[1], first, i);
				pages.add(page.toString());
			}
		}
	}

	/** Draws the cells of rows [r0, r1) and columns [c0, c1) of the visible grid. */
	private void drawBand(StringBuilder sb, CellGrid grid, float scale, int c0, int c1, int r0, int r1) {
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
		sb.append("0.5 w 0.6 G\n");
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
				sb.append(f(x)).append(' ').append(f(bottom)).append(' ').append(f(right - x)).append(' ')
						.append(f(top - bottom)).append(" re S\n");
				INormalCell cell = grid.getCell(r, c);
				String text = grid.isCovered(r, c) ? "" : grid.getText(r, c);
				if (cell != null && text.length() > 0) {
					drawText(sb, cell, text, x, bottom, right, top, scale);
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

	private void drawText(StringBuilder sb, INormalCell cell, String text, float x, float bottom, float right,
			float top, float scale) {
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
		sb.append("0 g\n");
		for (int k = 0; k < lines.length; k++) {
			String line = fit(lines[k], size, avail);
			float lw = width(line, size);
			float lx = "center".equals(ha) ? x + (right - x - lw) / 2 : "right".equals(ha) ? right - pad - lw : x + pad;
			boolean ascii = isAscii(line);
			sb.append("BT /").append(ascii ? "F1 " : "F2 ").append(f(size)).append(" Tf ").append(f(lx)).append(' ')
					.append(f(y - k * lineH)).append(" Td ");
			if (ascii) {
				sb.append('(');
				for (int m = 0; m < line.length(); m++) {
					char ch = line.charAt(m);
					if (ch == '(' || ch == ')' || ch == '\\') {
						sb.append('\\');
					}
					sb.append(ch < 32 ? ' ' : ch);
				}
				sb.append(')');
			} else {
				sb.append('<');
				for (int m = 0; m < line.length(); m++) {
					sb.append(String.format("%04X", Integer.valueOf(line.charAt(m))));
				}
				sb.append('>');
			}
			sb.append(" Tj ET\n");
		}
	}

	private static boolean isAscii(String s) {
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) > 126) {
				return false;
			}
		}
		return true;
	}

	/** Rough text width: half the size for ASCII, the full size for other characters. */
	private static float width(String s, float size) {
		float w = 0;
		for (int i = 0; i < s.length(); i++) {
			w += s.charAt(i) < 128 ? size * 0.5f : size;
		}
		return w;
	}

	private static String fit(String s, float size, float avail) {
		String t = s.replace("\r", "");
		while (t.length() > 0 && width(t, size) > avail) {
			t = t.substring(0, t.length() - 1);
		}
		return t;
	}

	private static String f(float v) {
		return String.format(Locale.ROOT, "%.2f", Float.valueOf(v));
	}

	/**
	 * Writes the PDF; the stream stays open.
	 */
	public void save() {
		if (pages.isEmpty()) {
			pages.add("");
		}
		try {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			List<Integer> offsets = new ArrayList<Integer>();
			int n = 6 + 2 * pages.size();
			write(buf, "%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n");
			StringBuilder kids = new StringBuilder();
			for (int p = 0; p < pages.size(); p++) {
				kids.append(7 + 2 * p).append(" 0 R ");
			}
			obj(buf, offsets, "<< /Type /Catalog /Pages 2 0 R >>");
			obj(buf, offsets, "<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>");
			obj(buf, offsets, "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
			obj(buf, offsets, "<< /Type /Font /Subtype /Type0 /BaseFont /STSong-Light /Encoding /UniGB-UCS2-H"
					+ " /DescendantFonts [5 0 R] >>");
			obj(buf, offsets, "<< /Type /Font /Subtype /CIDFontType0 /BaseFont /STSong-Light /CIDSystemInfo"
					+ " << /Registry (Adobe) /Ordering (GB1) /Supplement 2 >> /FontDescriptor 6 0 R /DW 1000 >>");
			obj(buf, offsets, "<< /Type /FontDescriptor /FontName /STSong-Light /Flags 6 /FontBBox [-25 -254 1000 880]"
					+ " /ItalicAngle 0 /Ascent 880 /Descent -120 /CapHeight 880 /StemV 93 >>");
			for (int p = 0; p < pages.size(); p++) {
				obj(buf, offsets, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + (int) PAGE_W + " " + (int) PAGE_H
						+ "] /Resources << /Font << /F1 3 0 R /F2 4 0 R >> >> /Contents " + (8 + 2 * p) + " 0 R >>");
				byte[] content = pages.get(p).getBytes(StandardCharsets.ISO_8859_1);
				offsets.add(Integer.valueOf(buf.size()));
				write(buf, (offsets.size()) + " 0 obj\n<< /Length " + content.length + " >>\nstream\n");
				buf.write(content);
				write(buf, "\nendstream\nendobj\n");
			}
			int xref = buf.size();
			StringBuilder sb = new StringBuilder();
			sb.append("xref\n0 ").append(n + 1).append("\n0000000000 65535 f \n");
			for (Integer off : offsets) {
				sb.append(String.format("%010d 00000 n \n", off));
			}
			sb.append("trailer\n<< /Size ").append(n + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref)
					.append("\n%%EOF\n");
			write(buf, sb.toString());
			buf.writeTo(out);
			out.flush();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static void obj(ByteArrayOutputStream buf, List<Integer> offsets, String dict) throws IOException {
		offsets.add(Integer.valueOf(buf.size()));
		write(buf, offsets.size() + " 0 obj\n" + dict + "\nendobj\n");
	}

	private static void write(ByteArrayOutputStream buf, String s) throws IOException {
		buf.write(s.getBytes(StandardCharsets.ISO_8859_1));
	}
}
