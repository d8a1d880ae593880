/*
 * Listener that keeps the state of the most recently shown report in static fields, which other
 * code reads through static getters. afterGetShowReport records the parameter pool id.
 * initShowReport stores the report and its resID attribute and sets the getChange flag. These
 * fields are shared by every instance and overwritten by each new report.
 */
package com.ixrotor.show.test;

import com.runqian.report4.view.ParamsPool;
import com.ixrotor.showReport.IShowReport;
import com.ixrotor.showReport.domain.ShowReport;
import com.ixrotor.showReport.listener.ShowReportListener;

import java.util.Hashtable;

public class ShowReportAttr extends ShowReportListener {
	
	private static IShowReport currentShowReport = null;
	
	public static boolean getChange = false;
	
	private static String reportParamsId;
	
	private static String resId;
	
	@Override
	public ShowReport afterGetShowReport(ShowReport showReport){
		reportParamsId = showReport.getViewReport().getReportParamsId();
		return showReport;
	}
	
	/**
	 * 初始化完成报表后，还未显示前调用
	 */
	@Override
	@SuppressWarnings("unchecked")
	public IShowReport initShowReport(IShowReport isr){
		currentShowReport = isr;
		resId = (String)isr.getAttrs().get("resID");
		getChange = true;
		return isr;
	}
	
	/**
	 * Returns the attribute map once per initShowReport call, because reading it clears the flag.
	 * Later calls get the string "null" until the next report is initialised.
	 */
	public static String getAttrParams(){
		if(getChange){
			getChange = false;
			return currentShowReport.getAttrs().toString();
		}
			return "null";
	}
	
	/**
	 * With no parameter id, the empty table prints as {}.
	 */
	public static String getParamsForm(){
		Hashtable<String,String> params = new Hashtable<String,String>();
		if(reportParamsId != null && !"".equals(reportParamsId)){
			params = ParamsPool.get(reportParamsId);
		}
		return params.toString();
	}

	public static String getResID() {
		return resId;
	}

	public static boolean isGetChange() {
		return getChange;
	}

	public static void setGetChange(boolean getChange) {
		ShowReportAttr.getChange = getChange;
	}

	public static String getReportParamsId() {
		return reportParamsId;
	}

	public static void setReportParamsId(String reportParamsId) {
		ShowReportAttr.reportParamsId = reportParamsId;
	}
	
}
