/*
 * Holds the settings for showing one report: identifiers, paths, export and print switches, page
 * and area sizes, query parameters and a report engine Context. Each field is read and written
 * through a plain getter and setter that store or return the value as given, with no checks and no
 * links between fields. The one exception is the parameter map, which setParam creates on first
 * use and getParam reads even when it is absent. Most switches are strings that start as "yes" or
 * "no", not booleans. No call order is needed, except that setParamMap replaces whatever setParam
 * has built up.
 */
package com.ixrotor.view.report;

import com.runqian.report4.usermodel.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Some fields are declared partway down among the accessors (promptAfterSave, needLinkStyle), but
 * they are ordinary instance fields that start with their defaults like the rest.
 */
public class ViewReport {
	// 报表参数ID
	private String reportParamsId;

	// 外部页面需要指定css路径
	private String cssFile;

	/**
	 * Starts as null, unlike the string switches below, so a reader of getCssFiles or getJsFiles
	 * must handle null until a setter runs.
	 */
	private String cssFiles = null;// html端，css文件集合
	private String jsFiles = null;

	/**
	 * Has no default, so getErrorPage returns null until setErrorPage is called.
	 */
	private String errorPage;

	// 报表ID
	private String reportId;

	// 是否解码
	private boolean unDecode;

	private String serverPath;
	private String reportGroupName; // 报表组名
	private String usemodel;
	/**
	 * The only boolean switch that starts as true, so parameters are shown unless
	 * setShowParam(false) is called.
	 */
	private boolean showParam = true;
	private String commonQueryPath;

	/**
	 * Protected, so subclasses and classes in this package can read or change it directly without
	 * going through setKey.
	 */
	protected String key = null;
	private String reportName;
	private String appletJarName;
	private String beanName;
	/**
	 * A primitive int that starts at 0 and is stored as given, so any int is accepted.
	 */
	private int reportType;
	private String showType;
	private String scale;
	private String vrType;
	private String saveAsName;
	private String serverSaveDir;
	/**
	 * Both buffers are stored and returned by reference, so appending to the object that
	 * getOrgList or getRoleList returns changes the state held here.
	 */
	private StringBuffer orgList, roleList;
	/**
	 * Like orgList, this buffer is shared, not copied; it stays null until setParams is called.
	 */
	private StringBuffer params;
	/**
	 * Typed as Object, so whoever calls getReportDefine must know the real type and cast it.
	 */
	private Object reportDefine;
	private String argReport;
	/**
	 * The report engine's Context from the com.runqian.report4 usermodel package, held by
	 * reference as given.
	 */
	private Context context;
	/**
	 * Null until set. The list is kept by reference, so changes the caller makes to it later show
	 * through getEncodeParamName.
	 */
	private List<String> encodeParamName;// 需要编码的参数名
	/**
	 * A "yes"/"no" text switch rather than a boolean, starting as "no".
	 */
	private String encodeAllParam = "no";
	private String needPageMark;
	/**
	 * The format is kept as the text "2003", the same default as wordFormat, and is never parsed
	 * or checked here.
	 */
	private String excelFormat = "2003";
	private String wordFormat = "2003";
	/**
	 * Stays null until setParam creates a HashMap or setParamMap supplies a map.
	 */
	private Map<String, Object> paramMap;
	/**
	 * Starts as an empty string, not null, so it can be read without a null check.
	 */
	private String commonQueryJson = "";
	private String toolbarLocation = "top";// 工具栏位置
	private String autoRefresh = "no";// 自动刷新
	private String needPrint = "yes";// 是否需要页面打印
	private String flashPrint = "yes";// 是否需要网络打印
	private String needScroll = "yes";// 是否需要滚动
	private String resize = "no";// 是否需要拉动改变报表区域大小
	private String needSaveAsExcel = "yes";// 是否需要保存为excel
	private String needSaveAsPdf = "yes";// 是否需要保存为pdf
	private String needSaveAsWord = "yes";// 是否需要保存为word
	private String needSaveAsText = "yes";// 是否需要保存为text
	private String needSaveAsCsv = "yes";// 是否需要保存为csv格式
	private String needSaveRemote = "yes";// 是否需要保存为remote格式
	private String needDebug = "no";// 是否开启debug
	protected String backAndRefresh = "yes";

