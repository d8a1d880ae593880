/* Stand-in for the reporting engine's stored procedure data set definition. */
package com.runqian.report4.usermodel;

import com.runqian.report4.dataset.ProcDataSetFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * The SQL is the call: "{call p(?,?)}", "call p(?,?)" or "p(?,?)". Each param binds the next "?"
 * in addParam order: its expression (see Expression), data type (Types), mode (0 input, 1 output,
 * 2 input and output) and, for an output param, the name of its column when the data set is made
 * of the output values. beginRow/endRow as in SQLDataSetConfig.
 */
public class ProcDataSetConfig extends DataSetConfig {

	private static final long serialVersionUID = 1L;

	private String sql;
	private final List<String> paramExps = new ArrayList<String>();
	private final List<Byte> paramTypes = new ArrayList<Byte>();
	private final List<Byte> paramModes = new ArrayList<Byte>();
	private final List<String> outputNames = new ArrayList<String>();
	private String beginRow;
	private String endRow;

	public ProcDataSetConfig() {
		setFactoryClass(ProcDataSetFactory.class.getName());
	}

	public String getSQL() {
		return sql;
	}

	public void setSQL(String sql) {
		this.sql = sql;
	}

	public void addParam(String exp, byte dataType, byte mode, String outputName) {
		paramExps.add(exp);
		paramTypes.add(Byte.valueOf(dataType));
		paramModes.add(Byte.valueOf(mode));
		outputNames.add(outputName);
	}

	public int getParamCount() {
		return paramExps.size();
	}

	public String getParamExp(int index) {
		return paramExps.get(index);
	}

	public byte getParamType(int index) {
		return paramTypes.get(index).byteValue();
	}

	public byte getParamMode(int index) {
		return paramModes.get(index).byteValue();
	}

	public String getOutputName(int index) {
		return outputNames.get(index);
	}

	public String getBeginRow() {
		return beginRow;
	}

	public void setBeginRow(String beginRow) {
		this.beginRow = beginRow;
	}

	public String getEndRow() {
		return endRow;
	}

	public void setEndRow(String endRow) {
		this.endRow = endRow;
	}
}
