/*
 * Part of the reporting engine stand-in's Excel writers (not an engine class of its own): puts the
 * computed cells of a report on a sheet of an Apache POI workbook (.xls or .xlsx): values with
 * their types (numbers in the cell's format, dates, booleans, text; images as pictures), merged
 * areas, column widths, row heights, fonts and alignment.
 */
package com.runqian.report4.view.excel;

import com.runqian.report4.usermodel.INormalCell;
import com.runqian.report4.usermodel.IReport;
import com.runqian.report4.view.CellGrid;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.poi.ss.formula.FormulaParseException;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.WorkbookUtil;

public class SheetWriter {

	private final Workbook book;
	private final Map<String, CellStyle> styles = new HashMap<String, CellStyle>();
	private final Map<Sheet, Drawing<?>> drawings = new HashMap<Sheet, Drawing<?>>();
	private final Set<String> names = new HashSet<String>();
	private boolean formulas;
	private int zoom = 100;

	public SheetWriter(Workbook book) {
		this.book = book;
	}

	public Workbook getWorkbook() {
		return book;
	}

	/**
	 * On: a text value starting with "=" is written as an Excel formula when Excel can read it.
	 */
	public void setFormulas(boolean formulas) {
		this.formulas = formulas;
	}

	/**
	 * Zoom of the sheets made from now on, in percent.
	 */
	public void setZoom(int zoom) {
		this.zoom = zoom;
	}

	/**
	 * A new sheet; the name is made valid and unique (sheet1, sheet2... when none).
	 */
	public Sheet newSheet(String name) {
		String base = name == null || name.trim().length() == 0 ? "sheet" + (book.getNumberOfSheets() + 1) : name;
		base = WorkbookUtil.createSafeSheetName(base);
		String n = base;
		for (int k = 2; names.contains(n.toLowerCase()); k++) {
			String suffix = "(" + k + ")";
			n = (base.length() + suffix.length() > 31 ? base.substring(0, 31 - suffix.length()) : base) + suffix;
		}
		names.add(n.toLowerCase());
		Sheet sheet = book.createSheet(n);
		if (zoom != 100 && zoom >= 10 && zoom <= 400) {
			sheet.setZoom(zoom);
		}
		return sheet;
	}

	/**
	 * Writes the report's visible cells from sheet row firstRow (0-based) on; answers the first
	 * row after them.
	 */
	public int write(Sheet sheet, IReport report, int firstRow) {
		CellGrid grid = new CellGrid(report);
		int[] rows = grid.getRows();
		short[] cols = grid.getCols();
		for (int j = 0; j < cols.length; j++) {
			int w = Math.min(255 * 256, Math.round(grid.getColWidth(cols[j]) * 256f / 7f));
			if (w > sheet.getColumnWidth(j)) {
				sheet.setColumnWidth(j, w);
			}
		}
		for (int i = 0; i < rows.length; i++) {
			Row row = sheet.createRow(firstRow + i);
			row.setHeightInPoints(grid.getRowHeight(rows[i]) * 0.75f);
			for (int j = 0; j < cols.length; j++) {
				int r = rows[i];
				short c = cols[j];
				INormalCell src = grid.getCell(r, c);
				Cell cell = row.createCell(j);
				if (src == null || grid.isCovered(r, c)) {
					continue;
				}
				int rs = grid.getRowSpan(r, c);
				int cs = grid.getColSpan(r, c);
				if (rs > 1 || cs > 1) {
					sheet.addMergedRegion(new CellRangeAddress(firstRow + i, firstRow + i + rs - 1, j, j + cs - 1));
				}
				Object value = src.getValue();
				boolean date = value instanceof Date;
				cell.setCellStyle(style(src, date ? dateFormat((Date) value) : value instanceof Number ? src.getFormat() : null));
				if (value instanceof Number) {
					cell.setCellValue(((Number) value).doubleValue());
				} else if (date) {
					cell.setCellValue((Date) value);
				} else if (value instanceof Boolean) {
					cell.setCellValue(((Boolean) value).booleanValue());
				} else if (value instanceof byte[]) {
					picture(sheet, (byte[]) value, firstRow + i, j, rs, cs);
				} else {
					setText(cell, grid.getText(r, c));
				}
			}
		}
		return firstRow + rows.length;
	}