	protected String submitTarget = "_self";// 查询表单提交目标:_self,_blank
	private String showPageCallBack = ""; // 报表页显示回调函数
	/**
	 * All four size fields are kept as the text "0" and are never turned into numbers in this
	 * class.
	 */
	private String reportAreaWidth = "0"; // 报表区域长
	private String reportAreaHeight = "0";// 报表区域宽
	private String reportPageWidth = "0";// 报表页面长
	private String reportPageHeight = "0";// 报表页面宽
	private String needDirectPrint = "no";// 是否需要直接套打
	private String reportAlign = "left";// 报表对齐方式，默认居左
	protected String needImportExcel = "yes";
	protected String isCollReport = "no";
	protected String collReportType = "0";
	protected String needPage = "no";

	/**
	 * The padding values carry their unit in the text, e.g. "15px", so any replacement value must
	 * include one too.
	 */
	protected String paddingLeft = "15px";
	protected String paddingTop = "5px";
	protected String needRefresh = "yes";
	protected String useCache = "no";
	protected String viewReportListener = "";
	protected String extendButtons = "";
	/**
	 * Stored as the text "30"; nothing here parses it or gives it a unit.
	 */
	protected String btnDisTime = "30";
	protected String inputListener = "";
	protected String keyRepeat = "";
	protected String needSubscribe = "yes";
	protected String promptBeforeUnload = "no";
	/**
	 * Starts as null, while validOnShow starts as "no", so code that compares the two must allow
	 * for null here.
	 */
	protected String validOnSubmit = null;
	protected String validOnShow = "no";
	protected String importExcelAppend = "yes";// 导入excel数据追加还是替换，默认是追加
	protected String asyncLoad = "yes";// 异步加载，yes表示异步加载
	protected String pdfExportStyle = "yes";//是否导出pdf不留白
	protected String excelPageStyle = "yes";//是否导出excel分页样式
	protected String needShowExportDialog = "yes";//是否需要进度条
	protected String inputExceptionPage = "";
	/**
	 * Like every accessor pair in this class, these store and return the field as given, so any
	 * string, including null, is accepted.
	 */
	public String getInputExceptionPage() {
		return inputExceptionPage;
	}

	public void setInputExceptionPage(String inputExceptionPage) {
		this.inputExceptionPage = inputExceptionPage;
	}

	public String getPdfExportStyle() {
		return pdfExportStyle;
	}

	public void setPdfExportStyle(String pdfExportStyle) {
		this.pdfExportStyle = pdfExportStyle;
	}
	
	public String getExcelPageStyle() {
		return excelPageStyle;
	}

	public void setExcelPageStyle(String excelPageStyle) {
		this.excelPageStyle = excelPageStyle;
	}

	public String getNeedShowExportDialog() {
		return needShowExportDialog;
	}

	public void setNeedShowExportDialog(String needShowExportDialog) {
		this.needShowExportDialog = needShowExportDialog;
	}

	public String getPromptBeforeUnload() {
		return promptBeforeUnload;
	}

	public void setPromptBeforeUnload(String promptBeforeUnload) {
		this.promptBeforeUnload = promptBeforeUnload;
	}

	/**
	 * Declared between methods, but still an instance field that starts as "yes".
	 */
	protected String promptAfterSave = "yes";

	public String getKeyRepeat() {
		return keyRepeat;
	}

	public void setKeyRepeat(String keyRepeat) {
		this.keyRepeat = keyRepeat;
	}

	public String getInputListener() {
		return inputListener;
	}

	public void setInputListener(String inputListener) {
		this.inputListener = inputListener;
	}

	public String getExtendButtons() {
		return extendButtons;
	}

	public void setExtendButtons(String extendButtons) {
		this.extendButtons = extendButtons;
	}

	public String getViewReportListener() {
		return viewReportListener;
	}

	public void setViewReportListener(String viewReportListener) {
		this.viewReportListener = viewReportListener;
	}

	public String getUseCache() {
		return useCache;
	}

	public void setUseCache(String useCache) {
		this.useCache = useCache;
	}

	public String getNeedRefresh() {
		return needRefresh;
	}

	public void setNeedRefresh(String needRefresh) {
		this.needRefresh = needRefresh;
	}

	public String getReportAlign() {
		return reportAlign;
	}

	public void setReportAlign(String reportAlign) {
		this.reportAlign = reportAlign;
	}

	public String getNeedDirectPrint() {
		return needDirectPrint;
	}

	public void setNeedDirectPrint(String needDirectPrint) {
		this.needDirectPrint = needDirectPrint;
	}

