package com.ixrotor.view.listener;

import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.IReport;

import java.util.Map;

/**
 * Life-cycle hooks of a viewed report. A subclass is named by the viewReportListener setting and
 * made with its no-arg constructor; it overrides the hooks it needs. Each hook answers the report
 * to go on with; by default the one it was given.
 * <p>
 * The callers call both spellings, one after the other: BeforeClac then BeforeCalc, and AfterClac
 * then AfterCalc. A subclass overrides one spelling of each.
 */
public abstract class ViewReportListener {

	/**
	 * Before calculation, on the report definition (old spelling).
	 */
	public IReport BeforeClac(IReport ir, Context ctx, Map<String, Object> params) {
		return ir;
	}

	/**
	 * Before calculation, on the report definition.
	 */
	public IReport BeforeCalc(IReport ir, Context ctx, Map<String, Object> params) {
		return ir;
	}

	/**
	 * After calculation, on the computed report (old spelling).
	 */
	public IReport AfterClac(IReport ir, Context ctx, Map<String, Object> params) {
		return ir;
	}

	/**
	 * After calculation, on the computed report.
	 */
	public IReport AfterCalc(IReport ir, Context ctx, Map<String, Object> params) {
		return ir;
	}

	/**
	 * After paging, on the pages of the computed report.
	 */
	public IReport[] AfterPaging(IReport[] irs, Context ctx, Map<String, Object> params) {
		return irs;
	}

	/**
	 * Before a print or an export, on the computed report.
	 */
	public IReport BeforeExport(IReport ir, Context ctx, Map<String, Object> params) {
		return ir;
	}
}