	private void setText(Cell cell, String text) {
		if (formulas && text.startsWith("=") && text.length() > 1) {
			try {
				cell.setCellFormula(text.substring(1));
				return;
			} catch (FormulaParseException e) {
				// not a formula Excel reads: kept as text
			}
		}
		if (text.length() > 0) {
			cell.setCellValue(text.length() > 32767 ? text.substring(0, 32767) : text);
		}
	}

	private void picture(Sheet sheet, byte[] data, int row, int col, int rs, int cs) {
		boolean jpeg = data.length > 2 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8;
		int idx = book.addPicture(data, jpeg ? Workbook.PICTURE_TYPE_JPEG : Workbook.PICTURE_TYPE_PNG);
		Drawing<?> drawing = drawings.get(sheet);
		if (drawing == null) {
			drawing = sheet.createDrawingPatriarch();
			drawings.put(sheet, drawing);
		}
		ClientAnchor anchor = book.getCreationHelper().createClientAnchor();
		anchor.setCol1(col);
		anchor.setRow1(row);
		anchor.setCol2(col + cs);
		anchor.setRow2(row + rs);
		drawing.createPicture(anchor, idx);
	}

	private static String dateFormat(Date d) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(d);
		boolean noTime = cal.get(Calendar.HOUR_OF_DAY) == 0 && cal.get(Calendar.MINUTE) == 0
				&& cal.get(Calendar.SECOND) == 0;
		return noTime ? "yyyy-mm-dd" : "yyyy-mm-dd hh:mm:ss";
	}

	/** One style per look, shared by the cells that have it. */
	private CellStyle style(INormalCell src, String dataFormat) {
		String ha = CellGrid.hAlign(src);
		String va = CellGrid.vAlign(src);
		String fontName = src.getFontName();
		int fontSize = src.getFontSize();
		String key = ha + "|" + va + "|" + fontName + "|" + fontSize + "|" + src.isBold() + "|" + src.isItalic()
				+ "|" + src.isUnderline() + "|" + dataFormat;
		CellStyle cs = styles.get(key);
		if (cs != null) {
			return cs;
		}
		cs = book.createCellStyle();
		Font font = book.createFont();
		if (fontName != null && fontName.length() > 0) {
			font.setFontName(fontName);
		}
		if (fontSize > 0) {
			font.setFontHeightInPoints((short) fontSize);
		}
		font.setBold(src.isBold());
		font.setItalic(src.isItalic());
		if (src.isUnderline()) {
			font.setUnderline(Font.U_SINGLE);
		}
		cs.setFont(font);
		if ("left".equals(ha)) {
			cs.setAlignment(HorizontalAlignment.LEFT);
		} else if ("center".equals(ha)) {
			cs.setAlignment(HorizontalAlignment.CENTER);
		} else if ("right".equals(ha)) {
			cs.setAlignment(HorizontalAlignment.RIGHT);
		}
		if ("top".equals(va)) {
			cs.setVerticalAlignment(VerticalAlignment.TOP);
		} else if ("middle".equals(va)) {
			cs.setVerticalAlignment(VerticalAlignment.CENTER);
		} else if ("bottom".equals(va)) {
			cs.setVerticalAlignment(VerticalAlignment.BOTTOM);
		}
		cs.setBorderTop(BorderStyle.THIN);
		cs.setBorderBottom(BorderStyle.THIN);
		cs.setBorderLeft(BorderStyle.THIN);
		cs.setBorderRight(BorderStyle.THIN);
		cs.setWrapText(true);
		if (dataFormat != null) {
			cs.setDataFormat(book.getCreationHelper().createDataFormat().getFormat(dataFormat));
		}
		styles.put(key, cs);
		return cs;
	}
}
