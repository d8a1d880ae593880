/* Stand-in for the reporting engine's report: a report definition or a calculated report, as a grid of cells. */
package com.runqian.report4.usermodel;

import java.util.Map;

/**
 * Rows and columns count from 1; every cell of the grid exists.
 */
public interface IReport {

	int getRowCount();

	short getColCount();

	INormalCell getCell(int row, short col);

	void setCell(int row, short col, INormalCell cell);

	IRowCell getRowCell(int row);

	IColCell getColCell(short col);

	/**
	 * Appends an empty row.
	 */
	void addRow();

	/**
	 * A copy sharing nothing with this report.
	 */
	Object deepClone();

	/**
	 * 0 a plain report, other values an input report.
	 */
	byte getInput();

	/**
	 * 0 a plain report, 1 a line (row) report.
	 */
	byte getReportType();

	/**
	 * Unit of the row heights and column widths: 0 pixels (72 per inch), other values millimetres.
	 */
	void setUnit(byte unit);

	void setReportStyleName(String name);

	/**
	 * Expression giving the number of cells the calculated report will have, or null.
	 */
	String getFutureCellNumExp();

	PrintSetup getPrintSetup();

	void setPrintSetup(PrintSetup printSetup);

	ExportConfig getExportConfig();

	void setExportConfig(ExportConfig exportConfig);

	DataSetMetaData getDataSetMetaData();

	void setDataSetMetaData(DataSetMetaData dataSetMetaData);

	/**
	 * All params, or null when the report has none.
	 */
	ParamMetaData getParamMetaData();

	/**
	 * The params given from outside (param type 0), or null when the report has none.
	 */
	ParamMetaData getStaticParamMetaData();

	/**
	 * All macros, or null when the report has none.
	 */
	MacroMetaData getMacroMetaData();

	/**
	 * The macros given from outside (macro type 0), or null when the report has none.
	 */
	MacroMetaData getStaticMacroMetaData();

	/**
	 * The sub-reports, or null when the report has none.
	 */
	SubReportMetaData getSubReportMetaData();

	/**
	 * Custom properties (name -> value), or null.
	 */
	Map getCustomProperties();

	void setCustomProperties(Map properties);
}
