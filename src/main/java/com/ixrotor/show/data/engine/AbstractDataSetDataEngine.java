/*
 * Runs a report query and reshapes its result in memory. fetch stores the report config, calls the
 * subclass hooks createContext, createDataSetConfig and createDataSet in that order, logs the
 * query, and turns the resulting DataSet into a 2D array with a header row. The protected helpers
 * filter, calcColExp, aggregate, intercept, sort and extract each take a DataSet and return a
 * changed copy or the same one; subclasses decide which to chain. The helpers read the shared
 * config field, so it must be assigned (as fetch does first) before they run. getDataSource and
 * addParamsToContext support the subclass hooks.
 */
package com.ixrotor.show.data.engine;

import com.runqian.base4.util.PwdUtils;
import com.runqian.report4.dataset.DataSet;
import com.runqian.report4.dataset.Group;
import com.runqian.report4.dataset.Row;
import com.runqian.report4.ide.base.DataSource;
import com.runqian.report4.model.expression.Expression;
import com.runqian.report4.model.expression.Variant2;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.DataSetConfig;
import com.runqian.report4.usermodel.SQLDataSetConfig;
import com.runqian.report4.usermodel.Types;
import com.ixrotor.common.log.GEZLoggerManager;
import com.ixrotor.commqry.model.Filter;
import com.ixrotor.csv.CSVUtils;
import com.ixrotor.ngr.data.DataManagerUtils;
import com.ixrotor.ngr.data.HLDataSetUtils;
import com.ixrotor.ngr.data.IDBManager;
import com.ixrotor.show.data.structure.Param;
import com.ixrotor.show.domain.ReportConfig;
import com.ixrotor.show.sort.Sort;
import com.ixrotor.show.utils.ArrayUtils;
import com.ixrotor.show.utils.MDAUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AbstractDataSetDataEngine implements IDataEngine {
	/**
	 * Assigned at the top of fetch and read by every helper below.
	 */
	protected ReportConfig config;
	protected Context context;
	protected DataSetConfig dataSetConfig;
	protected DataSet dataSet;
	
	/**
	 * The order matters: the context and data set config are built before createDataSet, which can
	 * read both fields, and dbType is stored before dataSet2Array reads it.
	 */
	public Object[][] fetch(ReportConfig config) throws Exception {
		this.config=config;
		
		//1.创建必要的上下文、查询配置等(不同行为  如：SQL怎么处理)		
		context=createContext();			
		
		dataSetConfig=createDataSetConfig();
		
		dbType = config.getDbType();
		
		//2.查询数据  转换被fetch数据
		// 非SQL数据集无法取得SQL时记录数据源名称
		String log = "查询数据,";
		// When dataSetConfig is not a SQLDataSetConfig the cast throws ClassCastException, which
		// is caught here so the data source name is logged instead of the SQL.
		try {
			log += "SQL："+((SQLDataSetConfig)dataSetConfig).getSQL();
		} catch (Exception e) {
			log += "数据源："+dataSetConfig.getDataSourceName();
		}
		GEZLoggerManager.log("SHOWFP",GEZLoggerManager.LOGLEVEL_DEBUG, log);
		// The result is kept in the field because dataSet2Array reads the field, not a parameter.
		dataSet =createDataSet();
		log = "查询结束,结果数据量："+dataSet.getRowCount();
		GEZLoggerManager.log("SHOWFP",GEZLoggerManager.LOGLEVEL_DEBUG, log);
		return dataSet2Array();
	}
	
	/**
	 * Held as text, because dataSet2Array compares it with a string.
	 */
	private String dbType;

	/**
	 * Row 0 holds the header and rows 1..n hold the data, so 3 rows by 2 columns give a 4x2 array.
	 * The header names come from the key order of config.getSelects(), not from the data set, so
	 * they line up only when the columns are in that order, as extract makes them.
	 */
	protected Object[][] dataSet2Array() {
		Object[][] rlt = new Object[dataSet.getRowCount() + 1][dataSet.getColCount()];
		// 数据库类型 2 为 SQL Server，字符串需去除空格
		boolean isSqlSvr=String.valueOf(2).equals(dbType);
		Map<String,String> selects = config.getSelects();
		List<String> keys = new ArrayList<String>(selects.keySet());
		for (int j = 0; j < keys.size(); j++) {
			rlt[0][j] = keys.get(j);
		}
		Group group = dataSet.getRootGroup();
		for (int i = 0; i < dataSet.getRowCount(); i++) {
			com.runqian.report4.dataset.Row row = group.getRow(i);
			for (int j = 0; j < dataSet.getColCount(); j++) {
				// Row data is 1-based, so array column j reads data column j+1.
				Object value = row.getData(j + 1);
				// Nulls become empty strings, so the array holds no null cells.
				if (value == null) {
					value = "";
				}
				if(isSqlSvr){
					if(value instanceof String){
						value = ((String)value).trim();
					}
				}
				rlt[i + 1][j] = value;
			}
		}
		return rlt;
	}

	/**
	 * Looks up the main data source by name from a new DB manager and replaces its password with
	 * PwdUtils.encrypt of it. An exception is printed and not rethrown. If the lookup fails, null
	 * is returned. If only the encryption fails, the data source comes back with its password
	 * unchanged.
	 */
	protected DataSource getDataSource() {

		String dataSourceName = config.getMainDataSourceName();
		IDBManager dbMgr=null;
		// 获取数据库连接信息
		DataSource ds = null;
		try {
			dbMgr = DataManagerUtils.newDBManager();
			ds = dbMgr.getDataSource(dataSourceName);
			ds.setPassword(PwdUtils.encrypt(ds.getPassword()));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (dbMgr != null) {
				// Released in finally so the manager is released both after success and after an
				// exception.
				dbMgr.release();
			}
		}
		return ds;
	}
	/**
	 * Runs two passes over the same params. The first sets each literal value: a non-empty value
	 * becomes a macro when the type is 100, and is converted with Types.getProperData otherwise. A
	 * null or empty value, or a failed conversion, sets the parameter to null. The second pass
	 * then evaluates expressions.
	 */
	protected void addParamsToContext(ArrayList<Param> params,Context ctx) {
		 for (Param param : params) 
	      {
	          Object o = param.getValue();
	          if (o != null && !"".equals(o))
	          {
	              try
	              {
	            	// 类型 100 为宏参数
	            	if(param.getType()!=100)
	            	{
	            		ctx.setParamValue(param.getName(), 
	                    		  Types.getProperData(param.getType(), o.toString()));
	            	}else{
	            		ctx.setMacroValue(param.getName(),o.toString());
	            	}
	              }
	              catch (Exception e)
	              {
	                  ctx.setParamValue(param.getName(), null);
	              }
	          }
	          else
	          {
	              ctx.setParamValue(param.getName(), null);
	          }
	      }
		  // This runs after every literal is set, so an expression can refer to any parameter's
		  // value. A normal parameter is overwritten even when its expression gives null, but a
		  // macro keeps its earlier value unless the result is non-empty.
		  for (Param param : params) 
	      {
	          String exp = param.getExp();
	          if (exp != null && !"".equals(exp.trim()))
	          {
	              Expression expression = new Expression(ctx, exp);
	              Object paramData = Variant2.getValue(
	                      expression.calculate(ctx, false), false, false);
	              if(param.getType()!=100)
	              {
	            	  ctx.setParamValue(param.getName(), paramData);
	              }else{
		            if(paramData!=null&&!"".equals(paramData))
	            	  ctx.setMacroValue(param.getName(),paramData.toString());
	              }
	          }
	      }
	}
	
	protected DataSet calcColExp(DataSet ds) throws Exception {
		DataSet result = calcTargetColumns(ds,config);
		return result;
	}

	/**
	 * 计算新增的分组列及报表目标列(加到ds中)
	 * 
	 * @param ds
	 * @param config
	 * @return
	 */
	private DataSet calcTargetColumns(DataSet ds, ReportConfig config)
			throws Exception {
		// Empty when every group and select field already exists as a column, and then ds is
		// returned as is.
		Map<String, Integer> targetExpMap = findMissingTargetExps(config, ds);
		if (targetExpMap.size() == 0) {
			return ds;
		}
		// The new type array is built from the old one plus the new types, so names and types must
		// have the same length first.
		if (ds.getColNames() == null || ds.getColType() == null
				|| ds.getColNames().length != ds.getColType().length) {
			throw new Exception("数据集中数据类型与列名不匹配，请检查！");
		}
		Map<String, List<Integer>> targetFieldIndexes = buildFieldIndexes(
				targetExpMap, ds);
		Map<String, List<Integer>> targetFieldTypes = buildFieldTypes(
				targetFieldIndexes, ds);

		// 生成模型结构
		DataSet result = new DataSet(ds.getDataSetName());
		// 生成列名
		addColumns(ds, result, targetExpMap);
		// 生成列类型
		setColumnTypes(ds, result, targetExpMap);

		
		
		// Column names and types are set before rows are filled, because fillCalcColumnValues
		// finds each new column by its name.
		fillCalcColumnValues(ds, result, targetFieldIndexes, targetFieldTypes);
		return result;
	}

	/**
	 * Copies each source row, then evaluates every missing expression for that row. The expression
	 * text is built by MDAUtil.replaceExpression from the column indexes and types the expression
	 * refers to and from the current row, and is then passed through replaceOperators.
	 */
	private void fillCalcColumnValues(DataSet ds, DataSet nDs,
			Map<String, List<Integer>> targetFieldIndexes,
			Map<String, List<Integer>> targetFieldTypes) {
		Group group = ds.getRootGroup();
		// i counts from 1 for DataSet getData and setData, while the root group's rows are
		// 0-based, hence getRow(i - 1).
		for (int i = 1; i <= ds.getRowCount(); i++) {
			nDs.addRow();
			// 复制原有数据
			for (int j = 1; j <= ds.getColCount(); j++) {
				nDs.setData(i, j, ds.getData(i, j));
			}
			// 生成新的列数据
			Set<String> targetExpSet = targetFieldIndexes.keySet();
			for (String targetExp : targetExpSet) {
				// Each evaluation gets a fresh, empty Context, so report parameters are not
				// visible to these expressions.
				Context cont = new Context();
				String expStr = MDAUtil.replaceExpression(targetExp,
						targetFieldIndexes.get(targetExp),
						targetFieldTypes.get(targetExp), ds.getColNames(),
						group.getRow(i - 1));
				expStr = MDAUtil.replaceOperators(expStr);
				Expression exp = new Expression(cont, expStr);
				Object result = Variant2.getValue(exp.calculate(cont, false),
						false, false);
				// addColumns used the expression text itself as the column name, so the name finds
				// the right column.
				int colNo = nDs.getColNo(targetExp);
				nDs.setData(i, colNo, result);
			}
		}
	}

	private void setColumnTypes(DataSet ds, DataSet nDs,
			Map<String, Integer> targetExpMap) {
		int[] oldColTypes = ds.getColType();
		int[] colTypes = new int[oldColTypes.length + targetExpMap.size()];
		System.arraycopy(oldColTypes, 0, colTypes, 0, oldColTypes.length);
		int index = oldColTypes.length;
		// Iterates the same unchanged map as addColumns, so each appended type lines up with its
		// appended column.
		for (String targetExp : targetExpMap.keySet()) {
			colTypes[index++] = targetExpMap.get(targetExp);
		}
		nDs.setColType(colTypes);
	}

	private void addColumns(DataSet ds, DataSet nDs,
			Map<String, Integer> targetExpMap) {
		// 1 to length-1 为了下标从1开始
		for (int i = 1; i < ds.getColNames().length; i++) {
			nDs.addCol(ds.getColNames()[i]);
		}
		for (String targetExp : targetExpMap.keySet()) {
			nDs.addCol(targetExp);
		}
	}

	/**
	 * Gives each expression a list of column types parallel to its index list. For example,
	 * indexes [1,1,2] give [type1,type1,type2].
	 */
	private Map<String, List<Integer>> buildFieldTypes(
			Map<String, List<Integer>> targetFieldIndexes, DataSet ds) {
		Map<String, List<Integer>> typesMap = new HashMap<String, List<Integer>>();
		int[] colTypes = ds.getColType();
		Set<String> keys = targetFieldIndexes.keySet();
		for (String key : keys) {
			List<Integer> typeList = new ArrayList<Integer>();
			List<Integer> indexList = targetFieldIndexes.get(key);
			for (Integer index : indexList) {
				typeList.add(colTypes[index]);
			}
			typesMap.put(key, typeList);
		}
		return typesMap;
	}

	/**
	 * 建立目标表达式与其引用列下标的关系
	 */
	private Map<String, List<Integer>> buildFieldIndexes(
			Map<String, Integer> targetExpMap, DataSet ds) {
		// Records, for each expression, the indexes of the column names it contains. Each round
		// takes the first name in array order that is still present, records it, and removes its
		// first occurrence. For example, with columns A at 1 and B at 2, "A+B+A" becomes "+B+A",
		// then "+B+", then "++", giving [1,1,2]. Repeats are kept, and the order follows the
		// column array, not the text.
		Map<String, List<Integer>> result = new HashMap<String, List<Integer>>();
		String[] colNames = ds.getColNames();
		for (String targetExp : targetExpMap.keySet()) {
			List<Integer> indexes = new ArrayList<Integer>();
			String tempExp = new String(targetExp);
			while (containsAnyColumn(tempExp, colNames)) {
				for (int i = 0; i < colNames.length; i++) {
					if (tempExp.contains(colNames[i])) {
						indexes.add(i);
						// 去掉第一个匹配到的列名
						int index = tempExp.indexOf(colNames[i]);
						tempExp = tempExp.substring(0, index)+tempExp.substring(index+colNames[i].length());
						break;
					}
				}
			}
			result.put(targetExp, indexes);
		}
		return result;
	}

	/**
	 * Stops at the first column name found anywhere in the text.
	 */
	private boolean containsAnyColumn(String targetExp, String[] colNames) {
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
	 * Maps each missing field to its numeric type from the data type map. A field missing from
	 * that map makes parseInt throw. A field that is both a group and a select gets one entry.
	 */
	private Map<String, Integer> findMissingTargetExps(ReportConfig config,
			DataSet ds) {
		Map<String, Integer> result = new HashMap<String, Integer>();
		Map<String, String> colTypes = config.getDataTypeMap();

		// 从数据集创建时的字段做判断，查找出哪些字段在数据集中没有。
		List<String> colNames = Arrays.asList(ds.getColNames());

		for (String groupCol : config.getGroups()) {
			if (!colNames.contains(groupCol)) {
				result.put(groupCol, Integer.parseInt(colTypes.get(groupCol)));
			}
		}
		for (String sumCol : config.getSelects().keySet()) {
			if (!colNames.contains(sumCol)) {
				result.put(sumCol, Integer.parseInt(colTypes.get(sumCol)));
			}
		}

		return result;
	}

	/**
	 * Uses the configured filter list with an empty Context and the database type as an int.
	 */
	protected DataSet filter(DataSet ds) {
		DataSet result = applyFilters(ds, config.getFilterList(),
				new Context(), Integer.parseInt(config.getDbType()));
		return result;
	}

	/**
	 * With no filters, the same DataSet is returned, not a copy. Otherwise a single condition
	 * expression bound to ds is built once and tested row by row. Matching rows are copied into a
	 * structure copy in their original order.
	 */
	private DataSet applyFilters(DataSet ds, List<Filter> filters,
			Context ctx, int dbType) {
		if (filters == null || filters.size() <= 0) {
			return ds;
		}
		DataSet result=copyDataSetStructure(ds,false);

		String filterStr = HLDataSetUtils
				.getConditionsString(filters, dbType,true);

		Expression expression = new Expression(ds, ctx, filterStr);
		Group root = ds.getRootGroup();
		for (int i = 0; i < ds.getRowCount(); i++) {
			com.runqian.report4.dataset.Row r = root.getRow(i);
			if (testRow(r, expression, ctx)) {
				com.runqian.report4.dataset.Row row=result.addRow();
				copyRow(r,row);
			}
		}
		return result;
	}

	/**
	 * Copies by 1-based column number up to the source's column count, so dest needs at least that
	 * many columns.
	 */
	private void copyRow(com.runqian.report4.dataset.Row source, com.runqian.report4.dataset.Row dest) {
		int colCount=source.getDataSet().getColCount();
		for (int i = 0; i < colCount; i++) {
			dest.setData(i+1, source.getData(i+1));
		}
	}

	private boolean testRow(com.runqian.report4.dataset.Row row, Expression expression, Context ctx) {
		boolean rlt = false;
		rlt = row.test(expression, ctx);
		return rlt;
	}
	 /**
	  * Adds column names only, not column types. Rows are copied only when cloneData is true, and
	  * every call here passes false.
	  */
	 private DataSet copyDataSetStructure(DataSet source,boolean cloneData) {
	    DataSet ds = new DataSet(source.getDataSetName());
		 for(int i=0;i<source.getColCount();i++){
			 ds.addCol(source.getColName(i+1));
		 }
		 if(cloneData){
			 Group group = source.getRootGroup();
			 for (int i = 0; i < source.getRowCount(); i++) {
				com.runqian.report4.dataset.Row row =	ds.addRow();
				copyRow(group.getRow(i),row);
			}
		 }
		return ds;
	}

	/**
	 * 合计
	 */
	protected DataSet aggregate(DataSet ds) throws NumberFormatException,
			Exception {
		// Does nothing unless at least one select field names a statistic. Otherwise it collapses
		// each group of rows to one row. Output rows follow the HashMap's key iteration, not input
		// order.
		List<String> groups = config.getGroups();
		Map<String, String> selects = config.getSelects();
		boolean needAggregate = false;
		Set<String> keys = selects.keySet();
		for (String key : keys) {
			if (selects.get(key) != null && !"".equals(selects.get(key))) {
				needAggregate = true;
				break;
			}
		}
		if (!needAggregate) {
			return ds;
		}
		Map<String, List<Object[]>> groupData = groupRows(groups, ds);
		List<Object[]> _groupData = aggregateGroups(groupData, ds);

		DataSet _ds = copyDataSetStructure(ds,false);
		for (int i = 0; i < _groupData.size(); i++) {
			_ds.addRow();
			Object[] _rowData = _groupData.get(i);
			for (int col = 1; col <= ds.getColCount(); col++) {
				// Slot 0 of each aggregated row holds no column value, so columns are read from
				// index 1.
				_ds.setData(i + 1, col, _rowData[col]);
			}
		}
		return _ds;
	}

	private List<Object[]> aggregateGroups(Map<String, List<Object[]>> groupData,
			DataSet ds) throws NumberFormatException, Exception {
		List<Object[]> rlt = new ArrayList<Object[]>();
		Set<String> keys = groupData.keySet();
		for (String key : keys) {
			List<Object[]> aGroup = groupData.get(key);
			Object[] _aGroup = aggregateGroup(aGroup, ds);
			rlt.add(_aGroup);
		}
		return rlt;
	}

	/**
	 * Builds one row per group, column by column. A column with no statistic takes the group's
	 * first row value. "count" counts rows, nulls included, while "dcount" counts distinct
	 * non-null values. sum, avg, max and min fold over the rows with MDAUtil using the field's
	 * type code. For example, avg over values 2, 4, 6 sums them with sumData, then calls
	 * divideData by 3. A one-row group keeps its value, and avg divides it by 1.
	 */
	private Object[] aggregateGroup(List<Object[]> aGroup, DataSet ds)
			throws NumberFormatException, Exception {
		// 1..length+1
		Object[] rlt = new Object[ds.getColCount() + 1];
		for (int col = 1; col <= ds.getColCount(); col++) {
			String colName = ds.getColName(col);
			String stat = config.getSelects().get(colName);
			if (stat == null || "".equals(stat.trim())) {
				// 分组字段
				rlt[col] = aGroup.get(0)[col];
			} else {
				if ("empty".equalsIgnoreCase(stat)) {
					rlt[col] = "";
				} else if ("dcount".equalsIgnoreCase(stat)) {
					Set<Object> set = new HashSet<Object>();
					for (Object[] aRow : aGroup) {
						if (aRow[col] != null) {
							set.add(aRow[col]);
						}
					}
					rlt[col] = set.size();
				} else if ("count".equalsIgnoreCase(stat)) {
					rlt[col] = aGroup.size();
				} else if ("sum".equalsIgnoreCase(stat)) {
					rlt[col] = aGroup.get(0)[col];
					for (int row = 1; row < aGroup.size(); row++) {
						rlt[col] = MDAUtil.sumData(rlt[col], aGroup.get(row)[col], Integer
								.parseInt((String)config.getDataTypeMap().get(colName)));
					}
				} else if ("avg".equalsIgnoreCase(stat)) {
					rlt[col] = aGroup.get(0)[col];
					for (int row = 1; row < aGroup.size(); row++) {

						rlt[col] = MDAUtil.sumData(rlt[col], aGroup.get(row)[col],
								Integer.parseInt((String)config.getDataTypeMap().get(colName)));
					}
					rlt[col] = MDAUtil.divideData(rlt[col], aGroup.size(),
							Integer.parseInt((String)config.getDataTypeMap().get(colName)));
				} else if ("max".equalsIgnoreCase(stat)) {
					rlt[col] = aGroup.get(0)[col];
					for (int row = 1; row < aGroup.size(); row++) {
						if (MDAUtil.compareData(rlt[col],aGroup.get(row)[col], Integer.parseInt((String)config
								.getDataTypeMap().get(colName))) < 0) {
							rlt[col] = aGroup.get(row)[col];
						}
					}
				} else if ("min".equalsIgnoreCase(stat)) {
					rlt[col] = aGroup.get(0)[col];
					for (int row = 1; row < aGroup.size(); row++) {
						if (MDAUtil.compareData(rlt[col],aGroup.get(row)[col], Integer.parseInt((String)config
								.getDataTypeMap().get(colName))) > 0) {
							rlt[col] = aGroup.get(row)[col];
						}
					}
				}
			}
		}
		return rlt;
	}

	/**
	 * Each row becomes an array with its 1-based row number in slot 0 and column values from slot
	 * 1. Since columnIndex returns 1-based numbers, they index those slots directly. Rows with
	 * equal group values share one CSV key and one list, in input order.
	 */
	private Map<String, List<Object[]>> groupRows(List<String> groups, DataSet ds) {
		Map<String, List<Object[]>> groupData = new HashMap<String, List<Object[]>>();
		int[] groupIndexArr = groupColumnIndexes(groups,ds);
		for (int row = 1; row <= ds.getRowCount(); row++) {
			Object[] rowData = new Object[ds.getColCount() + 1];
			rowData[0] = row;
			System.arraycopy(ds.getRowData(row), 0, rowData, 1,
					rowData.length - 1);
			String key = ArrayUtils.toCSVString(ArrayUtils.subArray(rowData,
					groupIndexArr));
			List<Object[]> rowDataList = groupData.get(key);
			if (rowDataList == null) {
				rowDataList = new ArrayList<Object[]>();
			}
			rowDataList.add(rowData);
			groupData.put(key, rowDataList);
		}
		return groupData;
	}

	private int[] groupColumnIndexes(List<String> groups, DataSet ds) {
		int[] indices = new int[groups.size()];
		for (int i = 0; i < indices.length; i++) {
			indices[i] = columnIndex(groups.get(i), ds);
		}
		return indices;
	}
	

	/**
	 * Returns a 1-based column number, or 0 when no column has that name.
	 */
	private int columnIndex(String field, DataSet ds) {
		for (int i = 1; i <= ds.getColCount(); i++) {
			if (ds.getColName(i).equals(field)) {
				return i;
			}
		}
		return 0;
	}
	/**
	 * 只显示截取的数据
	 * @param ds
	 * @return
	 */

	protected DataSet intercept(DataSet ds) {
		// A length of zero or less means no paging. begin is a 0-based offset. For example, begin
		// 10 and length 5 over 12 rows copy source rows 11 and 12 into new rows 1 and 2.
		if (config.getLength() <= 0) {
			return ds;
		}
		DataSet _ds = copyDataSetStructure(ds,false);
		for (int i = config.getBegin(); i < (config.getBegin() + config
				.getLength())
				&& i < ds.getRowCount(); i++) {
			_ds.addRow();
			for (int col = 1; col <= ds.getColCount(); col++) {
				_ds.setData(i + 1 - config.getBegin(), col, ds.getData(i + 1,
						col));
			}
		}
		return _ds;
	}

	protected DataSet sort(DataSet ds) {
		// Builds three comma lists in the orders map's key order: names, "number" or "string", and
		// directions. A type code of 7 or less counts as number. For example, AREA typed "11" and
		// SALES typed "6" give "AREA,SALES" and "string,number".
		String orderNames = "";
		String dataTypes = "";
		String orderTypes = "";
		Set<String> keys = config.getOrders().keySet();
		for (String key : keys) {
			orderNames += key + ",";
			dataTypes += (Integer.parseInt((String)config.getDataTypeMap().get(key)) <= 7 ? "number" : "string")
					+ ",";
			orderTypes += config.getOrders().get(key) + ",";
		}
		if (orderNames.endsWith(",")) {
			orderNames = orderNames.substring(0, orderNames.lastIndexOf(","));
		}
		if (dataTypes.endsWith(",")) {
			dataTypes = dataTypes.substring(0, dataTypes.lastIndexOf(","));
		}
		if (orderTypes.endsWith(",")) {
			orderTypes = orderTypes.substring(0, orderTypes.lastIndexOf(","));
		}
		if (orderNames.length() <= 0) {
			return ds;
		}
		// Rows go through CSV text so that Sort can reorder them.
		String[] dataArr = dataSetToStrings(ds);
		dataArr = new Sort().execute(dataArr, orderNames, dataTypes, orderTypes);

		DataSet _ds = copyDataSetStructure(ds,false);
		// dataArr[0] is the header line, so data starts at index 1. Every cell comes back as a
		// String from the CSV split, and takes its field's data type again.
		for (int i = 1; i < dataArr.length; i++) {
			_ds.addRow();
			String _rowData = dataArr[i];
			String[] _rowDataArr = CSVUtils.splitCSV(_rowData, true);
			for (int j = 0; j < _rowDataArr.length; j++) {
				// Columns are matched by position, since the copy keeps the source column order.
				_ds.setData(i, j + 1, properData(_ds.getColName(j + 1), _rowDataArr[j]));
			}
		}
		return _ds;
	}

	/** A value of the field as its data type gives it; text that does not convert stays text. */
	private Object properData(String field, String value) {
		// A missing map, a missing type or a null value leaves the text as is. A type that does
		// not parse as a byte, or a failed conversion, is caught below and also leaves the text.
		String type = config.getDataTypeMap() == null ? null : config.getDataTypeMap().get(field);
		try {
			return type == null || value == null ? value : Types.getProperData(Byte.parseByte(type.trim()), value);
		} catch (RuntimeException e) {
			return value;
		}
	}

	private String[] dataSetToStrings(DataSet ds) {
		String[] data = new String[ds.getRowCount() + 1];
		data[0] = ArrayUtils.toCSVString(ds.getColNames());
		// Drops the text up to the first comma, that is the entry at index 0 of getColNames, which
		// addColumns also skips.
		data[0] = data[0].substring(data[0].indexOf(",") + 1);
		for (int i = 1; i <= ds.getRowCount(); i++) {
			data[i] = ArrayUtils.toCSVString(ds.getRowData(i));
		}
		return data;
	}

	/**
	 * 提取指定数据
	 */
	protected DataSet extract(DataSet ds) {
		// Keeps only the select fields, in the key order of config.getSelects(). That is the same
		// order dataSet2Array uses for its header row.
		Set<String> fieldNames = config.getSelects().keySet();
		DataSet _ds = new DataSet(ds.getDataSetName());
		int[] fieldIndexArr = groupColumnIndexes(new ArrayList(fieldNames), ds);
		for (int index : fieldIndexArr) {
			_ds.addCol(ds.getColName(index));
		}
		for (int i = 1; i <= ds.getRowCount(); i++) {
			_ds.addRow();
			for (int j = 0; j < fieldIndexArr.length; j++) {
				int index = fieldIndexArr[j];
				_ds.setData(i, j + 1, ds.getData(i, index));
			}
		}
		return _ds;
	}
	/**
	 * The three hooks are called by fetch in this order. The DataSet that createDataSet returns is
	 * what fetch converts.
	 */
	public abstract Context createContext();
	public abstract DataSetConfig createDataSetConfig();
	public abstract DataSet createDataSet() throws Exception;
}
