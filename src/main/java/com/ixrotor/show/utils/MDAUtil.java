/*
 * Static helpers for a report layer. getSql builds a SELECT statement from an XML definition of
 * tables, computed columns, ordering and conditions. dataSet2Array2 turns a DataSet into string
 * rows, applying field aliases and null substitutes. getColumnIndexes and replaceExpression let a
 * formula have its column names swapped for one row's values. A family of type-coded helpers
 * (getRealData, sumData, divideData, compareData) parses and combines values by a numeric type
 * code. The rest are string and array utilities, JSON cell builders and a rewriter that turns "="
 * conditions into "like". No state is shared: every method is static and works only on its
 * arguments.
 */
package com.ixrotor.show.utils;

import com.runqian.report4.dataset.DataSet;
import com.runqian.report4.dataset.Group;
import com.runqian.report4.dataset.Row;
import com.runqian.report4.usermodel.CSQLDataSetConfig;
import com.runqian.report4.usermodel.DataSetConfig;
import com.runqian.report4.usermodel.ProcDataSetConfig;
import com.ixrotor.csv.CSVUtils;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;
import org.json.JSONException;
import org.json.JSONObject;

public class MDAUtil {

	/**
	 * 根据XML定义拼接查询SQL
	 * 
	 * @param element
	 * @return
	 * @throws Exception
	 */
	public static String getSql(Element element) throws Exception {
		// Each table contributes its name to the FROM list, its select fields, its compute
		// expressions and its order clauses. The condition, relation and parameter sections are
		// then read once from the root element.
		List tables = element.elements("table");
		String sqlSSelect = "";
		String sqlOrder = "";
		String sqlTable = "";
		String sqlWhere = "";
		String sqlOr = "";
		String sqlExp = "";
		String sqlParam = "";
		String macros = "";
		List<String> aliasList = new ArrayList<String>();
		List<String> nameList = new ArrayList<String>();
		List<String> isComputeList = new ArrayList<String>();
		List<String> widthList = new ArrayList<String>();
		for (int i = 0; i < tables.size(); i++) {
			Element table = (Element) tables.get(i);
			String tableName = table.attributeValue("name");
			// Names collect with a trailing comma that is cut off later, so tables a and b give
			// "a,b".
			sqlTable = sqlTable + tableName + ",";
			String macro = table.attributeValue("macro");
			macros = macros + macro + ";";
			List selects = table.elements("select");
			for (int k = 0; k < selects.size(); k++) {
				Element field = (Element) selects.get(k);
				String fieldName = field.attributeValue("field");
				String fieldTrueName = "";
				fieldTrueName = fieldName;
				sqlSSelect = sqlSSelect + fieldName + ",";
			}
			if (table.element("compute") != null) {
				List computes = table.elements("compute");
				for (int f = 0; f < computes.size(); f++) {
					Element compute = (Element) computes.get(f);
					nameList.add(compute.attributeValue("exp"));
					isComputeList.add("yes");
					// Each compute becomes "exp as alias," and is added after the plain select
					// fields.
					sqlExp = sqlExp + compute.attributeValue("exp") + " as " + compute.attributeValue("alias") + ",";
					aliasList.add(compute.attributeValue("alias"));
					widthList.add(compute.attributeValue("width") == "" ? "70" : compute.attributeValue("width"));
				}
			}
			if (table.element("order") != null) {
				List orders = table.elements("order");
				for (int f = 0; f < orders.size(); f++) {
					Element order = (Element) orders.get(f);
					// Each order element adds "field mode,", for example "id desc,".
					sqlOrder = sqlOrder + order.attributeValue("field") + " " + order.attributeValue("mode") + ",";
				}
			}
		}
		if (element.element("condition") != null) {
			Element condition = element.element("condition");
			List ands = condition.elements("and");
			for (int i = 0; i < ands.size(); i++) {
				Element and = (Element) ands.get(i);
				// Only the "simple" and "complex" types are handled. An and element without a type
				// attribute makes this call fail, because dom4j returns null for a missing
				// attribute.
				if (and.attributeValue("type").equals("simple")) {
					// A simple condition whose expression is blank after trimming is skipped, so
					// it adds no empty " and ".
					if (!"".equals(and.attributeValue("exp").trim())) {
						sqlWhere = sqlWhere + " and " + and.attributeValue("exp");
					}
				} else if (and.attributeValue("type").equals("complex")) {
					List ors = and.elements("or");
					for (int k = 0; k < ors.size(); k++) {
						Element or = (Element) ors.get(k);
						// Or expressions from every complex group go into one shared sqlOr, so two
						// complex groups end up inside a single parenthesised OR. The ors x and y
						// give " x or y or".
						sqlOr = sqlOr + " " + or.attributeValue("exp") + " or";
					}
				}
			}
		}
		if (element.element("relation") != null) {
			// The relation text is trimmed and ANDed like any simple condition.
			sqlWhere = sqlWhere + " and " + element.elementTextTrim("relation");
		}
		// The trailing "or" is dropped by cutting two characters. " x or y or" becomes " x or y "
		// and the clause becomes " and (  x or y  ) ".
		if (sqlOr != "") {
			// 去掉末尾多余的or
			if (sqlOr.lastIndexOf("or") > 0) {
				sqlOr = sqlOr.substring(0, sqlOr.length() - 2);
			}
			sqlWhere = sqlWhere + " and ( " + sqlOr + " ) ";
		}
		if (element.element("parameters") != null) {
			Element params = element.element("parameters");
			List paramsList = params.elements("parameter");
			for (int f = 0; f < paramsList.size(); f++) {
				Element param = (Element) paramsList.get(f);
				String desc = param.attributeValue("desc");
				String type = param.attributeValue("type");
				String defaultValue = param.attributeValue("defaultValue");
				String paramType = param.attributeValue("paramType");
				// The parameter's five parts are joined with "__" and the first character of the
				// element text is dropped. Empty text makes substring(1) throw.
				sqlParam = sqlParam + desc + "__" + type + "__" + defaultValue + "__" + param.getText().substring(1)
						+ "__" + paramType + ",";
			}
		}
		// With computes present, the select list keeps its trailing comma so the expressions
		// follow it directly: field a plus compute b*2 as c gives "a,b*2 as c". Without computes,
		// the comma is trimmed instead.
		if (sqlExp == "") {
			if (sqlSSelect.endsWith(",")) {
				sqlSSelect = sqlSSelect.substring(0, sqlSSelect.length() - 1);
			}
		} else if (sqlExp.endsWith(",")) {
			sqlExp = sqlExp.substring(0, sqlExp.length() - 1);
		}
		if (sqlParam.endsWith(",")) {
			sqlParam = sqlParam.substring(0, sqlParam.length() - 1);
		}
		if (sqlOrder.endsWith(",")) {
			sqlOrder = sqlOrder.substring(0, sqlOrder.length() - 1);
		}
		if (sqlTable.endsWith(",")) {
			sqlTable = sqlTable.substring(0, sqlTable.length() - 1);
		}
		if (macros.endsWith(";")) {
			macros = macros.substring(0, macros.length() - 1);
		}
		StringBuffer sql = new StringBuffer();
		// "where 1=1" lets every condition be appended as " and ...", even the first one. An empty
		// condition set still yields valid SQL such as "select a from t where 1=1".
		sql.append("select ").append(sqlSSelect).append(sqlExp).append(" from ").append(sqlTable).append(" where 1=1 ")
				.append(sqlWhere);
		// The ORDER BY clause is added only when at least one order element was seen.
		if (!"".equals(sqlOrder.trim())) {
			sql.append(" order by ").append(sqlOrder);
		}
		return sql.toString();
	}

