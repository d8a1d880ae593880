/*
 * Stand-in for the reporting engine's HTML writer: writes the computed cells of a report as one
 * HTML table. The table's id is the report's html id; a row carries its row number (rn), a cell
 * the id <html id>_<cell name> (e.g. report1_B3). With input on, a writable cell also carries
 * writable, editStyle and value, which the input scripts read, and the table is followed by the
 * function <html id>_autoCalc(cellName), which the engine's pages call after a change to recalculate
 * the report's client-side formulas: the stand-in keeps none, so it changes nothing.
 */
package com.runqian.report4.view.html;

import com.runqian.report4.input.ExcelNotation;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.INormalCell;
import com.runqian.report4.usermodel.IReport;
import com.runqian.report4.usermodel.input.InputProperty;
import com.runqian.report4.view.CellGrid;

import java.util.Base64;

import javax.servlet.http.HttpServletRequest;

public class HtmlReport {

	protected final IReport report;
	protected final String name;
	protected final String contextPath;
	protected final HttpServletRequest request;
	protected final boolean input;

	private LinkUrlListener linkUrlListener;
	private float scale = 1f;
	private String border;
	private boolean needLinkStyle;
	private boolean needScroll;
	private String width;
	private String height;
	private String key;
	private boolean selectText = true;
	private Context context;
	private String tableLayout;

	public HtmlReport(IReport report, String name, String contextPath, HttpServletRequest request) {
		this(report, name, contextPath, request, false);
	}

	/**
	 * input: write the attributes the input scripts need.
	 */
	public HtmlReport(IReport report, String name, String contextPath, HttpServletRequest request, boolean input) {
		this.report = report;
		this.name = name;
		this.contextPath = contextPath;
		this.request = request;
		this.input = input;
	}

	public void setLinkUrlListener(LinkUrlListener listener) {
		this.linkUrlListener = listener;
	}

	/**
	 * Zoom of sizes and fonts; 1 is 100%.
	 */
	public void setScale(float scale) {
		this.scale = scale > 0 ? scale : 1f;
	}

	/**
	 * CSS border of the scroll area; null: none.
	 */
	public void setBorder(String border) {
		this.border = border;
	}

	public void setNeedLinkStyle(boolean needLinkStyle) {
		this.needLinkStyle = needLinkStyle;
	}

	/**
	 * Puts the table in a scrolling area (of setSize's size).
	 */
	public void setNeedScroll() {
		this.needScroll = true;
	}

	/**
	 * Size of the scroll area in pixels.
	 */
	public void setSize(String width, String height) {
		this.width = width;
		this.height = height;
	}

	/**
	 * Key the page's scripts hand back with the input data (written as the table's rqkey).
	 */
	public void setKey(String key) {
		this.key = key;
	}

