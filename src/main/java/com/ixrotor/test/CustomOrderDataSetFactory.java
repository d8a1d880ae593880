/*
 * Builds a report data set from the demo_orders table of an HSQLDB server, keeping only rows whose
 * columns equal the report parameters that share a column's name. createDataSet logs the context
 * parameters and reads the custom config's named arguments. It then opens a JDBC connection and
 * gets the table's columns from getColumnNames. It uses findColumn to turn each matching parameter
 * into an equality condition. Finally it runs the prepared query, copies column names, types and
 * row values into the DataSet, and closes the connection.
 */
package com.ixrotor.test;

import com.runqian.report4.dataset.ColInfoBase;
import com.runqian.report4.dataset.DataSet;
import com.runqian.report4.dataset.IDataSetFactory;
import com.runqian.report4.model.expression.Expression;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.CustomDataSetConfig;
import com.runqian.report4.usermodel.DataSetConfig;
import com.runqian.report4.usermodel.Types;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CustomOrderDataSetFactory implements IDataSetFactory {

	public DataSet createDataSet(Context ctx,DataSetConfig dsc,boolean reteieve){
		// 从ctx中取参数值
		Map map = ctx.getParamMap(false);
		if(map != null){
			Iterator it = map.keySet().iterator();
			while(it.hasNext()){    
				String key = it.next().toString();    
				Object value = map.get(key);
				// 输出参数的值
				System.out.println("报表传入的参数"+key+"的值是:"+value);
			}   
		}
		// 从ctx中取宏变量
		ctx.getMacroMap(false);
		//从CustomDatasetConfig中获取外部传来的参数，调用expression解析公式
		CustomDataSetConfig cdsc = (CustomDataSetConfig) dsc;
		String[] args = cdsc.getArgNames();
		String[] vals = cdsc.getArgValue();
		int intValue=0;
		Object expValue=null;
		if (args!=null){
			// args and vals are parallel arrays, with vals[i] belonging to args[i]. Only the names
			// intValue and expValue, in any letter case, are acted on.
			for (int i=0;i<args.length;i++){
				String key = args[i];
				if (key!=null){
					//取参数值，必须为String类型
					String value = vals[i];
					//假设参数值为数字，则将其转为整数
					if (key.equalsIgnoreCase("intValue")) intValue = Integer.parseInt(value);
					//假设值为公式，则计算
					else if (key.equalsIgnoreCase("expValue")){
						// The argument text is parsed as a report expression and evaluated against
						// this context.
						Expression exp = new Expression(ctx, value);
						expValue = exp.calculate(ctx,false);
					}
				}
			}
		}
		Connection conn=null;
		String user="sa";     	//数据库用户名
		String passwd="";          //数据库口令
		String sql="SELECT * FROM demo_orders";   //sql语句，只需要字符串类型即可，无需类型定义
		String url="jdbc:hsqldb:hsql://localhost:9002/gezdemo";  //url定义

		// 初始化行列数
		int rowcount = 0;
		int colcount = 2;
		DataSet ds=null;
		try {						 
			Class.forName("org.hsqldb.jdbcDriver");//用到的jdbc驱动类名字
		    //创建相应连接对象引用connection
			conn=DriverManager.getConnection(url,user,passwd);
			//从ctx中取参数值
			Map paramMap = ctx.getParamMap(false);
			// Each matched parameter appends " column=? and", so two matches give "where REGION=?
			// and CITY=? and".
			String sqlParam = "where";//加一个“where”方便构造下边的if语句
			List<Object> paramValues = new ArrayList<Object>();
			if (paramMap != null) {
				// Column names are read while sql still has no WHERE clause, because
				// getColumnNames appends its own " WHERE 1=0".
				List<String> columns = getColumnNames(conn, sql);
				Set<String> set = paramMap.keySet();
				for (String key : set) {
					// A parameter matching no column adds no condition. A matching one uses the
					// database's spelling of the name, and its value goes only into a bind
					// placeholder.
					String column = findColumn(columns, key);
					if (column == null) continue;
					sqlParam = sqlParam + " " + column + "=?" + " and";
					paramValues.add(paramMap.get(key));
				}
			}//构造一个查询条件的动态sql语句
			// With no condition the text is still "where" and nothing is appended. Otherwise the
			// trailing " and" (4 characters) is cut, giving for example "SELECT * FROM demo_orders
			// where REGION=? and CITY=?".
			if (!sqlParam.equals("where")) {
				sqlParam = sqlParam.substring(0, sqlParam.length() - 4);
				sql = sql + " " + sqlParam;
			}
			if (conn!=null){
				//产生statement类对象
				PreparedStatement stmt = conn.prepareStatement(sql);
				// 设置参数的值
				for (int i = 0; i < paramValues.size(); i++) {
					// JDBC indexes start at 1. paramValues was filled in the same loop that wrote
					// each "?", so value i binds placeholder i+1.
					stmt.setObject(i + 1, paramValues.get(i));
				}
				ResultSet rs = stmt.executeQuery();
				
		        //生成报表数据集对象
				ds = new DataSet(rowcount, colcount, dsc.getName());
				ResultSetMetaData rsmd = rs.getMetaData();
				// The array is sized count+1 so that types[i] lines up with 1-based JDBC column i,
				// leaving slot 0 unset.
				int[] types = new int[rsmd.getColumnCount() + 1];
			//设置数据集每列的列名、数据类型
				for (int i = 1; i <= rsmd.getColumnCount(); i++) {
					ColInfoBase ci = new ColInfoBase();
					ci.setColName(rsmd.getColumnName(i));
					ci.setColTitle(rsmd.getColumnName(i));
					ci.setDataType(Types.getTypeBySQLType(rsmd.getColumnType(i)));
					ds.addColInfo(ci);
					types[i] = Types.getTypeBySQLType(rsmd.getColumnType(i));
				}
				ds.setColType(types);
			//将数据返回至ds中。取数时必须要从1开始取，rs的列取时是从1开始。
				int rowNum = 0;
				while (rs.next()) {
					ds.addRow();
					// rowNum tracks the row just added, so the first result row is written to row
					// 1.
					rowNum++;
					for (int colNum = 1; colNum <= ds.getColCount(); ++colNum) {
						String colName = ds.getColName(colNum);
						// Values are fetched by the column name the DataSet took from the result
						// metadata.
						ds.setData(rowNum, colNum, rs.getObject(colName));
					}
				}
			}
			
			//数据插入完毕，下面开始返回数据
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally{
			if (conn!=null){ 
				try {
					conn.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		// ds is still null if an exception is thrown before the DataSet is created. A failure
		// while filling rows returns the rows copied so far.
		return ds;
	}

	private static List<String> getColumnNames(Connection conn, String sql) throws SQLException {
		List<String> columns = new ArrayList<String>();
		// The always-false condition returns no rows but still yields column metadata. sql must
		// not already contain a WHERE clause.
		PreparedStatement ps = conn.prepareStatement(sql + " WHERE 1=0");
		try {
			ResultSetMetaData md = ps.executeQuery().getMetaData();
			for (int i = 1; i <= md.getColumnCount(); i++) {
				columns.add(md.getColumnName(i));
			}
		} finally {
			ps.close();
		}
		return columns;
	}

	private static String findColumn(List<String> columns, String name) {
		for (String column : columns) {
			// Returns the first column equal to name ignoring case, in the column's own spelling,
			// or null when none matches.
			if (column.equalsIgnoreCase(name)) return column;
		}
		return null;
	}

}
