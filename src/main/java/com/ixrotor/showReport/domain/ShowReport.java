/*
 * Gathers everything needed to show one report page. It owns a Report, a QueryForm and a
 * ViewReport, created empty in the constructor, plus page-level settings such as the title,
 * redirect target, CSS and JS lists and parameter maps. Most members are plain accessors; only the
 * CSS and JS accessors add logic, always placing a fixed default file first. Several names repeat
 * in the nested objects (reportType, autoDisplay, paramMap), but they are separate fields that
 * nothing here keeps in sync. Yes/no settings are partly strings, such as encodeAllParam and
 * hasQrPanel, which both start as "no", and partly booleans.
 */
package com.ixrotor.showReport.domain;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 报表显示模型
 */
public class ShowReport {

    private String beanName;

    private String title;

    private ViewReport viewReport;

    private QueryForm queryForm; // 参数面板

    private Report report;

    private String resID;
    private String extendJSP;
    private List<String> encodeParamName;
    /**
     * Kept as a string with the default "no" rather than a boolean, so checks must compare text.
     */
    private String encodeAllParam = "no";

    private String reportName;
    private String reportId;
    private int reportType;

    /**
     * Starts false with an empty redirectURL. The two are set independently, so a true flag does
     * not guarantee a non-empty URL.
     */
    private boolean needRedirect = false;
    private String redirectURL = "";
    private String conf_showReportClass;

    private String showType;
    private String vrType;

    private String srCssFiles;
    private String srJsFiles;

    private String cssFiles;
    private String jsFiles;
    private String btnDisTime;

    private String serverPath;

    /**
     * The getters hand out the stored StringBuffer itself, so appending to a returned buffer
     * changes this object's content in place.
     */
    private StringBuffer orgList;
    private StringBuffer roleList;

    /**
     * Starts as an empty HashMap, so getParamMap is non-null unless setParamMap is given null. Its
     * String values differ from the Object-valued maps in Report and QueryForm.
     */
    private Map<String, String> paramMap = new HashMap<String, String>();

    private String srExtendButtons = "";

    private boolean defaultPackupQryPanel;

    private String hasQrPanel = "no";
    /**
     * Defaults to the text "0". QueryForm has its own autoDisplay field with no default, and it is
     * not linked to this one.
     */
    private String autoDisplay = "0";

    private String frameSrc;
    private String reportParams;

    private String paramProcessor;
    private String configProcessor;

    /**
     * The only boolean here that starts true.
     */
    private boolean useVRCache = true;

    private Map<String, String> attrMap;

    public boolean isUseVRCache() {
        return useVRCache;
    }

    public void setUseVRCache(boolean useVRCache) {
        this.useVRCache = useVRCache;
    }

    public String getConfigProcessor() {
        return configProcessor;
    }

    public void setConfigProcessor(String configProcessor) {
        this.configProcessor = configProcessor;
    }

    /**
     * Creating the three nested objects up front means getReport, getQueryForm and getViewReport
     * return non-null until a setter replaces them with null.
     */
    public ShowReport() {
        this.report = new Report();
        this.queryForm = new QueryForm();
        this.viewReport = new ViewReport();
    }

    public ViewReport getViewReport() {
        return viewReport;
    }

    public void setViewReport(ViewReport viewReport) {
        this.viewReport = viewReport;
    }

    public QueryForm getQueryForm() {
        return queryForm;
    }

    public void setQueryForm(QueryForm queryForm) {
        this.queryForm = queryForm;
    }

    public Report getReport() {
        return report;
    }

    public void setReport(Report report) {
        this.report = report;
    }

    public String getResID() {
        return resID;
    }

    public void setResID(String resID) {
        this.resID = resID;
    }

    public String getExtendJSP() {
        return extendJSP;
    }

    public void setExtendJSP(String extendJSP) {
        this.extendJSP = extendJSP;
    }

    public List<String> getEncodeParamName() {
        return encodeParamName;
    }

    public void setEncodeParamName(List<String> encodeParamName) {
        this.encodeParamName = encodeParamName;
    }

    public String getEncodeAllParam() {
        return encodeAllParam;
    }

    public void setEncodeAllParam(String encodeAllParam) {
        this.encodeAllParam = encodeAllParam;
    }

    public String getReportName() {
        return reportName;
    }

    public void setReportName(String reportName) {
        this.reportName = reportName;
    }

    public String getReportId() {
        return reportId;
    }

    public void setReportId(String reportId) {
        this.reportId = reportId;
    }

    public String getAutoDisplay() {
        return autoDisplay;
    }

    public void setAutoDisplay(String autoDisplay) {
        this.autoDisplay = autoDisplay;
    }

    public int getReportType() {
        return reportType;
    }

    public void setReportType(int reportType) {
        this.reportType = reportType;
    }

    public boolean isNeedRedirect() {
        return needRedirect;
    }

    public void setNeedRedirect(boolean needRedirect) {
        this.needRedirect = needRedirect;
    }

    public String getRedirectURL() {
        return redirectURL;
    }

    public void setRedirectURL(String redirectURL) {
        this.redirectURL = redirectURL;
    }

