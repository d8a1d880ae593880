/*
 * Holds the display, toolbar, export, paging and parameter options for one report view as a plain
 * mutable bean. It is built with the implicit no-argument constructor, so each field starts at its
 * initializer value. Most options are kept as text, either flags such as "yes" or "no" or numbers
 * written as strings such as "0" and "20". Only autoBig_pageCount and autoBig_cachePageNum are
 * ints, and params, paramMap and debug hold object references. Fields are paired with plain
 * getters and setters that store and return values unchanged and check nothing, so no method
 * depends on another being called first.
 */
package com.ixrotor.showReport.domain;

import java.util.Map;

import org.json.JSONObject;

/**
 * Has no explicit constructor, so new ViewReport() gives an instance whose options equal the field
 * initializers below, for example needPrint "yes", reportAlign "left" and toolbarLocation "top".
 * Fields with no initializer, such as reportName, beanName and serverPath, start as null until a
 * setter assigns them.
 */
public class ViewReport {
    /**
     * Starts as an empty string rather than null, so getStyleName on a fresh instance returns ""
     * and string methods can be called on it without a null check. Calling setStyleName(null)
     * replaces that with null.
     */
    private String styleName = "";

    private String autoRefresh = "no";//报表在报表集中超时后是否自动刷新

    /**
     * Has no initializer, so it is null until setUsemodel is called. Unlike the "yes"/"no" flags
     * around it, there is no default word a reader can rely on here.
     */
    private String usemodel;//是否使用模式窗体

    private String serverPath;//服务器地址


    private String errorPage;// 异常处理页面url

    private String reportGroupName;// 报表分组名称（ActionViewRef）

    /**
     * Protected and initialised to null, so a subclass or same-package code can assign it directly
     * without setKey. It stays null until one of those routes sets it.
     */
    protected String key = null;// 页面标识（一个页面可能调用多次（Viewreport）标签）

    private String reportName;// 报表名称（包括报表路径）

    private String resName;// 资源文件名

    private String appletJarName;// jar包名称

    private String beanName;// reportObject名称（ActionViewRef）

    private String reportParamsId;// 参数ID（rq脚本中多个参数集中录入界面）

    private String scale;// 显示比例（全屏显示 、推荐显示比例、百分比显示）

    /**
     * Starts as null, so code that appends to the buffer returned by getParams must first set one
     * through setParams or check for null.
     */
    private StringBuffer params;
    // 参数，javascript和java程序传递参数，处理在applet中

    private String saveAsName;// 导出文件的名称

    private String serverSaveDir;// 默认导出目录

    private String needPageMark; // 是否显示分页标记（显示PageN，flash报表前台js调用）

    /**
     * Defaults to "2003". The setter takes any string, so the formats listed in the note are not
     * checked by this class. wordFormat below follows the same pattern with the same default.
     */
    private String excelFormat = "2003";// excel导出格式（2003,2010,2007）

    private String wordFormat = "2003";// Word导出格式（2003,2010,2007）

    private String needPrint = "yes";// 是否显示打印（打印、html下载打印、pdf打印）

    private String flashPrint = "yes";// 是否打印flash（打印带图）

    private String needScroll = "yes"; // 当报表高宽超出范围时，是否产生滚动条（整个窗口，报表窗口）

    private String resize = "no";// 窗口大小可变（预览页面可否改变窗口大小）

    /**
     * The save flags from needSaveAsExcel down to needSaveRemote default to "yes" except
     * needSaveAsRat, which defaults to "no". A fresh instance therefore reports "yes" for Excel,
     * PDF, Word, text, CSV and remote save, and "no" for rat.
     */
    private String needSaveAsExcel = "yes";// 是否导出excel（excel导出、grid导出、多sheet导出不带格式、带格式导出）

    private String needSaveAsPdf = "yes";// 是否导出pdf（html打印、带分页、首尾页导出）

    private String needSaveAsWord = "yes";// 是否导出word（导出word、word多文件导出）

    private String needSaveAsText = "yes";

    private String needSaveAsRat = "no";//是否显示导出为网络版rat功能

    private String needSaveAsCsv = "yes";

    private String needSaveRemote = "yes";// 是否保存到远程（另存窗口中增加保存到远程功能）

    private String needDebug = "no";

    protected String backAndRefresh = "yes"; // 返回参数页面后是否refresh