	/**
	 * False stops the text from being selected.
	 */
	public void setSelectText(boolean selectText) {
		this.selectText = selectText;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	/**
	 * CSS table-layout (e.g. "fixed").
	 */
	public void setTableLayout(String tableLayout) {
		this.tableLayout = tableLayout;
	}

	/**
	 * Every cell has its id anyway.
	 */
	public void setGenerateCellId(boolean generateCellId) {
	}

	/**
	 * Extra attributes of the table tag (subclasses).
	 */
	protected String tableAttributes() {
		return "";
	}

	public String generateHtml() {
		CellGrid grid = new CellGrid(report);
		int[] rows = grid.getRows();
		short[] cols = grid.getCols();
		StringBuilder sb = new StringBuilder();
		float tableWidth = 0;
		for (int j = 0; j < cols.length; j++) {
			tableWidth += grid.getColWidth(cols[j]) * scale;
		}

		sb.append("<style type=\"text/css\">\n");
		sb.append("#").append(name).append(" { border-collapse:collapse;");
		if (tableLayout != null) {
			sb.append(" table-layout:").append(tableLayout).append(";");
		}
		sb.append(" }\n");
		sb.append("#").append(name).append(" td { border:1px solid #c0c0c0; padding:0 2px; overflow:hidden; font-size:")
				.append(px(12 * scale)).append("px; }\n");
		if (needLinkStyle) {
			sb.append("#").append(name).append(" a { color:#0000ff; text-decoration:underline; }\n");
		}
		sb.append("</style>\n");

		if (needScroll) {
			sb.append("<div id=\"").append(name).append("_scrollArea\" style=\"overflow:auto;");
			if (isNumber(width)) {
				sb.append("width:").append(width.trim()).append("px;");
			}
			if (isNumber(height)) {
				sb.append("height:").append(height.trim()).append("px;");
			}
			if (border != null) {
				sb.append("border:").append(escape(border)).append(";");
			}
			sb.append("\">\n");
		}

		sb.append("<table").append(name == null ? "" : " id=\"" + name + "\" name=\"" + name + "\"")
				.append(" cellspacing=\"0\" cellpadding=\"0\" style=\"width:").append(px(tableWidth)).append("px;");
		if (!selectText) {
			sb.append("user-select:none;");
		}
		sb.append("\"");
		if (key != null) {
			sb.append(" rqkey=\"").append(escape(key)).append("\"");
		}
		sb.append(tableAttributes()).append(">\n");

		sb.append("<colgroup>");
		for (int j = 0; j < cols.length; j++) {
			sb.append("<col style=\"width:").append(px(grid.getColWidth(cols[j]) * scale)).append("px\">");
		}
		sb.append("</colgroup>\n");

		for (int i = 0; i < rows.length; i++) {
			int r = rows[i];
			sb.append("<tr rn=\"").append(r).append("\" style=\"height:").append(px(grid.getRowHeight(r) * scale))
					.append("px\">");
			for (int j = 0; j < cols.length; j++) {
				short c = cols[j];
				if (grid.isCovered(r, c)) {
					continue;
				}
				writeCell(sb, grid, r, c);
			}
			sb.append("</tr>\n");
		}
		sb.append("</table>\n");
		if (input && name != null) {
			sb.append("<script type=\"text/javascript\">function ").append(name).append("_autoCalc(cellName) {}</script>\n");
		}
		if (needScroll) {
			sb.append("</div>\n");
		}
		return sb.toString();
	}

	private void writeCell(StringBuilder sb, CellGrid grid, int r, short c) {
		INormalCell cell = grid.getCell(r, c);
		String text = grid.getText(r, c);
		sb.append("<td");
		if (name != null) {
			sb.append(" id=\"").append(name).append('_').append(ExcelNotation.toExcelNotation(r, c)).append("\"");
		}
		int rs = grid.getRowSpan(r, c);
		int cs = grid.getColSpan(r, c);
		if (rs > 1) {
			sb.append(" rowspan=\"").append(rs).append("\"");
		}
		if (cs > 1) {
			sb.append(" colspan=\"").append(cs).append("\"");
		}
		if (cell != null) {
			String style = cell.getStyle();
			if (style != null && style.length() > 0) {
				sb.append(" style=\"").append(escape(style)).append("\"");
			}
			if (cell.getTip() != null && cell.getTip().length() > 0) {
				sb.append(" title=\"").append(escape(cell.getTip())).append("\"");
			}
			if (cell.getHTMLEvent() != null && cell.getHTMLEvent().length() > 0) {
				sb.append(' ').append(cell.getHTMLEvent());
			}
			if (input) {
				InputProperty ip = cell.getInputProperty();
				if (ip != null && ip.isWritable()) {
					sb.append(" writable=\"true\" editStyle=\"").append(ip.getEditStyle()).append("\" value=\"")
							.append(escape(text)).append("\"");
				}
			}
		}
		sb.append(">");
		Object value = cell == null ? null : cell.getValue();
		if (value instanceof byte[]) {
			sb.append("<img src=\"data:image/png;base64,").append(Base64.getEncoder().encodeToString((byte[]) value))
					.append("\">");
		} else {
			sb.append(escape(text));
		}
		sb.append("</td>");
	}

	private static boolean isNumber(String s) {
		if (s == null) {
			return false;
		}
		try {
			return Float.parseFloat(s.trim()) > 0;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	private static String px(float f) {
		return Integer.toString(Math.round(f));
	}

	/** HTML text and attribute escaping. */
	protected static String escape(String s) {
		if (s == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			switch (ch) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			case '\n': sb.append("<br>"); break;
			default: sb.append(ch);
			}
		}
		return sb.toString();
	}
}
