/*
 * Groups the pieces needed to render one report: a report4 Context, the report definition and a
 * second definition object, an item list, query JSON text, a parameter map, a numeric type and
 * named sub-reports. Only the sub-report map has logic: putSubReport creates it on first use, and
 * getSubReport returns null until then.
 */
package com.ixrotor.showReport.domain;

import com.runqian.report4.usermodel.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * 封装报表模板、参数等信息。
 */
public class Report {


    private Context context;

    private Object reportDefine;

    private Map<String, Object> subReports;

    /**
     * Reached only through getReportDefine_clone and setReportDefine_clone, so bean property
     * lookups by name must use reportDefine_clone rather than the field name.
     */
    private Object reportDefineClone;

    public Object getReportDefine_clone() {
        return reportDefineClone;
    }

    public void setReportDefine_clone(Object reportDefine_clone) {
        this.reportDefineClone = reportDefine_clone;
    }

    private Object itemList;

    /**
     * Starts as an empty string rather than null, though the setter can still store null.
     */
    private String qryJsonStr = "";

    private Map<String, Object> paramMap;

    private int reportType;

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public Object getReportDefine() {
        return reportDefine;
    }

    public void setReportDefine(Object reportDefine) {
        this.reportDefine = reportDefine;
    }

    public Object getItemList() {
        return itemList;
    }

    public void setItemList(Object itemList) {
        this.itemList = itemList;
    }

    public int getReportType() {
        return reportType;
    }

    public void setReportType(int reportType) {
        this.reportType = reportType;
    }

    public String getQryJsonStr() {
        return qryJsonStr;
    }

    public void setQryJsonStr(String qryJsonStr) {
        this.qryJsonStr = qryJsonStr;
    }

    public Map<String, Object> getParamMap() {
        return paramMap;
    }

    public void setParamMap(Map<String, Object> paramMap) {
        this.paramMap = paramMap;
    }

    public Map<String, Object> getSubReports() {
        return subReports;
    }

    public void setSubReports(Map<String, Object> subReports) {
        this.subReports = subReports;
    }

    /**
     * A repeated name replaces the earlier entry, because HashMap.put overwrites it.
     */
    public void putSubReport(String name, Object report) {
        if (this.subReports == null) {
            this.subReports = new HashMap<String, Object>();
        }
        this.subReports.put(name, report);
    }

    /**
     * Returns null both when no map exists yet and when the name is absent, so the two cases look
     * the same.
     */
    public Object getSubReport(String name) {
        if (this.subReports == null) {
            return null;
        }
        return this.subReports.get(name);
    }
}
