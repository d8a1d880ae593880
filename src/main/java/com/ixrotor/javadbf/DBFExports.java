/*
 * Exports a report template held in the HTTP session as a DBF file, either streamed as a download
 * or written to a file on disk. exportToDBF calculates the whole report through the report cache
 * and writes its data area in one pass. exportToDBF3 runs the template's first SQL data set itself
 * and feeds its rows to the template in fixed-size batches as a built-in data set. It calculates
 * each batch separately and appends the records, then restores the original configuration. Both
 * use the same DBFWriter order: setFields, then writeStart with the record count, then addRecord
 * per row through writeRecord, then writeData.
 */
package com.ixrotor.javadbf;

import com.runqian.base4.util.Logger;
import com.runqian.base4.util.SQLTool;
import com.runqian.base4.util.Sentence;
import com.runqian.report4.cache.CacheManager;
import com.runqian.report4.cache.ReportCache;
import com.runqian.report4.cache.ReportEntry;
import com.runqian.report4.model.expression.Expression;
import com.runqian.report4.model.expression.Variant2;
import com.runqian.report4.usermodel.Area;
import com.runqian.report4.usermodel.BuiltinDataSetConfig;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.DataSetConfig;
import com.runqian.report4.usermodel.DataSetMetaData;
import com.runqian.report4.usermodel.DataSourceConfig;
import com.runqian.report4.usermodel.Engine;
import com.runqian.report4.usermodel.IConnectionFactory;
import com.runqian.report4.usermodel.INormalCell;
import com.runqian.report4.usermodel.IReport;
import com.runqian.report4.usermodel.IRowCell;
import com.runqian.report4.usermodel.SQLDataSetConfig;
import com.runqian.report4.util.MacroResolver2;
import com.runqian.report4.util.ReportParser;
import com.runqian.report4.util.ReportUtils2;
import com.ixrotor.view.ContextHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Random;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class DBFExports {

	/**
	 * Calculates the report bound in the session and writes its data rows as a DBF file.
	 * @param request
	 * @param response
	 * @param beanName
	 * @param contextName
	 */
	public static void exportToDBF(
			HttpServletRequest request,
			HttpServletResponse response, String beanName, String contextName) {
		// The context is fetched before the try because getContext never returns null: it falls
		// back to a fresh Context.
		Context ctx = getContext(request, contextName);
		OutputStream os = null;
		try {

			// 绑定在会话里的报表模板
			IReport rd = (IReport) request.getSession().getAttribute(beanName);
			DBFWriter writer = new DBFWriter();
			// With a response the download headers are set here before any data; with a null
			// response the file goes to disk instead.
			os = openOutputStream(request, response);
			
			// Caching registers the template under a randomized key and yields the report
			// calculated for this context.
			ReportCache cache = cacheReport(request,  beanName,  ctx,  rd);
			IReport ir = cache.getReport(false);
			
			int num = ir.getColCount();
			DBFField[] fields = new DBFField[num];

			// An empty report writes neither header nor records, so only the flush and close below
			// touch the stream.
			if (ir.getRowCount() > 0) {
				ReportParser rp = new ReportParser(ir);
				Area area = rp.getDataField();
				int beginRow = area.getBeginRow();
				int endRow = area.getEndRow();
				int count = 0;
				// The header count is the inclusive number of rows in the data area: rows 3 to 12
				// give 10.
				count = count + endRow - beginRow + 1;
				// Field definitions come from the calculated report's columns and are set on the
				// writer before writeStart.
				Utils.setFields(ir, num, fields);
				writer.setFields(fields);
				writer.writeStart(os, count);

				for (int row = beginRow; row <= endRow; row++) {
					writeRecord(writer, ir, num, fields, row);
				}

				Logger.info("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");

				// Records added by writeRecord reach the stream only here, after the whole data
				// area has been processed.
				writer.writeData(os);
			}

			os.flush();
			os.close();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closing again in finally also releases the stream when an exception skips the close
			// above.
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Converts one report row into a DBF record and adds it to the writer. Only rows whose row
	 * type is -91 are written; any other row returns without effect. Cells in columns 1 to num go
	 * to index col-1, matching fields by position.
	 */
	private static void  writeRecord(
			DBFWriter writer, IReport ir, int num, DBFField[] fields, int row){
		IRowCell irc = ir.getRowCell(row);
		if (irc.getRowType() != -91) {
			return ;
		}
		Object[] rowData = new Object[num];
		for (short col = 1; col <= num; col++) {
			INormalCell inc = ir.getCell(row, col);
			if (inc.getValue() != null) {
				String tempV = inc.getValue().toString();
				// Conversion follows the field type: 76 parses the text as a boolean, 78 as a
				// double, so non-numeric text under 78 throws NumberFormatException; 68 and any
				// other type keep the text.
				if (fields[col - 1].getDataType() == 68) {
					rowData[col - 1] = tempV;
				} else if (fields[col - 1].getDataType() == 76) {
					rowData[col - 1] = Boolean.parseBoolean(tempV);
				} else if (fields[col - 1].getDataType() == 78) {
					rowData[col - 1] = Double.parseDouble(tempV);
				} else {
					rowData[col - 1] = tempV;
				}
			} else {
				rowData[col - 1] = null;
			}
		}
		// Checked failures from addRecord are wrapped in RuntimeException since this method
		// declares none; the export methods' catch blocks receive them.
		try {
			writer.addRecord(rowData);
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}		
	}
	
	/**
	 * Puts the report's parameter macros into the context when a reportParamsId parameter is
	 * present, then registers the template with the CacheManager and returns its cache for this
	 * context.
	 */
	private static ReportCache cacheReport(HttpServletRequest request, String beanName, Context ctx, IReport rd) throws Exception{
		String reportParamsId = request.getParameter("reportParamsId");
		if (reportParamsId != null)
			ReportUtils2.putParamMacro2Context(rd, reportParamsId, ctx, request);
		Random random = new Random();
		// The cache key is beanName followed by a random number from 0 to 999, for example
		// report42 for beanName report.
		int suffix = random.nextInt(1000);
		ReportEntry entry = null;
		CacheManager manager = CacheManager.getInstance();
		entry = manager.cacheReportDefine(beanName + suffix, rd);
		ReportCache cache = null;
		cache = entry.getReportCache(ctx, -1L);
		return cache;
	}
	
	/**
	 * Picks the output: with a response, an attachment named after the fileName parameter; without
	 * one, name.dbf in the directory from exportPath, or C: when that parameter is missing or
	 * blank.
	 */
	private static OutputStream openOutputStream(
			HttpServletRequest request,
			HttpServletResponse response) throws IOException{
		String name = getFileName(request);
		OutputStream os = null;
		if (response != null) {
			response.setContentType("application/octet-stream");
			String httpHeader = "attachment;filename=" + name + ".dbf";
			response.setHeader("Content-Disposition", httpHeader);
			response.setHeader("Pragma", "No-cache");
			
			os = response.getOutputStream();
		} else {
			String path = request.getParameter("exportPath");
			if ((path == null) || ("".equals(path.trim()))) {
				path = "C:";
			}
			os = new FileOutputStream(new File(path, name + ".dbf"));
		}
		return os;
	}
	
	/**
	 * Strips any directory and the last extension from the fileName parameter, accepting backslash
	 * and slash separators. Examples: C:\out\sales.xls gives sales, a/b.c gives b, and a name
	 * without a dot stays whole; a missing parameter gives the empty string, so the file is named
	 * .dbf.
	 */
	private static String getFileName(HttpServletRequest request) {
		String name = request.getParameter("fileName");
		if (name == null) {
			name = "";
		}
		
		int start = name.lastIndexOf("\\") + 1;
		int end = name.lastIndexOf(".");
	    
	    // A slash at or after start overrides the backslash position; with neither separator start
	    // stays 0.
	    if (name.lastIndexOf("/") >= start){
		   start = name.lastIndexOf("/") + 1; 
	    } else if (start <= 0) {
	    	start = 0;
	    }
	    
	    // A dot at index 0 or before the separator is not treated as an extension: .hidden stays
	    // .hidden, and dir.x/file gives file.
	    if (end <= 0 || end < start) {
	    	end = name.length();
	    }	   
	    
	    String temp = name.substring(start, end);
		return temp;
	}
	
	/**
	 * Reads the context from the session attribute named contextName, falling back to a new
	 * Context when the lookup throws or finds nothing, and returns ContextHelper.clone of it
	 * rather than the session object itself.
	 */
	private static Context getContext(
			HttpServletRequest request, String contextName) {
		Context ctx = null;
		try {
			ctx = (Context) request.getSession().getAttribute(contextName);
		} catch (Exception e) {
			ctx = new Context();
		}
		if (ctx == null) {
			ctx = new Context();
		}
		return ContextHelper.clone(ctx, true);
	}


	/**
	 * Calculates the template in a cloned context, adds each -91 row of the data area as a record
	 * and writes the data; setFields and writeStart are left to the caller.
	 */
	private static void writeCalculatedReport(Context ctx, IReport rd,
			DBFWriter writer, OutputStream os, int num, DBFField[] fields)
			throws DBFException {
		Context newCtx = ContextHelper.clone(ctx, true);
		Engine engine = new Engine(rd, newCtx);
		IReport ir = engine.calc();
		if (ir.getRowCount() > 0) {
			ReportParser rp = new ReportParser(ir);
			Area area = rp.getDataField();
			int beginRow = area.getBeginRow();
			int endRow = area.getEndRow();
			for (int row = beginRow; row <= endRow; row++) {
				writeRecord(writer, ir, num, fields, row);
			}
			writer.writeData(os);
		}
	}
    
	/**
	 * Exports the template's first data set in batches: its SQL is run directly, rows are buffered
	 * cacheRowNum at a time, each batch is calculated through the template as a built-in data set,
	 * and the records are appended to one DBF stream.
	 */
	public static void exportToDBF3(
			HttpServletRequest request,
			HttpServletResponse response, String beanName, String contextName) {
		Context ctx = null;
		IReport rd = null;
		DataSetMetaData dsmd = null;
		DataSetConfig dsc = null;
		ResultSet rs = null;
		OutputStream os = null;
		try {
			ctx = getContext(request, contextName);
			
			rd = (IReport) request.getSession().getAttribute(beanName);
			
			// The batch size stays 10 when cacheRowNum is missing or not an integer; the parse
			// exception is ignored.
			Integer rowNum = 10;
			try {
				rowNum = Integer.parseInt(request.getParameter("cacheRowNum"));
			} catch (Exception e) {
			}

			dsmd = rd.getDataSetMetaData();
			dsc = dsmd.getDataSetConfig(0);
			// This result set supplies the batches; the query below only counts rows, so the SQL
			// executes twice.
			rs = createDataSet(ctx, dsc, true);

			DBFWriter writer = new DBFWriter();

			os = openOutputStream(request, response);

			int num = rd.getColCount();
			DBFField[] fields = new DBFField[num];

			ReportParser rp = new ReportParser(rd);
			Area area = rp.getDataField();
			int beginRow = area.getBeginRow();
			int endRow = area.getEndRow();
			int count = 0;
			// the header announces one record per row of the data set, not the template's rows
			ResultSet counted = createDataSet(ctx, dsc, true);
			while (counted.next()) {
				count++;
			}
			closeDataSet(ctx, dsc, counted);
						
			// The header is written only for a non-empty template, with the count taken from the
			// query rather than from calculated report rows.
			if (rd.getRowCount() > 0) {
				Utils.setFields(rd, num, fields);
				writer.setFields(fields);
				writer.writeStart(os, count);
			}
			
			ResultSetMetaData rsmd = rs.getMetaData();			
			// colCount is one more than the column count, so loops run col from 1 to colCount-1 as
			// JDBC indexes while arrays use colCount-1 slots.
			int colCount = rsmd.getColumnCount() + 1;
			
			BuiltinDataSetConfig bdsc = createBuiltinConfig(dsc, rsmd, colCount);
			
			writeResultSet(ctx, rd, rowNum, dsmd, rs, writer, os, num, fields, colCount, bdsc);

			Logger.info("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");

			os.flush();
			os.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// writeReportData leaves data set 0 set to the built-in copy; putting the original
			// configuration back returns the session's template to its SQL data set, also after a
			// failure.
			if ((dsmd != null) && (dsc != null)) {
				dsmd.setDataSetConfig(0, dsc);
				rd.setDataSetMetaData(dsmd);
			}
			closeDataSet(ctx, dsc, rs);
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Closes a result set from createDataSet with its statement, and its connection unless that is
	 * the connection the context holds for the data source. A null result set is ignored and
	 * failures are only printed.
	 */
	private static void closeDataSet(Context ctx, DataSetConfig dsc, ResultSet rs) {
		if (rs == null) {
			return;
		}
		try {
			// The statement is fetched before the result set is closed, as JDBC may reject
			// getStatement on a closed result set.
			Statement st = rs.getStatement();
			rs.close();
			if (st != null) {
				Connection conn = st.getConnection();
				st.close();
				// The data source name resolves as in createDataSet: the data set's own, else the
				// context default when blank.
				String dsName = dsc.getDataSourceName();
				if ((dsName == null) || (dsName.trim().length() == 0))
					dsName = ctx.getDefDataSourceName();
				if ((conn != null) && (conn != ctx.getConnection(dsName)))
					conn.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads rows as strings into a buffer of rowNum rows and hands each full buffer to
	 * writeReportData. With rowNum 10 and 23 rows, the template is calculated three times, for 10,
	 * 10 and 3 rows.
	 */
	private static void writeResultSet(
			Context ctx, IReport rd, Integer rowNum, DataSetMetaData dsmd, ResultSet rs,
			DBFWriter writer, OutputStream os, int num, DBFField[] fields, int colCount, BuiltinDataSetConfig bdsc) 
					throws SQLException, DBFException, IOException{
		String[][] reportData = new String[rowNum.intValue()][colCount - 1];
			
		int rowIdx = 0;
		while (rs.next()) {
			for (int col = 1; col < colCount; col++) {
				reportData[rowIdx][col - 1] = rs.getString(col);
			}
			rowIdx++;
			if (rowIdx >= rowNum.intValue()) {
				writeReportData(ctx, rd, dsmd, writer, os, num, fields, bdsc, reportData);
							
				rowIdx = 0;
				os.flush();
				// A new buffer is allocated for each batch instead of overwriting the one passed
				// to setValues.
				reportData = new String[rowNum.intValue()][colCount - 1];
			}
		}
		// A final partial batch is passed as an array of exactly rowIdx rows, so no empty trailing
		// rows reach the report.
		if (rowIdx > 0) {
			String[][] partialData = new String[rowIdx][colCount];
			for (int r = 0; r < rowIdx; r++) {
				partialData[r] = reportData[r];
			}
			writeReportData(ctx, rd, dsmd, writer, os, num, fields, bdsc, partialData);
		}
	}
	
	/**
	 * Sets one batch as the built-in data set's values, installs it as data set 0 of the template,
	 * calculates the template in a fresh clone of ctx, and adds the data area's -91 rows before
	 * writing them to the stream.
	 */
	private static void writeReportData(Context ctx, IReport rd, DataSetMetaData dsmd, DBFWriter writer, 
			OutputStream os, int num, DBFField[] fields, BuiltinDataSetConfig bdsc, String[][] reportData) throws DBFException{
		bdsc.setValues(reportData);
		dsmd.setDataSetConfig(0, bdsc);
		rd.setDataSetMetaData(dsmd);
		Context newCtx = ContextHelper.clone(ctx, true);
		Engine engine = new Engine(rd, newCtx);
		IReport ir = engine.calc();
		if (ir.getRowCount() > 0) {
			ReportParser rp = new ReportParser(ir);
			Area area = rp.getDataField();
			int beginRow = area.getBeginRow();
			int endRow = area.getEndRow();
			for (int row = beginRow; row <= endRow; row++) {
				writeRecord(writer, ir, num, fields, row);
			}
			writer.writeData(os);
		}
	}
	
	/**
	 * Describes the query's columns as a cached built-in data set: one name per result column,
	 * reused as titles, and type 1 for each column.
	 */
	private static BuiltinDataSetConfig createBuiltinConfig(DataSetConfig dsc, ResultSetMetaData rsmd, int colCount) 
			throws SQLException{
		String[] colNames = new String[colCount - 1];
		byte[] colTypes = new byte[colCount - 1];
		colTypes[0] = 4;
		for (int col = 1; col < colCount; col++) {
			colNames[col - 1] = rsmd.getColumnName(col);
			colTypes[col - 1] = 1;
		}
		BuiltinDataSetConfig bdsc = new BuiltinDataSetConfig();
		bdsc.setColNames(colNames);
		bdsc.setColTitles(colNames);
		bdsc.setCacheData(true);
		bdsc.setColTypes(colTypes);
		// The built-in set takes the original data set's name, so the template finds it under the
		// same name at index 0.
		bdsc.setName(dsc.getName());
		return bdsc;
	}
	

	/**
	 * Opens a connection, resolves the SQL data set's macros and parameters, and executes the
	 * query, returning the open ResultSet for closeDataSet to release. dsc must be an
	 * SQLDataSetConfig. Any failure, including the bare exceptions for missing configuration, is
	 * printed and rethrown as RuntimeException.
	 */
	public static ResultSet createDataSet(Context context, DataSetConfig dsc,
			boolean allRows) {
		PreparedStatement ps = null;
		ResultSet rs = null;
		Connection conn = null;
		String dbCharset = null;
		String clientCharset = null;
		boolean needTranSentence = false;
		boolean needTranContent = true;
		IConnectionFactory connectionFactory = null;
		int dbType = 0;
		try {
			String dsName;
			// The data set's own data source name is used, then the context's default; if both are
			// null or blank the lookup fails.
			if (((dsName = dsc.getDataSourceName()) == null)
					|| (dsName.trim().length() == 0))
				if (((dsName = context.getDefDataSourceName()) == null)
						|| (dsName.trim().length() == 0))
					throw new Exception();
			// A connection the context already holds is preferred; otherwise the data source's
			// connection factory opens one, which closeDataSet later closes.
			if ((conn = context.getConnection(dsName)) == null) {
				if ((connectionFactory = context.getConnectionFactory(dsName)) == null)
					throw new Exception();

				conn = connectionFactory.getConnection();
			}
			if ((conn == null) || (conn.isClosed()))
				throw new Exception();
			DataSourceConfig dsConfig;
			if ((dsConfig = context.getDataSourceConfig(dsName)) != null) {
				dbCharset = dsConfig.getDBCharset();

				needTranSentence = dsConfig.getNeedTranSentence();
				// When the data source asks for content or SQL translation, both the database and
				// client charsets must be configured.
				if (((needTranContent = dsConfig.getNeedTranContent()) || (needTranSentence))
						&& (dbCharset == null)) {
					throw new Exception();
				}
				clientCharset = dsConfig.getClientCharset();
				if (((needTranContent) || (needTranSentence))
						&& (clientCharset == null)) {
					throw new Exception();
				}
				dbType = dsConfig.getDBType();
			} else {
				// Without a data source configuration nothing is translated and dbType stays 0.
				needTranContent = false;
			}
			String sql;
			sql = MacroResolver2.replaceMacros(sql = ((SQLDataSetConfig) dsc)
					.getSQL(), context);
			// The SQL is translated by decoding its client-charset bytes with the database
			// charset.
			if (needTranSentence)
				sql = new String(sql.getBytes(clientCharset), dbCharset);

			int paramCount = ((SQLDataSetConfig) dsc).getParamCount();
			Object[] params = null;
			if (paramCount > 0) {
				params = new Object[paramCount];
				int pos = 0;
				for (int p = 0; p < paramCount; p++) {
					// pos finds the placeholder of parameter p, searching from just past the
					// previous one, so earlier list expansions are already skipped.
					pos = Sentence.indexOf(sql, "?", pos + 1, 2);
					Object expr = new Expression(context,
							((SQLDataSetConfig) dsc).getParamExp(p));
					params[p] = Variant2.getValue(
							((Expression) expr).calculate(context, false),
							false, false);
					// A null value keeps its single placeholder and is bound as null below.
					if (params[p] == null)
						continue;
					if ((params[p] instanceof List)) {
						List listParam = (List) params[p];
						// List elements are translated only when they are Strings and both content
						// and sentence translation are on.
						if (needTranContent) {
							int size = listParam.size();
							for (int idx = 0; idx < size; idx++) {
								Object item = listParam.get(idx);
								if ((item instanceof String) && (needTranSentence)) {
									item = new String(((String) item)
											.getBytes(clientCharset), dbCharset);
									listParam.set(idx, item);
								}
							}
						}

					} else if (((params[p] instanceof String))
							&& (needTranSentence)) {
						params[p] = new String(((String) params[p]).getBytes(clientCharset),
								dbCharset);
					}

					// a list parameter expands its single "?" into one placeholder per element
					if ((params[p] instanceof List)) {
						int idx = ((List) params[p]).size();
						StringBuffer placeholders = new StringBuffer(2 * idx);

						for (int count = 0; count < idx; count++) {
							placeholders.append("?,");
						}

						if ((placeholders.length() > 0)
								&& (placeholders.charAt(placeholders.length() - 1) == ',')) {
							placeholders.deleteCharAt(placeholders.length() - 1);
						}

						// The text changes only for two or more elements: a list of 3 turns ? into
						// ?,?,? while a one-element list keeps the original ?.
						if (placeholders.length() > 1) {
							sql = sql.substring(0, pos)
									+ placeholders.toString()
									+ sql.substring(pos + 1);
						}

						// pos advances by the inserted length so the next search begins past the
						// expanded placeholders.
						pos += placeholders.length();
					}
				}
			}
			ps = conn.prepareStatement(sql);

			// Parameters bind to consecutive JDBC indexes from 1, each list element taking its
			// own. Example: x, a list (a, b), then y bind x to 1, a to 2, b to 3 and y to 4.
			if ((params != null) && (params.length > 0)) {
				int argIndex = 0;
				for (int p = 0; p < params.length; p++) {
					argIndex++;
					if ((params[p] != null)
							&& ((params[p] instanceof List))) {
						String log = "args:" + p + ":";

						Object[] listArgs = ((List) params[p]).toArray();
						for (int idx = 0; idx < listArgs.length; idx++) {
							log = log + String.valueOf(listArgs[idx]);
							log = log + ",";
							SQLTool.setObject(dbType, ps, argIndex,
									listArgs[idx],
									((SQLDataSetConfig) dsc)
											.getParamType(p));
							argIndex++;
						}
						Logger.debug(log);

						// The inner loop leaves argIndex one past the last element; stepping back
						// lets the next parameter's increment land on the following index.
						argIndex--;
					} else {
						Logger.debug("arg" + p + ": " + params[p]);

						SQLTool.setObject(dbType, ps, argIndex,
								params[p], ((SQLDataSetConfig) dsc)
										.getParamType(p));
					}
				}
			}

			// With allRows false the query is limited to one row; a driver rejecting setMaxRows is
			// ignored.
			if (!(allRows)) {
				try {
					ps.setMaxRows(1);
				} catch (Exception ex) {
				}
			}
			rs = ps.executeQuery();

		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}

		return rs;
	}
}
