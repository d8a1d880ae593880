/*
 * Builds a filter clause from a list of Filter objects, either as database SQL or, when
 * expressionFlag is true, as an expression-language string. getConditionsString walks the filters,
 * asks getCondition for each one's text, wraps it in the filter's brace counts and joins the
 * pieces with and/or. getCondition picks the operator text from the filter's compare code and uses
 * formatValue to render the value according to the data type and database type. Values are
 * concatenated directly into the text; escapeLiteral doubles single quotes only when SQL is being
 * produced.
 */
package com.ixrotor.ngr.data;

import com.ixrotor.commqry.model.Filter;

import java.util.List;

public abstract class HLDataSetUtils {

	// 需要将值加引号的运算符号
	private static final int[] QUOTED_COMPARES = { 1, 2, 15, 16 };

	/**
	 * 得到完整的过滤条件SQL语句
	 * 
	 * @param filters
	 *            过滤条件列表
	 * @param dbType
	 *            数据库类型
	 * @param expressionFlag
	 *            得到SQL脚本是否为表达式,为true生成表达式语句，false则生成数据库SQL语句
	 * @return
	 * @throws NumberFormatException
	 */
	public static String getConditionsString(List<Filter> filters, int dbType, boolean expressionFlag)
			throws NumberFormatException {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < filters.size(); i++) {
			Filter filter = filters.get(i);
			// The condition string must parse as an int, or NumberFormatException propagates; a
			// value of 0 excludes the filter entirely.
			int condition = Integer.parseInt(filter.getCondition());
			if (condition != 0) {
				String conditions = getCondition(filter, dbType, expressionFlag);
				// An empty result means getCondition found no usable value or an unhandled compare
				// code, so no braces or joiner are added for this filter.
				if ("".equals(conditions)) {
					continue;
				}
				for (int j = 0; j < filter.getLeftBrace(); j++) {
					sb.append("(");
				}
				sb.append(conditions);
				for (int j = 0; j < filter.getRightBrace(); j++) {
					sb.append(")");
				}
				// A joiner is appended after every included filter, the last one too. Both joiners
				// are five characters (" or  " has two trailing spaces) so the trim below can
				// treat them alike.
				if (filter.getLogic() == 0) {
					sb.append(" and ");
				} else {
					sb.append(" or  ");
				}
			}
		}
		// Removing four characters drops the trailing joiner word but keeps its leading space,
		// e.g. "a = 1 and " becomes "a = 1 ".
		if (sb.length() > 0) {
			String tempString = sb.substring(0, sb.length() - 4);
			sb.delete(0, sb.length());
			sb.append(tempString);
		} else {
			sb.append(" 1!=2 "); // 没有过滤条件时恒为真
		}
		return sb.toString();
	}

	/**
	 * 将单个过滤条件信息拼装成SQL语句
	 * 
	 * @param filter
	 *            过滤条件
	 * @param dbType
	 *            数据库类型
	 * @param expressionFlag
	 *            得到SQL脚本是否为表达式,为true生成表达式语句，false则生成数据库SQL语句
	 * @return 返回特定数据库的过滤条件
	 */
	public static String getCondition(Filter filter, int dbType, boolean expressionFlag) {
		String rlt = "";
		int compare = filter.getCompare();
		String fieldName = filter.getName();
		String value = filter.getEditorArg();
		String value1 = "";
		String value2 = "";
		byte dataType = (byte) filter.getDataType();

		// In expression mode the field is converted with str() so that it compares against
		// string-shaped values: for data types 5 to 7 only under quoted compares, and for data
		// types 8 to 10 always, matching the str(date(...)) values that formatValue produces for
		// them.
		if (expressionFlag) {
			if (isQuotedCompare(compare)
					&& (dataType == 5 || dataType == 6 || dataType == 7)) {
				fieldName = "str(" + fieldName + ")";
			} else if (dataType == 8 || dataType == 10
					|| dataType == 9) {
				fieldName = "str(" + fieldName + ")";
			}
		}

		// Example: "1-_-5" splits into "1" and "5", which become value1 and value2 for the range
		// compares 11 to 14.
		if (value.contains("-_-")) {// 双边值需要处理下，中间加了-_- 符号
			String[] tempValues = value.split("-_-");
			if ("-_-".equals(value)) {
				return "";
			}
			// Both sides must be present; "1-_-" splits to just ["1"] because String.split drops
			// trailing empty strings, so the filter is skipped.
			if (tempValues.length < 2 || "".equals(tempValues[0]) || "".equals(tempValues[1])) {
				return "";
			}
			value1 = formatValue(dataType, tempValues[0], dbType, compare, expressionFlag);
			value2 = formatValue(dataType, tempValues[1], dbType, compare, expressionFlag);
		} else {// 单边值正常处理
			// Every compare, including 7 and 8 which never use the value, needs a non-empty
			// editorArg to produce a condition.
			if ("".equals(value)) {
				return "";
			}
			value1 = formatValue(dataType, value, dbType, compare, expressionFlag);
		}

		// Compare codes outside 1 to 16 match no branch, so rlt stays empty and
		// getConditionsString drops the filter.
		if (compare == 1) {// 等于
			if (expressionFlag) {
				rlt = fieldName + " == " + value1;
			} else {
				rlt = fieldName + " = " + value1;
			}
		} else if (compare == 2) { // 不等于
			rlt = fieldName + " != " + value1;
		} else if (compare == 3) { // 大于
			rlt = fieldName + " > " + value1;
		} else if (compare == 4) { // 大于等于
			rlt = fieldName + " >= " + value1;
		} else if (compare == 5) { // 小于
			rlt = fieldName + " < " + value1;
		} else if (compare == 6) { // 小于等于
			rlt = fieldName + " <= " + value1;
		} else if (compare == 7) { // 为空
			if (expressionFlag) {
				rlt = " isEmpty(" + fieldName + ") ";
			} else {
				rlt = fieldName + " is null ";
			}
		} else if (compare == 8) { // 不为空
			if (expressionFlag) {
				rlt = " !(isEmpty(" + fieldName + ")) ";
			} else {
				rlt = fieldName + " is not null ";
			}
		} else if (compare == 9) { // 包含
			if (expressionFlag) {
				// Quotes added by formatValue are stripped before wrapping in wildcards; e.g. data
				// type 11 with value abc gives 'abc', so SQL mode produces like '%abc%'.
				rlt = " like(" + fieldName + ",'*" + value1.replaceAll("'", "") + "*') ";
			} else {
				rlt = fieldName + " like '%" + value1.replaceAll("'", "") + "%' ";
			}
		} else if (compare == 10) { // 不包含
			if (expressionFlag) {
				rlt = " !( like(" + fieldName + ",'*" + value1.replaceAll("'", "") + "*')) ";
			} else {
				rlt = fieldName + " not like '%" + value1.replaceAll("'", "") + "%' ";
			}
		} else if (compare == 11) { // 介于之间
			// Single-sided input leaves value2 empty, so the range compares 11 to 14 need the
			// "-_-" form to produce a complete condition.
			rlt = fieldName + " > " + value1 + " and " + fieldName + " < " + value2;
		} else if (compare == 12) { // 介于之间 (包含)
			rlt = fieldName + " >= " + value1 + " and " + fieldName + " <= " + value2;
		} else if (compare == 13) { // 两侧以外
			rlt = "(" + fieldName + " < " + value1 + " or " + value2 + " < " + fieldName + ")";
		} else if (compare == 14) { // 两侧以外(包含)
			rlt = "(" + fieldName + " <= " + value1 + " or " + value2 + " <= " + fieldName + ")";
		} else if (compare == 15) { // 在值列表中
			if (expressionFlag) {
				// ALLDATA and NODATA are matched as substrings of the formatted list and turn into
				// constant true or false conditions; this check exists only in expression mode.
				if (value1.indexOf("ALLDATA") != -1) {// 在值列表中选择了"全部"
					rlt = " 1==1 ";
				} else if (value1.indexOf("NODATA") != -1) {// 在值列表中选择了"全不"
					rlt = " 0==1 ";
				} else {
					rlt = fieldName + " in list(" + value1 + ") ";
				}
			} else {
				rlt = fieldName + " in (" + value1 + ") ";
			}
		} else if (compare == 16) { // 不在值列表中
			if (expressionFlag) {
				rlt = " !(" + fieldName + " in list(" + value1 + ")) ";
			} else {
				rlt = fieldName + " not in (" + value1 + ") ";// 数据库SQL
			}
		}

		return rlt;
	}

	/**
	 * In SQL mode each single quote is doubled, e.g. O'Neil becomes O''Neil; expression mode
	 * passes the value unchanged.
	 */
	private static String escapeLiteral(String value, boolean expressionFlag) {
		return expressionFlag ? value : value.replace("'", "''");
	}

	private static boolean isQuotedCompare(int compare) {
		for (int i = 0; i < QUOTED_COMPARES.length; i++) {
			if (QUOTED_COMPARES[i] == compare) {
				return true;
			}
		}
		return false;
	}

	/*
	 * 格式化值为标准的SQL
	 * 
	 * @param dataType
	 * 
	 * @param value
	 * 
	 * @param dbType
	 * 
	 * @param compare
	 * 
	 * @param expressionFlag
	 * 
	 * @return
	 */
	private static String formatValue(byte dataType, String value, int dbType, int compare, boolean expressionFlag) {
		// Data types 11 and 5 to 7 are treated as comma-separated lists. Example: data type 5 with
		// compare 3 and "10" gives 10, while compare 15 with "a,b" gives 'a','b'. Any item equal
		// to "null" stays bare.
		String tempValue = "";
		if (dataType == 11 || dataType == 6 || dataType == 5
				|| dataType == 7) {
			String[] values = value.split(",");
			for (int i = 0; i < values.length; i++) {
				if ("null".equals(values[i])) {
					tempValue = tempValue + "null" + ",";
				} else if (isQuotedCompare(compare)) {
					tempValue = tempValue + "'" + escapeLiteral(values[i], expressionFlag) + "'" + ",";
				} else if (dataType == 11) {
					tempValue = tempValue + "'" + escapeLiteral(values[i], expressionFlag) + "'" + ",";
				} else {
					tempValue = tempValue + values[i] + ",";
				}
			}
			// Each item was followed by a comma, so the last one is cut off.
			if (tempValue.length() > 0)
				tempValue = tempValue.substring(0, tempValue.length() - 1);
		} else if (dataType == 8 || dataType == 9 || dataType == 10) {
			String[] values = value.split(",");
			// Ten-character items are treated as day-only dates and longer ones as date-times; the
			// choice affects which function or to_date pattern is emitted.
			if ((dbType != 1) || expressionFlag) {// 只有是关系型数据库和数据库查询SQL时，日期型的需要特殊处理
													// expressionFlag==true时是表达式，默认处理方式
				for (int i = 0; i < values.length; i++) {
					if ("null".equals(values[i])) {
						tempValue = tempValue + values[i] + ",";
					} else if (values[i].length() == 10) {// 日期只显示到天
						tempValue = tempValue + "str(date('" + escapeLiteral(values[i], expressionFlag) + "'))" + ",";
					} else {
						tempValue = tempValue + "str(dateTime('" + escapeLiteral(values[i], expressionFlag) + "'))" + ",";
					}
				}
			} else {// 常规JDBC语句处理方式，处理为标准SQL，加db相关函数to_date
				for (int i = 0; i < values.length; i++) {
					if ("null".equals(values[i])) {
						// On this to_date path a "null" item becomes an empty string literal,
						// whereas the other branch keeps a bare null.
						tempValue = tempValue + "'',";
					} else if (values[i].length() == 10) {// 日期只显示到天
						tempValue = tempValue + "to_date('" + escapeLiteral(values[i], expressionFlag) + "','yyyy-mm-dd')" + ",";
					} else {
						tempValue = tempValue + "to_date('" + escapeLiteral(values[i], expressionFlag) + "','yyyy-mm-dd hh24:mi:ss')" + ",";
					}
				}
			}
			if (tempValue.endsWith(",")) {
				tempValue = tempValue.substring(0, tempValue.length() - 1);
			}
		} else {
			// Other data types are inserted unquoted, as given.
			tempValue = "".equals(value) ? "0" : value;
		}

		return tempValue;
	}

}
