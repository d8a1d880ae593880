/*
 * Base for field filters: subclasses collect a field's distinct values (genDataList) and render
 * them as XML (getFieldDataXml). The helpers prepare the dataset SQL. replaceNonConditionMacro
 * substitutes ${name} macros from a report context built from the dataset document and the request
 * stored by setRequest. replaceConditionMacro fills in defaults from a dataset JSON file.
 * getDataList then runs a GROUP BY over the result to fetch distinct values. getDataFilterXmlInfo
 * marks each value as already used or still filterable. formatSeriesValue turns a comma-separated
 * parameter value into numeric or quoted literals.
 */
package com.ixrotor.show;

import com.runqian.report4.usermodel.Context;
import com.ixrotor.common.util.Base64Util;
import com.ixrotor.flexdesigner.vo.Param;
import com.ixrotor.ngr.data.IOManagerUtils;
import com.ixrotor.ngr.data.managers.DataSetConfigContextManager;
import com.ixrotor.show.domain.ReportConfig;
import com.ixrotor.show.domain.ReportConfigManager;
import com.ixrotor.utils.IDataReader;
import com.ixrotor.utils.IDataWriter;
import com.ixrotor.utils.NGRPathUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import javax.servlet.http.HttpServletRequest;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 字段数据过滤抽象类
 * 
 */
public abstract class FieldFilterData {
	/**
	 * Set through setRequest; among the methods here only replaceNonConditionMacro reads it.
	 */
	private HttpServletRequest request;

	/**
	 * 获取用于字段过滤的数据信息，包括已过滤的数据，未过滤的数据
	 * 
	 * @return 返回字段数据信息（XML 格式的字符串）
	 * @throws Exception
	 */
	public abstract String getFieldDataXml() throws Exception;

	/**
	 * 生成用于字段过滤的原始数据List，可能包含未在过滤中出现的数据
	 * 
	 * @throws Exception
	 */
	protected abstract List<Object> genDataList() throws Exception;

	protected void setRequest(HttpServletRequest req) {
		this.request = req;
	}

	/**
	 * 从通用查询条件JSON中获取"参数"分组下的参数列表
	 * 
	 * @param querys
	 *            通用查询条件JSON
	 * @return 参数列表
	 */
	public List<Param> getParamsValueByCommonqueryContent(String querys) throws JSONException {
		// A null querys gives an empty list. Only groups named "参数" contribute, with one Param per
		// filter, and a missing name, editorArg or dataType key makes getString throw
		// JSONException.
		List<Param> frpList = new ArrayList<Param>();
		if (querys != null) {
			JSONObject jsonObject = new JSONObject(querys);
			JSONArray jsonGroupArray = jsonObject.getJSONArray("groups");
			for (int i = 0; i < jsonGroupArray.length(); i++) {
				JSONObject jsonGroupObject = jsonGroupArray.getJSONObject(i);
				if ("参数".equals(jsonGroupObject.getString("name"))) {
					JSONArray jsonFiltersArray = jsonGroupObject.getJSONArray("filters");
					for (int j = 0; j < jsonFiltersArray.length(); j++) {
						JSONObject jsonFilterObject = jsonFiltersArray.getJSONObject(j);
						String paramName = jsonFilterObject.getString("name");
						String paramValue = jsonFilterObject.getString("editorArg");
						String dataType = jsonFilterObject.getString("dataType");
						Param frp = new Param();
						frp.setParamName(paramName);
						frp.setParamType(dataType);
						frp.setValue(paramValue);
						frpList.add(frp);
					}
				}
			}
		}
		return frpList;
	}

	/**
	 * 根据属性判断是否为目标字段（属性值为负数时为目标字段）
	 * 
	 * @param fieldElement
	 *            字段Element
	 * @param name
	 *            要判断的属性名称
	 */
	protected boolean isTarget(Element fieldElement, String name) {
		// A missing or empty attribute counts as 0 and is not a target; a non-numeric value throws
		// NumberFormatException. E.g. "-1" gives true and "2" gives false.
		String dataTypeStr = fieldElement.getAttributeValue(name);
		int dataTypeInt = 0;
		if (dataTypeStr == null || "".equals(dataTypeStr)) {
			dataTypeInt = 0;
		} else {
			dataTypeInt = Integer.parseInt(dataTypeStr);
		}
		if (dataTypeInt < 0) {
			return true;
		}
		return false;
	}

