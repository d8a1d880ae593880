/* Stand-in for the reporting engine's report group (.rpg): reports shown together, sharing group params and macros. */
package com.runqian.report4.usermodel;

import com.runqian.report4.util.ReportXml;

import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The format is described in ReportXml.
 */
public class ReportGroup implements Serializable {

	private static final long serialVersionUID = 1L;

	private final List<ReportGroupItem> items = new ArrayList<ReportGroupItem>();
	private final SubReportMetaData reportMetaData = new SubReportMetaData();
	private ParamMetaData paramMetaData;
	private MacroMetaData macroMetaData;
	private ArrayList validityList;
	private ArrayList autoCalcList;

	/**
	 * Used by the report group reader.
	 */
	public ReportGroup() {
	}

	/**
	 * Reads a report group; the stream is left open.
	 */
	public static ReportGroup read(InputStream in) throws Exception {
		return ReportXml.readGroup(in);
	}

	/**
	 * Used by the report group reader.
	 */
	public void addItem(ReportGroupItem item) {
		items.add(item);
	}

	public int getItemCount() {
		return items.size();
	}

	public ReportGroupItem getItem(int index) {
		return items.get(index);
	}

	/**
	 * The sub-report configs of the items, named after them.
	 */
	public SubReportMetaData getReportMetaData() {
		return reportMetaData;
	}

	/**
	 * The group params, or null.
	 */
	public ParamMetaData getParamMetaData() {
		return paramMetaData;
	}

	/**
	 * Used by the report group reader.
	 */
	public void setParamMetaData(ParamMetaData paramMetaData) {
		this.paramMetaData = paramMetaData;
	}

	/**
	 * The group macros, or null.
	 */
	public MacroMetaData getMacroMetaData() {
		return macroMetaData;
	}

	/**
	 * Used by the report group reader.
	 */
	public void setMacroMetaData(MacroMetaData macroMetaData) {
		this.macroMetaData = macroMetaData;
	}

	/**
	 * Validity rules (input.Validity) over the items, whose expressions refer to an item's cells as
	 * ${htmlId.cell}; or null.
	 */
	public ArrayList getValidityList() {
		return validityList;
	}

	/**
	 * Used by the report group reader.
	 */
	public void setValidityList(ArrayList validityList) {
		this.validityList = validityList;
	}

	/**
	 * Auto-calculation rules (input.AutoCalc) over the items; or null.
	 */
	public ArrayList getAutoCalcList() {
		return autoCalcList;
	}

	/**
	 * Used by the report group reader.
	 */
	public void setAutoCalcList(ArrayList autoCalcList) {
		this.autoCalcList = autoCalcList;
	}
}
