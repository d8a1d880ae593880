package com.ixrotor.show.service;

import com.runqian.report4.model.NormalCell;
import com.runqian.report4.model.ReportDefine2;
import com.runqian.report4.usermodel.Area;
import com.runqian.report4.usermodel.INormalCell;
import com.runqian.report4.usermodel.IReport;
import com.runqian.report4.usermodel.PrintSetup;
import com.ixrotor.common.util.Base64Util;
import com.ixrotor.flexdesigner.GetStyle;
import com.ixrotor.show.cache.fast.FastReportCacheDataManager;
import com.ixrotor.show.exporter.Exporter;
import com.ixrotor.show.utils.CommonUtils;
import com.ixrotor.show.utils.ParamUtils;
import com.ixrotor.show.utils.RAQTo16Color;
import com.ixrotor.stylemanager.StyleFileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jdom.Document;
import org.jdom.Element;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the fast and the pivot report services share: finding the report definition of a request,
 * putting request values and common queries into a definition, reading cached rows, and building
 * an engine report from the JSON of a page (for export and print).
 *
 * Cells of a page are JSON objects {v value, fv display value, a area (0 corner, 1 column header,
 * 2 row header, 3 data), s row state (-1 subtotal, -2 total), foreColor, backColor}; the page config
 * holds css (corner, colHeader, rowHeader, subSumHeader, sumHeader, data1, data2, title, foot, each
 * {color, backgroundColor, textAlign, verticalAlign, indent, fontFamily, fontSize, fontWeight,
 * fontStyle, borderColor}), rowHeight, colWidth and pageConfig (a PrintSetup).
 */
public abstract class ShowReportService {

	/**
	 * The id under which ReportConfigManager holds the request's report definition: the request
	 * parameter reportDefineId that the page was opened with and sends back (the id that
	 * ReportConfigManager.cacheReportConfig issued), plain or in Base64; else the id that this
	 * request registered (its attribute reportDefineId); null when it has neither, and the caller
	 * then loads the definition and registers it.
	 */
	protected String getReportDefineId(HttpServletRequest request) {
		String id = request.getParameter("reportDefineId");
		if (id == null || id.trim().length() == 0) {
			return (String) request.getAttribute("reportDefineId");
		}
		String decoded = Base64Util.Base64Decode(id);
		return decoded != null && id.equals(Base64Util.Base64Encode(decoded)) ? decoded : id;
	}

