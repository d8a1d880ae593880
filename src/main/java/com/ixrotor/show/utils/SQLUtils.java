/*
 * Turns a JDOM query description into SQL text. For type "sql" it walks each table child and
 * collects the select fields, the compute expressions with aliases and the order entries. It then
 * builds a where clause from the first condition child's and/or nodes plus an optional relation
 * text, and trims the trailing separators. Type "complex_sql" returns the sql child's text as
 * written, and any other type returns null.
 */
package com.ixrotor.show.utils;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

@SuppressWarnings("all")
public class SQLUtils {
	@SuppressWarnings("rawtypes")
	public static String getSql(Element element) throws Exception {
		String sql = null;
		// 判断类型
		if ("sql".equalsIgnoreCase(element.getAttributeValue("type"))) { // 简单sql，拼接
			List<Element> tables = element.getChildren("table");
			String sqlSSelect = ("");
			String sqlOrder = ("");
			String sqlTable = ("");
			String sqlWhere = ("");
			String sqlOr = ("");
			String sqlExp = ("");
			String sqlParam = ("");
			String macros = "";
			List<String> aliasList = new ArrayList<String>();
			List<String> nameList = new ArrayList<String>();
			List<String> isComputeList = new ArrayList<String>();
			List<String> widthList = new ArrayList<String>();
			List<String> fieldList = new ArrayList<String>();

			for (int i = 0; i < tables.size(); i++) {
				// select
				Element table = tables.get(i);
				String tableName = table.getAttributeValue("name");
				// Tables are listed with commas, so they are combined without join syntax, and any
				// link between them has to come from the relation text.
				sqlTable += tableName + ",";
				String macro = table.getAttributeValue("macro");
				macros += macro + ";";
				List selects = table.getChildren("select");
				for (int k = 0; k < selects.size(); k++) {
					Element field = (Element) selects.get(k);
					String fieldName = field.getAttributeValue("field");
					String fieldTrueName = "";
					fieldTrueName = fieldName;
					// Field names are deduplicated by exact text across all tables, so the first
					// occurrence keeps its position in the select list.
					if (!fieldList.contains(fieldTrueName)) {
						fieldList.add(fieldTrueName);
						sqlSSelect = sqlSSelect + fieldTrueName + ",";
					}
				}
				// compute字段
				if (table.getChildren("compute") != null) {
					List computes = table.getChildren("compute");
					for (int f = 0; f < computes.size(); f++) {
						Element compute = (Element) computes.get(f);
						nameList.add(compute.getAttributeValue("exp"));
						isComputeList.add("yes");
						// Expressions are appended after the plain fields; the fields a and b with
						// expression x aliased y end as "select a,b,x as y".
						sqlExp = sqlExp + compute.getAttributeValue("exp") + " as " + compute.getAttributeValue("alias")
								+ ",";
						aliasList.add(compute.getAttributeValue("alias"));
						widthList.add(compute.getAttributeValue("width") == "" ? "70" : compute.getAttributeValue("width"));
					}
				}
				// order by
				if (table.getChildren("order") != null) {
					List orders = table.getChildren("order");
					for (int f = 0; f < orders.size(); f++) {
						Element order = (Element) orders.get(f);
						// Each order entry becomes "field mode", so the mode attribute must hold
						// the direction text, such as asc.
						sqlOrder = sqlOrder + order.getAttributeValue("field") + " " + order.getAttributeValue("mode") + ",";
					}
				}

			}
			// where and关系 和 and复合关系
			if (element.getChildren("condition") != null && element.getChildren("condition").size() > 0) {
				// Only the first condition child is read, even if several exist.
				Element condition = element.getChild("condition");
				List ands = condition.getChildren("and");
				for (int i = 0; i < ands.size(); i++) {
					Element and = (Element) ands.get(i);
					// Each and node needs a type attribute; types other than simple and complex
					// add nothing.
					if (and.getAttributeValue("type").equals("simple")) {// and关系
						if (!("".equals(and.getAttributeValue("exp").trim()))) {
							sqlWhere = sqlWhere + " and " + and.getAttributeValue("exp");
						}

					} else if (and.getAttributeValue("type").equals("complex")) { // or复合关系
						List ors = and.getChildren("or");
						for (int k = 0; k < ors.size(); k++) {
							Element or = (Element) ors.get(k);
							sqlOr = sqlOr + " " + or.getAttributeValue("exp") + " or";
						}
						// Each complex node forms its own parenthesized group, joined to the rest by and.
						if (sqlOr.length() > 0) {
							// Drops the final "or" and keeps the space before it, so the or
							// expressions a=1 and b=2 become " a=1 or b=2 ".
							sqlOr = sqlOr.substring(0, sqlOr.length() - 2);
							sqlWhere = sqlWhere + " and ( " + sqlOr + " ) ";
							// Reset so that the next complex node starts its own group.
							sqlOr = "";
						}
					}
				}
			}
			// where关联
			if (element.getChild("relation") != null) {
				// The relation text is added unchanged as one more and condition, after all
				// condition nodes.
				sqlWhere = sqlWhere + " and " + element.getChildText("relation");
			}

			if (sqlOr != "") {
				if (sqlOr.lastIndexOf("or") > 0) {
					sqlOr = sqlOr.substring(0, sqlOr.length() - 2);
				}
				// Any remaining terms form one parenthesized group. For example, a=1 and
				// b=2 give " and (  a=1 or b=2  ) ".
				sqlWhere = sqlWhere + " and ( " + sqlOr + " ) ";
			}

			// 参数
			Element params = element.getChild("parameters");
			if (params != null) { // 判断为空
				List paramsList = params.getChildren("parameter");
				for (int f = 0; f < paramsList.size(); f++) {
					Element param = (Element) paramsList.get(f);
					String desc = param.getAttributeValue("desc");
					String type = param.getAttributeValue("type");
					String defaultValue = param.getAttributeValue("defaultValue");
					String paramType = param.getAttributeValue("paramType");
					// Each parameter becomes desc__type__defaultValue__text__paramType, where the
					// first character of the element text is dropped, so the text must not be
					// empty.
					sqlParam = sqlParam + desc + "__" + type + "__" + defaultValue + "__" + param.getText().substring(1) + "__"
							+ paramType + ",";
				}

			}
			// When expressions exist, the select list keeps its trailing comma to separate it from
			// them, and only the expression list loses its last comma.
			if (sqlExp == "") {// 判断exp是否用到
				if (sqlSSelect.endsWith(",")) {
					sqlSSelect = sqlSSelect.substring(0, sqlSSelect.length() - 1);
				}
			} else {
				if (sqlExp.endsWith(",")) {
					sqlExp = sqlExp.substring(0, sqlExp.length() - 1);
				}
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

			StringBuffer sb = new StringBuffer();
			// " where 1=1 " lets every condition start with " and ", giving, for example, "select
			// a from t1,t2 where 1=1  and x>0 order by a asc".
			sb.append("select ").append(sqlSSelect).append(sqlExp).append(" from ").append(sqlTable).append(" where 1=1 ")
					.append(sqlWhere);
			if (!"".equals(sqlOrder.trim())) {
				sb.append(" order by ").append(sqlOrder);
			}
			sql = sb.toString();
		} else if ("complex_sql".equalsIgnoreCase(element.getAttributeValue("type"))) {

			sql = element.getChildText("sql");
		}
		return sql;

	}
}