	/**
	 * Declared among the accessors, but still a field that starts as "yes".
	 */
	private String needLinkStyle = "yes";

	public String getReportAreaWidth() {
		return reportAreaWidth;
	}

	public void setReportAreaWidth(String reportAreaWidth) {
		this.reportAreaWidth = reportAreaWidth;
	}

	public String getReportAreaHeight() {
		return reportAreaHeight;
	}

	public void setReportAreaHeight(String reportAreaHeight) {
		this.reportAreaHeight = reportAreaHeight;
	}

	public String getShowPageCallBack() {
		return showPageCallBack;
	}

	public void setShowPageCallBack(String showPageCallBack) {
		this.showPageCallBack = showPageCallBack;
	}

	public String getNeedSaveAsCsv() {
		return needSaveAsCsv;
	}

	public void setNeedSaveAsCsv(String needSaveAsCsv) {
		this.needSaveAsCsv = needSaveAsCsv;
	}

	public String getNeedSaveRemote() {
		return needSaveRemote;
	}

	public void setNeedSaveRemote(String needSaveRemote) {
		this.needSaveRemote = needSaveRemote;
	}

	public String getNeedPrint() {
		return needPrint;
	}

	public void setNeedPrint(String needPrint) {
		this.needPrint = needPrint;
	}

	public String getFlashPrint() {
		return flashPrint;
	}

	public void setFlashPrint(String flashPrint) {
		this.flashPrint = flashPrint;
	}

	public String getNeedScroll() {
		return needScroll;
	}

	public void setNeedScroll(String needScroll) {
		this.needScroll = needScroll;
	}

	public String getResize() {
		return resize;
	}

	public void setResize(String resize) {
		this.resize = resize;
	}

	public String getNeedSaveAsExcel() {
		return needSaveAsExcel;
	}

	public void setNeedSaveAsExcel(String needSaveAsExcel) {
		this.needSaveAsExcel = needSaveAsExcel;
	}

	public String getNeedSaveAsPdf() {
		return needSaveAsPdf;
	}

	public void setNeedSaveAsPdf(String needSaveAsPdf) {
		this.needSaveAsPdf = needSaveAsPdf;
	}

	public String getNeedSaveAsWord() {
		return needSaveAsWord;
	}

	public void setNeedSaveAsWord(String needSaveAsWord) {
		this.needSaveAsWord = needSaveAsWord;
	}

	public String getNeedSaveAsText() {
		return needSaveAsText;
	}

	public void setNeedSaveAsText(String needSaveAsText) {
		this.needSaveAsText = needSaveAsText;
	}

	public String getAutoRefresh() {
		return autoRefresh;
	}

	public void setAutoRefresh(String autoRefresh) {
		this.autoRefresh = autoRefresh;
	}

	public String getToolbarLocation() {
		return toolbarLocation;
	}

	public void setToolbarLocation(String toolbarLocation) {
		this.toolbarLocation = toolbarLocation;
	}

	public String getCommonQueryJson() {
		return commonQueryJson;
	}

	public void setCommonQueryJson(String commonQueryJson) {
		this.commonQueryJson = commonQueryJson;
	}

	public String getExcelFormat() {
		return excelFormat;
	}

	public void setExcelFormat(String excelFormat) {
		this.excelFormat = excelFormat;
	}

	/**
	 * Returns the same map object held in paramMap, not a copy, so the caller's changes affect
	 * getParam; it is null if no parameter has been set.
	 */
	public Map<String, Object> getParamMap() {
		return paramMap;
	}

	/**
	 * Replaces the whole map, which drops anything put earlier with setParam. Passing null makes
	 * getParam return null until the next setParam creates a new HashMap.
	 */
	public void setParamMap(Map<String, Object> paramMap) {
		this.paramMap = paramMap;
	}

	/**
	 * Creates the map on first use, so setParam works without setParamMap being called first. A
	 * repeated key overwrites the old value: setParam("a", 1) then setParam("a", 2) leaves
	 * getParam("a") returning 2. If the map came from setParamMap, entries go into that caller's
	 * map, and a map that does not support put will throw here.
	 */
	public void setParam(String paramKey, Object paramValue) {
		if (paramMap == null) {
			paramMap = new HashMap<String, Object>();
		}
		paramMap.put(paramKey, paramValue);
	}
	/**
	 * Returns null in three cases: no map yet, the key is absent, or the stored value is null. A
	 * caller that needs to tell these apart must use getParamMap().containsKey.
	 */
	public Object getParam(String paramKey) {

		// The null check keeps a read before any setParam or setParamMap from throwing
		// NullPointerException.
		return paramMap == null ? null : paramMap.get(paramKey);
	}
	public String getNeedPageMark() {
		return needPageMark;
	}

