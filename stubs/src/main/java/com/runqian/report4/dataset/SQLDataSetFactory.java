/* Stand-in for the reporting engine's SQL data set factory: runs a SQL data set's query over JDBC. */
package com.runqian.report4.dataset;

import com.runqian.base4.util.ReportError;
import com.runqian.base4.util.Sentence;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.DataSetConfig;
import com.runqian.report4.usermodel.SQLDataSetConfig;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The config's SQL, with the context's macros put in, runs on the data set's data source (see
 * SQLDataSetConfig and, for the data source, Jdbc). The params' values are calculated with the
 * context and bound to the "?" of the SQL in order; a list value binds one "?" per element. The
 * data set takes the config's name, the columns' labels and data types, and the records of the
 * config's row window.
 */
public class SQLDataSetFactory implements IDataSetFactory {

	public DataSet createDataSet(Context ctx, DataSetConfig dsc, boolean retrieve) {
		if (!(dsc instanceof SQLDataSetConfig)) {
			throw new ReportError("not a SQL data set: " + dsc.getName());
		}
		SQLDataSetConfig sdsc = (SQLDataSetConfig) dsc;
		Jdbc jdbc = new Jdbc(ctx, dsc);
		String sql = jdbc.sql(sdsc.getSQL());
		// the param values, a list one spread over as many "?"
		List<Object> values = new ArrayList<Object>();
		List<Byte> types = new ArrayList<Byte>();
		int pos = -1;
		for (int p = 0; p < sdsc.getParamCount(); p++) {
			pos = Sentence.indexOf(sql, "?", pos + 1, 2);
			if (pos < 0) {
				break;
			}
			Object v = jdbc.param(sdsc.getParamExp(p));
			if (v instanceof List && ((List) v).size() > 0) {
				List list = (List) v;
				StringBuilder marks = new StringBuilder("?");
				for (int i = 1; i < list.size(); i++) {
					marks.append(",?");
				}
				sql = sql.substring(0, pos) + marks + sql.substring(pos + 1);
				pos += marks.length() - 1;
				for (Object item : list) {
					values.add(item);
					types.add(Byte.valueOf(sdsc.getParamType(p)));
				}
			} else {
				values.add(v instanceof List ? null : v);
				types.add(Byte.valueOf(sdsc.getParamType(p)));
			}
		}
		int begin = Jdbc.rowNo(sdsc.getBeginRow(), 0);
		int end = Jdbc.rowNo(sdsc.getEndRow(), -1);
		if (end < 1) {
			end = -1;
		}
		PreparedStatement ps = null;
		try {
			ps = jdbc.connect().prepareStatement(sql);
			for (int i = 0; i < values.size(); i++) {
				jdbc.bind(ps, i + 1, values.get(i), types.get(i).byteValue());
			}
			if (!retrieve) {
				ps.setMaxRows(1);
			}
			ResultSet rs = ps.executeQuery();
			return jdbc.read(rs, dsc.getName(), begin, end);
		} catch (SQLException e) {
			throw Jdbc.error("data set " + dsc.getName(), e);
		} finally {
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException ignore) {
				}
			}
			jdbc.close();
		}
	}
}