	/**
	 * 替换非条件宏
	 * 
	 * @param datasetDoc
	 *            数据集配置XML文档
	 * @param sql
	 *            数据集SQL
	 * @return
	 * @throws Exception
	 */
	protected String replaceNonConditionMacro(Document datasetDoc, String sql) throws Exception {
		Context ctx = DataSetConfigContextManager.getContext(datasetDoc, request);
		Map<String, String> macroMap = ctx.getMacroMap(false); // 替换非条件的宏
		if (macroMap != null) {
			Iterator iter = macroMap.entrySet().iterator();
			while (iter.hasNext()) {
				@SuppressWarnings("unchecked")
				Map.Entry<String, String> entry = (Map.Entry<String, String>) iter.next();
				String key = entry.getKey();
				String value = macroMap.get(key);
				if (value != null) {
					// quoteReplacement makes any $ or \ in the macro value literal instead of a
					// group reference.
					sql = sql.replaceAll("\\$\\{" + key + "\\}", Matcher.quoteReplacement(value)); // 替换sql语句中${...}的宏
				}
			}
		}
		return sql;
	}

	/**
	 * XML化字段数据
	 * 
	 * @param dataList
	 *            完整的数据列表
	 * @param usedDataList
	 *            已过滤的数据列表
	 * @return XML化的字段数据列表
	 */
	public String getDataFilterXmlInfo(List<Object> dataList, List<String> usedDataList) {
		// Produces <datas> with one <data> child per value. Values found in usedDataList get
		// filter="false" and the rest filter="true". A null or empty list yields a single "没有数据"
		// entry with filter="false".
		Element datas = new Element("datas");
		if (dataList != null) {
			int size = dataList.size();
			if (size == 0) { // 没有数据
				addDataElement(datas, false, "没有数据");
			} else {
				for (int i = 0; i < size; i++) {
					boolean hasExi = false;
					Object data = dataList.get(i); // 一行数据
					if (data == null) {
						// Null values are shown as the text "null" and checked against
						// usedDataList under that text.
						data = "null";
					}
					// List.contains compares with equals, so a value counts as used only if it
					// equals an entry in the list; e.g. an Integer 5 does not equal the String
					// "5".
					hasExi = usedDataList.contains(data);
					if (hasExi) { // 已经过滤的数据
						addDataElement(datas, false, data.toString());
					} else { // 未过滤的数据
						addDataElement(datas, true, data.toString());
					}
				}
			}
		} else { // 没有数据
			addDataElement(datas, false, "没有数据");
		}

		XMLOutputter xo = new XMLOutputter();
		return xo.outputString(datas);
	}

	/**
	 * 替换条件宏（使用数据集JSON配置中的宏默认值）
	 * 
	 * @param datasourceName
	 *            数据源名称
	 * @param datasetName
	 *            数据集名称
	 * @param sql
	 *            数据集SQL
	 * @return 替换后的SQL
	 */
	protected String replaceConditionMacro(String datasourceName, String datasetName, String sql) throws Exception {
		// The file is named datasource.dataset.json inside the dataset configuration directory. A
		// missing file, empty content or an absent "macros" array leaves sql unchanged; otherwise
		// each entry's macrodfValue replaces ${macro}.
		String jsonFileName = datasourceName + "." + datasetName + ".json";
		// 配置文件的路径
		String filePath = NGRPathUtils.getDataSetXMLFilePath() + jsonFileName;
		boolean exist = fileExists(filePath);
		if (exist) {
			String fileContent = readFileContent(filePath);
			if (fileContent != null && !"".equals(fileContent)) {
				JSONObject jo = new JSONObject(fileContent);
				if (jo.has("macros")) {
					JSONArray ja = jo.getJSONArray("macros");
					int size = ja.length();
					for (int i = 0; i < size; i++) {
						JSONObject tjo = ja.getJSONObject(i);
						String macroName = tjo.getString("macro");
						String macrodfValue = tjo.getString("macrodfValue");
						sql = sql.replaceAll("\\$\\{" + macroName + "\\}", Matcher.quoteReplacement(macrodfValue)); // 替换sql语句中${...}的宏
					}
				}
			}
		}
		return sql;
	}

	/**
	 * Wraps the SQL as a subquery grouped by the field to get its distinct values. Example: field
	 * city with "select * from t" runs " SELECT city from (select * from t ) as tempTable GROUP BY
	 * city". A null or empty field returns an empty list without querying.
	 */
	protected List<Object> getDataList(String fieldName, String sql, DataSourceTools dst) throws Exception {
		List<Object> dataList = new ArrayList<Object>();
		String tempName = fieldName;
		if (tempName == null || tempName.equals("")) {
			return dataList;
		} else {
			String newSql = " SELECT " + tempName + " from (" + sql + " ) as tempTable GROUP BY " + tempName;
			// oracle特殊处理（没有 as ...）
			Connection con = null;
			PreparedStatement ps = null;
			ResultSet rs = null;
			try {
				// For database type 1 the subquery is left without an alias.
				if (dst.getDBType() == 1) {
					newSql = " SELECT " + tempName + " from (" + sql + " ) GROUP BY " + tempName;
				}
				con = dst.getConnection();
				ps = con.prepareStatement(newSql);
				rs = ps.executeQuery();
				while (rs.next()) {
					// Columns are read by the field name, so fieldName must match the column label
					// in the result; SQL NULLs are added as null entries.
					dataList.add(rs.getObject(fieldName));
				}

				if (ps != null)
					ps.close();
				if (rs != null)
					rs.close();
				if (con != null && !con.isClosed())
					con.close();
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("字段过滤连接关闭异常");
				throw e;
			} finally {
				if (rs != null)
					rs.close();
				if (ps != null)
					ps.close();
				if (con != null && !con.isClosed())
					con.close();
			}
		}
		return dataList;
	}

