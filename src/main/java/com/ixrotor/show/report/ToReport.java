/*
 * Builds an IReport grid from a JSON description. createReport reads the settings into fields,
 * then buildCells lays the data items out row by row between a title row and a footer row.
 * fillHeaderFooter then fills and merges those two rows. Each data cell gets its value, three
 * custom properties (type, area and title text), and a css style chosen by area, type and row
 * parity. Cells with an area below 3 also get merge rules that join blank header cells or equal
 * neighbours. The later steps read the fields createReport sets, so the public createReport runs
 * them in this order.
 */
package com.ixrotor.show.report;

import com.runqian.report4.model.ReportDefine2;
import com.runqian.report4.usermodel.Area;
import com.runqian.report4.usermodel.ByteMap;
import com.runqian.report4.usermodel.ExportConfig;
import com.runqian.report4.usermodel.INormalCell;
import com.runqian.report4.usermodel.IReport;
import com.runqian.report4.usermodel.PrintSetup;
import com.runqian.report4.util.ReportUtils;
import com.ixrotor.show.utils.RAQTo16Color;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ToReport {
	private IReport report = null;
	private String headerValue = "";
	private JSONObject css;
	/**
	 * Used for every column that colWidths does not cover; parseColWidth replaces it only when
	 * given a single non-empty value.
	 */
	private float defaultColWidth = 99f;
	/**
	 * Set only when the colWidth string contains a comma and never cleared, so it carries over
	 * into later createReport calls on the same instance.
	 */
	private float[] colWidths = null;
	private float rowHeight = 32f;

	/**
	 * 
	 * @param colNumber 栏位个数
	 * @param rowNumber 行数 
	 * @param ja
	 * @param pageInfo
	 * @throws JSONException 
	 */
	private void buildCells(int colNumber, int rowNumber, JSONArray ja,
			PageInfo pageInfo) throws JSONException {
		JSONObject jo = new JSONObject();
		// Starts with one row and adds rowNumber - 1 more, giving rowNumber rows; the loop sets
		// heights for all but the last, which fillHeaderFooter sets.
		report = new ReportDefine2(1, (short) colNumber);
		report.setExportConfig(new ExportConfig());
		report.setUnit((byte) 0);

		for (int i = 1; i < rowNumber; i++) {
			report.addRow();
			report.getRowCell(i).setRowHeight(rowHeight);
		}
		// Columns beyond the colWidths array fall back to defaultColWidth: widths 80,120 with four
		// columns give 80, 120, 99, 99 when no default was set.
		for (int i = 1; i <= colNumber; i++) {
			if (colWidths != null && i <= colWidths.length) {
				report.getColCell((short) i).setColWidth(colWidths[i - 1]);
			} else {
				report.getColCell((short) i).setColWidth(defaultColWidth);
			}
		}

		// Items fill the grid row by row from row 2, leaving row 1 for the title: with 3 columns,
		// item 4 goes to row 3, column 2. A failure on one item is printed and the remaining items
		// still load.
		for (int i = 0; i < ja.length(); i++) {
			int currRowNum = (i / colNumber) + 1;
			currRowNum++;
			int currColNum = (i % colNumber) + 1;
			jo = (JSONObject) ja.get(i);
			try {
				setCellContent(report.getCell(currRowNum, (short)currColNum), jo, currRowNum, currColNum);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		report.setPrintSetup(toPrintSetup(pageInfo));
	}
	
	 /**
	  * Copies every PageInfo value; style and orientation are narrowed to byte and the paper sizes
	  * are converted with floatValue.
	  */
	 private PrintSetup toPrintSetup(PageInfo pageInfo) {
		 PrintSetup ps = new PrintSetup();
		 ps.setPagerStyle((byte)(pageInfo.getStyle()));
		 ps.setRowNumPerPage(pageInfo.getRowNum());
		 
		 ps.setTopMargin(pageInfo.getPT());
		 ps.setBottomMargin(pageInfo.getPB());
		 ps.setLeftMargin(pageInfo.getPL());
		 ps.setRightMargin(pageInfo.getPR());

		 ps.setZoomMode(pageInfo.getZoomModel());
		 ps.setOrientation((byte)(pageInfo.getOrientation()));
		 ps.setPaperWidth(pageInfo.getPaperWidth().floatValue());
		 ps.setPaperHeight(pageInfo.getPaperHeight().floatValue());
		 ps.setPaper(pageInfo.getPaper());
		 return ps;
	}

	private void setCellContent(INormalCell cell, JSONObject jo, int currRowNum, int currColNum) throws Exception {
		// a must be stored as a JSON integer because of the cast, whereas t may be any value
		// getInt accepts.
		int area = (Integer) jo.get("a");
		int type = jo.getInt("t");

		// fv takes precedence over v when both are present.
		if (jo.has("fv")){
			cell.setValue(jo.get("fv"));
		}else{
			cell.setValue(jo.get("v"));
		}
		cell.setDispValue(cell.getValue().toString());
		// Keys 1, 2 and 3 hold type, area and the tt title; mergeEmptySpan and applyCellRules read
		// them back from this cell and from its neighbours.
		cell.setCustomPropertiesMap(new ByteMap());
		cell.getCustomPropertiesMap().add((byte) 1, type);
		cell.getCustomPropertiesMap().add((byte) 2, area);
		cell.getCustomPropertiesMap().add((byte) 3, jo.getString("tt"));

		JSONObject cellType = getCellStyle(area, type, currRowNum);
		
		applyStyle(cell, cellType, false);
		
		if (jo.has("h")) {
			cell.setHyperlink((String) jo.get("h"));
		}
		// Per-item colours are applied after the css style, so they override its fore and back
		// colours.
		if (jo.has("c")) {
			cell.setForeColor(RAQTo16Color.getRAQColorNum(jo.getString("c")));
		}
		if (jo.has("bc")) {
			cell.setBackColor(RAQTo16Color.getRAQColorNum(jo.getString("bc")));
		}

		// Cells with area 3 or higher are never merged.
		if (area < 3)
			applyCellRules(currRowNum, currColNum, area, jo);
	}
	
	/**
	 * 获取 表头/表尾/数据 单元格的样式
	 * @param area
	 * @param type
	 * @param currRowNum
	 * @return
	 * @throws JSONException
	 */
	private JSONObject getCellStyle(int area, int type, int currRowNum) throws JSONException{
        // Areas 0 and 1 use colHeader. Other areas take subSumHeader for type 2 and sumHeader for
        // type 3; otherwise area 2 uses rowHeader and the rest alternate data1/data2. Data starts
        // at row 2, so the first data row is even and gets data1 and the next gets data2.
        JSONObject cellType = null ;
        if(area == 0 || area == 1){
            cellType = css.getJSONObject("colHeader");
        }else if(area == 2){
            if(type == 2){
                cellType = css.getJSONObject("subSumHeader");
            }else if(type == 3){
                cellType = css.getJSONObject("sumHeader");
            }else{
                cellType = css.getJSONObject("rowHeader");
            }
        }else{
            if(type == 2){
                cellType = css.getJSONObject("subSumHeader");
            }else if(type == 3){
                cellType = css.getJSONObject("sumHeader");
            }else {
                if (currRowNum % 2 == 0) {
                    cellType = css.getJSONObject("data1");
                } else {
                    cellType = css.getJSONObject("data2");
                }
            }
        }
        return cellType;
    }
	
	private void applyStyle(INormalCell cell, JSONObject jo, boolean isTF) throws JSONException {
		// All four borders share the css borderColor, width 1 and one style byte, while the
		// diagonal gets a different style byte that applyCellRules changes for the corner cell.
		cell.setForeColor(RAQTo16Color.getRAQColorNum((String)jo.get("color")));
		cell.setBackColor(RAQTo16Color.getRAQColorNum((String)jo.get("backgroundColor")));
		cell.setVisible(true);
		cell.setHAlign(toHAlign(jo.getString("textAlign")));
		cell.setVAlign(toVAlign(jo.getString("verticalAlign")));
		// isTF is true only for title and footer cells, which always get indent 0.
		if (!isTF && jo.has("indent")) {
			cell.setIndent(Float.parseFloat(jo.getString("indent")));
		} else {
			cell.setIndent(0f);
		}
		cell.setFontName(jo.getString("fontFamily"));
		// fontSize must be a plain integer string such as "12"; a value like "12px" makes
		// Short.parseShort throw.
		cell.setFontSize(Short.parseShort(jo.getString("fontSize")));
		// Any weight or style other than "normal", such as "bold" or "700", turns bold or italic
		// on.
		cell.setBold(!"normal".equals((String) jo.get("fontWeight")));
		cell.setItalic(!"normal".equals((String) jo.get("fontStyle")));
		cell.setUnderline(false);
		cell.setModified(false);
		int color = RAQTo16Color.getRAQColorNum(jo.getString("borderColor"));
		cell.setTBColor(color);
		cell.setTBStyle((byte) 83);
		cell.setTBWidth(1);
		cell.setBBColor(color);
		cell.setBBStyle((byte) 83);
		cell.setBBWidth(1);
		cell.setLBColor(color);
		cell.setLBStyle((byte) 83);
		cell.setLBWidth(1);
		cell.setRBColor(color);
		cell.setRBStyle((byte) 83);
		cell.setRBWidth(1);
		cell.setDiagonalColor(color);
		cell.setDiagonalStyle((byte) 80);
		cell.setDiagonalWidth(1);
	}

	/**
	 * center and left have their own codes; any other value, including null, gets the third code.
	 */
	private byte toHAlign(String hAlign) {
		if ("center".equals(hAlign)){
			return -47;
		}else if ("left".equals(hAlign))
			return -48;
		else
			return -46;
	}

	/**
	 * middle and top have their own codes; any other value, including null, gets the third code.
	 */
	private byte toVAlign(String vAlign) {
		if ("middle".equals(vAlign)){
			return -31;
		}else if ("top".equals(vAlign))
			return -32;
		else
			return -30;
	}
	
	/**
	 * 此方法用于处理表头/表尾/数据的栏位合并显示等样式
	 * @param currRowNum
	 * @param currColNum
	 * @param area
	 * @param jo
	 * @throws Exception
	 */
	private void applyCellRules(int currRowNum, 
								int currColNum,
								int area, 
								JSONObject jo)
			throws Exception {
		INormalCell cell = (INormalCell) report.getCell(currRowNum, (short)currColNum);
		/* report 左上角栏位的实现 */
		if (area == 0) {
			// Only a blank area-0 cell takes headerValue. A comma after its first character
			// switches the cell to the corner style with a diagonal border. Because applyStyle
			// resets fore and back colours, the corner css also replaces any c or bc colours given
			// for that item.
			if (cell.getValue() == null || "".equals(cell.getValue())) {
				cell.setValue(headerValue);
				if (headerValue.indexOf(',') > 0){// 判断是否多栏位设置;设置为斜式表格
					applyStyle(cell, css.getJSONObject("corner"),false);
					cell.setDiagonalStyle((byte) 83);
				}
			}
		}
		 
		INormalCell xCell = null, yCell = null;
		/* 同行左侧单元格 */
		if (currRowNum > 0 && currColNum > 1) {
			xCell = (INormalCell) report.getCell(currRowNum,(short) (currColNum - 1));
		}
		/* 同列上方单元格 */
		if (currColNum > 0 && currRowNum > 1) {
			yCell = (INormalCell) report.getCell(currRowNum - 1, (short)currColNum);
		}
		//数据栏位没值 合并
		mergeEmptySpan(currColNum, currRowNum, cell, xCell, yCell);
		if (cell.getMergedArea() != null)
			return;
		
		/* 内容与标题相同的相邻单元格合并处理 */
		String cellTitle = (String) cell.getCustomPropertiesMap().get((byte) 3);
		String xCellTitle = null, yCellTitle = null;
		if (xCell != null && xCell.getCustomPropertiesMap() != null
				&& xCell.getCustomPropertiesMap().containsKey((byte) 3))
			xCellTitle = (String) xCell.getCustomPropertiesMap().get((byte) 3);

		if (yCell != null && yCell.getCustomPropertiesMap() != null
				&& yCell.getCustomPropertiesMap().containsKey((byte) 3))
			yCellTitle = (String) yCell.getCustomPropertiesMap().get((byte) 3);

		// cell与xCell/ycell比较内容与title,若内容相同title也相同，则合并
		if (xCell != null && xCell.getValue() != null// 左单元格
				&& xCell.getValue().equals(cell.getValue())
				&& cellTitle.equals(xCellTitle)) {
			// A neighbour already in a merge has its area extended to the current cell instead of
			// a new pair being made. Three equal cells in columns 1 to 3 become one area: column 2
			// creates 1..2 and column 3 extends it to 1..3.
			if (xCell.getMergedArea() == null){
				ReportUtils.mergeReport(report,new Area(currRowNum, (short) (currColNum - 1),
								currRowNum, (short) currColNum));
			}
			else{
				xCell.getMergedArea().setEndCol((short)currColNum);
				ReportUtils.mergeReport(report, xCell.getMergedArea());
			}
		}
		// The vertical check runs even after a horizontal merge above, so both may apply to the
		// same cell.
		if (yCell != null && yCell.getValue() != null && yCell.getValue().equals(cell.getValue())
				&& cellTitle.equals(yCellTitle)) {
			if (yCell.getMergedArea() == null)
				ReportUtils.mergeReport(report, new Area(currRowNum - 1, (short) currColNum, currRowNum, (short) currColNum));
			else{
				yCell.getMergedArea().setEndRow(currRowNum);
				ReportUtils.mergeReport(report, yCell.getMergedArea());
			}
		}
	}
	
	/**
	 *  空白数据栏位按rule合并
	 * @param currColNum
	 * @param currRowNum
	 * @param curCell
	 * @param xCell		同行前一列的cell
	 * @param yCell		上一行同列的cell
	 * @throws Exception
	 */
	private void mergeEmptySpan(int currColNum, int currRowNum, INormalCell curCell, INormalCell xCell, INormalCell yCell) 
			throws Exception{
		// Blank means null or an empty string. A blank row-header cell (area 2) joins its left
		// neighbour and a blank column-header cell (area 1) joins the one above. The early returns
		// allow at most one merge per call, and area 0 cells are never merged here.
		int type = (Integer)curCell.getCustomPropertiesMap().get((byte) 1);
		int area = (Integer)curCell.getCustomPropertiesMap().get((byte) 2);
		// 行头区域空白单元格与左侧合并
		if (xCell != null && (curCell.getValue() == null || "".equals(curCell.getValue())) && area == 2) {
			if (xCell.getMergedArea() == null){
				ReportUtils.mergeReport(report, new Area(currRowNum, (short) (currColNum - 1), currRowNum, (short) currColNum));
			}
			else{
				xCell.getMergedArea().setEndCol((short)currColNum);
				ReportUtils.mergeReport(report, xCell.getMergedArea());
			}
			return;
		}
		// 列头区域空白单元格与上方合并
		if (yCell != null && (curCell.getValue() == null || "".equals(curCell.getValue())) && area == 1) {
			if (yCell.getMergedArea() == null){
				ReportUtils.mergeReport(report, new Area(currRowNum - 1, (short) currColNum, currRowNum, (short) currColNum));
			}
			else{
				yCell.getMergedArea().setEndRow(currRowNum);
				ReportUtils.mergeReport(report, yCell.getMergedArea());
			}
			return;
		}
	}
	
	/**
	 * 根据json数据构建Report对象
	 * 
	 * @param jo
	 * @param pageInfo
	 * @return
	 * @throws JSONException 
	 */
	public IReport createReport(JSONObject jo, PageInfo pageInfo) throws JSONException {
		if (jo.has("headerValue")) {
			headerValue = jo.getString("headerValue");
		}
		// colWidth, rowHeight, css, foot, title, data and width are required, since getString,
		// getJSONObject, getJSONArray and getInt throw JSONException for a missing key; only
		// headerValue is optional.
		String colWidth = jo.getString("colWidth");
		parseColWidth(colWidth);
		rowHeight = Float.valueOf(jo.getString("rowHeight"));
		css = jo.getJSONObject("css");
		String foot = jo.getString("foot");
		String title = jo.getString("title");
		JSONArray ja = jo.getJSONArray("data");
		int colNumber = jo.getInt("width");
		// Ceiling of items over columns, plus the title and footer rows: 7 items in 3 columns give
		// (7 + 2) / 3 = 3 data rows, so 5 rows in all. A width of 0 throws ArithmeticException.
		int rowNumber = (ja.length() + colNumber - 1) / colNumber + 2;// 行数加上标题、页脚
		buildCells(colNumber, rowNumber, ja, pageInfo);// 生成表格
		fillHeaderFooter(colNumber, foot, title);// 编辑表头表尾
		return report;
	}

	private void parseColWidth(String colWidth) {
		// A comma list such as "80,120" sets per-column widths, a single value such as "150"
		// becomes the default for all columns, and an empty string keeps the current default.
		if (colWidth.indexOf(",") > -1) {
			String[] cws = colWidth.split(",");
			colWidths = new float[cws.length];
			for (int i = 0; i < cws.length; i++) {
				colWidths[i] = Float.valueOf(cws[i]);
			}
		} else if (!"".equals(colWidth))
			defaultColWidth = Float.valueOf(colWidth);
	}
    /**
     * 填写首行标题与末行页脚
     */
	private void fillHeaderFooter(int colNumber, String foot, String title) throws JSONException {
		// Every cell of the first and last rows shares one Area object and the same value, and
		// gets the title or foot css with indent forced to 0.
		Area area1 = new Area(1, (short) 1, 1, (short) colNumber);// 第1行
		Area area2 = new Area(report.getRowCount(), (short) 1, report.getRowCount(), (short) colNumber);// 最后1行
		report.getRowCell(1).setRowHeight(rowHeight);
		// The last row's height is set here because buildCells sized only the rows before it.
		report.getRowCell(report.getRowCount()).setRowHeight(rowHeight);
		for (int i = 1; i <= colNumber; i++) {
			INormalCell tCell = (INormalCell)report.getCell(1,(short)i);
			tCell.setMergedArea(area1);
			tCell.setValue(title);
			applyStyle(tCell,css.getJSONObject("title"),true);

			INormalCell fCell = (INormalCell)report.getCell(report.getRowCount(),(short)i);
			fCell.setMergedArea(area2);
			fCell.setValue(foot);
			applyStyle(fCell,css.getJSONObject("foot"),true);
		}
	}
}
