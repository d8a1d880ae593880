/*
 * Builds a paged, filtered, grouped and sorted SQL query over a report's base SQL, runs it and
 * post-processes the rows. buildSql wraps config.getSql() as a derived table named engineTable. It
 * assembles the select, where, group by and order by parts from the clause helpers and adds a row
 * limit in the dialect chosen by the numeric database type. createContext, createDataSetConfig and
 * createDataSet use the inherited config, context and dataSetConfig fields; the built SQL is
 * stored in the dataset config and then run through the report library's SQL dataset factory.
 */
package com.ixrotor.show.data.engine;

import com.runqian.report4.dataset.DataSet;
import com.runqian.report4.dataset.SQLDataSetFactory;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.DataSetConfig;
import com.runqian.report4.usermodel.SQLDataSetConfig;
import com.ixrotor.common.log.Logger;
import com.ixrotor.show.data.structure.Param;
import com.ixrotor.show.domain.ReportConfig;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class SQLDataSetDataEngine extends AbstractDataSetDataEngine {
	/**
	 * Emits "order by" followed by one "name direction" term per orders key, in the map's
	 * iteration order, using the field's configured alias when one exists. A null or empty map
	 * gives an empty string, blank keys are skipped and a missing direction becomes asc. For
	 * example, field f with alias 2001 and order desc gives: order by "2001" desc.
	 */
	private String orderByFromConfig(ReportConfig config){
		Map<String, String> orders = config.getOrders();
		Map<String, String> fieldAlias = config.getFieldAliasMap();
		String clause = "";
		if(orders == null || orders.size() == 0){
			return clause;
		}
		clause = "order by ";
		Set<String> keys = orders.keySet();
		for (String k : keys){
			if(k == null || "".equals(k)){
				continue;
			}
			String order = orders.get(k);
			if(order == null || "".equals(order)){
				order = "asc";
			}
			
			String alias = fieldAlias.get(k);
			if(alias == null || "".equals(alias)){
				alias = k;
			}
			// Integer.parseInt throws for anything but an integer, so isNum stays false there;
			// only purely numeric names are double-quoted so SQL reads them as identifiers rather
			// than numbers.
			boolean isNum = false;
			try{
				Integer.valueOf(Integer.parseInt(alias));
				isNum = true;
			}catch(Exception e){
				
			}
			if(isNum){
				alias = "\"" + alias + "\"";
			}
			clause += alias + " " + order + ",";
		}
		// The loop leaves exactly one trailing comma, which lastIndexOf removes.
		if(clause.endsWith(",")){
			clause = clause.substring(0, clause.lastIndexOf(","));
		}
		return clause;
	}
	/**
	 * Like orderByFromConfig, but it ignores aliases and quotes every raw key. The oracle branch
	 * uses it because selectClause labels each column with its quoted key, so the sort names match
	 * those labels.
	 */
	private String orderByClause(Map<String, String> orders){
		String clause = "";
		if(orders == null || orders.size() == 0){
			return clause;
		}
		clause = "order by ";
		Set<String> keys = orders.keySet();
		for (String k : keys){
			if(k == null || "".equals(k)){
				continue;
			}
			String order = orders.get(k);
			if(order == null || "".equals(order)){
				order = "asc";
			}
			clause += "\"" + k + "\" " + order + ",";
		}
		if(clause.endsWith(",")){
			clause = clause.substring(0, clause.lastIndexOf(","));
		}
		return clause;
	}
	/**
	 * Joins the group names unquoted and comma separated; a null or empty list gives an empty
	 * string, so the group part simply disappears from the query.
	 */
	private String groupByClause(List<String> groups){
		String clause = "";
		if(groups == null || groups.size() == 0){
			return clause;
		}
		clause = "group by ";
		for (String g : groups){
			clause += g + ",";
		}
		if(clause.endsWith(",")){
			clause = clause.substring(0, clause.lastIndexOf(","));
		}
		return clause;
	}
	/**
	 * Alias-based group clause used by the hsql and mysql branches, with the same integer quoting
	 * as orderByFromConfig.
	 */
	private String groupByFromConfig(ReportConfig config){
		List<String> groups = config.getGroups();
		Map<String, String> fieldAlias = config.getFieldAliasMap();
		String clause = "";
		if(groups == null || groups.size() == 0){
			return clause;
		}
		clause = "group by ";
		for (String g : groups){
			String alias = fieldAlias.get(g);
			if(alias == null || "".equals(alias)){
				alias = g;
			}
			boolean isNum = false;
			try{
				Integer.valueOf(Integer.parseInt(alias));
				isNum = true;
			}catch(Exception e){
				
			}
			if(isNum){
				alias = "\"" + alias + "\"";
			}
			clause += alias + ",";
		}
		if(clause.endsWith(",")){
			clause = clause.substring(0, clause.lastIndexOf(","));
		}
		return clause;
	}
	/**
	 * Starting from 1=1 lets every condition be appended uniformly with " and ", and an empty or
	 * null list still yields a valid where clause; conditions are inserted exactly as given.
	 */
	private String whereClause(List<String> conditions,List<String> groups){
		String clause = "1=1";
		if(conditions == null || conditions.size() <= 0){
			return clause;
		}
		for (String r : conditions){
			clause += " and " + r;
		}
		return clause;
	}
	/**
	 * Builds one select item per selects key, labelled with the alias or the key. A blank stat
	 * selects the column itself; empty selects a '' literal; dcount gives count(distinct); count
	 * gives count, or count(*) for temp_field_count; distinct selects the column and marks the
	 * whole clause distinct. Any other stat is used as a function name, e.g. sum on amount with
	 * alias total gives sum(amount) as total. selects must not be null.
	 */
	private String selectFromConfig(ReportConfig config){
		Map<String, String> selects = config.getSelects();
		Map<String, String> fieldAliaNames = config.getFieldAliasMap();
		String clause = "";
		Set<String> keys = selects.keySet();
		boolean flag = false;
		for (String k : keys){
			String stat = selects.get(k);
			String title = fieldAliaNames.get(k);
			if(title==null||"".equals(title)){
				title = k;
			}
			boolean isNum = false;
			try{
				Integer.valueOf(Integer.parseInt(title));
				isNum = true;
			}catch(Exception e){
				
			}
			if(isNum){
				title = "\"" + title + "\"";
			}
			if(stat == null || "".equals(stat.trim())){
				clause += k + " as " + title + ",";
				continue;
			}
			if("empty".equalsIgnoreCase(stat)){
				clause += "'' as " + title + ",";
			}else if("dcount".equalsIgnoreCase(stat)){
				clause += "count(distinct " + k + ") as " + title + ",";
			}else if("count".equalsIgnoreCase(stat)){
				if("temp_field_count".equalsIgnoreCase(k)){
					clause += "count(*) as \"temp_field_count\",";
				}else{
					clause += "count(" + k + ") as " + title + ",";
				}
			}else if("distinct".equalsIgnoreCase(stat)){
				flag = true;
				clause += k + " as " + title + ",";
			}else{
				clause += stat + "(" + k + ") as " + title + ",";
			}
		}
		if (clause.endsWith(",")) {
			clause = clause.substring(0, clause.lastIndexOf(","));
		}
		// SQL allows distinct only at the start of the select list, so one distinct entry makes
		// the whole row set distinct.
		if(flag){
			clause = "distinct " + clause;
		}
		return clause;
	}
	/**
	 * Same stat mapping as selectFromConfig, but every item is labelled with its quoted key
	 * instead of an alias; used by the oracle branch.
	 */
	private String selectClause(Map<String, String> selects){
		String clause = "";
		Set<String> keys = selects.keySet();
		boolean flag = false;
		for (String k : keys){
			String stat = selects.get(k);
			if(stat == null || "".equals(stat.trim())){
				clause += k + " as \"" + k + "\",";
				continue;
			}
			if("empty".equalsIgnoreCase(stat)){
				clause += "'' as \"" + k + "\",";
			}else if("dcount".equalsIgnoreCase(stat)){
				clause += "count(distinct " + k + ") as \"" + k + "\",";
			}else if("count".equalsIgnoreCase(stat)){
				if("temp_field_count".equalsIgnoreCase(k)){
					clause += "count(*) as \"temp_field_count\",";
				}else{
					clause += "count(" + k + ") as \"" + k + "\",";
				}
			}else if("distinct".equalsIgnoreCase(stat)){
				flag = true;
				clause += k + " as \"" + k + "\",";
			}else{
				clause += stat + "(" + k + ") as \"" + k + "\",";
			}
		}
		if (clause.endsWith(",")) {
			clause = clause.substring(0, clause.lastIndexOf(","));
		}
		if(flag){
			clause = "distinct " + clause;
		}
		return clause;
	}
	/**
	 * Lists the quoted select keys so the outer oracle select returns only the labelled columns
	 * and drops the helper rn column.
	 */
	private String selectNamesClause(ReportConfig config){
		Map<String, String> selects = config.getSelects();
		String clause = "";
		Set<String> keys = selects.keySet();
		for (String k : keys){
			clause += "\"" + k + "\",";
		}
		if (clause.endsWith(",")) {
			clause = clause.substring(0, clause.lastIndexOf(","));
		}
		return clause;
	}
	/**
	 * Copies the column names, titles and types, then the first rowCount rows, into a new DataSet;
	 * rows and columns are 1-based, and copying stops early if the source has fewer rows.
	 */
	private DataSet truncateDataSet(DataSet ds, int rowCount) {
		DataSet result = new DataSet(ds.getDataSetName());

		for (int j = 1; j <= ds.getColCount(); j++) {
			result.addCol(ds.getColName(j));
		}

		result.setColTitles(ds.getColTitles());
		result.setColType(ds.getColType());

		for (int i = 0; i < rowCount; i++) {
			if (i >= ds.getRowCount()) {
				break;
			}

			result.addRow();

			for (int j = 1; j <= ds.getColCount(); j++) {
				result.setData(i + 1, j, ds.getData(i + 1, j));
			}
		}

		return result;
	}
	
	/**
	 * dbType is parsed from a string, so a non-numeric value throws NumberFormatException; an
	 * unmatched type is only logged and the method returns null.
	 */
	private String buildSql(ReportConfig config) {
		String sql = null;
		int dbType = Integer.parseInt(config.getDbType());
		int begin = config.getBegin();
		int length = config.getLength();
		switch (dbType) {
		case 0:
		case 13: // hsql
			// Negative paging values are clamped to 0 before being placed in the select limit
			// offset count form around the whole query.
			begin = Math.max(begin, 0);
			length = Math.max(length, 0);
			sql = "select limit " + begin + " " + length + " *" + " from (" 
					+ "select " + selectFromConfig(config) + " "
					+ "from (" + config.getSql() + ") as engineTable "
					+ "where " + whereClause(config.getConditions(),config.getGroups()) + " "
					+ groupByFromConfig(config) + " " 
					+ orderByFromConfig(config) + ")";
			break;
		case 1: // oracle
			// Oracle's rownum is 1-based, so begin becomes a row number. With begin 10 and length
			// 5, begin is 11, the inner filter keeps rownum<16 (rows 1 to 15) and rn>=11 leaves
			// rows 11 to 15; length 0 drops the upper bound.
			begin = Math.max(begin, 0) + 1;
			length = Math.max(length, 0);
			String sqlOld = config.getSql();
			String beginSql = "";
			sql = "select " + selectNamesClause(config) + " " 
					+ "from (select resultset.*, rownum rn from (" 
					+ "select " +selectClause(config.getSelects()) + " "
					+ "from (" + sqlOld + ") engineTable "
					+ "where " + whereClause(config.getConditions(),config.getGroups()) + " "
					+ groupByClause(config.getGroups()) + " " 
					+ orderByClause(config.getOrders()) 
					+ ") resultset "
					+ (length > 0 ? "where rownum<"+(begin+length) : "") + ")" 
					+ " where rn>=" + begin;
			break;
		case 2: // sqlserver
			// top fetches begin+length rows from the start, e.g. begin 20 and length 10 gives top
			// 30; createDataSetConfig also passes begin and end rows for this type and db2.
			if (begin + length > 0) {
				sql = "select top " + (begin + length) + " " + selectFromConfig(config) + " "
						+ "from (" + config.getSql() + ") as engineTable "
						+ "where " + whereClause(config.getConditions(),config.getGroups()) + " "
						+ groupByClause(config.getGroups()) + " " 
						+ orderByFromConfig(config);
			} else {
				sql = "select " + selectFromConfig(config) + " " 
						+ "from (" + config.getSql() + ") as engineTable "
						+ "where " + whereClause(config.getConditions(),config.getGroups()) + " "
						+ groupByClause(config.getGroups()) + " " 
						+ orderByFromConfig(config);
			}
			break;
		case 9: // db2
			// As for sqlserver, fetch first asks for begin+length rows, counted from the first
			// row.
			if (begin + length > 0) {
				sql = "select " + selectFromConfig(config) + " " 
						+ "from (" + config.getSql() + ") as engineTable "
						+ "where " + whereClause(config.getConditions(),config.getGroups()) + " "
						+ groupByClause(config.getGroups()) + " " 
						+ orderByFromConfig(config) + " "
						+ "fetch first" + " " + (begin + length) + " " + "rows only";
			} else {
				sql = "select " + selectFromConfig(config) + " " 
						+ "from (" + config.getSql() + ") as engineTable "
						+ "where " + whereClause(config.getConditions(),config.getGroups()) + " "
						+ groupByClause(config.getGroups()) + " " 
						+ orderByFromConfig(config);
			}
			break;
		case 10:// mysql
			// The full query is wrapped so limit applies to the grouped and sorted result; begin
			// 20 and length 10 gives limit 20,10, rows 21 to 30, and length 0 means no limit.
			begin = Math.max(begin, 0);
			length = Math.max(length, 0);
			sql = "select " + selectFromConfig(config) + " " 
					+ "from (" + config.getSql() + ") as engineTable "
					+ "where " + whereClause(config.getConditions(),config.getGroups()) + " "
					+ groupByFromConfig(config) + " " 
					+ orderByFromConfig(config);
			if (length > 0) {
				sql = "select * from (" + sql + ") as result_dataset_for_fast_report " + "limit " + begin + "," + length;
			}
			break;
		default:
			Logger.debug("不支持此数据库类型（或版本）。");
		}
		Logger.debug("SQL:" + sql);
		return sql;
	}

	private int findColumnEnd(String tempSql, int tempIndex) {
		int i = tempSql.toLowerCase().indexOf("as");

		if (i >= 0) {
			String fragment = tempSql.substring(i);
			int num = 0;
			boolean flag = false;
			int j;
			for (j = 0; j < fragment.length(); j++) {
				if (fragment.charAt(j) != ' ') {
					if (fragment.charAt(j) == '(') {
						num++;
						flag = true;
					} else if (fragment.charAt(j) == ')') {
						num--;
					}

					if (flag && num == 0) {
						break;
					}
				}
			}

			if (fragment.charAt(j + 1) == ',') {
				return findColumnEnd(tempSql.substring(j + i + 1), tempIndex + j + i + 1);
			} else {
				return tempIndex + j + i + 1;
			}
		} else {
			return tempIndex;
		}
	}
	
	@Override
	public Context createContext() {
		// Registers getDataSource() under the main data source name, the same name
		// createDataSetConfig puts on the dataset config, so the query runs against it.
		Context ctx = new Context();
		ctx.setConnectionFactory(config.getMainDataSourceName(), getDataSource());
		addParamsToContext(config.getParams(), ctx);
		return ctx;
	}

	@Override
	public DataSetConfig createDataSetConfig() {
		SQLDataSetConfig dsc = new SQLDataSetConfig();
		dsc.setName(config.getMainDatasetName());
		dsc.setDataSourceName(config.getMainDataSourceName());
		dsc.setSQL(buildSql(config));
		// Begin and end rows are set only for types 2 and 9, the two branches that fetch from the
		// first row up to begin+length instead of applying an offset in SQL.
		if("2".equals(config.getDbType()) || "9".equals(config.getDbType())){
			dsc.setBeginRow(config.getBegin() + "");
			dsc.setEndRow(config.getEnd() + "");
		}
		List<Param> params = config.getParams();
		for (Param param : params) {
			// parameter types 100 and 101 are not passed to the SQL
			if (param.getType() != 100 && param.getType() != 101) {
				dsc.addParam(param.getName(), param.getType());
			}
		}
		return dsc;
	}

	@Override
	public DataSet createDataSet() {
		SQLDataSetFactory dsf = new SQLDataSetFactory();
		DataSet ds = dsf.createDataSet(context, dataSetConfig, true);
		// A length of exactly 1 keeps at most the first row of the result.
		if (config.getLength() == 1) {
			ds = truncateDataSet(ds, config.getLength());
		}
		// Each null cell becomes "NULL" and each empty-string cell "EMPTY_STRING" when its column
		// is grouped or selected, unless the column's stat is empty, whose '' value is meant to
		// stay. The markers are written into the row array returned by getRowData, with rows
		// addressed from 1.
		for (int i = 0; i < ds.getRowCount(); i++) {
			Object[] rowValues = ds.getRowData(i + 1);
			for (int j = 0; j < rowValues.length; j++) {
				String colName = ds.getColName(j + 1);
				if ((rowValues[j] == null || "".equals(rowValues[j]))
						&& !"empty".equalsIgnoreCase(config.getSelects().get(colName))) {
					if(config.getGroups().contains(colName)){
						if(rowValues[j] == null){
							rowValues[j] = "NULL";
						}else{
							rowValues[j] = "EMPTY_STRING";
						}
					}else if(config.getSelects().containsKey(colName)){
						if(rowValues[j] == null){
							rowValues[j] = "NULL";
						}else{
							rowValues[j] = "EMPTY_STRING";
						}
					}
				}
			}
		}
		return ds;
	}

}
