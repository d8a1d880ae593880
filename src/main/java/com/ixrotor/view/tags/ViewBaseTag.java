/*
 * Abstract JSP tag base that holds the string attributes a report-view tag accepts, fills in
 * defaults for them, and offers helpers for subclasses to build HTML includes, collect report
 * parameters and find a matching cached report. A subclass is expected to call initAttribute
 * first. It sets the defaults, derives the bare report file name into raq, and fills contextPath
 * from the request. getFileURL, getServletPath and getExportServletPath all prefix contextPath, so
 * they need that value already in place. getParameterMap merges a pooled parameter map, found
 * through the reportParamsId request parameter, with the tag's own params attribute. doEndTag
 * reads and clears the forwarded flag that the subclass's start-tag handling sets.
 */
package com.ixrotor.view.tags;

import com.runqian.base4.util.Escape;
import com.runqian.base4.util.SegmentSet;
import com.runqian.report4.cache.CacheManager;
import com.runqian.report4.cache.ReportEntry;
import com.runqian.report4.usermodel.IReport;
import com.runqian.report4.view.ParamsPool;
import com.ixrotor.showReport.domain.ShowReport;
import com.ixrotor.utils.NumberUtils;
import com.ixrotor.view.ViewConfig;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Containers may pool and reuse tag handler instances, so field values can persist from one use of
 * the tag to the next unless a setter or initAttribute overwrites them. Attribute values stay raw
 * strings here; only scale is converted, in getScaleValue.
 */
public abstract class ViewBaseTag extends TagSupport {

	private static final long serialVersionUID = 1L;
	/**
	 * Name of the request parameter whose value getParameterMap uses as the lookup key into
	 * ParamsPool.
	 */
	public static final String REPORT_PARAMS_ID = "reportParamsId";
	protected String name = null;
	protected String srcType = null;
	protected String fileName = null;
	protected String beanName = null;
	protected String funcBarLocation = null;
	protected String separator = null;
	/**
	 * Raw parameter list that getParameterMap splits on ';' and adds over the pooled parameters.
	 */
	protected String params = null;
	protected String funcBarFontFace = null;
	protected String funcBarFontSize = null;
	protected String funcBarFontColor = null;
	protected String functionBarColor = null;
	protected String needSaveAsExcel = null;
	protected String needSaveAsWord = null;
	protected String needSaveAsPdf = null;
	protected String needPrint = null;
	protected String printLabel = null;
	protected String needSelectPrinter = null;
	protected String excelLabel = null;
	protected String pdfLabel = null;
	protected String wordLabel = null;
	protected String saveAsName = null;
	protected String userFuncBarElements = null;
	protected String appletJarName = null;
	protected String exceptionPage = null;
	/** Set when doStartTag forwarded the request to the exception page. */
	protected boolean forwarded = false;
	protected String needLinkStyle = null;
	protected String useCache = null;
	protected String timeout = null;
	protected String submit = null;
	protected String submitTarget = null;
	protected String needOfflineInput = null;
	protected String offline = null;
	/**
	 * initAttribute only replaces null or empty values, so this "yes" initializer wins over its
	 * "no" fallback unless a setter has cleared the field.
	 */
	protected String needImportExcel = "yes";
	protected String importExcelLabel = null;
	protected String importExcelAppend = null;
	protected String inputListener = null;
	protected String backAndRefresh = null;
	protected String selectText = null;
	protected String promptAfterSave = null;
	protected String inputExceptionPage = null;
	protected String keyRepeatError = null;
	protected String key = null;
	protected String insertRowLabel = null;
	protected String appendRowLabel = null;
	protected String deleteRowLabel = null;
	protected String contextName = null;
	/**
	 * Either "auto" or a number in string form; getScaleValue turns it into the object callers
	 * use.
	 */
	protected String scale = "1.0";
	protected String saveUseCache = "yes";
	protected String printUseCache = "yes";
	protected String flashPrint = "no";
	protected String hasJQuery = "no";
	protected String cssFile = null;
	protected String schema = null;
	protected String toolbarLocation = "top";
	protected String saveName = null;
	protected String remoteSavePath = null;
	protected String showPageCallBack = null;
	protected String reportAreaWidth = "0";
	protected String reportAreaHeight = "0";
	protected String needDirectPrint = null;
	protected String excelFormat = null;
	protected String wordFormat = null;
	protected String excelPageStyle = "0";
	protected String isNeedFormula = "0";
	protected String dispRatio = "100";
	protected String reportAlign = null;
	protected String needPage = "yes";
	/**
	 * Holds only the last path segment of the report file name; initAttribute derives it from the
	 * "raq" request attribute or from fileName.
	 */
	protected String raq = "";
	protected String viewReportListener = "";	//客户端参数计算回调函数
	protected String needSubscribe = "yes";//是否添加邮件订阅功能
	/**
	 * As with needImportExcel, the "yes" initializer takes precedence over the "no" fallback in
	 * initAttribute.
	 */
	protected String needDebug = "yes";
	protected String contextPath = null;
	protected String validOnSubmit = null;
	protected String validOnShow = "no";
	protected String hiddenReportAfterShow = null;
	protected String allowedFormatAdjust = "";
	/**
	 * initAttribute falls back to "" here, which is the same as the initializer, so a null set
	 * through the setter becomes "".
	 */
	protected String debug = "";