    /**
     * Defaults to the text "_self". The protected modifier lets subclass or same-package code
     * reassign it directly, bypassing setSubmitTarget.
     */
    protected String submitTarget = "_self";// 当需要弹出子窗口预览子报表的时候，子窗口的类型设置（父窗口、模式窗口、非模式窗口、新窗口）

    private String showPageCallBack = "";

    /**
     * The area and page sizes from here to reportPageHeight are kept as numeric text defaulting to
     * "0", not as ints. No parsing happens in this class, so a non-numeric value such as "abc" is
     * stored without error and a caller must convert the text before any arithmetic.
     */
    private String reportAreaWidth = "0";// 设置报表显示区域宽（预览区域不是全屏的时候，显示区域设置的宽）

    private String reportAreaHeight = "0";// 设置报表显示区域高（预览区域不是全屏的时候，显示区域设置的高）

    private String reportPageWidth = "0";// 设置报表页面宽

    private String reportPageHeight = "0";// 设置报表页面高

    private String needDirectPrint = "no";// 是否代替window.print打印

    private String reportAlign = "left";// 报表居中方式（左居中，中间居中，右居中）

    protected String needImportExcel = "yes";// 是否导入excel

    private String toolbarLocation = "top";// 工具栏的位置（top,left,right）

    private String isCollReport = "no";

    private String collReportType = "0";

    /**
     * Protected, like needRefresh below, so subclass code can change these paging and refresh
     * flags without the setters. needPage starts at "no" and needRefresh at "yes".
     */
    protected String needPage = "no";

    protected String needRefresh = "yes";// 表示报表是否需要刷新

    /**
     * viewReportListener and inputListener have no initializer and start as null, while
     * extendButtons and showPageCallBack start as "". A fresh instance therefore returns null from
     * one pair and "" from the other.
     */
    private String viewReportListener;// 初始化时，重写构造的js类

    private String extendButtons = "";// 附加按钮

    private String inputListener;// 参数页面变化监听函数

    protected String keyRepeat = "";

    protected String needSubscribe = "yes";// 是否在报表执行时显示订阅按钮

    protected String promptBeforeUnload = "no";// 卸载页面时，是否弹出提示

    /**
     * Starts as null, unlike its neighbour validOnShow, which starts as "no". Comparing with the
     * literal first, as in "yes".equals(validOnSubmit), handles the unset case. Writing
     * validOnSubmit.equals("yes") throws NullPointerException on a fresh instance.
     */
    protected String validOnSubmit = null;// 提交参数时是否校验参数格式

    protected String validOnShow = "no";

    protected String importExcelAppend = "yes";// 导入excel是否追加方式

    protected String promptAfterSave = "yes";// 报表浏览器保存后是否提示

    /**
     * Padding values carry their CSS unit inside the text: "15px" here and "5px" for paddingTop.
     * The setter stores text exactly as passed and adds no unit, so setPaddingLeft("20") yields
     * "20", not "20px".
     */
    protected String paddingLeft = "15px";// 边距的设定，缺省值是15px、5px

    protected String paddingTop = "5px";

    protected String useCache = "no";// 是否使用缓存

    private String cssFile;//自定义css

    protected String asyncLoad = "yes";

    protected String pdfExportStyle = "yes";

    protected String needShowExportDialog = "yes";

    protected String excelPageStyle = "0";

    /**
     * Despite the is prefix, this is a string defaulting to "0" rather than a boolean, so its
     * getter is getIsNeedFormula and returns text. isCollReport and collReportType above use the
     * same text style, with "no" and "0".
     */
    protected String isNeedFormula = "0";//是否使用计算公式，支持excel特有的计算公式，例如 <cell expression="SUM(A1:A4)">

    /**
     * Kept as the text "100". It is neither parsed nor range-checked here, so a caller doing
     * arithmetic must convert it and handle a non-numeric or null value itself.
     */
    protected String dispRatio = "100";//浏览器显示时的显示比例

    protected String settings = "";

    private String needLinkStyle = "yes";//网络版标签是否需要带超链接样式

    private String needExportFlashGraph = "yes";//是否需要导出Flash图

    private String needExportRat = "no";//是否导出为网络版rat

    private String autoBig_dbType; //自动判断大数据量类型：数据库类型

    private String autoBig_dsName; //数据源名称