	/**
	 * 判断文件是否存在
	 * 
	 * @param filePath
	 *            文件路径
	 * @return
	 */
	private boolean fileExists(String filePath) throws Exception {
		// The existence check goes through the writer from IOManagerUtils. Failures are rethrown
		// as a plain Exception carrying only the message, and the writer is closed in every case.
		boolean fileExist = false;
		IDataWriter idw = null;
		try {
			idw = IOManagerUtils.getWriter(); // 获取写入器
			fileExist = idw.fileExists(filePath); // 判断文件是否存在
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception(e.getMessage());
		} finally {
			if (idw != null) {
				idw.close();
			}
		}
		return fileExist;
	}

	/**
	 * 以UTF-8读取文件内容（各行直接拼接）
	 */
	private String readFileContent(String filepath) throws Exception {
		// Reads the file through the reader from IOManagerUtils and closes both the buffered
		// reader and the underlying reader whether or not the read succeeds.
		BufferedReader bufReader = null;
		String rlt = "";
		IDataReader reader = null;
		try {
			reader = IOManagerUtils.getReader(); // 获取读取器
			bufReader = new BufferedReader(new InputStreamReader(reader.getInputStream(filepath), "UTF-8"));
			String temp = "";
			while ((temp = bufReader.readLine()) != null) {
				rlt += temp;
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception(e.getMessage());
		} finally {
			if (bufReader != null) {
				bufReader.close();
			}
			if (reader != null) {
				reader.close();
			}
		}
		return rlt;
	}

	/**
	 * 添加数据子节点
	 * 
	 * @param datas
	 *            父节点
	 * @param filter
	 *            是否可过滤
	 * @param text
	 *            数据文本
	 */
	private void addDataElement(Element datas, boolean filter, String text) {
		// Builds <data filter="true|false">text</data>; the filter attribute is the boolean
		// written as text.
		Element data = new Element("data");
		data.setAttribute("filter", filter + "");
		data.setText(text);
		datas.addContent(data);
	}

	public ReportConfig getReportConfigFromManager(HttpServletRequest request) {
		// Uses the method's own request parameter, not the stored field, and passes the
		// reportDefineId value through Base64Util before looking up the report configuration.
		String fastID = Base64Util.Base64Decode("reportDefineId", request); // 上一页面传入的快速报表ID
		ReportConfig reportConfig = ReportConfigManager.getInstance().getReportConfig(fastID);
		return reportConfig;
	}

	//判断是否为数值
	protected static boolean isNumber(String value) {
		// Anything BigDecimal accepts counts as a number, e.g. "-2.5" or "1e3"; "" and " 1" are
		// rejected.
		try {
			new BigDecimal(value);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	//按逗号拆分序列参数值，逐项格式化为数值或字符串字面量
	protected static String formatSeriesValue(String value) {
		// Splits on commas outside single quotes, toggling on every quote. Example: "1,'a,b',x"
		// gives the items 1, 'a,b' and x, which format to 1,'a,b','x'. Empty input yields ''.
		StringBuilder out = new StringBuilder();
		StringBuilder item = new StringBuilder();
		boolean inQuote = false;
		for (char c : value.toCharArray()) {
			if (c == '\'') {
				inQuote = !inQuote;
			}
			if (c == ',' && !inQuote) {
				appendSeriesItem(out, item.toString());
				item.setLength(0);
			} else {
				item.append(c);
			}
		}
		appendSeriesItem(out, item.toString());
		return out.toString();
	}

	protected static void appendSeriesItem(StringBuilder out, String item) {
		String v = item.trim();
		if (out.length() > 0) {
			out.append(",");
		}
		// Numbers are emitted bare after trimming.
		if (isNumber(v)) {
			out.append(v);
		} else if (v.length() >= 2 && v.startsWith("'") && v.endsWith("'")
				&& v.substring(1, v.length() - 1).replace("''", "").indexOf('\'') < 0) {
			out.append(v);
		} else {
			out.append("'").append(v.replace("'", "''")).append("'");
		}
	}
}
