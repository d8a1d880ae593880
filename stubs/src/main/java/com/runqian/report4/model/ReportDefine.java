/* Stand-in for the reporting engine's report definition: the cell grid, data sets, params, macros, sub-reports and print setup of a report. */
package com.runqian.report4.model;

import com.runqian.base4.util.ReportError;
import com.runqian.report4.usermodel.Area;
import com.runqian.report4.usermodel.DataSetMetaData;
import com.runqian.report4.usermodel.ExportConfig;
import com.runqian.report4.usermodel.IColCell;
import com.runqian.report4.usermodel.INormalCell;
import com.runqian.report4.usermodel.IReport;
import com.runqian.report4.usermodel.IRowCell;
import com.runqian.report4.usermodel.MacroMetaData;
import com.runqian.report4.usermodel.Macro;
import com.runqian.report4.usermodel.Param;
import com.runqian.report4.usermodel.ParamMetaData;
import com.runqian.report4.usermodel.PrintSetup;
import com.runqian.report4.usermodel.SubReportMetaData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Read from a file by ReportUtils.read (format in util.ReportXml). Row heights and column widths
 * are in the unit of the report (0 pixels, the default; other values millimetres).
 */
public class ReportDefine implements IReport, Serializable {

	private static final long serialVersionUID = 1L;

	/** Size of a new row or column, in pixels. */
	static final float DEFAULT_ROW_HEIGHT = 25f;
	static final float DEFAULT_COL_WIDTH = 80f;

	/** rows.get(r - 1)[c] is the cell (r, c); index 0 of each array is unused. */
	private final List<INormalCell[]> rows = new ArrayList<INormalCell[]>();
	private final List<RowCell> rowCells = new ArrayList<RowCell>();
	private final List<ColCell> colCells = new ArrayList<ColCell>();
	private short colCount;

	private byte input;
	private byte reportType;
	private byte unit;
	private String reportStyleName;
	private String futureCellNumExp;
	private PrintSetup printSetup = new PrintSetup();
	private ExportConfig exportConfig = new ExportConfig();
	private DataSetMetaData dataSetMetaData;
	private ParamMetaData paramMetaData;
	private MacroMetaData macroMetaData;
	private SubReportMetaData subReportMetaData;
	private Map customProperties;

	/**
	 * An empty report of no rows and no columns; used by the reader and the engine.
	 */
	public ReportDefine() {
	}

	/**
	 * A report of rowCount rows and colCount columns of empty cells.
	 */
	public ReportDefine(int rowCount, int colCount) {
		for (int c = 1; c <= colCount; c++) {
			addCol();
		}
		for (int r = 1; r <= rowCount; r++) {
			addRow();
		}
	}

	/**
	 * A new empty report of the same class, for copies and pages.
	 */
	protected ReportDefine newReport() {
		return new ReportDefine();
	}

	/**
	 * A new empty cell of the kind this report holds.
	 */
	protected INormalCell newCell(int row, short col) {
		return new NormalCell();
	}

	public int getRowCount() {
		return rows.size();
	}

	public short getColCount() {
		return colCount;
	}

	/**
	 * The cell, or null outside the grid.
	 */
	public INormalCell getCell(int row, short col) {
		if (row < 1 || row > rows.size() || col < 1 || col > colCount) {
			return null;
		}
		return rows.get(row - 1)[col];
	}

	public void setCell(int row, short col, INormalCell cell) {
		if (row < 1 || row > rows.size() || col < 1 || col > colCount) {
			throw new ReportError("cell (" + row + "," + col + ") is outside the report");
		}
		rows.get(row - 1)[col] = cell;
	}

	public IRowCell getRowCell(int row) {
		return row < 1 || row > rowCells.size() ? null : rowCells.get(row - 1);
	}

	public IColCell getColCell(short col) {
		return col < 1 || col > colCells.size() ? null : colCells.get(col - 1);
	}

	public void addRow() {
		int row = rows.size() + 1;
		INormalCell[] cells = new INormalCell[colCount + 1];
		for (short c = 1; c <= colCount; c++) {
			cells[c] = newCell(row, c);
		}
		rows.add(cells);
		rowCells.add(new RowCell(DEFAULT_ROW_HEIGHT));
	}

	/**
	 * Appends a column of empty cells; used by the reader and the engine.
	 */
	public void addCol() {
		colCount++;
		colCells.add(new ColCell(DEFAULT_COL_WIDTH));
		for (int r = 0; r < rows.size(); r++) {
			INormalCell[] old = rows.get(r);
			INormalCell[] cells = new INormalCell[colCount + 1];
			System.arraycopy(old, 0, cells, 0, old.length);
			cells[colCount] = newCell(r + 1, colCount);
			rows.set(r, cells);
		}
	}

	/**
	 * Appends a row made elsewhere: its header cell and its cells (index 0 unused, one per column);
	 * used by the engine.
	 */
	public void addRow(RowCell rowCell, INormalCell[] cells) {
		rows.add(cells);
		rowCells.add(rowCell);
	}

	public Object deepClone() {
		return copy(1, getRowCount(), (short) 1, colCount);
	}

