/* Stand-in for the reporting engine's calculated report: the cells the engine made from a definition. */
package com.runqian.report4.model.engine;

import com.runqian.report4.model.ReportDefine;
import com.runqian.report4.usermodel.INormalCell;

/**
 * Its cells are ExtNormalCell. During a calculation, get() answers the report being calculated by
 * the current thread. No licensed feature is available: getExcelImportEnabled answers false and
 * the licence owner names are null.
 */
public class ExtCellSet extends ReportDefine {

	private static final long serialVersionUID = 1L;

	private static final ThreadLocal<ExtCellSet> CURRENT = new ThreadLocal<ExtCellSet>();

	private static String licenseFileName;

	private transient ExtCell current;

	public ExtCellSet() {
	}

	/**
	 * The report the current thread is calculating, or an empty one.
	 */
	public static ExtCellSet get() {
		ExtCellSet cs = CURRENT.get();
		return cs == null ? new ExtCellSet() : cs;
	}

	/**
	 * Used by the engine: sets (or, with null, clears) the report the current thread calculates.
	 */
	public static void setCalculating(ExtCellSet cs) {
		if (cs == null) {
			CURRENT.remove();
		} else {
			CURRENT.set(cs);
		}
	}

	/**
	 * Names the licence file; the stand-in reads no licence, so no licensed feature follows from it.
	 */
	public static void setLicenseFileName(String fileName) {
		licenseFileName = fileName;
	}

	public boolean getExcelImportEnabled() {
		return false;
	}

	public String getProjectName() {
		return null;
	}

	public String getCustomerName() {
		return null;
	}

	protected ReportDefine newReport() {
		return new ExtCellSet();
	}

	protected INormalCell newCell(int row, short col) {
		ExtNormalCell cell = new ExtNormalCell();
		cell.setRow(row);
		cell.setCol(col);
		return cell;
	}

	/**
	 * The cell expressions are calculated for, or null.
	 */
	public ExtCell getCurrent() {
		return current;
	}

	public void setCurrent(ExtCell cell) {
		this.current = cell;
	}
}