	public String getDebug() {
		return debug;
	}

	public void setDebug(String debug) {
		this.debug = debug;
	}

	public String getValidOnShow() {
		return validOnShow;
	}

	public void setValidOnShow(String validOnShow) {
		this.validOnShow = validOnShow;
	}

	public String getValidOnSubmit() {
		return validOnSubmit;
	}

	public void setValidOnSubmit(String validOnSubmit) {
		this.validOnSubmit = validOnSubmit;
	}

	public String getContextPath() {
		return contextPath;
	}

	public void setContextPath(String contextPath) {
		this.contextPath = contextPath;
	}

	public String getNeedDebug() {
		return needDebug;
	}

	public void setNeedDebug(String needDebug) {
		this.needDebug = needDebug;
	}

	public String getViewReportListener() {
		return viewReportListener;
	}

	public void setViewReportListener(String viewReportListener) {
		this.viewReportListener = viewReportListener;
	}

	public String getReportAlign() {
		return reportAlign;
	}

	public void setReportAlign(String reportAlign) {
		this.reportAlign = reportAlign;
	}

	public String getExcelFormat() {
		return excelFormat;
	}

	public void setExcelFormat(String excelFormat) {
		this.excelFormat = excelFormat;
	}

	public String getNeedDirectPrint() {
		return needDirectPrint;
	}

