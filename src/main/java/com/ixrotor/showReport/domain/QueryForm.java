/*
 * Holds the settings of a query and parameter panel as a plain mutable bean. Each private field is
 * read and written only through its matching getter and setter, with no validation, defaults or
 * links between fields. Boolean flags start false, and the strings and the map start null until a
 * caller sets them, so readers must handle null. Fields stay independent of one another; for
 * example, setting commonQueryJson does not change hasCommJson.
 */
package com.ixrotor.showReport.domain;

import java.util.Map;

/**
 * 封装参数面板
 */
public class QueryForm {

    /**
     * The common-query strings are stored exactly as given; nothing here checks that a path or
     * JSON text is well formed or non-empty.
     */
    private String commonQueryPath;
    private String commonQueryJson;
    private String commQry;

    /**
     * Each has/show flag is a separate primitive, so it is never null and reads false until its
     * setter is called. None of them is derived from the strings next to it.
     */
    private boolean hasCommQry;
    private boolean hasCommJson;
    private boolean showQuickQuery;
    private String commonQueryParams;
    private String commonQueryLocation;

    private String formFilePath;
    private boolean hasParamForm;
    private boolean showParam;
    private String argReport;
    private boolean showBtn;
    /**
     * The setter keeps the caller's map reference rather than a copy, and getParamMap returns that
     * same instance, so later changes made through either side are seen by both.
     */
    private Map<String, Object> paramMap;


    /**
     * autoDisplay and paramFromVersion are kept as raw strings and not parsed, so any value,
     * including null, passes through unchanged.
     */
    private String autoDisplay;
    private String paramFromVersion;

    public String getCommonQueryPath() {
        return commonQueryPath;
    }

    public void setCommonQueryPath(String commonQueryPath) {
        this.commonQueryPath = commonQueryPath;
    }

    public String getCommonQueryJson() {
        return commonQueryJson;
    }

    public void setCommonQueryJson(String commonQueryJson) {
        this.commonQueryJson = commonQueryJson;
    }

    public String getCommQry() {
        return commQry;
    }

    public void setCommQry(String commQry) {
        this.commQry = commQry;
    }

    public boolean isHasCommQry() {
        return hasCommQry;
    }

    public void setHasCommQry(boolean hasCommQry) {
        this.hasCommQry = hasCommQry;
    }

    public boolean isHasCommJson() {
        return hasCommJson;
    }

    public void setHasCommJson(boolean hasCommJson) {
        this.hasCommJson = hasCommJson;
    }

    public boolean isShowQuickQuery() {
        return showQuickQuery;
    }

    public void setShowQuickQuery(boolean showQuickQuery) {
        this.showQuickQuery = showQuickQuery;
    }

    public String getCommonQueryParams() {
        return commonQueryParams;
    }

    public void setCommonQueryParams(String commonQueryParams) {
        this.commonQueryParams = commonQueryParams;
    }

    public String getCommonQueryLocation() {
        return commonQueryLocation;
    }

    public void setCommonQueryLocation(String commonQueryLocation) {
        this.commonQueryLocation = commonQueryLocation;
    }

    public String getFormFilePath() {
        return formFilePath;
    }

    public void setFormFilePath(String formFilePath) {
        this.formFilePath = formFilePath;
    }

    public boolean isHasParamForm() {
        return hasParamForm;
    }

    public void setHasParamForm(boolean hasParamForm) {
        this.hasParamForm = hasParamForm;
    }

    public boolean isShowParam() {
        return showParam;
    }

    public void setShowParam(boolean showParam) {
        this.showParam = showParam;
    }

    public String getArgReport() {
        return argReport;
    }

    public void setArgReport(String argReport) {
        this.argReport = argReport;
    }

    public boolean isShowBtn() {
        return showBtn;
    }

    public void setShowBtn(boolean showBtn) {
        this.showBtn = showBtn;
    }

    public Map<String, Object> getParamMap() {
        return paramMap;
    }

    public void setParamMap(Map<String, Object> paramMap) {
        this.paramMap = paramMap;
    }

    public String getAutoDisplay() {
        return autoDisplay;
    }

    public void setAutoDisplay(String autoDisplay) {
        this.autoDisplay = autoDisplay;
    }

    public String getParamFromVersion() {
        return paramFromVersion;
    }

    public void setParamFromVersion(String paramFromVersion) {
        this.paramFromVersion = paramFromVersion;
    }
}