    public String getShowType() {
        return showType;
    }

    public void setShowType(String showType) {
        this.showType = showType;
    }

    public String getVrType() {
        return vrType;
    }

    public void setVrType(String vrType) {
        this.vrType = vrType;
    }

    public String getBtnDisTime() {
        return btnDisTime;
    }

    public void setBtnDisTime(String btnDisTime) {
        this.btnDisTime = btnDisTime;
    }

    public String getServerPath() {
        return serverPath;
    }

    public void setServerPath(String serverPath) {
        this.serverPath = serverPath;
    }

    public Map<String, String> getParamMap() {
        return paramMap;
    }

    public void setParamMap(Map<String, String> paramMap) {
        this.paramMap = paramMap;
    }

    public String getSrExtendButtons() {
        return srExtendButtons;
    }

    public void setSrExtendButtons(String srExtendButtons) {
        this.srExtendButtons = srExtendButtons;
    }

    public String getHasQrPanel() {
        return hasQrPanel;
    }

    public void setHasQrPanel(String hasQrPanel) {
        this.hasQrPanel = hasQrPanel;
    }

    public String getConf_showReportClass() {
        return conf_showReportClass;
    }

    public void setConf_showReportClass(String conf_showReportClass) {
        this.conf_showReportClass = conf_showReportClass;
    }

    public String getBeanName() {
        return beanName;
    }

    public void setBeanName(String beanName) {
        this.beanName = beanName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public StringBuffer getOrgList() {
        return orgList;
    }

    public void setOrgList(StringBuffer orgList) {
        this.orgList = orgList;
    }

    public StringBuffer getRoleList() {
        return roleList;
    }

    public void setRoleList(StringBuffer roleList) {
        this.roleList = roleList;
    }

    public String getFrameSrc() {
        return frameSrc;
    }

    public void setFrameSrc(String frameSrc) {
        this.frameSrc = frameSrc;
    }

    public String getReportParams() {
        return reportParams;
    }

    public void setReportParams(String reportParams) {
        this.reportParams = reportParams;
    }

    public String getSrCssFiles() {
        return srCssFiles;
    }

    public void setSrCssFiles(String srCssFiles) {
        this.srCssFiles = srCssFiles;
    }

    public String getSrJsFiles() {
        return srJsFiles;
    }

    public void setSrJsFiles(String srJsFiles) {
        this.srJsFiles = srJsFiles;
    }

    /**
     * The getter writes the default path back into the field when it is null or empty. After the
     * first call the field holds "/custom/vrsr/vr_ui.css", and later reads skip the check.
     */
    public String getCssFiles() {
        if (cssFiles == null || "".equals(cssFiles)) {
            cssFiles = "/custom/vrsr/vr_ui.css";
        }
        return cssFiles;
    }

    /**
     * Any non-empty value is prefixed with the default file and a semicolon; for example,
     * "a.css;b.css" is stored as "/custom/vrsr/vr_ui.css;a.css;b.css". Null or empty is stored as
     * given, and the getter then supplies the default. The prefix is added on every call, so
     * passing back a value read from getCssFiles stores the default path twice.
     */
    public void setCssFiles(String cssFiles) {
        if (cssFiles != null && !"".equals(cssFiles)) {
            StringBuilder sb = new StringBuilder();
            sb.append("/custom/vrsr/vr_ui.css");
            sb.append(";");
            sb.append(cssFiles);
            cssFiles = sb.toString();
        }
        this.cssFiles = cssFiles;
    }

    /**
     * Uses the same lazy default as getCssFiles, but with "mis2/custom/vrsr/vr_ui.js", which has
     * no leading slash.
     */
    public String getJsFiles() {
        if (jsFiles == null || "".equals(jsFiles)) {
            jsFiles = "mis2/custom/vrsr/vr_ui.js";
        }
        return jsFiles;
    }

    /**
     * Works like setCssFiles with the JS default, so "x.js" becomes
     * "mis2/custom/vrsr/vr_ui.js;x.js".
     */
    public void setJsFiles(String jsFiles) {
        if (jsFiles != null && !"".equals(jsFiles)) {
            StringBuilder sb = new StringBuilder();
            sb.append("mis2/custom/vrsr/vr_ui.js");
            sb.append(";");
            sb.append(jsFiles);
            jsFiles = sb.toString();
        }
        this.jsFiles = jsFiles;
    }

    public boolean isDefaultPackupQryPanel() {
        return defaultPackupQryPanel;
    }

    public void setDefaultPackupQryPanel(boolean defaultPackupQryPanel) {
        this.defaultPackupQryPanel = defaultPackupQryPanel;
    }

    public String getParamProcessor() {
        return paramProcessor;
    }

    public void setParamProcessor(String paramProcessor) {
        this.paramProcessor = paramProcessor;
    }

    public Map<String, String> getAttrMap() {
        return attrMap;
    }

    /**
     * Stored by reference. Unlike paramMap, attrMap has no initial value, so getAttrMap returns
     * null until it is set.
     */
    public void setAttrMap(Map<String, String> attrMap) {
        this.attrMap = attrMap;
    }
}