	public void setNeedPageMark(String needPageMark) {
		this.needPageMark = needPageMark;
	}

	public String getErrorPage() {
		return errorPage;
	}

	public void setErrorPage(String errorPage) {
		this.errorPage = errorPage;

	}

	public String getServerPath() {
		return serverPath;
	}

	public void setServerPath(String serverPath) {
		this.serverPath = serverPath;
	}

	public String getReportGroupName() {
		return reportGroupName;
	}

	/**
	 * The argument name differs from the field name, but the value is stored in reportGroupName
	 * unchanged.
	 */
	public void setReportGroupName(String rpgName) {
		this.reportGroupName = rpgName;
	}

	public String getUsemodel() {
		return usemodel;
	}

	public void setUsemodel(String usemodel) {
		this.usemodel = usemodel;
	}

	/**
	 * Reads the primitive showParam, which is true unless setShowParam(false) was called.
	 */
	public boolean isShowParam() {
		return showParam;
	}

	public void setShowParam(boolean showParam) {
		this.showParam = showParam;
	}

	public String getReportName() {
		return reportName;
	}

	public void setReportName(String reportName) {
		this.reportName = reportName;
	}

	/**
	 * Returns 0 when setReportType was never called, because the field is a primitive int.
	 */
	public int getReportType() {
		return reportType;
	}

	public void setReportType(int reportType) {
		this.reportType = reportType;
	}

	public String getShowType() {
		return showType;
	}

	public void setShowType(String showType) {
		this.showType = showType;
	}

	public String getScale() {
		return scale;
	}

	public void setScale(String scale) {
		this.scale = scale;
	}

	/**
	 * Returns the stored buffer itself, so edits to it change this object's state.
	 */
	public StringBuffer getOrgList() {
		return orgList;
	}

	public void setOrgList(StringBuffer orgList) {
		this.orgList = orgList;
	}

	/**
	 * Same sharing as getOrgList: the returned buffer is the one held here.
	 */
	public StringBuffer getRoleList() {
		return roleList;
	}