    private String autoBig_totalCountExp; //总记录数表达式

    /**
     * One of only two int options. Being primitive, it can never be null and starts at 10.
     * setAutoBig_pageCount stores zero or negative values unchanged.
     */
    private int autoBig_pageCount = 10; //每次从服务器取几页数据

    /**
     * Also an int, starting at 5, so a fresh instance reports 10 pages per fetch and 5 cached
     * pages. The two values are set independently, and nothing here keeps one in proportion to the
     * other.
     */
    private int autoBig_cachePageNum = 5; //缓存保存页数

    private String autoBig_autoMode;

    private String autoBig_exportExcelOneSheet = "no";

    /**
     * Has no initializer, so it is null, while the nearby autoBig_exportExcelOneSheet starts at
     * "no". Although it holds a count, it is a string, unlike autoBig_pageCount.
     */
    private String autoBig_countPerExportPage;

    private String fastPivot_showGraphOnly = "no";

    /**
     * The fastPivot page counts are the string "20", not ints like the autoBig counts. They accept
     * any text and must be parsed before use.
     */
    private String fastPivot_pageCount = "20";

    private String fastPivot_exportPageCount = "20";

    /**
     * Of the fields from here to customJsController, only autoHideEditor has an initializer
     * ("yes"). The rest are null on a fresh instance until their setters are called.
     */
    private String inputVersion;

    private String printedRaq;

    private String cacheId;

    private String vrCacheId;

    /**
     * Holds a JSONObject by reference: setDebug keeps the caller's object and getDebug returns
     * that same one, so puts made through either holder change what this instance holds. It is
     * null until set, and no code here links it to the needDebug text flag.
     */
    private JSONObject debug;

    private String useMobileStyle;

    private String submitAsync;

    private String autoHideEditor = "yes";

    private String customJsController;

    /**
     * The getter and setter for fastPivot_toolbarLocation sit before the field's declaration. Java
     * allows this, and the field's initializer "" still runs at construction, so a fresh instance
     * returns "" here.
     */
    public String getFastPivot_toolbarLocation() {
        return fastPivot_toolbarLocation;
    }

    public void setFastPivot_toolbarLocation(String fastPivot_toolbarLocation) {
        this.fastPivot_toolbarLocation = fastPivot_toolbarLocation;
    }

    /**
     * The fastPivot string options from here to fastPivot_toolbarLocation all start as "", not
     * null.
     */
    private String fastPivot_params = "";

    private String fastPivot_frConfig = "";

    private String fastPivot_cacheDataManagerName = "";

    private String fastPivot_commonQueryJson = "";

    private String fastPivot_toolbarLocation = "";

    /**
     * No initializer, so getSchema returns null on a fresh instance.
     */
    private String schema;

    public String getSchema() {
        return schema;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }

    public String getFastPivot_showGraphOnly() {
        return fastPivot_showGraphOnly;
    }

    public void setFastPivot_showGraphOnly(String fastPivot_showGraphOnly) {
        this.fastPivot_showGraphOnly = fastPivot_showGraphOnly;
    }

    public String getFastPivot_pageCount() {
        return fastPivot_pageCount;
    }

    public void setFastPivot_pageCount(String fastPivot_pageCount) {
        this.fastPivot_pageCount = fastPivot_pageCount;
    }

    public String getFastPivot_exportPageCount() {
        return fastPivot_exportPageCount;
    }

    public void setFastPivot_exportPageCount(String fastPivot_exportPageCount) {
        this.fastPivot_exportPageCount = fastPivot_exportPageCount;
    }

    public String getFastPivot_params() {
        return fastPivot_params;
    }

    public void setFastPivot_params(String fastPivot_params) {
        this.fastPivot_params = fastPivot_params;
    }

    public String getFastPivot_frConfig() {
        return fastPivot_frConfig;
    }

    public void setFastPivot_frConfig(String fastPivot_frConfig) {
        this.fastPivot_frConfig = fastPivot_frConfig;
    }

    public String getFastPivot_cacheDataManagerName() {
        return fastPivot_cacheDataManagerName;
    }

    public void setFastPivot_cacheDataManagerName(
            String fastPivot_cacheDataManagerName) {
        this.fastPivot_cacheDataManagerName = fastPivot_cacheDataManagerName;
    }

