/*
 * Stand-in for the reporting engine's Word 97-2003 (.doc) writer. It writes Rich Text Format,
 * which Word opens as a .doc: each export adds a report as a table, on a new page after the first.
 */
package com.runqian.report4.view.word;

import com.runqian.report4.usermodel.INormalCell;
import com.runqian.report4.usermodel.IReport;
import com.runqian.report4.view.CellGrid;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

public class WordReport {

	private final StringBuilder body = new StringBuilder();
	private int tables;

	/**
	 * Adds the report's visible cells as a table.
	 */
	public void export(IReport report) {
		CellGrid grid = new CellGrid(report);
		int[] rows = grid.getRows();
		short[] cols = grid.getCols();
		if (tables > 0) {
			body.append("\\page\n");
		}
		tables++;
		for (int i = 0; i < rows.length; i++) {
			int r = rows[i];
			body.append("\\trowd\\trgaph60\\trrh").append(Math.round(grid.getRowHeight(r) * 15));
			StringBuilder contents = new StringBuilder();
			int right = 0;
			for (int j = 0; j < cols.length; j++) {
				short c = cols[j];
				boolean covered = grid.isCovered(r, c);
				if (covered && !grid.isVerticalCover(r, c)) {
					continue;
				}
				int cs = grid.getColSpan(r, c);
				float width = 0;
				for (int k = j; k < j + cs && k < cols.length; k++) {
					width += grid.getColWidth(cols[k]);
				}
				right += Math.round(width * 15);
				if (covered) {
					body.append("\\clvmrg");
				} else if (grid.getRowSpan(r, c) > 1) {
					body.append("\\clvmgf");
				}
				body.append("\\clbrdrt\\brdrs\\brdrw10\\clbrdrl\\brdrs\\brdrw10\\clbrdrb\\brdrs\\brdrw10\\clbrdrr\\brdrs\\brdrw10");
				body.append("\\cellx").append(right);
				contents.append("\\pard\\intbl");
				if (!covered) {
					cellText(contents, grid.getCell(r, c), grid.getText(r, c));
				}
				contents.append("\\cell\n");
			}
			body.append('\n').append(contents).append("\\row\n");
		}
	}

	private static void cellText(StringBuilder sb, INormalCell src, String text) {
		if (src == null) {
			return;
		}
		String ha = CellGrid.hAlign(src);
		sb.append("center".equals(ha) ? "\\qc" : "right".equals(ha) ? "\\qr" : "\\ql");
		sb.append('{');
		if (src.isBold()) {
			sb.append("\\b");
		}
		if (src.isItalic()) {
			sb.append("\\i");
		}
		if (src.isUnderline()) {
			sb.append("\\ul");
		}
		if (src.getFontSize() > 0) {
			sb.append("\\fs").append(src.getFontSize() * 2);
		}
		sb.append(' ');
		escape(sb, text);
		sb.append('}');
	}

	/** RTF text: control characters escaped, other than ASCII as \\uN. */
	private static void escape(StringBuilder sb, String text) {
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			if (ch == '\\' || ch == '{' || ch == '}') {
				sb.append('\\').append(ch);
			} else if (ch == '\n') {
				sb.append("\\line ");
			} else if (ch == '\r') {
				continue;
			} else if (ch < 128) {
				sb.append(ch);
			} else {
				sb.append("\\u").append((int) (short) ch).append('?');
			}
		}
	}

	/**
	 * Writes the document; the stream stays open.
	 */
	public void saveTo(OutputStream out) {
		StringBuilder doc = new StringBuilder(body.length() + 128);
		doc.append("{\\rtf1\\ansi\\deff0\\uc1{\\fonttbl{\\f0 SimSun;}}\n\\f0\\fs20\n");
		doc.append(body);
		doc.append("\\pard\\par}\n");
		try {
			out.write(doc.toString().getBytes(StandardCharsets.US_ASCII));
			out.flush();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