	public void setRoleList(StringBuffer roleList) {
		this.roleList = roleList;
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

	public String getBeanName() {
		return beanName;
	}

	public void setBeanName(String beanName) {
		this.beanName = beanName;
	}

	public String getArgReport() {
		return argReport;
	}

	public void setArgReport(String argReport) {
		this.argReport = argReport;
	}

	/**
	 * Returns the shared params buffer, or null if setParams was never called.
	 */
	public StringBuffer getParams() {
		return params;
	}

	public void setParams(StringBuffer params) {
		this.params = params;
	}

	/**
	 * Gives back exactly the object passed to setReportDefine, or null, with no type check.
	 */
	public Object getReportDefine() {
		return reportDefine;
	}

	public void setReportDefine(Object reportDefine) {
		this.reportDefine = reportDefine;
	}

	/**
	 * Returns the Context given to setContext, or null; this class never creates one.
	 */
	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public String getVrType() {
		return vrType;
	}

	public void setVrType(String vrType) {
		this.vrType = vrType;
	}

	public String getSaveAsName() {
		return saveAsName;
	}

	public void setSaveAsName(String saveAsName) {
		this.saveAsName = saveAsName;
	}

	public String getServerSaveDir() {
		return serverSaveDir;
	}

	public void setServerSaveDir(String serverSaveDir) {
		this.serverSaveDir = serverSaveDir;
	}

	public String getCssFile() {

		return cssFile;
	}

	public void setCssFile(String cssFile) {
		this.cssFile = cssFile;
	}

	public String getReportParamsId() {
		return reportParamsId;
	}

	public void setReportParamsId(String reportParamsId) {
		this.reportParamsId = reportParamsId;
	}

	public String getReportId() {
		return reportId;
	}

	public void setReportId(String reportId) {
		this.reportId = reportId;
	}

	/**
	 * False by default, since unDecode is a primitive boolean that is never set anywhere else in
	 * this class.
	 */
	public boolean isUnDecode() {
		return unDecode;
	}

	public void setUnDecode(boolean unDecode) {
		this.unDecode = unDecode;
	}

	public String getCommonQueryPath() {
		return commonQueryPath;
	}

	public void setCommonQueryPath(String commonQueryPath) {
		this.commonQueryPath = commonQueryPath;
	}

	public String getCssFiles() {
		return cssFiles;
	}

	public void setCssFiles(String cssFiles) {
		this.cssFiles = cssFiles;
	}

	public String getJsFiles() {
		return jsFiles;
	}

	public void setJsFiles(String jsFiles) {
		this.jsFiles = jsFiles;
	}

	public String getNeedLinkStyle() {
		return needLinkStyle;
	}

	public void setNeedLinkStyle(String needLinkStyle) {
		this.needLinkStyle = needLinkStyle;
	}

	public String getIsCollReport() {
		return isCollReport;
	}

	public void setIsCollReport(String isCollReport) {
		this.isCollReport = isCollReport;
	}

	public String getCollReportType() {
		return collReportType;
	}

	public void setCollReportType(String collReportType) {
		this.collReportType = collReportType;
	}

	public String getNeedPage() {
		return needPage;
	}

	public void setNeedPage(String needPage) {
		this.needPage = needPage;
	}

	public String getPaddingLeft() {
		return paddingLeft;
	}

	public void setPaddingLeft(String paddingLeft) {
		this.paddingLeft = paddingLeft;
	}

	public String getPaddingTop() {
		return paddingTop;
	}

	public void setPaddingTop(String paddingTop) {
		this.paddingTop = paddingTop;
	}

	public String getReportPageWidth() {
		return reportPageWidth;
	}

	public void setReportPageWidth(String reportPageWidth) {
		this.reportPageWidth = reportPageWidth;
	}

	public String getReportPageHeight() {
		return reportPageHeight;
	}

	public void setReportPageHeight(String reportPageHeight) {
		this.reportPageHeight = reportPageHeight;
	}

	public String getAppletJarName() {
		return appletJarName;
	}

	public void setAppletJarName(String appletJarName) {
		this.appletJarName = appletJarName;
	}

	public String getBtnDisTime() {
		return btnDisTime;
	}

	public void setBtnDisTime(String btnDisTime) {
		this.btnDisTime = btnDisTime;
	}

	public String getNeedImportExcel() {
		return needImportExcel;
	}

	public void setNeedImportExcel(String needImportExcel) {
		this.needImportExcel = needImportExcel;
	}

	public String getBackAndRefresh() {
		return backAndRefresh;
	}

	public void setBackAndRefresh(String backAndRefresh) {
		this.backAndRefresh = backAndRefresh;
	}

	public String getNeedSubscribe() {
		return needSubscribe;
	}

	public void setNeedSubscribe(String needSubscribe) {
		this.needSubscribe = needSubscribe;
	}

	public String getPromptAfterSave() {
		return promptAfterSave;
	}

	public void setPromptAfterSave(String promptAfterSave) {
		this.promptAfterSave = promptAfterSave;
	}

	public String getWordFormat() {
		return wordFormat;
	}

	public void setWordFormat(String wordFormat) {
		this.wordFormat = wordFormat;
	}

	public String getNeedDebug() {
		return needDebug;
	}

	public void setNeedDebug(String needDebug) {
		this.needDebug = needDebug;
	}

	/**
	 * Reads the protected key field, which subclasses may also change directly, so this can return
	 * a value that setKey never set.
	 */
	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getSubmitTarget() {
		return submitTarget;
	}

	public void setSubmitTarget(String submitTarget) {
		this.submitTarget = submitTarget;
	}

	public String getImportExcelAppend() {
		return importExcelAppend;
	}

	public void setImportExcelAppend(String importExcelAppend) {
		this.importExcelAppend = importExcelAppend;
	}

	/**
	 * May return null, the field's starting value, unlike most string switches here, which start
	 * as "yes" or "no".
	 */
	public String getValidOnSubmit() {
		return validOnSubmit;
	}

	public void setValidOnSubmit(String validOnSubmit) {
		this.validOnSubmit = validOnSubmit;
	}

	public String getValidOnShow() {
		return validOnShow;
	}

	public void setValidOnShow(String validOnShow) {
		this.validOnShow = validOnShow;
	}

	/**
	 * Starts as "yes"; like the other switches it is plain text, so a value such as "YES" or
	 * "true" is stored unchanged.
	 */
	public String getAsyncLoad() {
		return asyncLoad;
	}

	public void setAsyncLoad(String asyncLoad) {
		this.asyncLoad = asyncLoad;
	}

}
