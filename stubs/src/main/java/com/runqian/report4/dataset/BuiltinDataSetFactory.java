/* Stand-in for the reporting engine's factory of built-in data sets: the data set of the columns and values a BuiltinDataSetConfig holds. */
package com.runqian.report4.dataset;

import com.runqian.base4.util.ReportError;
import com.runqian.report4.usermodel.BuiltinDataSetConfig;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.DataSetConfig;
import com.runqian.report4.usermodel.Types;

/**
 * Each value's text is turned into its column's data type; text that does not convert is kept as
 * text.
 */
public class BuiltinDataSetFactory implements IDataSetFactory {

	public DataSet createDataSet(Context ctx, DataSetConfig dsc, boolean retrieve) {
		if (!(dsc instanceof BuiltinDataSetConfig)) {
			throw new ReportError("not a built-in data set: " + dsc.getName());
		}
		BuiltinDataSetConfig bdsc = (BuiltinDataSetConfig) dsc;
		String[] names = bdsc.getColNames();
		String[] titles = bdsc.getColTitles();
		byte[] types = bdsc.getColTypes();
		String[][] values = bdsc.getValues();
		DataSet ds = new DataSet(dsc.getName());
		int n = names == null ? 0 : names.length;
		for (int c = 0; c < n; c++) {
			ColInfoBase ci = new ColInfoBase();
			ci.setColName(names[c]);
			ci.setColTitle(titles != null && c < titles.length && titles[c] != null ? titles[c] : names[c]);
			ci.setDataType(types != null && c < types.length ? types[c] : 0);
			ds.addColInfo(ci);
		}
		for (int r = 0; values != null && r < values.length && (retrieve || r < 1); r++) {
			Row row = ds.addRow();
			for (int c = 0; c < n && values[r] != null && c < values[r].length; c++) {
				row.setData(c + 1, convert(ds.getColInfo(c).getDataType(), values[r][c]));
			}
		}
		return ds;
	}

	private static Object convert(byte type, String text) {
		try {
			return Types.getProperData(type, text);
		} catch (IllegalArgumentException e) {
			return text;
		}
	}
}