    public String getFastPivot_commonQueryJson() {
        return fastPivot_commonQueryJson;
    }

    public void setFastPivot_commonQueryJson(String fastPivot_commonQueryJson) {
        this.fastPivot_commonQueryJson = fastPivot_commonQueryJson;
    }

    /**
     * Defaults to "bean", so code that never calls setSrcType sees that source type. Like the
     * other options, it accepts any text or null.
     */
    private String srcType = "bean";//报表的来源类型，缺省为bean

    /**
     * inputExceptionPage and hiddenReportAfterShow are protected and start as "". errorPage above
     * has no initializer and starts as null, so the two error page options differ on a fresh
     * instance.
     */
    protected String inputExceptionPage = "";// 参数录入异常处理url

    protected String hiddenReportAfterShow = "";

    private String allowedFormatAdjust = "";

    /**
     * Stored by reference with no copy: setParamMap keeps the caller's map and getParamMap returns
     * it, so entries added or removed by either holder are visible to the other. It is null until
     * set, and the Object values carry no type here, so readers must cast them.
     */
    private Map<String, Object> paramMap;

    public String getInputExceptionPage() {
        return inputExceptionPage;
    }

    public void setInputExceptionPage(String inputExceptionPage) {
        this.inputExceptionPage = inputExceptionPage;
    }

    public String getErrorPage() {
        return errorPage;
    }

    public void setErrorPage(String errorPage) {
        this.errorPage = errorPage;
    }

    public String getReportGroupName() {
        return reportGroupName;
    }