	/**
	 * Puts the request values into the definition: a parameter of the definition (root
	 * parameters/parameter, data set parameters/parameter, "@name" or "name") or a data set macro
	 * (macros/macro) of the same name as a request parameter gets it as defaultValue; so do those
	 * named in dsParams (Base64 of "a=1;b=2"). Values that are Base64 of text are decoded.
	 */
	protected void addParamsToDoc(HttpServletRequest request, Document doc) {
		if (doc == null) {
			return;
		}
		Map<String, String> values = new HashMap<String, String>();
		Enumeration<String> names = request.getParameterNames();
		while (names.hasMoreElements()) {
			String name = names.nextElement();
			values.put(name, ParamUtils.getParameter(request, name, true));
		}
		String dsParams = values.get("dsParams");
		if (dsParams != null && dsParams.length() > 0) {
			for (String pair : Base64Util.Base64Decode(request.getParameter("dsParams")).split(";")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					values.put(pair.substring(0, eq).trim(), pair.substring(eq + 1));
				}
			}
		}
		Element root = doc.getRootElement();
		List<Element> targets = new ArrayList<Element>();
		addChildren(targets, root.getChild("parameters"), "parameter");
		List<Element> datasets = new ArrayList<Element>();
		addChildren(datasets, root.getChild("datasets"), "dataset");
		if (root.getChild("dataset") != null) {
			datasets.add(root.getChild("dataset"));
		}
		for (Element dataset : datasets) {
			addChildren(targets, dataset.getChild("parameters"), "parameter");
			addChildren(targets, dataset.getChild("macros"), "macro");
		}
		for (Element target : targets) {
			String name = target.getTextTrim();
			if (name.startsWith("@")) {
				name = name.substring(1);
			}
			String value = values.get(name);
			if (value != null) {
				target.setAttribute("defaultValue", value);
			}
		}
	}

	/**
	 * Puts the common query of the request (parameter query) into the definition.
	 */
	protected abstract void addCommonQueryToDoc(HttpServletRequest request, Document doc);

	/**
	 * Sets the values of a query condition {"name": value} as the defaults of the query's filters
	 * of those names (editorArg; a filter named table.field also answers to field). Empty values
	 * change nothing. querys is {"groups":[{"filters":[{"name","editorArg"}...]}...]}; it is changed
	 * and returned.
	 */
	protected JSONObject changeCommonQueryDefaultValue(JSONObject querys, JSONObject condition) throws JSONException {
		JSONArray groups = querys.optJSONArray("groups");
		for (int i = 0; groups != null && i < groups.length(); i++) {
			JSONArray filters = groups.getJSONObject(i).optJSONArray("filters");
			for (int j = 0; filters != null && j < filters.length(); j++) {
				JSONObject filter = filters.getJSONObject(j);
				String name = filter.optString("name");
				String shortName = name.substring(name.lastIndexOf('.') + 1);
				String key = condition.has(name) ? name : (condition.has(shortName) ? shortName : null);
				if (key != null && !condition.isNull(key)) {
					String value = condition.get(key).toString();
					if (value.length() > 0) {
						filter.put("editorArg", value);
					}
				}
			}
		}
		return querys;
	}

	/**
	 * Drops the table prefixes of the definition's data set from a condition: with a table orders,
	 * "orders.amount > 5" becomes "amount > 5". The data set is the one under datasets, else the one
	 * under the root.
	 */
	protected String removePrefix(String value, Document doc) {
		Element root = doc.getRootElement();
		Element datasets = root.getChild("datasets");
		Element dataset = null;
		if (datasets != null) {
			dataset = datasets.getChild("dataset");
		} else {
			dataset = root.getChild("dataset");
		}
		List<Element> tableList = dataset.getChildren("table");
		for (Element table : tableList) {
			String tableName = table.getAttributeValue("name");
			value = value.replace(tableName + ".", "");
		}
		return value;
	}

	/**
	 * Turns "a=1&b=null&c" into a='1', b is null, and c (quotes in values doubled). Text after a
	 * second "=" is dropped. Blank or null input gives null: no condition.
	 */
	protected ArrayList<String> getConditionList(String condition) {
		if ((condition == null) || ("".equals(condition.trim()))) {
			return null;
		}
		ArrayList<String> result = new ArrayList<String>();
		String[] conditionArr = condition.split("&");
		for (int i = 0; i < conditionArr.length; i++) {
			if ((conditionArr[i] != null) && (!"".equals(conditionArr[i]))) {
				String[] condArr = conditionArr[i].split("=");
				if (condArr.length > 1) {
					if ((condArr[1] == null) || ("null".equalsIgnoreCase(condArr[1].trim()))) {
						result.add(condArr[0] + " is null");
					} else {
						// 转义单引号，避免值破坏SQL字面量
						result.add(condArr[0] + "='" + condArr[1].replace("'", "''") + "'");
					}
				} else {
					result.add(conditionArr[i]);
				}
			}
		}
		return result;
	}

	/**
	 * The first index from index on whose state is not negative (-1 marks a subtotal, -2 a
	 * total), or -1 when there is none.
	 */
	protected int getNextRowNo(int index, List<Byte[]> rowState) {
		for (int i = index; i < rowState.size(); i++) {
			if (rowState.get(i)[0].byteValue() >= 0) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The first index of the array whose text equals obj's text, or -1.
	 */
	protected int getIndex(Object[] values, Object obj) {
		for (int i = 0; i < values.length; i++) {
			if (String.valueOf(values[i]).equals(String.valueOf(obj))) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The first index of the list whose text equals obj's text, or -1.
	 */
	protected int getIndex(List list, Object obj) {
		for (int i = 0; i < list.size(); i++) {
			if (String.valueOf(list.get(i)).equals(String.valueOf(obj))) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The index of each field in the header row names (-1 for a field that is absent).
	 */
	protected int[] getColIndexArrByName(Object[] names, List<String> fields) {
		int[] rlt = new int[fields.size()];
		for (int i = 0; i < fields.size(); i++) {
			rlt[i] = getColIndexByName(names, fields.get(i));
		}
		return rlt;
	}

	/**
	 * The first index of key in the header row names, or -1.
	 */
	protected int getColIndexByName(Object[] names, String key) {
		for (int i = 0; i < names.length; i++) {
			if (names[i].equals(key)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The statistics a report computes, in order of first use: the comma lists of statMap's values
	 * ("sum,count"), "empty" left out. {a: "sum", b: "count,sum", c: "empty"} gives [sum, count].
	 */
	protected List parseStatMap(Map<String, String> statMap) {
		List<String> stats = new ArrayList<String>();
		for (String value : statMap.values()) {
			if (value == null) {
				continue;
			}
			for (String stat : value.split(",")) {
				stat = stat.trim();
				if (stat.length() > 0 && !"empty".equalsIgnoreCase(stat) && !stats.contains(stat)) {
					stats.add(stat);
				}
			}
		}
		return stats;
	}

	/**
	 * Appends " 合计" to the group label of each subtotal row (first cell state -1): to the cell
	 * before the first blank cell, or to the last cell when none is blank, in v and fv. East, "", ""
	 * becomes "East 合计", "", "". The label is the same for every statistic of the report.
	 */
	protected JSONArray addSumTotalSign(JSONArray json, FastReportCacheDataManager cacheDataManager)
			throws JSONException {
		for (int i = 0; i < json.length(); i++) {
			JSONArray row = json.getJSONArray(i);
			JSONObject cell = row.getJSONObject(0);
			if (cell.getInt("s") == -1) {
				int j = 0;
				while (j < row.length()) {
					cell = row.getJSONObject(j);
					if ((cell.getString("v") == null) || (cell.getString("v").trim().equals(""))) {
						JSONObject preCell = row.getJSONObject(j - 1);
						preCell.put("v", preCell.getString("v") + " 合计");
						if (preCell.has("fv")) {
							preCell.put("fv", preCell.getString("fv") + " 合计");
						}
						break;
					}
					if (j == row.length() - 1) {
						cell.put("v", cell.getString("v") + " 合计");
						if (cell.has("fv")) {
							cell.put("fv", cell.getString("fv") + " 合计");
						}
					}
					j++;
				}
			}
		}
		return json;
	}

	/**
	 * Sets the response up as the download of the report in the request's format (parameter
	 * format, word by default): file name &lt;reportId&gt;.&lt;extension&gt;.
	 */
	protected OutputStream getResponseOutPutStream(HttpServletRequest request, HttpServletResponse response,
			String reportId) throws Exception {
		String fileName = reportId + "." + getExtension(request);
		response.setContentType("application/octet-stream");
		response.setHeader("Content-Disposition", "attachment; filename=\"" + URLEncoder.encode(fileName, "UTF-8")
				+ "\"");
		return response.getOutputStream();
	}

	/**
	 * A new file &lt;dir&gt;/&lt;reportId&gt;.&lt;extension of the request's format&gt;, dir being a
	 * folder of the web application (or a full path); the folder is made when missing.
	 */
	protected OutputStream getFileOutPutStream(HttpServletRequest request, String dir, String reportId)
			throws Exception {
		if (dir == null || dir.trim().length() == 0) {
			throw new Exception("no folder to export to");
		}
		File folder = new File(CommonUtils.getAbsolutePath(request, dir));
		if (!folder.isDirectory() && !folder.mkdirs()) {
			throw new Exception("cannot make the folder " + folder);
		}
		return new FileOutputStream(new File(folder, reportId + "." + getExtension(request)));
	}

	/**
	 * The engine report of a page {title, foot, cornerData, colData, rowData, data}: the title row
	 * (when there is a title), the corner at the left of the column headers, the row headers under
	 * the corner, the data under the column headers, the foot row (when there is a foot). Header
	 * blocks are merged; the EMPTY_STRING marker of blank cells is cleared afterwards. Example: 2
	 * header rows, 3 group fields, 5 select fields, 50 rows and a title give 53 rows by 8 columns.
	 */
	public IReport JSON2Rat(JSONObject report, JSONObject config) throws Exception {
		JSONArray cornerData = report.getJSONArray("cornerData");
		JSONArray rowData = report.getJSONArray("rowData");
		JSONArray colData = report.getJSONArray("colData");
		JSONArray data = report.getJSONArray("data");
		String title = report.optString("title");
		String foot = report.optString("foot");
		JSONObject dispValues = report.optJSONObject("dispValues"); // the field titles that the page shows in the header
		int titleRows = title.length() > 0 ? 1 : 0;
		int footRows = foot.length() > 0 ? 1 : 0;

		Object pageConfig = config.opt("pageConfig");
		int cornerColNum = 0;
		if (cornerData.length() > 0 && cornerData.getJSONArray(0) != null) {
			cornerColNum = cornerData.getJSONArray(0).length();
		}
		int rowNum = titleRows + cornerData.length() + rowData.length() + footRows;
		int colNum = cornerColNum + colData.getJSONArray(0).length();
		ReportDefine2 rd = new ReportDefine2(rowNum, colNum);
		rd.setPrintSetup(pageConfig instanceof PrintSetup ? (PrintSetup) pageConfig : new PrintSetup());
		rd.setUnit((byte) 0);

		int top = titleRows + 1;
		if (titleRows > 0) {
			fillReportTitleAndFootCell(rd, 1, 1, title, config, "title");
		}
		fillReportCell(rd, top, 1, cornerData, config);
		fillReportCell(rd, top, cornerColNum + 1, colData, config);
		fillReportCell(rd, top + cornerData.length(), 1, rowData, config);
		fillReportCell(rd, top + cornerData.length(), cornerColNum + 1, data, config);
		if (footRows > 0) {
			fillReportTitleAndFootCell(rd, rowNum, 1, foot, config, "foot");
		}

		if (titleRows > 0) {
			mergeReportCell(rd, 1, 1, 1, colNum, "center");
		}
		mergeReportCell(rd, top, 1, cornerData.length(), cornerColNum);
		mergeReportCell(rd, top, cornerColNum + 1, colData.length(), colData.getJSONArray(0).length());
		if (rowData.length() > 0) {
			mergeReportCell(rd, top + cornerData.length(), 1, rowData.length(), rowData.getJSONArray(0).length());
		}
		if (footRows > 0) {
			mergeReportCell(rd, rowNum, 1, 1, colNum, "center");
		}
		// The marker is cleared only after merging: blank cells join their neighbours.
		for (int i = 1; i <= rd.getRowCount(); i++) {
			for (short j = 1; j <= rd.getColCount(); j++) {
				INormalCell cell = rd.getCell(i, j);
				if (cell != null && cell.getValue() != null) {
					String value = cell.getValue().toString().replace("EMPTY_STRING", "");
					cell.setValue(i >= top && i < top + cornerData.length() && dispValues != null && dispValues.has(value) ? dispValues.getString(value) : value);
				}
			}
		}
		return rd;
	}

	/**
	 * Writes a block of cells from 1-based row x and column y, styled by area (see getCellStyle);
	 * every row and column it touches gets the configured height and width, every cell thin borders.
	 */
	protected void fillReportCell(ReportDefine2 rd, int x, int y, JSONArray data, JSONObject config)
			throws Exception {
		float rowHeight = getWidthOrHeight(config.getString("rowHeight"));
		float colWidth = getWidthOrHeight(config.getString("colWidth"));
		for (int i = 0; i < data.length(); i++) {
			JSONArray rowJSON = data.getJSONArray(i);
			rd.getRowCell(x + i).setRowHeight(rowHeight);
			for (int j = 0; j < rowJSON.length(); j++) {
				rd.getColCell((short) (y + j)).setColWidth(colWidth);
				JSONObject cellJSON = rowJSON.getJSONObject(j);
				INormalCell cell = newCell(true);
				if (cellJSON.has("v")) {
					cell.setValue(cellJSON.getString("v"));
				}
				applyStyle(cell, getCellStyle(config, cellJSON, i));
				// colours of the cell itself win over the area style
				if (cellJSON.has("backColor")) {
					cell.setBackColor(RAQTo16Color.getRAQColorNum(cellJSON.getString("backColor")));
				}
				if (cellJSON.has("foreColor")) {
					cell.setForeColor(RAQTo16Color.getRAQColorNum(cellJSON.getString("foreColor")));
				}
				// fv is the display text, while v stays the value
				if (cellJSON.has("fv")) {
					cell.setDispValue(cellJSON.getString("fv"));
				}
				rd.setCell(x + i, (short) (y + j), cell);
			}
		}
	}

	/**
	 * Writes a title or foot text into the cell at row, col, styled by the config's css entry
	 * cssKey ("title", "foot"), without borders; the row gets the configured height.
	 */
	protected void fillReportTitleAndFootCell(ReportDefine2 rd, int row, int col, String text, JSONObject config,
			String cssKey) throws Exception {
		rd.getRowCell(row).setRowHeight(getWidthOrHeight(config.getString("rowHeight")));
		INormalCell cell = newCell(false);
		cell.setValue(text == null ? "" : text);
		JSONObject css = config.optJSONObject("css");
		JSONObject style = css == null ? null : css.optJSONObject(cssKey);
		if (style != null) {
			applyStyle(cell, style);
		}
		rd.setCell(row, (short) col, cell);
	}

	/**
	 * Merges the area of rowCount rows and colCount columns from row rowBegin, column colBegin into
	 * one cell, its text aligned by hAlign ("left", "center", else right).
	 */
	protected void mergeReportCell(ReportDefine2 rd, int rowBegin, int colBegin, int rowCount, int colCount,
			String hAlign) {
		if (rowCount <= 0 || colCount <= 0) {
			return;
		}
		Area area = new Area(rowBegin, (short) colBegin, rowBegin + rowCount - 1, (short) (colBegin + colCount - 1));
		for (int row = rowBegin; row < rowBegin + rowCount; row++) {
			for (int col = colBegin; col < colBegin + colCount; col++) {
				rd.getCell(row, (short) col).setMergedArea(area);
			}
		}
		rd.getCell(rowBegin, (short) colBegin).setHAlign(setHAlign(hAlign));
	}

	// JSONArray.remove(int) is missing in this org.json: copy without the element
	public static JSONArray removeAt(JSONArray src, int index) {
		JSONArray result = new JSONArray();
		for (int k = 0; k < src.length(); k++) {
			if (k != index) result.put(src.opt(k));
		}
		return result;
	}

	/**
	 * The style text of a style of the global style library (the T_STYLEFILE rows of
	 * GetStyle.getStyleName()), as CSS in braces: "{color:#ff0000;font-weight:bold;}". "" for an
	 * unknown style.
	 */
	public static String getGlobalStyle(String name) {
		return styleToCss(GetStyle.getStyleName(), name);
	}

	/**
	 * The style text of a style named in a pivot definition: the same lookup as getGlobalStyle.
	 */
	public static String getPrivateStyle(String name) {
		return styleToCss(GetStyle.getStyleName(), name);
	}

	/**
	 * A style of the library as CSS in braces; "" when there is none. Font and background colours
	 * are "#rrggbb" in the style, border colours decimal RGB numbers.
	 */
	private static String styleToCss(String model, String name) {
		if (name == null || name.trim().length() == 0) {
			return "";
		}
		Element style;
		try {
			style = StyleFileUtils.getSingleStyleToDoc(model, name.trim()).getRootElement();
		} catch (Exception e) {
			return "";
		}
		StringBuilder css = new StringBuilder("{");
		Element font = style.getChild("font");
		if (font != null) {
			rule(css, "font-family", font.getAttributeValue("family"));
			String size = font.getAttributeValue("size");
			rule(css, "font-size", size == null ? null : size + "pt");
			rule(css, "color", font.getAttributeValue("color"));
		}
		Element text = style.getChild("text");
		if (text != null) {
			rule(css, "font-weight", "true".equals(text.getAttributeValue("bold")) ? "bold" : null);
			rule(css, "font-style", "true".equals(text.getAttributeValue("italic")) ? "italic" : null);
			rule(css, "text-decoration", "true".equals(text.getAttributeValue("underline")) ? "underline" : null);
			rule(css, "text-align", text.getAttributeValue("halign"));
			rule(css, "vertical-align", text.getAttributeValue("valign"));
		}
		Element background = style.getChild("background");
		if (background != null) {
			rule(css, "background-color", background.getAttributeValue("color"));
		}
		Element borders = style.getChild("borders");
		if (borders != null) {
			String[] sides = { "left", "top", "right", "bottom" };
			List<Element> list = borders.getChildren("border");
			for (int i = 0; i < list.size() && i < sides.length; i++) {
				Element border = list.get(i);
				String width = border.getAttributeValue("width");
				String color = border.getAttributeValue("color");
				try {
					if (width != null && Float.parseFloat(width) > 0) {
						rule(css, "border-" + sides[i] + "-width", width + "px");
						rule(css, "border-" + sides[i] + "-style", "solid");
						if (color != null) {
							rule(css, "border-" + sides[i] + "-color",
									String.format("#%06x", Integer.parseInt(color.trim()) & 0xFFFFFF));
						}
					}
				} catch (NumberFormatException e) {
					// a border whose width or colour is not a number is left out
				}
			}
		}
		return css.append('}').toString();
	}

	private static void rule(StringBuilder css, String property, String value) {
		if (value != null && value.length() > 0) {
			css.append(property).append(':').append(value).append(';');
		}
	}

	private static void addChildren(List<Element> list, Element parent, String name) {
		if (parent != null) {
			list.addAll(parent.getChildren(name));
		}
	}

	/**
	 * The file extension of the request's export format (parameter format, word by default).
	 */
	private static String getExtension(HttpServletRequest request) {
		String format = ParamUtils.getParameterFromRequest(request, "format", false, Exporter.FORMAT_WORD);
		String ext = Exporter.EXT_MAP.get(format.toLowerCase());
		return ext != null ? ext : new File(format).getName();
	}

	/**
	 * Merges a header block: cells join to the right, then downward, when the neighbour is blank or
	 * equal (it takes the current value, so a run goes on). A row A, "", A, B merges its first three
	 * columns; B stays alone.
	 */
	private void mergeReportCell(ReportDefine2 rd, int rowBegin, int colBegin, int rowCount, int colCount) {
		for (int row = rowBegin; row < rowBegin + rowCount; row++) {
			for (int col = colBegin; col < colBegin + colCount - 1; col++) {
				INormalCell currCell = rd.getCell(row, (short) col);
				INormalCell nextCell = rd.getCell(row, (short) (col + 1));
				Area area = currCell.getMergedArea();
				if (area == null) {
					area = new Area(row, (short) col, row, (short) col);
				}
				if ((nextCell.getValue() == null) || (nextCell.getValue().toString().trim().equals(""))
						|| (currCell.getValue() != null && currCell.getValue().equals(nextCell.getValue()))) {
					area.setEndCol((short) (area.getEndCol() + 1));
					nextCell.setValue(currCell.getValue());
					currCell.setMergedArea(area);
					nextCell.setMergedArea(area);
				}
			}
		}
		for (int col = colBegin; col < colBegin + colCount; col++) {
			for (int row = rowBegin; row < rowBegin + rowCount - 1; row++) {
				INormalCell currCell = rd.getCell(row, (short) col);
				INormalCell nextCell = rd.getCell(row + 1, (short) col);
				Area area = currCell.getMergedArea();
				if (area == null) {
					area = new Area(row, (short) col, row, (short) col);
				}
				if ((nextCell.getValue() == null) || (nextCell.getValue().toString().trim().equals(""))
						|| (currCell.getValue() != null && currCell.getValue().equals(nextCell.getValue()))) {
					if (area.getEndRow() == row) {
						area.setEndRow(area.getEndRow() + 1);
					}
					nextCell.setValue(currCell.getValue());
					currCell.setMergedArea(area);
					nextCell.setMergedArea(area);
				}
			}
		}
	}

	/**
	 * A visible cell; with borders, thin lines on all four sides.
	 */
	private static INormalCell newCell(boolean borders) {
		INormalCell cell = new NormalCell();
		cell.setVisible(true);
		cell.setUnderline(false);
		cell.setModified(false);
		if (borders) {
			cell.setTBStyle((byte) 83);
			cell.setTBWidth(1.0F);
			cell.setBBStyle((byte) 83);
			cell.setBBWidth(1.0F);
			cell.setLBStyle((byte) 83);
			cell.setLBWidth(1.0F);
			cell.setRBStyle((byte) 83);
			cell.setRBWidth(1.0F);
			cell.setDiagonalStyle((byte) 80);
			cell.setDiagonalWidth(1.0F);
		}
		return cell;
	}

	/**
	 * Sets a css entry's colours, alignment, indent, font and border colour on the cell. Any
	 * font weight or style other than "normal" (such as "bold" or "700") counts as bold or italic.
	 */
	private void applyStyle(INormalCell cell, JSONObject style) throws JSONException {
		if (style.has("color")) {
			cell.setForeColor(RAQTo16Color.getRAQColorNum(style.getString("color")));
		}
		if (style.has("backgroundColor")) {
			cell.setBackColor(RAQTo16Color.getRAQColorNum(style.getString("backgroundColor")));
		}
		if (style.has("textAlign")) {
			cell.setHAlign(setHAlign(style.getString("textAlign")));
		}
		if (style.has("verticalAlign")) {
			cell.setVAlign(setVAlign(style.getString("verticalAlign")));
		}
		if (style.has("indent")) {
			cell.setIndent(Float.parseFloat(style.getString("indent")));
		}
		if (style.has("fontFamily")) {
			cell.setFontName(style.getString("fontFamily"));
		}
		if (style.has("fontSize")) {
			cell.setFontSize(Short.parseShort(style.getString("fontSize")));
		}
		if (style.has("fontWeight")) {
			cell.setBold(!"normal".equals(style.getString("fontWeight")));
		}
		if (style.has("fontStyle")) {
			cell.setItalic(!"normal".equals(style.getString("fontStyle")));
		}
		if (style.has("borderColor")) {
			int color = RAQTo16Color.getRAQColorNum(style.getString("borderColor"));
			cell.setTBColor(color);
			cell.setBBColor(color);
			cell.setLBColor(color);
			cell.setRBColor(color);
			cell.setDiagonalColor(color);
		}
	}

	/**
	 * The css entry of a cell by its area a: the corner; the column or row header; data1 and data2
	 * for even and odd data rows of the block. A state s of -1 or -2 outside the corner picks the
	 * subtotal or total style. Unknown areas get the corner style.
	 */
	private JSONObject getCellStyle(JSONObject config, JSONObject cellJSON, int i) throws JSONException {
		JSONObject css = config.getJSONObject("css");
		int area = cellJSON.getInt("a");
		JSONObject style = css.getJSONObject("corner");
		if (area == 1) {
			style = css.getJSONObject("colHeader");
		} else if (area == 2) {
			style = css.getJSONObject("rowHeader");
		} else if (area == 3) {
			style = css.getJSONObject(i % 2 == 0 ? "data1" : "data2");
		}
		if (area >= 1 && area <= 3 && cellJSON.has("s")) {
			if (cellJSON.getInt("s") == -1) {
				style = css.getJSONObject("subSumHeader");
			} else if (cellJSON.getInt("s") == -2) {
				style = css.getJSONObject("sumHeader");
			}
		}
		return style;
	}

	/**
	 * "24px" and "24" both give 24.
	 */
	private static float getWidthOrHeight(String str) {
		if (str.indexOf("px") >= 0) {
			str = str.substring(0, str.lastIndexOf("px"));
		}
		return Float.valueOf(str).floatValue();
	}

	/**
	 * The engine's code of a horizontal alignment: center, left, else right.
	 */
	private static byte setHAlign(String hAlign) {
		if ("center".equals(hAlign)) {
			return -47;
		}
		if ("left".equals(hAlign)) {
			return -48;
		}
		return -46;
	}

	/**
	 * The engine's code of a vertical alignment: middle, top, else bottom.
	 */
	private static byte setVAlign(String vAlign) {
		if ("middle".equals(vAlign)) {
			return -31;
		}
		if ("top".equals(vAlign)) {
			return -32;
		}
		return -30;
	}
}