	public void setNeedDirectPrint(String needDirectPrint) {
		this.needDirectPrint = needDirectPrint;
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

	public String getShowPageCallBack() {
		return showPageCallBack;
	}

	public void setShowPageCallBack(String showPageCallBack) {
		this.showPageCallBack = showPageCallBack;
	}

	/**
	 * Callers receive one of two types: the String "auto", or whatever NumberUtils.parseFloat
	 * returns when given 1.0F as its fallback argument.
	 */
	protected Object getScaleValue() {
		if ("auto".equals(scale))
			return "auto";

		return NumberUtils.parseFloat(scale, 1.0F);
	}

	/**
	 * The exception message goes through Escape.add before it is placed inside the single-quoted
	 * alert argument of the generated script.
	 */
	protected String createErrorScript(Throwable e) {
		StringBuffer buf = new StringBuffer();
		buf.append("<script type=\"text/javascript\">").append("alert('发生错误：")
				.append(Escape.add(e.getMessage()))
				.append("')").append("</script>\n");

		return buf.toString();
	}

	/**
	 * Resolves the file through getFileURL, so the resulting href already carries contextPath.
	 */
	protected void includeCSSFile(StringBuffer buf, String fileName, String path) {
		includeCSSFile(buf, getFileURL(fileName, path));
	}

	protected void includeCSSFile(StringBuffer buf, String url) {
		buf.append("<link rel=\"stylesheet\" type=\"text/css\" media=\"all\" href=\"")
				.append(url)
				.append("\"/>\n");
	}

	protected void includeJSFile(StringBuffer buf, String fileName, String path) {
		includeJSFile(buf, getFileURL(fileName, path));
	}

	/**
	 * Appends "?v=1" to every script URL, so the url passed in must not already carry a query
	 * string. Each script is also declared as UTF-8.
	 */
	protected void includeJSFile(StringBuffer buf, String url) {
		buf.append("<script type=\"text/javascript\" src=\"")
				.append(url)
				.append("?v=1\" charset=\"UTF-8\"></script>\n");
	}

	/**
	 * Joins path and fileName with a '/', collapses doubled slashes, then prefixes contextPath.
	 * For example, contextPath "/app", path "/js/" and fileName "a.js" give "/js//a.js", which
	 * becomes "/js/a.js" and then "/app/js/a.js". Because the "//" pass runs first and its matches
	 * do not overlap, a run of three slashes ends up as two.
	 */
	protected String getFileURL(String fileName, String path) {
		StringBuffer buf = new StringBuffer();
		String filePath = path+"/"+fileName;
		filePath=filePath.replace("//", "/" );
		filePath=filePath.replace("///", "/" );
		filePath=filePath.replace("\\", "/" );
		filePath=filePath.replace("\\\\", "/" );
		buf.append(contextPath)
				.append(filePath);
		return buf.toString();
	}

	/**
	 * Plain string concatenation: if contextPath is still null here, the result starts with
	 * "null". Call this only after initAttribute or setContextPath.
	 */
	protected String getServletPath() {
		return contextPath + ViewConfig.getServletURL();
	}

	protected String getExportServletPath() {
		return contextPath + "/ExportServlet";
	}

	/**
	 * If the reportParamsId request parameter is absent, or ParamsPool has no entry for it, the
	 * method starts from an empty Hashtable. Entries parsed from params are then put over the
	 * starting map, so a tag parameter overrides a pooled one with the same name.
	 */
	@SuppressWarnings("unchecked")
	protected Map getParameterMap() {
		HttpServletRequest req = (HttpServletRequest) pageContext.getRequest();

		String reportParamsId = req.getParameter(REPORT_PARAMS_ID);

		Map map = reportParamsId != null ? (Map) ParamsPool.get(reportParamsId) : new Hashtable();
		if (map == null) {
			map = new Hashtable();
		}

		if (params != null && !"".equals(params.trim())) {
			// Each name that SegmentSet yields from params, split on ';', is stored with its value
			// after Escape.remove. Only non-blank params are parsed.
			SegmentSet segs = new SegmentSet(params, true, ';');
			String name;
			String value;
			for (Iterator iter = segs.keySet().iterator(); iter.hasNext();) {
				name = (String) iter.next();
				value = segs.get(name);
				value = Escape.remove(value);
				map.put(name, value);
			}
		}

		return map;
	}

	/**
	 * Gives every listed attribute its default when it is null or empty. Fields left out of this
	 * list, such as cssFile, toolbarLocation and resize, keep their initializer or setter value.
	 * It must run before the URL helpers, because it is what fills contextPath.
	 */
	protected void initAttribute() {
		name = getInitValue(name, "report1");
		srcType = getInitValue(srcType, "file");
		beanName = getInitValue(beanName, null);
		scale = getInitValue(scale, "1.0");
		funcBarLocation = getInitValue(funcBarLocation, "top");
		separator = getInitValue(separator, "");
		params = getInitValue(params, null);
		funcBarFontFace = getInitValue(funcBarFontFace, "宋体");
		funcBarFontSize = getInitValue(funcBarFontSize, "13px");
		funcBarFontColor = getInitValue(funcBarFontColor, "black");
		functionBarColor = getInitValue(functionBarColor, null);
		needSaveAsExcel = getInitValue(needSaveAsExcel, "yes");
		needSaveAsWord = getInitValue(needSaveAsWord, "yes");
		needSaveAsPdf = getInitValue(needSaveAsPdf, "yes");
		needPrint = getInitValue(needPrint, "yes");
		printLabel = getInitValue(printLabel, null);
		needSelectPrinter = getInitValue(needSelectPrinter, "no");
		excelLabel = getInitValue(excelLabel, null);
		pdfLabel = getInitValue(pdfLabel, null);
		wordLabel = getInitValue(wordLabel, null);

		saveAsName = getInitValue(saveAsName, null);

		userFuncBarElements = getInitValue(userFuncBarElements, null);
		appletJarName = getInitValue(appletJarName, 
				"mis2/download/runqianReport4Applet.jar,mis2/download/dmGraphApplet.jar");
		exceptionPage = getInitValue(exceptionPage, null);
		needLinkStyle = getInitValue(needLinkStyle, "yes");
		useCache = getInitValue(useCache, "no");
		timeout = getInitValue(timeout, "-1");
		submit = getInitValue(submit, "提交");
		submitTarget = getInitValue(submitTarget, "_self");
		needOfflineInput = getInitValue(needOfflineInput, "no");
		offline = getInitValue(offline, "保存到本机");
		contextName = getInitValue(contextName, null);
		needImportExcel = getInitValue(needImportExcel, "no");
		importExcelLabel = getInitValue(importExcelLabel, "从Excel导入");
		importExcelAppend = getInitValue(importExcelAppend, "yes");
		inputListener = getInitValue(inputListener, null);
		backAndRefresh = getInitValue(backAndRefresh, "yes");
		selectText = getInitValue(selectText, "no");
		promptAfterSave = getInitValue(promptAfterSave, "yes");
		inputExceptionPage = getInitValue(inputExceptionPage, null);
		keyRepeatError = getInitValue(keyRepeatError, "no");
		showPageCallBack = getInitValue(showPageCallBack, "");
		reportAreaHeight = getInitValue(reportAreaHeight, "0");
		reportAreaWidth = getInitValue(reportAreaWidth, "0");
		needDirectPrint = getInitValue(needDirectPrint, "no");
		excelPageStyle =getInitValue(excelPageStyle, "0");
		isNeedFormula = getInitValue(isNeedFormula, "0");
		dispRatio =getInitValue(dispRatio, "100");
		needDebug = getInitValue(needDebug, "no");
		validOnSubmit= getInitValue(validOnSubmit, "yes");
		validOnShow= getInitValue(validOnShow, "no");
		// The "raq" request attribute takes precedence over the fileName attribute. For example,
		// "reports/sales/q1.raq" becomes "q1.raq". Only '/' is treated as a separator, and a null
		// result stays null.
		raq = (String)pageContext.getRequest().getAttribute("raq");
		raq = raq ==null ? fileName : raq ;
		raq = (raq!=null && raq.contains("/"))? raq.substring(raq.lastIndexOf("/")+1):raq;
		hiddenReportAfterShow = getInitValue(hiddenReportAfterShow, "no");
		// An explicit contextPath attribute is kept; the request's context path is used only when
		// none was set.
		if (contextPath == null) {
			contextPath = ((HttpServletRequest) pageContext.getRequest()).getContextPath();
		}
        // When excelPageStyle is "1", an isNeedFormula of "1" (compared case-insensitively) is
        // forced to "0". Any other isNeedFormula value is left unchanged.
        if("1".equals(excelPageStyle)){
        	if("1".equalsIgnoreCase(isNeedFormula)){
        		isNeedFormula = "0";
        	}
        }
        debug = getInitValue(debug, "");
	}

	/**
	 * Only null and "" count as unset; whitespace counts as a value. For example, ("", "report1")
	 * returns "report1", while ("  ", "x") returns "  ".
	 */
	protected String getInitValue(String value1, String value2) {
		if (value1 == null || "".equals(value1)) {
			return value2;
		} else {
			return value1;
		}
	}

	/**
	 * Not defaulted in initAttribute, so its value comes only from this initializer or setResize.
	 */
	protected String resize = "no";

	public String getResize() {
		return resize;
	}

	public void setResize(String resize) {
		this.resize = resize;
	}

	public String getName() {
		return name;
	}

	/**
	 * Left unset, initAttribute defaults it to "report1".
	 */
	public void setName(String name) {
		this.name = name;
	}

	public String getSrcType() {
		return srcType;
	}

	public void setSrcType(String srcType) {
		this.srcType = srcType;
	}

	public String getFileName() {
		return fileName;
	}

	/**
	 * Left unset, initAttribute makes this the source for raq, reduced to its last '/' segment.
	 */
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getBeanName() {
		return beanName;
	}

	/**
	 * Also used as the session attribute name that getKeyInCache reads.
	 */
	public void setBeanName(String beanName) {
		this.beanName = beanName;
	}

	public String getParams() {
		return params;
	}

	/**
	 * Expects a ';'-separated list, parsed by getParameterMap.
	 */
	public void setParams(String params) {
		this.params = params;
	}

	public String getContextName() {
		return contextName;
	}

	public void setContextName(String contextName) {
		this.contextName = contextName;
	}

	public String getScale() {
		return scale;
	}

	/**
	 * Accepts "auto" or a number string; see getScaleValue.
	 */
	public void setScale(String scale) {
		this.scale = scale;
	}

	public String getSaveUseCache() {
		return saveUseCache;
	}

	public void setSaveUseCache(String saveUseCache) {
		this.saveUseCache = saveUseCache;
	}

	public String getPrintUseCache() {
		return printUseCache;
	}

	public void setPrintUseCache(String printUseCache) {
		this.printUseCache = printUseCache;
	}

	public String getHasJQuery() {
		return this.hasJQuery;
	}

	public void setHasJQuery(String hasJQuery) {
		this.hasJQuery = hasJQuery;
	}

	public String getCssFile() {
		return cssFile;
	}

	public void setCssFile(String cssFile) {
		this.cssFile = cssFile;
	}

	public String getSchema() {
		return schema;
	}

	public void setSchema(String schema) {
		this.schema = schema;
	}

	public String getToolbarLocation() {
		return toolbarLocation;
	}

	public void setToolbarLocation(String toolbarLocation) {
		this.toolbarLocation = toolbarLocation;
	}

	public String getNeedSaveAsExcel() {
		return needSaveAsExcel;
	}

	public void setNeedSaveAsExcel(String needSaveAsExcel) {
		this.needSaveAsExcel = needSaveAsExcel;
	}

	public String getNeedSaveAsWord() {
		return needSaveAsWord;
	}

	public void setNeedSaveAsWord(String needSaveAsWord) {
		this.needSaveAsWord = needSaveAsWord;
	}

	public String getNeedSaveAsPdf() {
		return needSaveAsPdf;
	}

	public void setNeedSaveAsPdf(String needSaveAsPdf) {
		this.needSaveAsPdf = needSaveAsPdf;
	}

	public String getNeedPrint() {
		return needPrint;
	}

	public void setNeedPrint(String needPrint) {
		this.needPrint = needPrint;
	}

	public String getSaveName() {
		return saveName;
	}

	public void setSaveName(String saveName) {
		this.saveName = saveName;
	}

	public String getRemoteSavePath() {
		return remoteSavePath;
	}

	public void setRemoteSavePath(String remoteSavePath) {
		this.remoteSavePath = remoteSavePath;
	}

	public String getFuncBarLocation() {
		return funcBarLocation;
	}

	public void setFuncBarLocation(String funcBarLocation) {
		this.funcBarLocation = funcBarLocation;
	}

	public String getSeparator() {
		return separator;
	}

	public void setSeparator(String separator) {
		this.separator = separator;
	}

	public String getFuncBarFontFace() {
		return funcBarFontFace;
	}

	public void setFuncBarFontFace(String funcBarFontFace) {
		this.funcBarFontFace = funcBarFontFace;
	}

	public String getFuncBarFontSize() {
		return funcBarFontSize;
	}

	public void setFuncBarFontSize(String funcBarFontSize) {
		this.funcBarFontSize = funcBarFontSize;
	}

	public String getFuncBarFontColor() {
		return funcBarFontColor;
	}

	public void setFuncBarFontColor(String funcBarFontColor) {
		this.funcBarFontColor = funcBarFontColor;
	}

	public String getFunctionBarColor() {
		return functionBarColor;
	}

	public void setFunctionBarColor(String functionBarColor) {
		this.functionBarColor = functionBarColor;
	}

	public String getPrintLabel() {
		return printLabel;
	}

	public void setPrintLabel(String printLabel) {
		this.printLabel = printLabel;
	}

	public String getNeedSelectPrinter() {
		return needSelectPrinter;
	}

	public void setNeedSelectPrinter(String needSelectPrinter) {
		this.needSelectPrinter = needSelectPrinter;
	}

	public String getExcelLabel() {
		return excelLabel;
	}

	public void setExcelLabel(String excelLabel) {
		this.excelLabel = excelLabel;
	}

	public String getPdfLabel() {
		return pdfLabel;
	}

	public void setPdfLabel(String pdfLabel) {
		this.pdfLabel = pdfLabel;
	}

	public String getWordLabel() {
		return wordLabel;
	}

	public void setWordLabel(String wordLabel) {
		this.wordLabel = wordLabel;
	}

	public String getSaveAsName() {
		return saveAsName;
	}

	public void setSaveAsName(String saveAsName) {
		this.saveAsName = saveAsName;
	}

	public String getUserFuncBarElements() {
		return userFuncBarElements;
	}

	public void setUserFuncBarElements(String userFuncBarElements) {
		this.userFuncBarElements = userFuncBarElements;
	}

	public String getAppletJarName() {
		return appletJarName;
	}

	public void setAppletJarName(String appletJarName) {
		this.appletJarName = appletJarName;
	}

	public String getExceptionPage() {
		return exceptionPage;
	}

	public void setExceptionPage(String exceptionPage) {
		this.exceptionPage = exceptionPage;
	}

	public String getNeedLinkStyle() {
		return needLinkStyle;
	}

	public void setNeedLinkStyle(String needLinkStyle) {
		this.needLinkStyle = needLinkStyle;
	}

	public String getUseCache() {
		return useCache;
	}

	/**
	 * Left unset, initAttribute turns it into "no", and timeout into "-1".
	 */
	public void setUseCache(String useCache) {
		this.useCache = useCache;
	}

	public String getTimeout() {
		return timeout;
	}

	public void setTimeout(String timeout) {
		this.timeout = timeout;
	}

	public String getSubmit() {
		return submit;
	}

	public void setSubmit(String submit) {
		this.submit = submit;
	}

	public String getSubmitTarget() {
		return submitTarget;
	}

	public void setSubmitTarget(String submitTarget) {
		this.submitTarget = submitTarget;
	}

	public String getNeedOfflineInput() {
		return needOfflineInput;
	}

	public void setNeedOfflineInput(String needOfflineInput) {
		this.needOfflineInput = needOfflineInput;
	}

	public String getOffline() {
		return offline;
	}

	public void setOffline(String offline) {
		this.offline = offline;
	}

	public String getNeedImportExcel() {
		return needImportExcel;
	}

	/**
	 * See the note on the field: a non-empty initializer means the "no" default in initAttribute
	 * rarely applies.
	 */
	public void setNeedImportExcel(String needImportExcel) {
		this.needImportExcel = needImportExcel;
	}

	public String getImportExcelLabel() {
		return importExcelLabel;
	}

	public void setImportExcelLabel(String importExcelLabel) {
		this.importExcelLabel = importExcelLabel;
	}

	public String getImportExcelAppend() {
		return importExcelAppend;
	}

	public void setImportExcelAppend(String importExcelAppend) {
		this.importExcelAppend = importExcelAppend;
	}

	public String getInputListener() {
		return inputListener;
	}

	public void setInputListener(String inputListener) {
		this.inputListener = inputListener;
	}

	public String getBackAndRefresh() {
		return backAndRefresh;
	}

	public void setBackAndRefresh(String backAndRefresh) {
		this.backAndRefresh = backAndRefresh;
	}

	public String getSelectText() {
		return selectText;
	}

	public void setSelectText(String selectText) {
		this.selectText = selectText;
	}

	public String getPromptAfterSave() {
		return promptAfterSave;
	}

	public void setPromptAfterSave(String promptAfterSave) {
		this.promptAfterSave = promptAfterSave;
	}

	public String getInputExceptionPage() {
		return inputExceptionPage;
	}

	public void setInputExceptionPage(String inputExceptionPage) {
		this.inputExceptionPage = inputExceptionPage;
	}

	public String getKeyRepeatError() {
		return keyRepeatError;
	}

	public void setKeyRepeatError(String keyRepeatError) {
		this.keyRepeatError = keyRepeatError;
	}

	public String getInsertRowLabel() {
		return insertRowLabel;
	}

	public void setInsertRowLabel(String insertRowLabel) {
		this.insertRowLabel = insertRowLabel;
	}

	public String getAppendRowLabel() {
		return appendRowLabel;
	}

	public void setAppendRowLabel(String appendRowLabel) {
		this.appendRowLabel = appendRowLabel;
	}

	public String getDeleteRowLabel() {
		return deleteRowLabel;
	}

	public void setDeleteRowLabel(String deleteRowLabel) {
		this.deleteRowLabel = deleteRowLabel;
	}

	public String getFlashPrint() {
		return flashPrint;
	}

	public void setFlashPrint(String flashPrint) {
		this.flashPrint = flashPrint;
	}

	public String getNeedPage() {
		return needPage;
	}

	public void setNeedPage(String needPage) {
		this.needPage = needPage;
	}
	
	public String getExcelPageStyle() {
		return excelPageStyle;
	}

	public void setExcelPageStyle(String excelPageStyle) {
		this.excelPageStyle = excelPageStyle;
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

	public String getNeedSubscribe() {
		return needSubscribe;
	}

	public void setNeedSubscribe(String needSubscribe) {
		this.needSubscribe = needSubscribe;
	}

	public String getWordFormat() {
		return wordFormat;
	}

	public void setWordFormat(String wordFormat) {
		this.wordFormat = wordFormat;
	}
	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}
	
	/**
	 * Looks for a cache key whose entry matches this request. It scans every key in
	 * cm.getReportEntries() that contains raqName as a substring, so a name contained in a longer
	 * report name matches both. It returns the first matching key, in the map's iteration order,
	 * or "" when none matches.
	 */
	public String getKeyInCache(CacheManager cm,HttpServletRequest req,Map customMap,String raqName) throws Exception{
		String rtnKey = "";
		// getSession() creates a session when the request has none.
		HttpSession session  = req.getSession();
		ShowReport sr = (ShowReport)session.getAttribute(beanName);
		Map reportEntries = cm.getReportEntries();
		Set keySet = reportEntries.keySet();
		Iterator it = keySet.iterator();
		// Custom properties that must agree between the cached report and customMap for a cache
		// entry to be reused.
		String[] compareKeys = {"commonQueryJson","commonQueryParams","viewReportListener",
				"needPage","width","height"};
		while(it.hasNext()){
			String key = (String)it.next();
			// Substring test, not equality: raqName "q1.raq" also matches a key containing
			// "aq1.raq".
			if(!key.contains(raqName)){
				continue;
			}
			ReportEntry reportEntry =(ReportEntry)reportEntries.get(key);
			IReport cacheReport = reportEntry.getReportDefine();
			Map sourceMap = cacheReport.getCustomProperties();
			boolean flag = true;
			// A property missing (null) from the cached report counts as a match whatever
			// customMap holds. For example, a cached {needPage:"yes"} with no width matches a
			// customMap of {needPage:"yes", width:"800"}, but a cached needPage of "no" does not.
			// customMap is read only for properties the cache entry has, so a null customMap fails
			// only when one of them is present.
			for(int i=0;i<compareKeys.length;i++){
				String cpKey = compareKeys[i];
				Object sourceObj = sourceMap.get(cpKey);
				// The loop keeps checking after a mismatch, but once flag is false it cannot
				// become true again for this entry.
				if(sourceObj!=null && !sourceObj.equals(customMap.get(cpKey))){
					flag = false;
				}
			}
			// The first fully matching entry wins and stops the scan.
			if(flag){
				rtnKey = key;
				break;
			}
		}
		return rtnKey;
	}
	public String getHiddenReportAfterShow() {
		return hiddenReportAfterShow;
	}

	public void setHiddenReportAfterShow(String hiddenReportAfterShow) {
		this.hiddenReportAfterShow = hiddenReportAfterShow;
	}

	/**
	 * 设置 报表显示区自适应模板大小
	 * @param allowedFormatAdjust
	 */
	public void setAllowedFormatAdjust(String allowedFormatAdjust) {
		this.allowedFormatAdjust = allowedFormatAdjust;
	}
	
	/**
	 * Returns "" unless the setter was called; initAttribute does not touch this field.
	 */
	public String getAllowedFormatAdjust(){
		return this.allowedFormatAdjust;
	}

	/**
	 * Skips the rest of the page when doStartTag forwarded the request to the exception page.
	 */
	public int doEndTag() throws JspException {
		// The flag is read and then cleared, so a reused tag instance does not skip the page on
		// its next use because of an earlier forward.
		boolean skip = forwarded;
		forwarded = false;
		return skip ? SKIP_PAGE : EVAL_PAGE;
	}
}