    public void setReportGroupName(String reportGroupName) {
        this.reportGroupName = reportGroupName;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getReportName() {
        return reportName;
    }

    public void setReportName(String reportName) {
        this.reportName = reportName;
    }

    public String getResName() {
        return resName;
    }

    public void setResName(String resName) {
        this.resName = resName;
    }

    public String getAppletJarName() {
        return appletJarName;
    }

    public void setAppletJarName(String appletJarName) {
        this.appletJarName = appletJarName;
    }

    public String getBeanName() {
        return beanName;
    }

    public void setBeanName(String beanName) {
        this.beanName = beanName;
    }

    public String getReportParamsId() {
        return reportParamsId;
    }

    public void setReportParamsId(String reportParamsId) {
        this.reportParamsId = reportParamsId;
    }

    public String getScale() {
        return scale;
    }

    public void setScale(String scale) {
        this.scale = scale;
    }

    /**
     * Returns the stored buffer itself rather than its text. Appending to the result therefore
     * changes this instance's parameters, and a buffer passed to setParams stays shared with the
     * caller. Calling toString on the result gives a fixed snapshot.
     */
    public StringBuffer getParams() {
        return params;
    }

    public void setParams(StringBuffer params) {
        this.params = params;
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

    public String getNeedPageMark() {
        return needPageMark;
    }

    public void setNeedPageMark(String needPageMark) {
        this.needPageMark = needPageMark;
    }

    public String getExcelFormat() {
        return excelFormat;
    }

    public void setExcelFormat(String excelFormat) {
        this.excelFormat = excelFormat;
    }

    public String getWordFormat() {
        return wordFormat;
    }

    public void setWordFormat(String wordFormat) {
        this.wordFormat = wordFormat;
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

    public String getNeedDebug() {
        return needDebug;
    }

    public void setNeedDebug(String needDebug) {
        this.needDebug = needDebug;
    }

    public String getBackAndRefresh() {
        return backAndRefresh;
    }

    public void setBackAndRefresh(String backAndRefresh) {
        this.backAndRefresh = backAndRefresh;
    }

    public String getSubmitTarget() {
        return submitTarget;
    }

    public void setSubmitTarget(String submitTarget) {
        this.submitTarget = submitTarget;
    }

    public String getShowPageCallBack() {
        return showPageCallBack;
    }

    public void setShowPageCallBack(String showPageCallBack) {
        this.showPageCallBack = showPageCallBack;
    }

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

    public String getNeedDirectPrint() {
        return needDirectPrint;
    }

    public void setNeedDirectPrint(String needDirectPrint) {
        this.needDirectPrint = needDirectPrint;
    }

    public String getReportAlign() {
        return reportAlign;
    }

    public void setReportAlign(String reportAlign) {
        this.reportAlign = reportAlign;
    }

    public String getNeedImportExcel() {
        return needImportExcel;
    }

    public void setNeedImportExcel(String needImportExcel) {
        this.needImportExcel = needImportExcel;
    }

    public String getToolbarLocation() {
        return toolbarLocation;
    }

    public void setToolbarLocation(String toolbarLocation) {
        this.toolbarLocation = toolbarLocation;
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

    public String getNeedRefresh() {
        return needRefresh;
    }

    public void setNeedRefresh(String needRefresh) {
        this.needRefresh = needRefresh;
    }

    public String getViewReportListener() {
        return viewReportListener;
    }

    public void setViewReportListener(String viewReportListener) {
        this.viewReportListener = viewReportListener;
    }

    public String getExtendButtons() {
        return extendButtons;
    }

    public void setExtendButtons(String extendButtons) {
        this.extendButtons = extendButtons;
    }

    public String getInputListener() {
        return inputListener;
    }

    public void setInputListener(String inputListener) {
        this.inputListener = inputListener;
    }

    public String getKeyRepeat() {
        return keyRepeat;
    }

    public void setKeyRepeat(String keyRepeat) {
        this.keyRepeat = keyRepeat;
    }

    public String getNeedSubscribe() {
        return needSubscribe;
    }

    public void setNeedSubscribe(String needSubscribe) {
        this.needSubscribe = needSubscribe;
    }

    public String getPromptBeforeUnload() {
        return promptBeforeUnload;
    }

    public void setPromptBeforeUnload(String promptBeforeUnload) {
        this.promptBeforeUnload = promptBeforeUnload;
    }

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

    public String getImportExcelAppend() {
        return importExcelAppend;
    }

    public void setImportExcelAppend(String importExcelAppend) {
        this.importExcelAppend = importExcelAppend;
    }

    public String getPromptAfterSave() {
        return promptAfterSave;
    }

    public void setPromptAfterSave(String promptAfterSave) {
        this.promptAfterSave = promptAfterSave;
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

    public String getUseCache() {
        return useCache;
    }

    public void setUseCache(String useCache) {
        this.useCache = useCache;
    }

    public String getCssFile() {
        return cssFile;
    }

    public void setCssFile(String cssFile) {
        this.cssFile = cssFile;
    }

    public String getAsyncLoad() {
        return asyncLoad;
    }

    public void setAsyncLoad(String asyncLoad) {
        this.asyncLoad = asyncLoad;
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

    public String getNeedLinkStyle() {
        return needLinkStyle;
    }

    public void setNeedLinkStyle(String needLinkStyle) {
        this.needLinkStyle = needLinkStyle;
    }

    public String getAutoBig_dbType() {
        return autoBig_dbType;
    }

    public void setAutoBig_dbType(String autoBig_dbType) {
        this.autoBig_dbType = autoBig_dbType;
    }

    public String getAutoBig_dsName() {
        return autoBig_dsName;
    }

    public void setAutoBig_dsName(String autoBig_dsName) {
        this.autoBig_dsName = autoBig_dsName;
    }

    public String getAutoBig_totalCountExp() {
        return autoBig_totalCountExp;
    }

    public void setAutoBig_totalCountExp(String autoBig_totalCountExp) {
        this.autoBig_totalCountExp = autoBig_totalCountExp;
    }

    public String getAutoBig_autoMode() {
        return autoBig_autoMode;
    }

    public void setAutoBig_autoMode(String autoBig_autoMode) {
        this.autoBig_autoMode = autoBig_autoMode;
    }

    public String getAutoBig_exportExcelOneSheet() {
        return autoBig_exportExcelOneSheet;
    }

    public void setAutoBig_exportExcelOneSheet(String autoBig_exportExcelOneSheet) {
        this.autoBig_exportExcelOneSheet = autoBig_exportExcelOneSheet;
    }

    public String getAutoBig_countPerExportPage() {
        return autoBig_countPerExportPage;
    }

    public void setAutoBig_countPerExportPage(String autoBig_countPerExportPage) {
        this.autoBig_countPerExportPage = autoBig_countPerExportPage;
    }

    public String getSrcType() {
        return srcType;
    }

    public void setSrcType(String srcType) {
        this.srcType = srcType;
    }

    public Map<String, Object> getParamMap() {
        return paramMap;
    }

    public void setParamMap(Map<String, Object> paramMap) {
        this.paramMap = paramMap;
    }

    public String getServerPath() {
        return serverPath;
    }

    public void setServerPath(String serverPath) {
        this.serverPath = serverPath;
    }

    public String getUsemodel() {
        return usemodel;
    }

    public void setUsemodel(String usemodel) {
        this.usemodel = usemodel;
    }

    /**
     * Returns the primitive value, so a fresh instance yields 5 rather than null.
     */
    public int getAutoBig_cachePageNum() {
        return autoBig_cachePageNum;
    }

    public void setAutoBig_cachePageNum(int autoBig_cachePageNum) {
        this.autoBig_cachePageNum = autoBig_cachePageNum;
    }

    public int getAutoBig_pageCount() {
        return autoBig_pageCount;
    }

    public void setAutoBig_pageCount(int autoBig_pageCount) {
        this.autoBig_pageCount = autoBig_pageCount;
    }

    public String getAutoRefresh() {
        return autoRefresh;
    }

    public void setAutoRefresh(String autoRefresh) {
        this.autoRefresh = autoRefresh;
    }

    public String getSettings() {
        return settings;
    }

    public void setSettings(String settings) {
        this.settings = settings;
    }

    public String getHiddenReportAfterShow() {
        return hiddenReportAfterShow;
    }

    public void setHiddenReportAfterShow(String hiddenReportAfterShow) {
        this.hiddenReportAfterShow = hiddenReportAfterShow;
    }

    public String getIsNeedFormula() {
        return isNeedFormula;
    }

    public void setIsNeedFormula(String isNeedFormula) {
        this.isNeedFormula = isNeedFormula;
    }

    public String getDispRatio() {
        return dispRatio;
    }

    public void setDispRatio(String dispRatio) {
        this.dispRatio = dispRatio;
    }

    public String getAllowedFormatAdjust() {
        return allowedFormatAdjust;
    }

    public void setAllowedFormatAdjust(String allowedFormatAdjust) {
        this.allowedFormatAdjust = allowedFormatAdjust;
    }

    public String getStyleName() {
        return styleName;
    }

    public void setStyleName(String styleName) {
        this.styleName = styleName;
    }

    public String getInputVersion() {
        return inputVersion;
    }

    public void setInputVersion(String inputVersion) {
        this.inputVersion = inputVersion;
    }

    public String getNeedExportFlashGraph() {
        return needExportFlashGraph;
    }

    public void setNeedExportFlashGraph(String needExportFlashGraph) {
        this.needExportFlashGraph = needExportFlashGraph;
    }

    public String getNeedExportRat() {
        return needExportRat;
    }

    public void setNeedExportRat(String needExportRat) {
        this.needExportRat = needExportRat;
    }

    public String getNeedSaveAsRat() {
        return needSaveAsRat;
    }

    public void setNeedSaveAsRat(String needSaveAsRat) {
        this.needSaveAsRat = needSaveAsRat;
    }

    public JSONObject getDebug() {
        return debug;
    }

    public void setDebug(JSONObject debug) {
        this.debug = debug;
    }

    public String getCustomJsController() {
        return customJsController;
    }

    public void setCustomJsController(String customJsController) {
        this.customJsController = customJsController;
    }

    public String getUseMobileStyle() {
        return useMobileStyle;
    }

    public void setUseMobileStyle(String userMobileStyle) {
        this.useMobileStyle = userMobileStyle;
    }

    public String getPrintedRaq() {
        return printedRaq;
    }

    public void setPrintedRaq(String printedRaq) {
        this.printedRaq = printedRaq;
    }

    public String getSubmitAsync() {
        return submitAsync;
    }

    public void setSubmitAsync(String submitAsync) {
        this.submitAsync = submitAsync;
    }

    public String getCacheId() {
        return cacheId;
    }

    public void setCacheId(String cacheId) {
        this.cacheId = cacheId;
    }

    public String getVrCacheId() {
        return vrCacheId;
    }

    public void setVrCacheId(String vrCacheId) {
        this.vrCacheId = vrCacheId;
    }

    public String getAutoHideEditor() {
        return autoHideEditor;
    }

    /**
     * Stores the argument with no fallback to the initial "yes", so passing null here leaves
     * getAutoHideEditor returning null.
     */
    public void setAutoHideEditor(String autoHideEditor) {
        this.autoHideEditor = autoHideEditor;
    }
}
