package com.ixrotor.show.service.fast;
import com.runqian.report4.view.html.LinkUrlListener;
import com.ixrotor.show.service.ShowReportService;
import com.ixrotor.view.listener.LinkForSecListener;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowFastReportService extends ShowReportService {

	private LinkUrlListener linkUrlListener = new LinkForSecListener();
	private HttpServletRequest request;

	/**
	 * Writes group header rows, then copies old rows into newArray and newDataArray at matching
	 * indexes. It recurses once for each change of group, so the depth grows with the number of
	 * groups. Both target arrays must have room for every row written.
	 */
	private void fillGroupRows(String[] groupValue, String[][] oldArray, String[][] newArray, int oldArrayBeginIndex, int newArrayBeginIndex,
			int addLen, String[][] dataArray, String[][] newDataArray, int groupStyle) throws JSONException {
		// 统计groupValue不空的数量
		int groupValueLen = countNonEmpty(groupValue);
		// Header rows still needed equal the non-empty group levels minus the levels already
		// shown. For example, 3 non-empty values with addLen 1 give 2 rows, at levels 1 and 2.
		int addNewRowCount = groupValueLen - addLen;

		int newBegin = newArrayBeginIndex;
		// 处理第一分组行是折叠状态情况
		boolean groupIsFoldRow = false;
		// Each header row puts groupValue[addLen] in column addLen and then raises addLen, so the
		// levels step one column to the right per row.
		for (int n = newArrayBeginIndex; n < newArrayBeginIndex + addNewRowCount; n++) {
			// 此处会有数组越界，取不到值，以下为规避
			if (n < newArray.length) {
				String[] newRowArr = newArray[n];
				String valueStr = groupValue[addLen];
				JSONObject jo = new JSONObject(valueStr);
				// org.json append stores rowLevel and groupRow as JSON arrays, for example [1],
				// not as plain values.
				jo.append("rowLevel", addLen);
				// Any s other than "0" becomes 1, so only the folded state is kept. getString
				// throws when s is absent.
				if (!"0".equals(jo.getString("s"))) {
					jo.put("s", 1);
				}
				jo.append("groupRow", "yes"); // 增加标识
				newRowArr[addLen] = jo.toString();
				// 处理第一分组行是折叠状态情况
				if (addLen == 0 && "0".equals(jo.getString("s"))) {
					groupIsFoldRow = true;
				}
				String[] newDataArr = newDataArray[n];
				addLen = addLen + 1;
				newBegin = newBegin + 1;
			}
		}

		// 处理连续的分组行是折叠状态情况
		if (groupIsFoldRow && (3 == groupStyle || 4 == groupStyle || 5 == groupStyle || 6 == groupStyle)) {
			newBegin = newBegin + 1;
		}

		for (int j = oldArrayBeginIndex; j < oldArray.length; j++) {
			boolean b = false;
			int noSameLen = -1;
			// Rows whose first cell contains 总计 get rowLevel 0 and never start a new group.
			String firstCellValue = (new JSONObject(oldArray[j][0])).getString("v");
			if (firstCellValue.indexOf("总计") != -1) {
				JSONObject countObj = new JSONObject(oldArray[j][0]);
				countObj.put("rowLevel", 0);
				oldArray[j][0] = countObj.toString();
				noSameLen = -1;
			} else {
				noSameLen = findDifferentPosition(oldArray[j], groupValue);// 比较groupValue中没值而oldArray本行有值的列
			}
			// The row leaves the current group at column noSameLen, so a new group header is built
			// from this row and the rest of the rows are handled by the recursive call. The break
			// stops this call from writing the same rows twice.
			if (noSameLen != -1) {

				// 形成新的groupValue
				String[] gValue = extractGroupValue(oldArray, j);
				fillGroupRows(gValue, oldArray, newArray, j, newBegin, noSameLen, dataArray, newDataArray, groupStyle);
				break;
			} else {
				String[] newRowArr = newArray[newBegin];

				// Columns left of addLen keep only summary cells; a plain last-column cell is
				// written with v set to a space. Columns right of addLen stay null and are filled
				// in by buildJsonArrays.
				for (int m = 0; m < oldArray[oldArrayBeginIndex].length; m++) {
					String oldCellValue = oldArray[j][m];
					JSONObject jo = new JSONObject(oldCellValue);
					oldCellValue = jo.getString("v");
					if (m < addLen) {
						// 处理最后一列的单元格
						if (m == (oldArray[oldArrayBeginIndex].length - 1)) {
							if ((oldCellValue.indexOf("总计") == -1) && (oldCellValue.indexOf("合计") == -1)
									&& (oldCellValue.indexOf("单计") == -1) && (oldCellValue.indexOf("计数") == -1)
									&& (oldCellValue.indexOf("求平均值") == -1) && (oldCellValue.indexOf("求最小值") == -1)
									&& (oldCellValue.indexOf("求最大值") == -1) && (oldCellValue.indexOf("求和") == -1)) {
								String valueStr = oldArray[j][m];
								JSONObject cellObj = new JSONObject(valueStr);
								cellObj.put("v", " ");
								newRowArr[m] = cellObj.toString();
							} else {
								String valueStr = oldArray[j][m];
								JSONObject cellObj = new JSONObject(valueStr);
								newRowArr[m] = cellObj.toString();
							}
						} else {

							if ((oldCellValue.indexOf("总计") != -1) || (oldCellValue.indexOf("合计") != -1)
									|| (oldCellValue.indexOf("单计") != -1) || (oldCellValue.indexOf("计数") != -1)
									|| (oldCellValue.indexOf("求平均值") != -1) || (oldCellValue.indexOf("求最小值") != -1)
									|| (oldCellValue.indexOf("求最大值") != -1) || (oldCellValue.indexOf("求和") != -1)) {
								String valueStr = oldArray[j][m];
								JSONObject cellObj = new JSONObject(valueStr);
								newRowArr[m] = cellObj.toString();
								break;
							}

						}
					} else if (m == addLen) {
						// 新的单元格值为空而最后一列为子统计类型单元格值不空时，写入上一行
						if ((m == (newRowArr.length - 1)) && ("".equals(oldCellValue))) {
							b = true;
							String valueStr = oldArray[j][m];
							JSONObject cellObj = new JSONObject(valueStr);
							newArray[newBegin - 1][m] = cellObj.toString();
						} else {
							b = false;
							String valueStr = oldArray[j][m];
							JSONObject cellObj = new JSONObject(valueStr);
							
							newRowArr[m] = cellObj.toString();
						}
					}
				}
				// 添加分组行的list
				String[] newDataArr = newDataArray[newBegin];
				for (int m = 0; m < dataArray[oldArrayBeginIndex].length; m++) {
					if (b) {
						newDataArray[newBegin - 1][m] = dataArray[j][m];
					} else {
						newDataArr[m] = dataArray[j][m];
					}
				}
			}
			// newBegin advances even when the row was merged upward. The empty row this leaves is
			// dropped later by buildJsonArrays.
			newBegin = newBegin + 1;
		}
	}

	/**
	 * 统计字符串数组中值不为空的个数
	 */
	private int countNonEmpty(String[] groupValue) throws JSONException {
		int num = 0;
		for (int i = 0; i < groupValue.length; i++) {
			// 由于合并单元格情况下会多出一列空值，导致groupValue[i]取出的值可能为null，于此处作此判断
			String cellValue = groupValue[i];
			JSONObject jo = null;
			// Null cells from merged columns and cells without v are not counted.
			if (cellValue != null) {
				jo = new JSONObject(cellValue);
				if (jo.has("v")) {
					cellValue = jo.getString("v");
					if (!"".equals(cellValue)) {
						num = num + 1;
					}
				}
			}
		}
		return num;
	}

	/**
	 * 根据分组表格第一行的数据形成一个字符串数组，该字符串数组中存放表格中位于第一分组行和分组列所形成的方格中的分组值
	 */
	private static String[] extractGroupValue(String[][] rowDataArray, int beginIndex) throws JSONException {
		int len = rowDataArray[0].length;
		String[] groupValue = new String[len];
		for (int n = 0; n < len; n++) {
			// Takes the first non-summary cell at or below beginIndex. In the last row, subtotal
			// suffixes are stripped instead.
			for (int i = beginIndex; i < rowDataArray.length; i++) {
				String cellValue = rowDataArray[i][n];
				if (i < rowDataArray.length - 1) {
					if (cellValue.indexOf("合计") == -1 && cellValue.indexOf("求和") == -1 && cellValue.indexOf("求最大值") == -1
							&& cellValue.indexOf("求最小值") == -1 && cellValue.indexOf("求平均值") == -1 && cellValue.indexOf("计数") == -1
							&& cellValue.indexOf("单计") == -1 && cellValue.indexOf("总计") == -1) {
						groupValue[n] = cellValue;
						break;
					}
				} else {
					if (cellValue.indexOf("合计") != -1 && cellValue.indexOf("求和") != -1 && cellValue.indexOf("求最大值") != -1
							&& cellValue.indexOf("求最小值") != -1 && cellValue.indexOf("求平均值") != -1 && cellValue.indexOf("计数") != -1
							&& cellValue.indexOf("单计") != -1 && cellValue.indexOf("总计") != -1) {
						continue;
					}
					cellValue = cellValue.replace(" 合计", "").replace(" 求和", "").replace(" 求最大值", "").replace(" 求最小值", "")
							.replace(" 求平均值", "").replace(" 计数", "").replace(" 单计", "").replace(" 合计", "");
					JSONObject jo = new JSONObject(cellValue);
					groupValue[n] = jo.toString();
					break;
				}
			}
		}
		return groupValue;
	}

	/**
	 * 比较前后两个分组行的不同，返回不同的列号
	 */
	private static int findDifferentPosition(String[] oldArray, String[] groupValue) throws JSONException {
		int differentPosition = -1;
		// Returns the first column where the row differs from groupValue, ignoring subtotal
		// suffixes, or -1 if there is none. Null or "null" group entries are skipped, and empty
		// row values never count as a difference. groupValue must be at least as long as the row.
		for (int i = 0; i < oldArray.length; i++) {
			String value = oldArray[i];
			JSONObject cellObj = new JSONObject(value);
			value = cellObj.getString("v");
			if (groupValue[i] == null || groupValue[i].equals("null")) {
				continue;
			}
			String groupValueStr = (new JSONObject(groupValue[i])).getString("v");
			if (("".equals(groupValueStr) && !"".equals(value))) {
				differentPosition = i;
				break;
			} else if (!(value.equals(groupValueStr)) && !(value.indexOf(groupValueStr + " 合计") != -1)
					&& !(value.indexOf(groupValueStr + " 求和") != -1) && !(value.indexOf(groupValueStr + " 求最大值") != -1)
					&& !(value.indexOf(groupValueStr + " 求最小值") != -1) && !(value.indexOf(groupValueStr + " 求平均值") != -1)
					&& !(value.indexOf(groupValueStr + " 计数") != -1) && !(value.indexOf(groupValueStr + " 单计") != -1) && !"".equals(value)) {
				differentPosition = i;
				break;
			} 
		}

		return differentPosition;
	}

	/**
	 * 求出第一分组行，存放在字符串数组中返回
	 */
	private String[] firstGroupValues(String[][] rowDataArray) throws JSONException {
		int len = rowDataArray[0].length;
		String[] firstGroupValue = new String[len];
		boolean firstRowAllSubSumCell = isSubSumRow(rowDataArray[0]);
		for (int n = 0; n < len; n++) {
			for (int i = 0; i < rowDataArray.length; i++) {
				String cellValue = rowDataArray[i][n];
				if ((i == 0) && firstRowAllSubSumCell) {
					if (cellValue.indexOf("合计") == -1 || cellValue.indexOf("求和") == -1 || cellValue.indexOf("求最大值") == -1
							|| cellValue.indexOf("求最小值") == -1 || cellValue.indexOf("求平均值") == -1 || cellValue.indexOf("计数") == -1
							|| cellValue.indexOf("单计") == -1 || cellValue.indexOf("总计") == -1) {

						cellValue = cellValue.replace(" 合计", "").replace(" 求和", "").replace(" 求最大值", "").replace(" 求最小值", "")
								.replace(" 求平均值", "").replace(" 计数", "").replace(" 单计", "").replace(" 合计", "");
						firstGroupValue[n] = cellValue;
						break;
					}
				} else if (cellValue.indexOf("合计") == -1 && cellValue.indexOf("求和") == -1 && cellValue.indexOf("求最大值") == -1
						&& cellValue.indexOf("求最小值") == -1 && cellValue.indexOf("求平均值") == -1 && cellValue.indexOf("计数") == -1
						&& cellValue.indexOf("单计") == -1 && cellValue.indexOf("总计") == -1) {
					firstGroupValue[n] = cellValue;
					break;
				}
			}
		}
		return firstGroupValue;
	}

	/**
	 * 是否是全部子统计行的行
	 */
	private boolean isSubSumRow(String[] rowDataArray) throws JSONException {
		boolean b = true;
		// Stops at the first cell holding a summary word and returns true, or at the first cell
		// that is not a checkbox cell (s "-1" with a non-empty v) and returns false. An empty row
		// returns true. getString throws when v or s is absent.
		for (int n = 0; n < rowDataArray.length; n++) {
			String cellValue = rowDataArray[n];
			JSONObject cellObj = new JSONObject(cellValue);
			String cellVal = cellObj.getString("v");
			if (cellVal.indexOf("合计") != -1 || cellVal.indexOf("求和") != -1 || cellVal.indexOf("求最大值") != -1 || cellVal.indexOf("求最小值") != -1
					|| cellVal.indexOf("求平均值") != -1 || cellVal.indexOf("计数") != -1 || cellVal.indexOf("单计") != -1 || cellVal.indexOf("总计") != -1) {
				b = true;
				break;
			} else {
				// 根据s标识复选框行也认为是子统计行，在此处处理
				if (!("-1".equals(cellObj.getString("s"))) || ("-1".equals(cellObj.getString("s")) && "".equals(cellObj.getString("v")))) {
					b = false;
					break;
				}
			}
		}
		return b;
	}

	/**
	 * 由各第一分组值个数组成的数组求第一分组行需要占用的行数
	 */
	private int sumGroupNum(int[] firstGroupNum) {
		// The array must not be empty. For example, {2,3,1} gives 6.
		int num = firstGroupNum[0];
		for (int i = 1; i < firstGroupNum.length; i++) {
			num = num + firstGroupNum[i];
		}
		return num;
	}

	/**
	 * 统计每个分组列中具有多少个值
	 */
	private int[] countGroupNum(String[][] data) throws JSONException {
		int len = data[0].length;
		int[] groupNum = new int[len];
		String[] groupValue = new String[len];
		for (int n = 0; n < len; n++) {
			groupNum[n] = 0;
			String cellValue = data[0][n];
			JSONObject cellObj = new JSONObject(cellValue);
			cellValue = cellObj.getString("v");
			if (cellValue.indexOf("合计") == -1 || cellValue.indexOf("求和") == -1 || cellValue.indexOf("求最大值") == -1
					|| cellValue.indexOf("求最小值") == -1 || cellValue.indexOf("求平均值") == -1 || cellValue.indexOf("计数") == -1
					|| cellValue.indexOf("单计") == -1 || cellValue.indexOf("总计") == -1) {
				cellValue = cellValue.replace(" 合计", "").replace(" 求和", "").replace(" 求最大值", "").replace(" 求最小值", "").replace(" 求平均值", "")
						.replace(" 计数", "").replace(" 单计", "").replace(" 合计", "");
			}

			groupValue[n] = cellValue;
			if (!("".equals(cellValue))) {
				groupNum[n] = 1;
			}
		}

		// Counts value changes per column, with suffixed subtotals not counted. A column whose
		// first value is empty stays at 0.
		for (int i = 0; i < data.length; i++) {
			for (int j = 0; j < len; j++) {
				String cellValue = data[i][j];
				JSONObject cellObj = new JSONObject(cellValue);
				cellValue = cellObj.getString("v");
				if ((!(groupValue[j].equals(cellValue))) && !(cellValue.indexOf(groupValue[j] + " 合计") != -1) && !(cellValue.indexOf("求和") != -1)
						&& !(cellValue.indexOf("求最大值") != -1) && !(cellValue.indexOf("求最小值") != -1) && !(cellValue.indexOf("求平均值") != -1)
						&& !(cellValue.indexOf("计数") != -1) && !(cellValue.indexOf("单计") != -1) && !(cellValue.indexOf("总计") != -1) && !("".equals(cellValue))
						&& !("".equals(groupValue[j]))) {
					groupNum[j] = groupNum[j] + 1;
					groupValue[j] = cellValue;
				}
			}
		}

		return groupNum;
	}

	/**
	 * 取表格的行数据，将其存放在二维数组中返回
	 */
	private String[][] parseRowData(String result) throws JSONException {
		JSONObject jo = new JSONObject(result);
		String[][] rowDataArray = null;
		if (jo.has("rowData")) {
			JSONArray rowDataJSON = new JSONArray(jo.getString("rowData"));
			JSONArray rowData1 = rowDataJSON.getJSONArray(0);
			// Row width comes from the first row. Shorter rows leave null cells, and longer rows
			// overflow the array. An empty array throws at getJSONArray(0). The result is null
			// when rowData is absent.
			rowDataArray = new String[rowDataJSON.length()][rowData1.length()];
			for (int i = 0; i < rowDataJSON.length(); i++) {
				JSONArray rowArray = rowDataJSON.getJSONArray(i);
				for (int j = 0; j < rowArray.length(); j++) {
					JSONObject cellObj = rowArray.getJSONObject(j);
					// defaultRowIndex keeps each cell's row index as parsed.
					cellObj.put("defaultRowIndex", i);//新增所在的行数
					rowDataArray[i][j] = cellObj.toString();
				}
			}
		}

		return rowDataArray;
	}

	/**
	 * 取表格的数据，将其存放在二维数组中返回
	 */
	private String[][] parseData(String result) throws JSONException {
		JSONObject jo = new JSONObject(result);
		String[][] dataArray = null;
		if (jo.has("data")) {
			JSONArray rowDataJSON = new JSONArray(jo.getString("data"));
			JSONArray rowData1 = rowDataJSON.getJSONArray(0);
			dataArray = new String[rowDataJSON.length()][rowData1.length()];
			for (int i = 0; i < rowDataJSON.length(); i++) {
				JSONArray rowArray = rowDataJSON.getJSONArray(i);
				for (int j = 0; j < rowArray.length(); j++) {
					String cellDataStr = rowArray.getString(j);
					dataArray[i][j] = cellDataStr;
				}
			}
		}
		return dataArray;
	}

	/**
	 * 用“合并后”的newArray与newRowDataArray来建立json返回，以java二维数组为数据载体
	 */
	private static String[] buildJsonArrays(String[][] rowData, String[] rowCellWidthArr, String[][] data, String[] cellWidthArr) throws JSONException {

		String[] newJsonArr = new String[2];
		JSONArray jsonArr = new JSONArray();
		JSONArray jsonArr1 = new JSONArray();
		for (int i = 0; i < rowData.length; i++) {
			JSONArray rowArray = new JSONArray();
			String[] arr = rowData[i];
			boolean b = true;
			for (int j = 0; j < arr.length; j++) {

				JSONObject jo = null;
				if (arr[j] == null || "".equals(arr[j])) {
					String emptyStr = "{\"v\":\"\",\"cellWidth\":\"" + rowCellWidthArr[j] + "\"}";
					jo = new JSONObject(emptyStr);
				} else {
					b = false;
					jo = new JSONObject(arr[j]);
				}
				rowArray.put(jo);
			}
			// 如果是空行则不添加
			if (b == false) {
				jsonArr.put(rowArray);
			}

			JSONArray dataArray = new JSONArray();
			String[] arr1 = data[i];
			for (int j = 0; j < arr1.length; j++) {
				JSONObject jo = null;
				if (arr1[j] == null || "".equals(arr1[j])) {
					String emptyStr = "{\"v\":\"\",\"cellWidth\":\"" + cellWidthArr[j] + "\",\"groupRow\":\"yes\"}";
					jo = new JSONObject(emptyStr);
				} else {
					jo = new JSONObject(arr1[j]);
				}
				dataArray.put(jo);
			}
			// 如果是空行则不添加
			if (b == false) {
				jsonArr1.put(dataArray);
			}
		}
		newJsonArr[0] = jsonArr.toString();
		newJsonArr[1] = jsonArr1.toString();

		return newJsonArr;
	}

	/**
	 * 处理css为JSON格式
	 */
	private JSONObject parseCss(String cssString) throws JSONException {
		JSONObject cssObj = new JSONObject();
		if (!"".equals(cssString)) {
			cssString = cssString.replaceAll("\n", "").replaceAll(" !important", "");
			// Drops the first and last characters (the braces). An input of one character throws
			// here.
			cssString = cssString.substring(1, cssString.length() - 1);
			String[] cssArr = cssString.split(";");
			for (int i = 0; i < cssArr.length; i++) {
				String css = cssArr[i];
				// Declarations without a colon are skipped. A value that itself contains ':' is
				// cut at the first colon.
				String[] arr = css.split(":");
				if (arr.length > 1) {
					if ("border-top-width".equals(arr[0]) || "border-right-width".equals(arr[0]) || "border-bottom-width".equals(arr[0])
							|| "border-left-width".equals(arr[0])) {
						double width = Double.parseDouble(arr[1].replaceAll("px", ""));
						int IntegerWidth = 0;
						// Widths between 0 and 1 become 1px. Others use rint, so 1.5 becomes 2 and
						// 2.5 becomes 2.
						if ((width > 0.0) && (width < 1.0)) {
							IntegerWidth = 1;
						} else {
							IntegerWidth = (int) Math.rint(width);
						}
						cssObj.put(arr[0], IntegerWidth + "px");
					} else {
						// 处理引用css中样式设置为0无法显示
						if ("#0".equals(arr[1])) {
							arr[1] = arr[1].replaceAll("#0", "#000000");
						}
						cssObj.put(arr[0], arr[1].trim());
					}
				}
			}
		}
		return cssObj;
	}

}
