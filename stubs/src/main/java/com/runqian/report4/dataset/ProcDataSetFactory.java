/* Stand-in for the reporting engine's stored procedure data set factory: calls the procedure through a CallableStatement. */
package com.runqian.report4.dataset;

import com.runqian.base4.util.ReportError;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.DataSetConfig;
import com.runqian.report4.usermodel.ProcDataSetConfig;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * The call (see ProcDataSetConfig) runs on the data set's data source (see Jdbc) with its input
 * params' values calculated with the context. The data set is the first result set the call
 * returns, else the first output param that is a result set (a cursor), else one row of the
 * output params' values (columns named by their output names, or their expressions), within the
 * config's row window.
 */
public class ProcDataSetFactory implements IDataSetFactory {

	public DataSet createDataSet(Context ctx, DataSetConfig dsc, boolean retrieve) {
		if (!(dsc instanceof ProcDataSetConfig)) {
			throw new ReportError("not a stored procedure data set: " + dsc.getName());
		}
		ProcDataSetConfig pdsc = (ProcDataSetConfig) dsc;
		Jdbc jdbc = new Jdbc(ctx, dsc);
		String call = jdbc.sql(pdsc.getSQL()).trim();
		if (!call.startsWith("{")) {
			call = "{" + (call.toLowerCase().startsWith("call ") ? call : "call " + call) + "}";
		}
		int begin = Jdbc.rowNo(pdsc.getBeginRow(), 0);
		int end = Jdbc.rowNo(pdsc.getEndRow(), -1);
		if (end < 1) {
			end = -1;
		}
		if (!retrieve) {
			end = begin;
		}
		CallableStatement cs = null;
		try {
			cs = jdbc.connect().prepareCall(call);
			int n = pdsc.getParamCount();
			for (int p = 0; p < n; p++) {
				byte mode = pdsc.getParamMode(p);
				if (mode != 1) {
					jdbc.bind(cs, p + 1, jdbc.param(pdsc.getParamExp(p)), pdsc.getParamType(p));
				}
				if (mode == 1 || mode == 2) {
					cs.registerOutParameter(p + 1, sqlType(pdsc.getParamType(p)));
				}
			}
			// the first result set among the call's results
			boolean isResultSet = cs.execute();
			while (!isResultSet && cs.getUpdateCount() != -1) {
				isResultSet = cs.getMoreResults();
			}
			if (isResultSet) {
				return jdbc.read(cs.getResultSet(), dsc.getName(), begin, end);
			}
			DataSet outs = new DataSet(dsc.getName());
			Object[] values = new Object[n];
			for (int p = 0; p < n; p++) {
				byte mode = pdsc.getParamMode(p);
				if (mode == 1 || mode == 2) {
					Object v = cs.getObject(p + 1);
					if (v instanceof ResultSet) {
						return jdbc.read((ResultSet) v, dsc.getName(), begin, end);
					}
					String name = pdsc.getOutputName(p);
					ColInfoBase ci = new ColInfoBase();
					ci.setColName(name == null || name.length() == 0 ? pdsc.getParamExp(p) : name);
					ci.setColTitle(ci.getColName());
					ci.setDataType(pdsc.getParamType(p));
					outs.addColInfo(ci);
					values[outs.getColCount() - 1] = jdbc.value(v);
				}
			}
			if (outs.getColCount() > 0 && begin == 0) {
				Row row = outs.addRow();
				for (int c = 1; c <= outs.getColCount(); c++) {
					row.setData(c, values[c - 1]);
				}
			}
			return outs;
		} catch (SQLException e) {
			throw Jdbc.error("data set " + dsc.getName(), e);
		} finally {
			if (cs != null) {
				try {
					cs.close();
				} catch (SQLException ignore) {
				}
			}
			jdbc.close();
		}
	}

	/** The JDBC type an output param of that data type is registered with. */
	private static int sqlType(byte dataType) {
		switch (dataType) {
		case 1:
			return Types.INTEGER;
		case 2:
			return Types.BIGINT;
		case 3:
			return Types.SMALLINT;
		case 4:
			return Types.NUMERIC;
		case 5:
			return Types.REAL;
		case 6:
			return Types.DOUBLE;
		case 7:
			return Types.DECIMAL;
		case 8:
			return Types.DATE;
		case 9:
			return Types.TIME;
		case 10:
			return Types.TIMESTAMP;
		case 11:
			return Types.VARCHAR;
		case 12:
			return Types.BOOLEAN;
		default:
			return Types.OTHER;
		}
	}
}