	/**
	 * A copy of the rows beginRow..endRow and columns beginCol..endCol, renumbered from 1, with the
	 * report's other settings copied too; merged areas are cut to the part. Used for clones and by
	 * the page builder.
	 */
	public ReportDefine copy(int beginRow, int endRow, short beginCol, short endCol) {
		ReportDefine r = newReport();
		r.copySettingsFrom(this);
		for (short c = beginCol; c <= endCol; c++) {
			r.colCount++;
			r.colCells.add(colCells.get(c - 1).copy());
		}
		for (int row = beginRow; row <= endRow; row++) {
			INormalCell[] cells = new INormalCell[r.colCount + 1];
			for (short c = beginCol; c <= endCol; c++) {
				short nc = (short) (c - beginCol + 1);
				INormalCell cell = r.newCell(row - beginRow + 1, nc);
				INormalCell src = getCell(row, c);
				if (cell instanceof NormalCell && src instanceof NormalCell) {
					((NormalCell) cell).copyFrom((NormalCell) src);
					Area a = src.getMergedArea();
					if (a != null) {
						int br = Math.max(a.getBeginRow(), beginRow) - beginRow + 1;
						int er = Math.min(a.getEndRow(), endRow) - beginRow + 1;
						short bc = (short) (Math.max(a.getBeginCol(), beginCol) - beginCol + 1);
						short ec = (short) (Math.min(a.getEndCol(), endCol) - beginCol + 1);
						cell.setMergedArea(new Area(br, bc, er, ec));
					}
				} else {
					cell = src;
				}
				cells[nc] = cell;
			}
			r.rows.add(cells);
			r.rowCells.add(rowCells.get(row - 1).copy());
		}
		return r;
	}

	/**
	 * Copies everything but the grid from src; used by the engine.
	 */
	public void copySettingsFrom(ReportDefine src) {
		input = src.input;
		reportType = src.reportType;
		unit = src.unit;
		reportStyleName = src.reportStyleName;
		futureCellNumExp = src.futureCellNumExp;
		printSetup = (PrintSetup) copyObject(src.printSetup);
		exportConfig = (ExportConfig) copyObject(src.exportConfig);
		dataSetMetaData = (DataSetMetaData) copyObject(src.dataSetMetaData);
		paramMetaData = (ParamMetaData) copyObject(src.paramMetaData);
		macroMetaData = (MacroMetaData) copyObject(src.macroMetaData);
		subReportMetaData = (SubReportMetaData) copyObject(src.subReportMetaData);
		customProperties = src.customProperties == null ? null : new HashMap(src.customProperties);
	}

	/**
	 * A copy made by serialization; an object that cannot be serialized is shared.
	 */
	static Object copyObject(Object o) {
		if (!(o instanceof Serializable)) {
			return o;
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(o);
			out.close();
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
			return in.readObject();
		} catch (IOException e) {
			return o;
		} catch (ClassNotFoundException e) {
			return o;
		}
	}

	public byte getInput() {
		return input;
	}

	/**
	 * Used by the report reader.
	 */
	public void setInput(byte input) {
		this.input = input;
	}

	public byte getReportType() {
		return reportType;
	}

	/**
	 * Used by the report reader.
	 */
	public void setReportType(byte reportType) {
		this.reportType = reportType;
	}

	/**
	 * Read by the page builder and the report writer.
	 */
	public byte getUnit() {
		return unit;
	}

	public void setUnit(byte unit) {
		this.unit = unit;
	}

	/**
	 * Read by the report writer.
	 */
	public String getReportStyleName() {
		return reportStyleName;
	}

	public void setReportStyleName(String name) {
		this.reportStyleName = name;
	}

	public String getFutureCellNumExp() {
		return futureCellNumExp;
	}

	/**
	 * Used by the report reader.
	 */
	public void setFutureCellNumExp(String exp) {
		this.futureCellNumExp = exp;
	}

	public PrintSetup getPrintSetup() {
		return printSetup;
	}

	public void setPrintSetup(PrintSetup printSetup) {
		this.printSetup = printSetup;
	}

	public ExportConfig getExportConfig() {
		return exportConfig;
	}

	public void setExportConfig(ExportConfig exportConfig) {
		this.exportConfig = exportConfig;
	}

	public DataSetMetaData getDataSetMetaData() {
		return dataSetMetaData;
	}

	public void setDataSetMetaData(DataSetMetaData dataSetMetaData) {
		this.dataSetMetaData = dataSetMetaData;
	}

	public ParamMetaData getParamMetaData() {
		return paramMetaData;
	}

	/**
	 * Used by the report reader.
	 */
	public void setParamMetaData(ParamMetaData paramMetaData) {
		this.paramMetaData = paramMetaData;
	}

	public ParamMetaData getStaticParamMetaData() {
		if (paramMetaData == null) {
			return null;
		}
		ParamMetaData pmd = new ParamMetaData();
		for (int i = 0; i < paramMetaData.getParamCount(); i++) {
			Param p = paramMetaData.getParam(i);
			if (p.getParamType() == 0) {
				pmd.addParam(p.getParamName(), p.getDescription(), p.getParamType(), p.getDataType(), (short) 0,
						(short) 0, false, null, p.getValue());
			}
		}
		return pmd;
	}

	public MacroMetaData getMacroMetaData() {
		return macroMetaData;
	}

	/**
	 * Used by the report reader.
	 */
	public void setMacroMetaData(MacroMetaData macroMetaData) {
		this.macroMetaData = macroMetaData;
	}

	public MacroMetaData getStaticMacroMetaData() {
		if (macroMetaData == null) {
			return null;
		}
		MacroMetaData mmd = new MacroMetaData();
		for (int i = 0; i < macroMetaData.getMacroCount(); i++) {
			Macro m = macroMetaData.getMacro(i);
			if (m.getType() == 0) {
				mmd.addMacro(m.getMacroName(), m.getDescription(), m.getType(), m.getMacroValue());
			}
		}
		return mmd;
	}

	public SubReportMetaData getSubReportMetaData() {
		return subReportMetaData;
	}

	/**
	 * Used by the report reader.
	 */
	public void setSubReportMetaData(SubReportMetaData subReportMetaData) {
		this.subReportMetaData = subReportMetaData;
	}

	public Map getCustomProperties() {
		return customProperties;
	}

	public void setCustomProperties(Map properties) {
		this.customProperties = properties;
	}
}