	/**
	 * 数组转字符串
	 * 
	 * @param list
	 * @param separator
	 *            分隔符
	 * @return
	 */
	public static String list2String(List<? extends Object> list, String separator) {
		// A null separator defaults to a comma. The separator goes only between elements, so an
		// empty list gives "". A null element throws at toString.
		if (separator == null)
			separator = ",";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.size(); i++) {
			sb.append(list.get(i).toString());
			if (i < list.size() - 1) {
				sb.append(separator);
			}
		}
		return sb.toString();
	}

	/**
	 * 数组转字符串
	 * 
	 * @param list
	 * @param separator
	 *            分隔符
	 * @param nullValue
	 *            空值显示
	 * @return
	 */
	public static String list2String(List<? extends Object> list, String separator, String nullValue) {
		if (separator == null)
			separator = ",";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.size(); i++) {
			Object value = list.get(i);
			// Null, empty and the literal text "null" all become nullValue. If nullValue is itself
			// null, StringBuilder writes "null".
			if (value == null || "".equals(value) || "null".equals(value)) {
				value = nullValue;
			}
			sb.append(value);
			if (i < list.size() - 1) {
				sb.append(separator);
			}
		}
		return sb.toString();
	}

	/**
	 * 数组转字符串
	 * 
	 * @param ss
	 * @param separator
	 *            分隔符
	 * @return
	 */
	public static String array2String(Object[] ss, String separator) {
		if (separator == null)
			separator = ",";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < ss.length; i++) {
			// Unlike the ranged overload, each element goes through CSVUtils.format before
			// joining.
			sb.append(CSVUtils.format(ss[i].toString()));
			if (i < ss.length - 1) {
				sb.append(separator);
			}
		}
		return sb.toString();
	}

	/**
	 * 数组转字符串
	 * 
	 * @param ss
	 * @param separator
	 *            分隔符
	 * @return
	 */
	public static String array2String(Object[] ss, int start, int end, String separator) {
		if (separator == null)
			separator = ",";
		StringBuilder sb = new StringBuilder();
		// The range is half-open: start 1 and end 3 join ss[1] and ss[2]. Indexes outside the
		// array throw.
		for (int i = start; i < end; i++) {
			sb.append(ss[i].toString());
			if (i < end - 1) {
				sb.append(separator);
			}
		}
		return sb.toString();
	}

	/**
	 * 数组去重
	 * 
	 * @param data
	 * @return
	 */
	public static String[] distinct(String[] data) {
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < data.length; i++) {
			// The first occurrence keeps its position, so {"b","a","b"} gives {"b","a"}. contains
			// is a linear scan, so the cost grows with the square of the length.
			if (!list.contains(data[i])) {
				list.add(data[i]);
			}
		}
		return list.toArray(new String[list.size()]);
	}

	/**
	 * 去除数组空值
	 * 
	 * @param data
	 * @return
	 */
	public static String[] trim(String[] data) {
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < data.length; i++) {
			// Only null and empty strings are removed. Strings of spaces are kept.
			if (data[i] != null && !"".equals(data[i])) {
				list.add(data[i]);
			}
		}
		return list.toArray(new String[list.size()]);
	}

	/**
	 * 判断字符串是否可以转换为浮点数字(包括整数和小数)
	 * 
	 * @param data
	 * @return
	 */
	public static boolean isFloat(Object data) {
		if (data == null) {
			return false;
		}
		try {
			// Float.parseFloat trims surrounding whitespace and accepts exponent forms such as
			// "1e3", so these also count as numbers.
			Float.parseFloat(data.toString());
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * The header lists only column names, while each data line starts with the row number. Data
	 * values therefore sit one position to the right of their header.
	 */
	public static void print(DataSet ds) {
		System.out.println("===============数据集：===============");
		String[] colNames = ds.getColNames();
		for (int i = 0; i < colNames.length; i++) {
			System.out.print("[" + colNames[i] + "]" + ",");
		}
		System.out.println();
		for (int i = 0; i < ds.getRowCount(); i++) {
			Group group = ds.getRootGroup();
			Row row = group.getRow(i);
			System.out.print("[" + row.getRowNo() + "]" + ",");
			for (int j = 0; j < ds.getColCount(); j++) {
				// Row data is read with a 1-based column index, hence j + 1.
				System.out.print("[" + row.getData(j + 1) + "]" + ",");
			}
			System.out.println();
		}
		System.out.println("=====================================");
	}

	/**
	 * 用1=1替换报表宏表达式
	 * 
	 * @param sql
	 * @return
	 */
	public static String replaceMacroForSQL(String sql) {
		// The pattern matches "${", any run of characters other than "}", then "}". So "a=1 and
		// ${m}" becomes "a=1 and 1=1".
		sql = sql.replaceAll("\\$\\{[^\\}]*\\}", "1=1");
		return sql;
	}

	/**
	 * 替换宏表达式
	 * 
	 * @param dsConfig
	 */
	public static void proMacroDataSetConfig(DataSetConfig dsConfig) {
		// Only these two config kinds have their SQL rewritten. Any other DataSetConfig is left as
		// it is.
		if ((Object) dsConfig instanceof CSQLDataSetConfig) {
			String sql = ((CSQLDataSetConfig) (Object) dsConfig).getSQL();
			((CSQLDataSetConfig) (Object) dsConfig).setSQL(replaceMacroForSQL(sql));
		} else if (dsConfig instanceof ProcDataSetConfig) {
			String sql = ((ProcDataSetConfig) dsConfig).getSQL();
			((ProcDataSetConfig) dsConfig).setSQL(replaceMacroForSQL(sql));
		}
	}

	/**
	 * The array is changed in place and the same reference is returned. Null entries are skipped,
	 * and a null array is returned as null.
	 */
	public static String[] replaceString(String[] values, String s1, String s2) {
		if (values != null) {
			for (int i = 0; i < values.length; i++) {
				if (values[i] != null) {
					values[i] = values[i].replace(s1, s2);
				}
			}
		}
		return values;
	}

	/**
	 * Names are replaced in place. A name whose alias is missing or empty keeps its own text.
	 */
	private static String[] applyFieldAlias(String[] names, Map<String, String> aliasMap) {
		for (int i = 0; i < names.length; i++) {
			String alias = aliasMap.get(names[i]);
			if (alias != null && !("".equals(alias))) {
				names[i] = alias;
			}
		}
		return names;
	}

	/**
	 * 将DataSet转换成二维数组，首行为标题，数据行第0列为行号
	 * 
	 * @param ds
	 * @return
	 */
	public static String[][] dataSet2Array2(DataSet ds, Map<String, String> nullValues, Map<String, String> fieldAlias) {
		// The array holds one more row than the data set because row 0 is the title row.
		String[][] objArr = new String[ds.getRowCount() + 1][]; // +1为标题字段
		String[] realNames = ds.getColNames(); // 未经别名替换的字段名，用于查找空值替换
		String[] colNames = applyFieldAlias(ds.getColNames(), fieldAlias); // 替换字段别名，展示于报表标题
		// 标题行
		List<String> title = new ArrayList<String>();
		for (int i = 0; i < colNames.length; i++) {
			title.add(colNames[i]);
		}
		objArr[0] = title.toArray(new String[title.size()]);
		// 主体数据
		Group group = ds.getRootGroup();
		for (int i = 0; i < ds.getRowCount(); i++) {
			Row row = group.getRow(i);
			// Data rows are one cell longer than the title: cell 0 holds the row number and cells
			// 1..n hold columns 1..n. So title[k] labels data cell k+1.
			objArr[i + 1] = new String[objArr[0].length + 1]; // 数据集row从0开始，除去标题行，i+1；第0列为行号
			objArr[i + 1][0] = "" + row.getRowNo();
			for (int j = 1; j <= ds.getColCount(); j++) {
				// jdbc数据-空值处理
				Object value = row.getData(j);
				if (value == null || "".equals(value) || "null".equals(value)) {
					// The substitute is looked up by the unaliased name, so nullValues is keyed by
					// real column names. With no substitute set, the cell becomes "".
					value = nullValues.get(realNames[j - 1]);
				}
				objArr[i + 1][j] = value == null ? "" : value.toString();
			}
		}
		return objArr;
	}

	/**
	 * For each formula key, each column index in its list is mapped to ds.getColType()[index],
	 * narrowed to a byte, with the list order kept.
	 */
	private static Map<String, List<Byte>> getColumnTypes(DataSet ds, Map<String, List<Integer>> fieldsIndex) {
		Map<String, List<Byte>> typesMap = new HashMap<String, List<Byte>>();
		int[] colTypes = ds.getColType();
		Set<String> keys = fieldsIndex.keySet();
		for (String key : keys) {
			List<Byte> typeList = new ArrayList<Byte>();
			List<Integer> indexList = fieldsIndex.get(key);
			for (Integer index : indexList) {
				typeList.add((byte) colTypes[index]);
			}
			typesMap.put(key, typeList);
		}
		return typesMap;
	}

	/**
	 * 获取参与公式运算的字段，获取字段在字段名数组中的下标
	 * 
	 * @param ds
	 * @param targets
	 * @return
	 */
	private static Map<String, List<Integer>> getColumnIndexes(DataSet ds, Map<String, String> targets) {
		Map<String, List<Integer>> result = new HashMap<String, List<Integer>>();
		String[] colNames = ds.getColNames();
		Set<String> targetKeys = targets.keySet();
		for (String targetKey : targetKeys) {
			List<Integer> indexes = new ArrayList<Integer>();
			String targetExp = targets.get(targetKey);
			// The loop repeatedly takes the first name in colNames order that still occurs,
			// records its index and removes one occurrence, until no name occurs. With columns
			// [A,B] and "A+B+A" it gives [0,0,1]. Indexes follow column order, not position in the
			// formula.
			while (containsAnyColumn(targetExp, colNames)) {
				for (int i = 0; i < colNames.length; i++) {
					if (targetExp.contains(colNames[i])) {
						indexes.add(i);
						// replaceFirst treats the column name as a regular expression, so names
						// with regex metacharacters match as patterns. A name such as "A" also
						// matches inside "AB".
						targetExp = targetExp.replaceFirst(colNames[i], "");
						break;
					}
				}
			}
			result.put(targetKey, indexes);
		}
		return result;
	}

	/**
	 * 判断是否包含字段列
	 * 
	 * @param targetExp
	 * @param colNames
	 * @return
	 */
	private static boolean containsAnyColumn(String targetExp, String[] colNames) {
		boolean flag = false;
		for (int i = 0; i < colNames.length; i++) {
			if (targetExp.contains(colNames[i])) {
				flag = true;
				break;
			}
		}
		return flag;
	}

	/**
	 * 将表达式字串中的字段名替换为实际值
	 * 
	 * @param expStr
	 * @param indexes
	 * @param row
	 * @return
	 */
	public static String replaceExpression(String expStr, List<Integer> indexes, List<Integer> types, String[] colNames,
			Row row) {
		int i = 0;
		// Each pass substitutes the i-th recorded column, so indexes and types need one entry per
		// occurrence, in matching order. The lists from getColumnIndexes on the same formula meet
		// this.
		while (containsAnyColumn(expStr, colNames)) {
			Object value = row.getData(indexes.get(i));
			int type = types.get(i);
			// Codes up to 7 are numeric: a blank value becomes 0, code 1 is parsed as an int, and
			// the others as a double. Type 6 with "2" gives "2.0".
			if (type <= 7) {
				if (value == null || "".equals(value) || "null".equals(value)) {
					value = 0;
				} else {
					if (type == 1) {
						value = Integer.parseInt(value.toString());
					} else {
						value = Double.parseDouble(value.toString());
					}
				}
			} else if (type >= 8 && type <= 10) {
				if (value == null || "".equals(value) || "null".equals(value)) {
					value = null;
				} else {
					value = "'" + value + "'";
				}
			} else {
				if (value == null || "".equals(value) || "null".equals(value)) {
					value = null;
				} else {
					value = "'" + value + "'";
				}
			}
			expStr = expStr.replaceFirst(colNames[indexes.get(i)], String.valueOf(value));
			i++;
		}
		return expStr;
	}

	/**
	 * 为公式中的字段名添加数据集名前缀
	 * 
	 * @param targets
	 * @param colNames
	 * @param dsName
	 * @return
	 */
	private static Map<String, String> prefixColumnNames(Map<String, String> targets, String[] colNames, String dsName) {
		// The caller's map is changed in place: dsName "ds1" turns "A+B" into "ds1.A+ds1.B".
		// Putting to an existing key does not disturb the key-set iteration.
		Set<String> keys = targets.keySet();
		for (String key : keys) {
			String expStr = targets.get(key);
			for (int i = 0; i < colNames.length; i++) {
				expStr = expStr.replaceAll(colNames[i], dsName + "." + colNames[i]);
			}
			targets.put(key, expStr);
		}
		return targets;
	}

	/**
	 * 控制台打印：print一维数组
	 * 
	 * @param arr
	 */
	public static void print(Object[] arr) {
		System.out.println("================================");
		for (int i = 0; i < arr.length; i++) {
			System.out.println(arr[i]);
		}
		System.out.println("================================");
	}

	/**
	 * 获取一维数组实例
	 * 
	 * @param x
	 * @return
	 */
	public static Object[] getArray1Instance(int x, Object defaultValue) {
		// Every slot holds the same defaultValue reference, so a mutable default is shared by all
		// entries.
		Object[] result = new Object[x];
		for (int i = 0; i < x; i++) {
			result[i] = defaultValue;
		}
		return result;
	}

	/**
	 * 获取二维数组实例
	 * 
	 * @param x
	 * @param y
	 * @return
	 */
	public static Object[][] getArray2Instance(int x, int y, Object defaultValue) {
		// As with the 1-D version, all x*y cells share the one defaultValue object.
		Object[][] result = new Object[x][y];
		for (int i = 0; i < x; i++) {
			for (int j = 0; j < y; j++) {
				result[i][j] = defaultValue;
			}
		}
		return result;
	}

	/**
	 * 转换成正确数据输出
	 * 
	 * @param data
	 * @param dataType
	 * @return
	 */
	public static Object getRealData(Object data, int dataType) {
		// Codes 1 and 4 yield Integer, 2 Long, 3 Short, 5 Float and 6 Double. Code 7 passes data
		// through, and unknown codes give its string. Null data throws for every code except 7,
		// and unparsable text throws NumberFormatException or IllegalArgumentException.
		Object rlt = "";
		switch (dataType) {
		case 1:
			rlt = Integer.valueOf(data.toString());
			break;
		case 2:
			rlt = Long.valueOf(data.toString());
			break;
		case 3:
			rlt = Short.valueOf(data.toString());
			break;
		case 4:
			rlt = Integer.valueOf(data.toString());
			break;
		case 5:
			rlt = Float.valueOf(data.toString());
			break;
		case 6:
			rlt = Double.valueOf(data.toString());
			break;
		case 7:
			rlt = data;
			break;
		case 8:
			Date dsDate = Date.valueOf(data.toString());
			rlt = dsDate.toString();
			break;
		case 9:
			Time dsTime = Time.valueOf(data.toString());
			rlt = dsTime.toString();
			break;
		case 10:
			String dsDateTime = data.toString();
			// A value containing a space is parsed as a full timestamp. One without a space is
			// parsed as a date only.
			rlt = dsDateTime.indexOf(' ') > 0 ? Timestamp.valueOf(dsDateTime).toString() : Date.valueOf(dsDateTime).toString();
			break;
		default:
			String dsString = data.toString();
			rlt = dsString;
			break;
		}
		return rlt;
	}

	/**
	 * 求和
	 * 
	 * @param dsData
	 * @param mapData
	 * @param dataType
	 * @return
	 * @throws Exception
	 */
	public static Object sumData(Object dsData, Object mapData, int dataType) throws Exception {
		// Code 3 parses shorts but adds them as floats, so 2 and 3 give 5.0. Int and long sums
		// wrap on overflow. Codes 8 to 10 give the text "0.0", and any other code throws.
		Object rlt = "";
		switch (dataType) {
		case 1:
			int dsInt = Integer.valueOf(dsData.toString());
			int mapInt = Integer.valueOf(mapData.toString());
			rlt = dsInt + mapInt;
			break;
		case 2:
			long dsLong = Long.valueOf(dsData.toString());
			long mapLong = Long.valueOf(mapData.toString());
			rlt = dsLong + mapLong;
			break;
		case 3:
			float dsShort = Short.valueOf(dsData.toString());
			float mapShort = Short.valueOf(mapData.toString());
			rlt = dsShort + mapShort;
			break;
		case 4:
			int dsBigInt = Integer.valueOf(dsData.toString());
			int mapBigInt = Integer.valueOf(mapData.toString());
			rlt = dsBigInt + mapBigInt;
			break;
		case 5:
			float dsFloat = Float.valueOf(dsData.toString());
			float mapFloat = Float.valueOf(mapData.toString());
			rlt = dsFloat + mapFloat;
			break;
		case 6:
			double dsDouble = Double.valueOf(dsData.toString());
			double mapDouble = Double.valueOf(mapData.toString());
			rlt = dsDouble + mapDouble;
			break;
		case 7:
			BigDecimal d1 = new BigDecimal(dsData.toString());
			BigDecimal d2 = new BigDecimal(mapData.toString());
			rlt = d1.add(d2);
			break;
		case 8:
			rlt = "0.0";
			break;
		case 9:
			rlt = "0.0";
			break;
		case 10:
			rlt = "0.0";
			break;
		default:
			throw new Exception("字符串运算求和。");
		}
		return rlt;
	}

	/**
	 * 求商
	 * 
	 * @param dsData
	 * @param mapData
	 * @param dataType
	 * @return
	 * @throws Exception
	 */
	public static Object divideData(Object dsData, Object mapData, int dataType) throws Exception {
		Object rlt = "";
		switch (dataType) {
		case 1:
			int dsInt = Integer.valueOf(dsData.toString());
			int mapInt = Integer.valueOf(mapData.toString());
			// Integer and long division truncates, so 7 and 2 give 3, and a zero divisor throws
			// ArithmeticException. Float and double give Infinity or NaN instead.
			rlt = dsInt / mapInt;
			break;
		case 2:
			long dsLong = Long.valueOf(dsData.toString());
			long mapLong = Long.valueOf(mapData.toString());
			rlt = dsLong / mapLong;
			break;
		case 3:
			float dsShort = Short.valueOf(dsData.toString());
			float mapShort = Short.valueOf(mapData.toString());
			rlt = dsShort / mapShort;
			break;
		case 4:
			int dsBigInt = Integer.valueOf(dsData.toString());
			int mapBigInt = Integer.valueOf(mapData.toString());
			rlt = dsBigInt / mapBigInt;
			break;
		case 5:
			float dsFloat = Float.valueOf(dsData.toString());
			float mapFloat = Float.valueOf(mapData.toString());
			rlt = dsFloat / mapFloat;
			break;
		case 6:
			double dsDouble = Double.valueOf(dsData.toString());
			double mapDouble = Double.valueOf(mapData.toString());
			rlt = dsDouble / mapDouble;
			break;
		case 7:
			BigDecimal d1 = new BigDecimal(dsData.toString());
			BigDecimal d2 = new BigDecimal(mapData.toString());
			// Code 7 rounds to three decimals with half-even rounding, so 1 and 3 give 0.333. A
			// zero divisor throws.
			rlt = d1.divide(d2, 3, BigDecimal.ROUND_HALF_EVEN);
			break;
		case 8:
			rlt = "0.0";
			break;
		case 9:
			rlt = "0.0";
			break;
		case 10:
			rlt = "0.0";
			break;
		default:
			throw new Exception("字符串求商。");
		}
		return rlt;
	}

	/**
	 * 比较
	 * 
	 * @param dsData
	 * @param mapData
	 * @param dataType
	 * @return
	 */
	public static int compareData(Object dsData, Object mapData, int dataType) {
		// Codes 1, 3 and 4 return the raw difference, not just its sign: 5 and 2 give 3. Codes 2,
		// 5 and 6 return -1, 0 or 1. Codes 8 to 10 always report equal. Other codes compare the
		// text lexicographically.
		int rlt = 0;
		switch (dataType) {
		case 1:
			int dsInt = Integer.valueOf(dsData.toString());
			int mapInt = Integer.valueOf(mapData.toString());
			rlt = dsInt - mapInt;
			break;
		case 2:
			long dsLong = Long.valueOf(dsData.toString());
			long mapLong = Long.valueOf(mapData.toString());
			long l = dsLong - mapLong;
			if (l > 0) {
				rlt = 1;
			} else if (l == 0) {
				rlt = 0;
			} else {
				rlt = -1;
			}
			break;
		case 3:
			short dsShort = Short.valueOf(dsData.toString());
			short mapShort = Short.valueOf(mapData.toString());
			rlt = dsShort - mapShort;
			break;
		case 4:
			int dsBigInt = Integer.valueOf(dsData.toString());
			int mapBigInt = Integer.valueOf(mapData.toString());
			rlt = dsBigInt - mapBigInt;
			break;
		case 5:
			float dsFloat = Float.valueOf(dsData.toString());
			float mapFloat = Float.valueOf(mapData.toString());
			float f = dsFloat - mapFloat;
			if (f > 0) {
				rlt = 1;
			} else if (f == 0) {
				rlt = 0;
			} else {
				rlt = -1;
			}
			break;
		case 6:
			double dsDouble = Double.valueOf(dsData.toString());
			double mapDouble = Double.valueOf(mapData.toString());
			double d = dsDouble - mapDouble;
			if (d > 0) {
				rlt = 1;
			} else if (d == 0) {
				rlt = 0;
			} else {
				rlt = -1;
			}
			break;
		case 7:
			BigDecimal d1 = new BigDecimal(dsData.toString());
			BigDecimal d2 = new BigDecimal(mapData.toString());
			rlt = d1.compareTo(d2);
			break;
		case 8:
			rlt = 0;
			break;
		case 9:
			rlt = 0;
			break;
		case 10:
			rlt = 0;
			break;
		default:
			rlt = dsData.toString().compareTo(mapData.toString());// 默认
			break;
		}
		return rlt;
	}

	/**
	 * 获取单元格数据
	 * 
	 * @param value
	 * @param area
	 * @param title
	 * @param valueIndex
	 * @param dimLevel
	 * @param type
	 * @return
	 * @throws JSONException
	 */
	public static JSONObject getCellData(Object value, int area, String title, int valueIndex, byte type, int dimLevel)
			throws JSONException {
		// Builds the base cell first, then adds the value index under "vi" and the dimension level
		// under "dl".
		JSONObject jsonObject = getCellData(value, area, title, type);
		jsonObject.put("vi", valueIndex);
		jsonObject.put("dl", dimLevel);
		return jsonObject;
	}

	/**
	 * 获取单元格数据
	 * 
	 * @param value
	 * @param area
	 * @param title
	 * @param type
	 * @return
	 * @throws JSONException
	 */
	public static JSONObject getCellData(Object value, int area, String title, byte type) throws JSONException {
		// The keys are short: "v" for the value, "a" for the area, "tt" for the title and "t" for
		// the type byte.
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("v", value);
		jsonObject.put("a", area);
		jsonObject.put("tt", title);
		jsonObject.put("t", type);
		return jsonObject;
	}

	public static void main(String[] args) {
		BigDecimal d1 = new BigDecimal(1);
		BigDecimal d2 = new BigDecimal(3);
		// subtract returns a new BigDecimal and leaves d1 at 1, so this result is discarded. The
		// next line prints -2.
		d1.subtract(d2);
		System.out.println(d1.subtract(d2));
	}

	public static String replaceOperators(String s) {
		// "&amp;" is decoded first, so "&amp;lt;" becomes "&lt;" and then "<".
		return s.replace("&amp;", "&").replace("&lt;", "<").replace("&gt;", ">");
	}

	/**
	 * 将查询条件中的"="替换为"like"
	 * 
	 * @param param
	 * @return
	 */
	public static String formatParamToLike(String param) {
		// The split on " and " happens when "and" appears anywhere, even inside a word. Text
		// without a spaced " and " then stays as one piece. Each piece is then split on or and
		// converted.
		String resultStr = "";
		if (param.indexOf("and") != -1) {
			String[] paramArr = param.split(" and ");
			for (int i = 0; i < paramArr.length; i++) {
				paramArr[i] = toOrLikeCondition(paramArr[i]);
				resultStr += paramArr[i];
				if (i != paramArr.length - 1) {
					resultStr += " and ";
				}
			}
		} else {
			resultStr += toOrLikeCondition(param);
		}
		return resultStr;
	}

	private static String toOrLikeCondition(String param) {
		String resultStr = "";
		// The split on " or " mirrors the and split, so "a='x%' or b=1" gives "a like 'x%' or
		// b=1".
		if (param.indexOf("or") != -1) {
			String[] paramArr = param.split(" or ");
			for (int i = 0; i < paramArr.length; i++) {
				paramArr[i] = toLikeCondition(paramArr[i]);
				resultStr += paramArr[i];
				if (i != paramArr.length - 1) {
					resultStr += " or ";
				}
			}
		} else {
			resultStr += toLikeCondition(param);
		}
		return resultStr;
	}

	private static String toLikeCondition(String param) {
		// A condition is rewritten only when splitting on "=" gives exactly two parts and the
		// right part holds "%". So "name='%ab'" becomes "name like '%ab'", while "a=" splits to
		// one part and stays unchanged.
		if(param.indexOf("=") != -1){
			String[] tempArray = param.split("=");
			if (tempArray.length == 2) {
				if (tempArray[1].indexOf("%") != -1) {// 含%的替换为like
					param = param.replace("=", " like ");
				}
			}
		}
		return param;
	}

}
