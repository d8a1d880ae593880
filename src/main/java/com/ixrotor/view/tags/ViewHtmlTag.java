/*
 * Renders a JSP custom tag that loads a report, gets it computed into the report cache, and prints
 * one HTML block that a client-side report viewer then fills in. doStartTag drives the whole flow:
 * initAttribute fills attribute defaults, loadReport resolves the report entry and records
 * reportName, cacheId, isInput and isLine, and then appendStyleCode, appendHTMLCode and
 * appendScriptCode emit markup that reads those fields, so loadReport has to run before any of the
 * append steps. The emitted markup holds CSS links, toolbar and report placeholders, an optional
 * parameter form, hidden save-as and submit forms, a print iframe, and a script that assigns a
 * JSON settings object and starts the viewer. Page-scope flags make sure the shared script files
 * are included only once when several of these tags sit on one page. When something fails, the
 * request is forwarded to exceptionPage if one is set; otherwise the output is replaced by an
 * error script.
 */
package com.ixrotor.view.tags;

import com.runqian.mis2.util.DBAccess;
import com.runqian.report4.cache.CacheManager;
import com.runqian.report4.cache.ReportCache;
import com.runqian.report4.cache.ReportEntry;
import com.runqian.report4.model.ReportDefine;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.ICalculateListener;
import com.runqian.report4.usermodel.IReport;
import com.runqian.report4.usermodel.Macro;
import com.runqian.report4.usermodel.MacroMetaData;
import com.runqian.report4.usermodel.Param;
import com.runqian.report4.usermodel.ParamMetaData;
import com.runqian.report4.usermodel.PrintSetup;
import com.runqian.report4.util.ReportUtils;
import com.runqian.report4.util.StyleConfig;
import com.runqian.report4.view.ReportServlet;
import com.runqian.report4.view.ServerMsg;
import com.runqian.report4.view.ServletMappings;
import com.ixrotor.common.util.Base64Util;
import com.ixrotor.schedule.utils.PathUtils;
import com.ixrotor.showReport.domain.ShowReport;
import com.ixrotor.view.ContextHelper;
import com.ixrotor.view.ReportConfig;
import com.ixrotor.view.ViewReportUtils;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;

import org.json.JSONObject;

/**
 * String attributes are set by the JSP container through the setters and get their defaults in
 * initAttribute; the private fields reportName, cacheId, isInput and isLine are outputs of
 * loadReport and are read by the later rendering steps.
 */
@SuppressWarnings("all")
public class ViewHtmlTag extends ViewBaseTag
{
    private static final long serialVersionUID = -181730196153749942L;
    /**
     * 报表文件相对路径
     */
    protected String reportFileName = null;
    /**
     * 比率，即报表显示放大比例
     */
    protected String scale = null;
    /**
     * 是否主动生成参数表单,默认no
     */
    protected String generateParamForm = null;
    /**
     * 是否可以直接打印
     */
    protected String needDirectPrint = null;
    /**
     * 快速打印按钮文本
     */
    protected String directPrintImgLabel = null;
    /**
     * 是否显示打印设置页面
     */
    protected String needPrintPrompt = null;
    /**
     * 是否保存直接打印时的打印设置
     */
    protected String savePrintSetup = null;
    /**
     * 直接打印按钮的宽度
     */
    protected String printButtonWidth = null;
    /**
     * 直接打印按钮的高度
     */
    protected String printButtonHeight = null;
    /**
     * 指定打印用的报表定义文件
     */
    protected String printedRaq = null;
    /**
     * 是否需要提供文本输出格式的功能
     */
    protected String needSaveAsText = null;
    /**
     * 是否需要提供ratio格式的输出
     */
    protected String needSaveAsRat = null;
    /**
     * 菜单项文本
     */
    protected String textLabel = null;
    /**
     * 文本输出格式中,指定两相邻数据之间的间隔符
     */
    protected String textDataSeparator = null;
    /**
     * 文本输出格式中,指定两行数据之间的间隔符
     */
    protected String textDataLineBreak = null;
    /**
     * Excel输出时，是否按报表的纸张设置设定页面格式。
     */
    protected String excelUsePaperSize = null;
    /**
     * PDF输出时使用的样式
     */
    protected String pdfExportStyle = null;
    /**
     * 是否需要显示滚动条
     */
    protected String needScroll = null;
    /**
     * 显示滚动条时，滚动窗口的宽度
     */
    protected String scrollWidth = null;
    /**
     * 显示滚动条时，滚动窗口的高度
     */
    protected String scrollHeight = null;
    /**
     * 滚动窗口的边框
     */
    protected String scrollBorder = null;
    /**
     * 报表计算监听器
     */
    protected String calculateListener = null;
    /**
     * 纸类型
     */
    protected String paperType = null;
    /**
     * 纸宽
     */
    protected String paperWidth = null;
    /**
     * 纸长
     */
    protected String paperHeight = null;
    /**
     * 左边边距
     */
    protected String leftMargin = null;
    /**
     * 右边边距
     */
    protected String rightMargin = null;
    /**
     * 上边边距
     */
    protected String topMargin = null;
    /**
     * 下边边距
     */
    protected String bottomMargin = null;
    /**
     * 服务端分页打印
     */
    protected String serverPagedPrint = null;
    /**
     * 宽度
     */
    protected String width = null;
    /**
     * 高度
     */
    protected String height = null;
    /**
     * 列数
     */
    protected String columns = null;
    /**
     * 是否显示翻页按钮
     */
    protected String needPageMark = null;
    /**
     * 页码文本显示格式
     */
    protected String pageMarkLabel = null;
    /**
     * 首页按钮文本
     */
    protected String firstPageLabel = null;
    /**
     * 上一页按钮文本
     */
    protected String prevPageLabel = null;
    /**
     * 下一页按钮文本
     */
    protected String nextPageLabel = null;
    /**
     * 末页按钮文本
     */
    protected String lastPageLabel = null;
    /**
     * 当不能使用某个翻页菜单时,是否还显示
     */
    protected String displayNoLinkPageMark = null;
    /**
     * 提交前是否进行验证
     */
    protected String validOnSubmit = null;
    /**
     * 请求中存放Context对象的属性名
     */
    protected String contextName = null;
    /**
     * 在处理保存时是否调用监听器方法
     */
    protected String saveDataByListener = null;
    /**
     * 是否仅在提交时进行自动计算
     */
    protected String autoCalcOnlyOnSubmit = null;
    /**
     * 报表名称
     */
    private String reportName = null;
    /**
     * 当前报表的缓存ID
     */
    private String cacheId = null;
    /**
     * 报表是否带有填报信息
     */
    private boolean isInput = false;
    /**
     * 报表是否为行式报表
     */
    private boolean isLine = false;
    /**
     * 镜像打印
     */
    private String mirrorPrint = "no";
    /**
     * 保存到本地
     */
    private String saveToLocal = "no";
    /**
     * 处理标签起始
     */
    public int doStartTag()throws JspException
    {
        // Defaults have to be in place before loading, because loadReport reads paperType,
        // calculateListener and the size attributes, and the append steps read almost every
        // attribute.
        initAttribute();
        // The markup is collected in a buffer and written once at the end, so if anything fails
        // partway nothing half-built has reached the page yet.
        StringBuffer buf = new StringBuffer();
        try
        {
            // Every element id is built from the tag name, so for name "r1" this gives
            // "r1_container", and later steps add "r1_reportDiv", "r1_saveAs_form" and so on,
            // which the client scripts use to find them.
            buf.append("<div class=\"reportContentDivClass\" id=\"").append(name).append("_container\">\n");
            // loadReport must come before the append calls, since they write out reportName,
            // cacheId and the isInput/isLine switches that it sets.
            IReport rd = loadReport();
            appendStyleCode( buf );
            appendHTMLCode( buf, rd );
            appendScriptCode( buf );
            buf.append("</div>");
        }
        catch( Exception e )
        {
            // Any failure from loading or building markup lands here, including a
            // NumberFormatException from the timeout attribute or a missing bean.
            e.printStackTrace(System.err);
            // An exceptionPage attribute that is non-empty takes priority over the inline error
            // script.
            if( exceptionPage != null && !"".equals( exceptionPage ) )
            {
                HttpServletRequest request = (HttpServletRequest)pageContext.getRequest();
                HttpServletResponse response = (HttpServletResponse)pageContext.getResponse();
                // The exception is stored under the request attribute "exception" so the target
                // page can show it.
                request.setAttribute("exception", e);
                try
                {
                    // A leading slash is added, so "error.jsp" becomes "/error.jsp" and is
                    // resolved from the context root by the request dispatcher.
                    String path = "/" + exceptionPage;
                    pageContext.getRequest().getRequestDispatcher(path).forward(request, response);
                    // The inherited forwarded flag is set and SKIP_BODY returned, so this tag
                    // prints nothing after the forward; this is the only path that returns
                    // SKIP_BODY.
                    forwarded = true;
                    return SKIP_BODY;
                }
                catch( ServletException e1 )
                {
                    // If the forward itself fails, the code falls through and prints whatever
                    // markup had already been built in buf.
                    e1.printStackTrace();
                }
                catch( IOException e1 )
                {
                    e1.printStackTrace();
                }
            }
            else
            {
                // With no exceptionPage, the partly built markup is thrown away and the error
                // script from createErrorScript is printed instead.
                buf = new StringBuffer(createErrorScript(e));
            }
        }
        try
        {
            // Write failures on the JSP writer are swallowed, so the tag still returns normally.
            pageContext.getOut().print(buf.toString());
        }
        catch( Exception e )
        {
        }
        // Both the normal path and the error-script path end here with EVAL_PAGE.
        return EVAL_PAGE;
    }

    /**
     * 处理输入属性
     */
    @Override
    protected void initAttribute()
    {
        // The inherited attributes are normalised first. Then each attribute of this tag is passed
        // through getInitValue together with its fallback, and these fallbacks are the defaults
        // the rest of the class relies on.
        super.initAttribute();
        // The inherited fileName takes reportFileName as its fallback. This runs before
        // reportFileName is itself passed through getInitValue on the next line.
        fileName = getInitValue(fileName, reportFileName);
        reportFileName = getInitValue(reportFileName, null);
        generateParamForm = getInitValue(generateParamForm, "no");
        needDirectPrint = getInitValue(needDirectPrint, "no");
        directPrintImgLabel = getInitValue(directPrintImgLabel, "\u6253\u5370");
        needPrintPrompt = getInitValue(needPrintPrompt, "no");
        savePrintSetup = getInitValue(savePrintSetup, "no");
        printButtonWidth = getInitValue(printButtonWidth, "40");
        printButtonHeight = getInitValue(printButtonHeight, "16");
        printedRaq = getInitValue(printedRaq, null);
        needSaveAsText = getInitValue(needSaveAsText, "yes");
        needSaveAsRat = getInitValue(needSaveAsRat, "no");
        textLabel = getInitValue(textLabel, null);
        // The tab and newline defaults are written unchanged into the save-as form's hidden
        // textDataSeparator and textDataLineBreak inputs.
        textDataSeparator = getInitValue(textDataSeparator, "\t");
        textDataLineBreak = getInitValue(textDataLineBreak, "\n");
        excelUsePaperSize = getInitValue(excelUsePaperSize, "no");
        // The PDF export style defaults to "graph,1" and is sent both in the hidden save-as form
        // and in the JSON settings.
        pdfExportStyle = getInitValue(pdfExportStyle, "graph,1");
        needScroll = getInitValue(needScroll, "no");
        scrollWidth = getInitValue(scrollWidth, "600");
        scrollHeight = getInitValue(scrollHeight, "400");
        scrollBorder = getInitValue(scrollBorder, null);
        calculateListener = getInitValue(calculateListener, null);
        paperType = getInitValue(paperType, null);
        // Paper size and margins default to "0", but loadReport only applies them when a non-blank
        // paperType is given.
        paperWidth = getInitValue(paperWidth, "0");
        paperHeight = getInitValue(paperHeight, "0");
        leftMargin = getInitValue(leftMargin, "0");
        rightMargin = getInitValue(rightMargin, "0");
        topMargin = getInitValue(topMargin, "0");
        bottomMargin = getInitValue(bottomMargin, "0");
        // serverPagedPrint defaults to "yes" and is passed to the client as a raw string, not
        // converted to a boolean.
        serverPagedPrint = getInitValue(serverPagedPrint, "yes");
        width = getInitValue(width, "0");
        height = getInitValue(height, "0");
        columns = getInitValue(columns, "0");
        needPageMark = getInitValue(needPageMark, "yes");
        pageMarkLabel = getInitValue(pageMarkLabel, null);
        firstPageLabel = getInitValue(firstPageLabel, null);
        prevPageLabel = getInitValue(prevPageLabel, null);
        nextPageLabel = getInitValue(nextPageLabel, null);
        lastPageLabel = getInitValue(lastPageLabel, null);
        displayNoLinkPageMark = getInitValue(displayNoLinkPageMark, "no");
        validOnSubmit = getInitValue(validOnSubmit, "yes");
        saveDataByListener = getInitValue(saveDataByListener, "no");
        autoCalcOnlyOnSubmit = getInitValue(autoCalcOnlyOnSubmit, "no");
        // reportAlign is inherited; it defaults to "left" here and is only passed on in the JSON
        // settings.
        reportAlign = getInitValue(reportAlign, "left");
        mirrorPrint = getInitValue(mirrorPrint, "no");
        saveToLocal = getInitValue(saveToLocal, "no");
    }

    /**
     * 装入报表定义并计算，记录报表缓存ID
     * 计算出错时使用空的Context重新取得缓存
     */
    private IReport loadReport() throws Exception
    {
        // time stays -1 when the configuration says to always reload definitions; otherwise it
        // starts from the configured cache timeout.
        long time = -1;
        if( !ReportConfig.isAlwaysReloadDefine() )
        {
            time = ReportConfig.getCachedReportTimeout();
        }
        // A timeout attribute of 0 or more replaces the configured timeout. A null or non-numeric
        // timeout throws NumberFormatException, which leaves loadReport and ends up in
        // doStartTag's error handling.
        long minutes = Integer.parseInt(timeout);

        // A negative timeout attribute, such as -1, leaves the value chosen above untouched.
        if( minutes >= 0 )
        {
            // Converts minutes to milliseconds, for example 5 becomes 5 * 1000 * 60 = 300000.
            time = minutes * 1000L * 60L;
        }
        // The useCache check is case-insensitive and wins over every earlier setting, so timeout
        // "5" with useCache "No" still ends with time 0.
        if( "no".equalsIgnoreCase(useCache) )
        {
            time = 0;
        }
        // For a srcType other than "file" or "defineBean", resolveReportEntry returns null and the
        // next call throws, which doStartTag then handles.
        ReportEntry entry = resolveReportEntry();
        // reportName is kept for the hidden forms, where it is Base64-encoded, and for the JSON
        // settings.
        reportName = entry.getReportName();
        ReportCache rc = null;
        ReportDefine define = null;
        try
        {
            define = (ReportDefine)entry.getReportDefine();
            // A non-zero input flag marks a fill-in report, and report type 1 marks a row-style
            // report. These two flags decide whether the submit form, the input scripts and the
            // input-only JSON keys are emitted.
            isInput = define.getInput() != 0;
            isLine = define.getReportType() == 1;
            // With a cssFile, the style file is registered under beanName, or under reportName
            // when no bean is named, and the definition is pointed at that same style name.
            if( cssFile != null && !"".equals(cssFile) )
            {
                String beanName1 = beanName;
                if( beanName1 == null )
                {
                    beanName1 = reportName;
                }
                StyleConfig.get().setStyleFile(beanName1, cssFile);
                define.setReportStyleName(beanName1);
            }
            // A fresh PrintSetup is built on each render, but it only replaces the definition's
            // print setup inside the following block.
            PrintSetup ps = new PrintSetup();
            // The block runs only when the trimmed paperType is non-empty, because "".endsWith(x)
            // is true only for an empty x. The size and margin strings are then converted to
            // numbers.
            if( paperType != null && !"".endsWith(paperType.trim()) )
            {
                ps.setPaper(ViewReportUtils.toShortValue(paperType));
                ps.setPaperWidth(ViewReportUtils.toFloatValue(paperWidth));
                ps.setPaperHeight(ViewReportUtils.toFloatValue(paperHeight));
                ps.setLeftMargin(ViewReportUtils.toFloatValue(leftMargin));
                ps.setRightMargin(ViewReportUtils.toFloatValue(rightMargin));
                ps.setTopMargin(ViewReportUtils.toFloatValue(topMargin));
                ps.setBottomMargin(ViewReportUtils.toFloatValue(bottomMargin));
                define.setPrintSetup(ps);
            }

            // The definition's static parameter and macro metadata tell createContext which
            // request values to copy into the calculation context.
            ParamMetaData pmd = define.getStaticParamMetaData();
            MacroMetaData mmd = define.getStaticMacroMetaData();

            Context ctx = createContext(pmd, mmd);

            // calculateListener holds a class name that is loaded and created through its
            // no-argument constructor. A class that is not an ICalculateListener fails the cast,
            // and that error is caught below.
            ICalculateListener cl = null;
            if( calculateListener != null && calculateListener.trim().length() > 0 )
            {
                cl = (ICalculateListener)Class.forName(calculateListener).newInstance();
                cl.setContext(ctx, (HttpServletRequest)pageContext.getRequest(), (HttpServletResponse)pageContext
                        .getResponse());
                cl.setReport(define);
                // beforeCalculate runs before the cache is fetched with this context, and
                // afterCalculate runs after it; setReport is called again just before
                // afterCalculate.
                cl.beforeCalculate();
            }
            // The cache is fetched with the filled context and the timeout worked out above, for
            // example 300000 ms for a timeout of 5 minutes.
            rc = entry.getReportCache(ctx, time);
            if( cl != null )
            {
                cl.setReport(define);
                cl.afterCalculate();
            }
        }
        catch( Exception e )
        {
            e.printStackTrace();
            Context ctx = new Context();
            rc = entry.getReportCache(ctx, time);
        }
        // cacheId ties the hidden save-as and submit forms and the client settings to this cached
        // result.
        cacheId = rc.getId();
        return define;
    }

    /**
     * 分析报表的数据来源，并把该数据来源构造成报表的缓存记录或bean记录
     */
    private ReportEntry resolveReportEntry() throws Exception
    {
        ReportEntry entry = null;
        CacheManager cm = CacheManager.getInstance();
        HttpServletRequest req = (HttpServletRequest)pageContext.getRequest();
        // A "file" source is looked up by reportFileName through the shared CacheManager.
        if( "file".equals(srcType) )
        {
            entry = cm.getReportEntry(reportFileName);
        }
        else if( "defineBean".equals(srcType) )
        {
            // Here useCache must be exactly "yes" (case-sensitive), unlike the case-insensitive
            // "no" test in loadReport. Any other value caches the IReport taken from the request
            // attribute under beanName.
            if( "yes".equals(useCache) )
            {
                entry = resolveBeanEntry(cm, req);
            }
            else
            {
                IReport rd = (IReport)req.getAttribute(beanName);
                entry = cm.cacheReportDefine(beanName, rd);
            }
        }
        return entry;
    }

    /**
     * 处理报表对象
     */
    private ReportEntry resolveBeanEntry( CacheManager cm, HttpServletRequest request ) throws Exception
    {
        ReportEntry entry = null;
        // getSession() creates a session if none exists. The ShowReport bean must be in the
        // session under beanName, otherwise the calls that follow throw.
        HttpSession session = request.getSession();

        ShowReport sr = (ShowReport)session.getAttribute(beanName);

        // These properties hold the query JSON, the query parameters, the view listener, needPage
        // and the size attributes. They are used to look up an existing cache key and are attached
        // to the report when a new entry is cached.
        Map customProperties = new HashMap();
        customProperties.put("commonQueryJson",sr.getReport().getQryJsonStr());
        customProperties.put("commonQueryParams", sr.getQueryForm().getCommonQueryParams());
        customProperties.put("viewReportListener", viewReportListener);
        customProperties.put("needPage", needPage);
        customProperties.put("width", width);
        customProperties.put("height", height);

        String entryName = "";
        // The entry is named after the report id unless that id is the empty string, in which case
        // raq is used; for example id "" and raq "a.raq" give "a.raq".
        entryName =   (!"".equals(sr.getReportId()))?sr.getReportId():raq;
        IReport rd = null;
        String key = getKeyInCache(cm, request, customProperties, entryName);
        // An empty key means no reusable entry was found, so a new one is built from the request
        // bean. Any other key reuses the remote entry below.
        if("".equals(key))
        {
            // The report definition comes from a request attribute with the same beanName as the
            // session ShowReport; when it is missing, the "bean not found!" exception goes up to
            // doStartTag.
            rd = (IReport)request.getAttribute(beanName);
            if (rd == null)
            {
                throw new Exception("bean not found!");
            }
            // When properties already exist they are merged with putAll, so keys such as "width"
            // are overwritten by this render's values while other keys are kept.
            if( rd.getCustomProperties() == null )
            {
                rd.setCustomProperties(customProperties);
            }
            else
            {
                rd.getCustomProperties().putAll(customProperties);
            }
            // The current millisecond count is appended, so "r1" becomes "r1_" followed by that
            // number, which keeps entries cached in different milliseconds apart.
            entryName = entryName + "_" + System.currentTimeMillis();
            entry = cm.cacheReportDefine(entryName, rd);
        }
        else
        {
            entry = cm.getRemoteReportEntry(key);
        }
        return entry;
    }

    /**
     * 创建报表计算用的Context
     */
    private Context createContext( ParamMetaData pmd, MacroMetaData mmd ) throws Exception
    {
        Context ctx = null;
        HttpServletRequest req = (HttpServletRequest)pageContext.getRequest();
        // A page can hand in a ready-made Context through the request attribute named by
        // contextName. It is removed after reading, so it is used only once per request.
        if( contextName != null )
        {
            ctx = (Context)req.getAttribute(contextName);
            req.removeAttribute(contextName);
        }
        if( ctx == null )
        {
            ctx = new Context();
        }
        // Whichever context is used gets the page session and then the static parameters and
        // macros taken from the request parameter map.
        ctx.setHttpSession(pageContext.getSession());
        Map map = getParameterMap();
        ContextHelper.putStaticParams(ctx, pmd, map);
        ContextHelper.putStaticMacros(ctx, mmd, map);
        return ctx;
    }

    /**
     * 添加样式代码
     */
    protected void appendStyleCode( StringBuffer buf )
    {
        // The five style sheets are added on every render, with no page flag like the one the
        // script includes use. Each URL is made relative to the current request.
        HttpServletRequest request = (HttpServletRequest)pageContext.getRequest();
        includeCSSFile(buf, PathUtils.getRelativeUrl(request, "/mis2/style/s1/style.css"));
        includeCSSFile(buf, PathUtils.getRelativeUrl(request, "/mis2/vrsr/style/layout_vr.css"));
        includeCSSFile(buf, PathUtils.getRelativeUrl(request, "/mis2/vrsr/style/group.css"));
        includeCSSFile(buf, PathUtils.getRelativeUrl(request, "/mis2/gezComponents/jquery/jqueryui/jqueryuicss/jqueryui.css"));
        includeCSSFile(buf, PathUtils.getRelativeUrl(request, "/mis2/gezComponents/popupDiv/css/jquery.popup.css"));
    }

    /**
     * 添加对应HTML代码
     */
    protected void appendHTMLCode( StringBuffer buf, IReport rd ) throws Exception
    {
        // A toolbar placeholder goes at the top for "top" or "both" and at the bottom for "bottom"
        // or "both"; any other funcBarLocation gives no toolbar. Each div carries a report
        // attribute with the tag name for the client toolbar code.
        if( "top".equals(funcBarLocation) || "both".equals(funcBarLocation) )
        {
            buf.append("<div class=\"toolbarClass toolbarTopClass\" id=\"").append(name)
                    .append("_toolbarDivTop\" report=\"").append(name).append("\"></div>\n");
        }
        // This is an empty string unless generateParamForm is "yes" and the report has at least
        // one editable parameter or macro.
        buf.append(buildParamForm(rd));
        // The report area starts empty, and the viewer started in appendScriptCode fills it.
        buf.append("<div class=\"reportDivClass\" id=\"").append(name).append("_reportDiv\"></div>\n");
        if( "bottom".equals(funcBarLocation) || "both".equals(funcBarLocation) )
        {
            buf.append("<div class=\"toolbarClass toolbarBottomClass\" id=\"").append(name)
                    .append("_toolbarDivBottom\" report=\"").append(name).append("\"></div>\n");
        }
        // The save-as form, its target iframe and, for input reports, the submit form are wrapped
        // in a hidden div so they never show.
        buf.append("<div style=\"display:none;\">\n");
        appendHiddenHTMLCode(buf);
        buf.append("</div>\n");
        //打印用的小窗口
        buf.append("<iframe name=\"").append(name).append("_printIFrame\"  id=\"").append(name)
                .append("_printIFrame\" src=\"\" style=\"width:30px;height:0px\"></iframe>\n");
    }

    /**
     * 生成参数表单
     */
    private String buildParamForm( IReport rd ) throws Exception
    {
        HttpServletRequest request = (HttpServletRequest)pageContext.getRequest();
        // The servlet prefix and return URL are worked out before the early return, so
        // buildReportUrl runs, and may rewrite reportEnterUrl, even when no form is produced.
        String servlet = ReportServlet.getUrlPrefix(request);
        String currUrl = buildReportUrl();

        //默认不生成参数表单
        if( !"yes".equalsIgnoreCase(generateParamForm) )
        {
            return "";
        }
        StringBuffer param = new StringBuffer();
        StringBuffer paramValues = new StringBuffer();
        ParamMetaData pmd = null;
        if( (pmd = rd.getParamMetaData()) != null )
        {
            int pc = pmd.getParamCount();
            for( int i = 0; i < pc; i++ )
            {
                Param param0;
                // Parameters of type 1 get no input field; every other parameter gets a label cell
                // and a text input.
                if( (param0 = pmd.getParam(i)).getParamType() != 1 )
                {
                    Object o;
                    // The value shown is the request parameter if present, otherwise ReportUtils'
                    // stored value, otherwise the parameter's own value, otherwise "". For
                    // example, own value "10" with request p=20 shows 20.
                    if( (o = param0.getValue()) == null )
                    {
                        o = "";
                    }
                    Object value;
                    if( (value = request.getParameter(param0.getParamName())) == null )
                    {
                        value = ReportUtils.getReportParamValue(request, param0.getParamName());
                    }
                    if( value != null )
                    {
                        o = value;
                    }
                    paramValues.append("\t\t<td>&nbsp;").append( param0.getDescription() )
                    .append("</td><td><input name=\"");
                    // The value is HTML-escaped before going into the attribute, so a value like
                    // a"b is written as a&quot;b.
                    paramValues.append(param0.getParamName()).append("\" value=\"").append(escapeHtml((String)o)).append("\" style=\"width:70px\"></td>\n");
                }
            }
        }
        // Macros follow the same rule: type 1 is skipped, and the request value, then the stored
        // value, then the macro's own value, then "" is used.
        MacroMetaData mmd;
        if( (mmd = rd.getMacroMetaData()) != null )
        {
            int mc = mmd.getMacroCount();
            for( int i = 0; i < mc; i++ )
            {
                Macro macro;
                if( (macro = mmd.getMacro(i)).getType() != 1 )
                {
                    Object o;
                    if( (o = macro.getMacroValue()) == null )
                    {
                        o = "";
                    }
                    String tmp;
                    if( (tmp = request.getParameter(macro.getMacroName())) == null )
                    {
                        tmp = ReportUtils.getReportParamValue(request, macro.getMacroName());
                    }
                    if( tmp != null )
                    {
                        o = tmp;
                    }
                    paramValues.append("\t\t<td>&nbsp;").append( macro.getDescription() )
                    .append("</td><td><input name=\"");
                    paramValues.append(macro.getMacroName()).append("\" value=\"").append(escapeHtml((String)o)).append("\" style=\"width:70px\"></td>\n");
                }
            }
        }
        // The form is written only when at least one input was produced. It posts to the
        // ReportServlet mapping with action=8 and sends the hidden resultPage with the return URL.
        if( paramValues.length() > 0 )
        {
            param.append("<form method=post action=\"").append(servlet)
                    .append(ServletMappings.getMapping(ReportServlet.class.getName())).append("?action=")
                    .append(8)
                    .append("\">\n");
            param.append("\t<table><tr style=\"font-family:dialog;font-size:13px\">\n");
            param.append(paramValues.toString());
            // The submit label comes from ServerMsg for the request and is written as an unquoted
            // attribute value.
            param.append("\t\t<td><input type=submit value=" + ServerMsg.getMessage(request, "paramForm.submit")
                    + " style=\"font-family:dialog;font-size:13px;height:22px\"></td>\n");
            param.append("\t</tr></table>\n");
            // resultPage carries the URL built by buildReportUrl, escaped for the attribute. For
            // example a&b=1 is written as a&amp;b=1.
            param.append("\t<input type=hidden name=resultPage value=\"").append(escapeHtml(currUrl)).append("\">\n");
            param.append("</form>\n");
        }

        return param.toString();
    }

    /**
     * 转义HTML属性值中的特殊字符
     */
    private static String escapeHtml( String s )
    {
        // A null input gives null; otherwise each of the five characters is replaced by its
        // entity, so <a href='x'> becomes &lt;a href=&#39;x&#39;&gt;.
        if( s == null )
        {
            return null;
        }
        StringBuffer sb = new StringBuffer(s.length());
        for( int i = 0; i < s.length(); i++ )
        {
            char c = s.charAt(i);
            switch( c )
            {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * This static field is shared by every instance of the tag and used as the fallback entry URL
     * when an instance has no reportEnterUrl.
     */
    public static String generalReportEnterUrl = null;
    /**
     * 报表入口地址
     */
    private String reportEnterUrl = null;

    /**
     * 生成参数表单提交后返回的页面地址，并带上当前的请求参数
     * @return
     */
    private String buildReportUrl()
    {
        // An empty or null reportEnterUrl is overwritten in the field itself with the shared
        // value, so later calls on this instance see the replaced value.
        if( reportEnterUrl == null || "".equalsIgnoreCase(reportEnterUrl) )
        {
            reportEnterUrl = generalReportEnterUrl;
        }

        // A missing leading slash is added, so "view.jsp" becomes "/view.jsp" before it is
        // appended to the servlet prefix.
        if( reportEnterUrl != null && !reportEnterUrl.startsWith("/") )
        {
            reportEnterUrl = "/" + reportEnterUrl;
        }

        HttpServletRequest request = (HttpServletRequest)pageContext.getRequest();
        String name1 = this.name;
        String servlet = ReportServlet.getUrlPrefix(request);
        String currUrl = servlet;

        String tmp = reportEnterUrl;
        if( tmp == null )
        {
            tmp = generalReportEnterUrl;
        }
        // The return URL is the servlet prefix plus the entry URL, or plus the current servlet
        // path when neither entry URL is set.
        if( tmp != null )
        {
            currUrl = currUrl + tmp;
        }
        else
        {
            currUrl = currUrl + request.getServletPath();
        }

        //记录当前的查询值
        String requestParams = "";
        // Keys tied to paging, cache ids, submitted data and the other listed names are left out,
        // so only query values are carried back after a submit.
        Enumeration e = request.getParameterNames();
        while( e.hasMoreElements() )
        {
            String key = (String)e.nextElement();
            if( key.equals(name1 + "_currPage")
                    || key.equals(name1 + "_sessionId") || key.equals(name1 + "_cachedId")
                    || key.equals("reportParamsId") || key.equals("data") || key.equals("originData")
                    || key.equals("pageUrl") || key.equals("srcId")
                    || key.equals("groupIndex") || key.equals("t_i_m_e") )
            {
                continue;
            }
            //支持多值参数
            String[] vs = request.getParameterValues(key);
            // Each value of a multi-valued parameter is added separately, so a=1 and a=2 become
            // a=1&a=2. The one-argument URLEncoder.encode uses the platform default charset.
            for( int i = 0; i < vs.length; i++ )
            {
                if( requestParams.length() > 0 )
                {
                    requestParams += "&";
                }
                requestParams += (key + "=" + URLEncoder.encode(vs[i]));
            }
        }
        // With no parameters kept, the URL still ends in "?", for example prefix "/ctx" with
        // "/view.jsp" gives "/ctx/view.jsp?".
        if( requestParams.length() == 0 )
        {
            return currUrl + "?";
        }
        return currUrl + "?" + requestParams;
    }

    /**
     * 添加隐藏HTML代码
     */
    protected void appendHiddenHTMLCode( StringBuffer buf )
    {
        // The save-as form targets the hidden name_saveAs_frame iframe, so an export response
        // loads there instead of replacing the page. It sends action 6 and leaves the format input
        // empty in the markup.
        buf.append("<form id=\"").append(name).append("_saveAs_form\" action=\"")
                .append(getServletPath())
                .append("\" target=\"").append(name).append("_saveAs_frame\" report=\"").append(name).append("\">");
        buf.append("<input type=\"hidden\" name=\"action\" value=\"").append(6)
                .append("\" />");
        buf.append("<input type=\"hidden\" name=\"format\" value=\"\" />");
        buf.append("<input type=\"hidden\" name=\"isNeedFormula\" value=\"").append(isNeedFormula).append("\" />");
        buf.append("<input type=\"hidden\" name=\"dispRatio\" value=\"").append(dispRatio).append("\" />");
        // reportName and saveAsName are sent Base64-encoded; a null saveAsName is sent as an empty
        // value.
        buf.append("<input type=\"hidden\" name=\"reportName\" value=\"")
                .append(Base64Util.Base64Encode(reportName)).append("\" />");
        // cacheId points the export at the result cached by loadReport.
        buf.append("<input type=\"hidden\" name=\"cacheId\" value=\"").append(cacheId).append("\" />");
        buf.append("<input type=\"hidden\" name=\"saveAsName\" value=\"")
                .append(saveAsName == null ? "" : Base64Util.Base64Encode(saveAsName)).append("\" />");
        buf.append("<input type=\"hidden\" name=\"textDataSeparator\" value=\"").append(textDataSeparator)
                .append("\" />");
        buf.append("<input type=\"hidden\" name=\"textDataLineBreak\" value=\"").append(textDataLineBreak)
                .append("\" />");
        buf.append("<input type=\"hidden\" name=\"excelPageStyle\" value=\"").append(excelPageStyle)
                .append("\" />");
        buf.append("<input type=\"hidden\" name=\"excelFormat\" value=\"").append(getExcelFormat()).append("\" />");
        buf.append("<input type=\"hidden\" name=\"wordFormat\" value=\"").append(getWordFormat()).append("\" />");
        buf.append("<input type=\"hidden\" name=\"excelUsePaperSize\" value=\"").append(excelUsePaperSize)
                .append("\" />");
        buf.append("<input type=\"hidden\" name=\"width\" value=\"").append(width).append("\" />");
        buf.append("<input type=\"hidden\" name=\"height\" value=\"").append(height).append("\" />");
        buf.append("<input type=\"hidden\" name=\"columns\" value=\"").append(columns).append("\" />");
        buf.append("<input type=\"hidden\" name=\"pdfExportStyle\" value=\"").append(pdfExportStyle).append("\" />");
        buf.append("<input type=\"hidden\" name=\"backAndRefresh\" value=\"").append(getBackAndRefresh()).append("\" />");
        buf.append("</form>\n");
        buf.append("<iframe name=\"")
                .append(name).append("_saveAs_frame\" id=\"").append(name).append("_saveAs_frame\" src=\"\"></iframe>\n");
        // Only input reports get the submit form. It posts to action=10 with the listener settings
        // and an empty data field.
        if( isInput )
        {
            buf.append("<form id=\"").append(name).append("_submitForm\" name=\"").append(name)
                    .append("_submitForm\" method=\"post\" action=\"")
                    .append(getServletPath())
                    .append("?action=").append(10).append("\" report=\"").append(name).append("\">");
            buf.append("<input type=\"hidden\" name=\"reportName\" value=\"")
                    .append(Base64Util.Base64Encode(reportName)).append("\" />");
            buf.append("<input type=\"hidden\" name=\"cacheId\" value=\"").append(cacheId).append("\" />");
            buf.append("<input type=\"hidden\" name=\"inputListener\" value=\"" + inputListener + "\" />");
            buf.append("<input type=\"hidden\" name=\"saveDataByListener\" value=\"" + saveDataByListener + "\" />");
            buf.append("<input type=\"hidden\" name=\"inputExceptionPage\" value=\"" + inputExceptionPage + "\" />");
            // keyRepeatError is turned into a boolean before it is written.
            buf.append("<input type=\"hidden\" name=\"keyRepeatError\" value=\""
                    + ViewReportUtils.toBooleanValue(keyRepeatError) + "\" />");
            buf.append("<input type=\"hidden\" name=\"data\" value=\"\" />");
            buf.append("</form>\n");
        }
    }

    /**
     * 添加脚本代码
     */
    protected void appendScriptCode( StringBuffer buf )
    {
        appendJSFileCode(buf);
        buf.append("<script type=\"text/javascript\">\n");
        // The global variable is "rptObj_" plus the tag name, for example rptObj_r1, with a
        // companion rptObj_r1_view that holds the viewer.
        String objName = "rptObj_" + name;
        buf.append(" var ").append(objName).append(";\n");
        buf.append(" var ").append(objName).append("_view;\n");
        // The settings object and the init calls run inside the jQuery ready callback, so jQuery
        // must already come from appendJSFileCode or, with hasJQuery set, from the page.
        buf.append(" $(document).ready(function(){");
        appendInfoCode(buf, objName);
        appendInitCode(buf, objName);
        buf.append("})").append(";\n");
        buf.append("</script>\n");

        // Input reports also get a global name_validOnSubmit and an unprefixed global
        // autoCalcOnlyOnSubmit, which is page-wide and not tied to this tag name.
        if( isInput )
        {
            buf.append("<script type=\"text/javascript\">")
                    .append("var ").append(name).append("_validOnSubmit = " + ViewReportUtils.toBooleanValue(validOnSubmit)
                    + ";")
                    .append("var ").append("autoCalcOnlyOnSubmit=" + ViewReportUtils.toBooleanValue(autoCalcOnlyOnSubmit))
                    .append("</script>");
        }
    }

    /**
     * 添加JS脚本文件引用代码
     */
    protected void appendJSFileCode( StringBuffer buf )
    {
        HttpServletRequest req = (HttpServletRequest)pageContext.getRequest();
        //不重复引用代码
        if( pageContext.getAttribute("Report_View_JS_Flag") == null )
        {
            // jquery.js is left out only when hasJQuery reads as true, and the default passed here
            // is false. The Charts copy of jQuery further down is included either way.
            if( !ViewReportUtils.toBooleanValue(hasJQuery, false) )
            {
                includeJSFile(buf, PathUtils.getRelativeUrl(req, "/mis2/gezComponents/jquery/jquery.js"));
            }
            includeJSFile(buf, PathUtils.getRelativeUrl(req, "/mis2/gezComponents/loadingTips/js/loadingtip.js"));
            includeJSFile(buf, PathUtils.getRelativeUrl(req, "/mis2/Charts/FusionCharts.js"));
            includeJSFile(buf, PathUtils.getRelativeUrl(req, "/mis2/Charts/jquery.min.js"));
            includeJSFile(buf, PathUtils.getRelativeUrl(req, "/mis2/Charts/lib.js"));
            includeJSFile(buf, PathUtils.getRelativeUrl(req, "/mis2/gezComponents/jsUtils/Base64.js"));
            includeJSFile(buf, PathUtils.getRelativeUrl(req, "/mis2/gezComponents/jquery/jqueryui/jqueryuijs/jqueryui.js"));
            includeJSFile(buf, PathUtils.getRelativeUrl(req, "/mis2/gezComponents/popupDiv/showDialog.js"));
            includeJSFile(buf, PathUtils.getRelativeUrl(req, "/mis2/gezFlashPrint/js/raqFlashPrint.js"));

            includeJSFile(buf, PathUtils.getRelativeUrl(req, "/mis2/vrsr/js/vr_const.js"));
            includeJSFile(buf, PathUtils.getRelativeUrl(req, "/mis2/vrsr/js/vr_event.js"));
            includeJSFile(buf, PathUtils.getRelativeUrl(req, "/mis2/vrsr/js/vr_toolbar.js"));
            includeJSFile(buf, PathUtils.getRelativeUrl(req, "/mis2/vrsr/js/vr_reportctrl.js"));
            includeJSFile(buf, PathUtils.getRelativeUrl(req, "/mis2/vrsr/js/vr_reportview.js"));
            includeJSFile(buf, PathUtils.getRelativeUrl(req, "/mis2/vrsr/js/index.js"));
            includeJSFile(buf, PathUtils.getRelativeUrl(req, "/mis2/vrsr/js/my.js"));
            includeJSFile(buf, PathUtils.getRelativeUrl(req, "/mis2/vrsr/js/resizeTable.js"));
            includeJSFile(buf, PathUtils.getRelativeUrl(req, "/mis2/gezComponents/jsUtils/IconFactory.js"));

            pageContext.setAttribute("Report_View_JS_Flag", Boolean.TRUE);
        }
        // Input support scripts are fetched through reportServlet with action=10 and a URL-encoded
        // file parameter. They use their own page flag, and the row-input script has another flag
        // that is checked only for row-style reports.
        if( isInput )
        {
            if( pageContext.getAttribute("View_Input_JS_Flag") == null )
            {
                buf.append("<script type=\"text/javascript\" src=\"")
                        .append(PathUtils.getRelativeUrl(req,
                                "/reportServlet?action=10&file=%2Fcom%2Frunqian%2Freport4%2Finput%2Finput.js"))
                        .append("\"></script>\n");
                buf.append("<script type=\"text/javascript\" src=\"")
                        .append(PathUtils.getRelativeUrl(req,
                                "/reportServlet?action=10&file=%2Fcom%2Frunqian%2Freport4%2Fview%2Fhtml%2Frqdialog.js"))
                        .append("\"></script>\n");
                pageContext.setAttribute("View_Input_JS_Flag", Boolean.TRUE);
            }
            if( isLine && pageContext.getAttribute("View_Input_Line_JS_Flag") == null )
            {
                buf.append("<script type=\"text/javascript\" src=\"")
                        .append(PathUtils.getRelativeUrl(req,
                                "/reportServlet?action=10&file=%2Fcom%2Frunqian%2Freport4%2Finput%2FlineInput.js"))
                        .append("\"></script>\n");
                pageContext.setAttribute("View_Input_Line_JS_Flag", Boolean.TRUE);
            }
        }
    }

    /**
     * criticalValue and canBreak are only passed on to the client settings; canBreak goes through
     * toBooleanValue first.
     */
    private int criticalValue = -1;
    private String canBreak = "no";

    /**
     * 默认自动中断时间
     */
    public static final long DEFAULT_AUTO_BREAK_TIME = 60;
    /**
     * 默认自动刷新时间
     */
    public static final long DEFAULT_AUTO_REFRESH_TIME = 30;

    /**
     * 向页面输出报表信息的JSON对象，形如<pre>rptObj_reportId={"name":"reportId"....}</pre>
     * @param buf
     */
    protected void appendInfoCode( StringBuffer buf, String objName )
    {
        // Boolean-like attributes are converted with toBooleanValue and the rest are passed as
        // strings. With org.json, putting a null value removes the key, so unset attributes such
        // as scrollBorder are left out of the object.
        JSONObject rptObj = new JSONObject();
        try
        {
            HttpServletRequest req = (HttpServletRequest)pageContext.getRequest();
            rptObj.put("name", name);
            rptObj.put("srcType", srcType);
            rptObj.put("contextPath", contextPath);
            rptObj.put("servlet", getServletPath());
            rptObj.put("reportName", reportName);
            rptObj.put("cacheId", cacheId);
            rptObj.put("isInput", isInput);
            rptObj.put("isLine", isLine);
            rptObj.put("scale", getScaleValue());
            rptObj.put("width", width);
            rptObj.put("height", height);
            rptObj.put("needScroll", ViewReportUtils.toBooleanValue(needScroll));
            rptObj.put("scrollWidth", scrollWidth);
            rptObj.put("scrollHeight", scrollHeight);
            rptObj.put("scrollBorder", scrollBorder);
            rptObj.put("needLinkStyle", ViewReportUtils.toBooleanValue(needLinkStyle));
            rptObj.put("criticalValue", criticalValue);
            rptObj.put("autoRefresh", getAutoRefreshTime());
            rptObj.put("autoBreak", getAutoBreakTime());
            rptObj.put("remoteSavePath", remoteSavePath);
            rptObj.put("saveUseCache", ViewReportUtils.toBooleanValue(saveUseCache));
            rptObj.put("printUseCache", ViewReportUtils.toBooleanValue(printUseCache));
            rptObj.put("flashPrint", ViewReportUtils.toBooleanValue(flashPrint));
            rptObj.put("canBreak", ViewReportUtils.toBooleanValue(canBreak));
            rptObj.put("resizeTable", ViewReportUtils.toBooleanValue(resize));
            rptObj.put("separator",  separator);
            rptObj.put("funcBarFontFace", funcBarFontFace);
            rptObj.put("funcBarFontSize", funcBarFontSize);
            rptObj.put("funcBarFontColor", funcBarFontColor);
            rptObj.put("functionBarColor",functionBarColor);
            rptObj.put("needPrint", ViewReportUtils.toBooleanValue(needPrint));
            rptObj.put("printLabel", printLabel);
            rptObj.put("appletJarName", appletJarName);
            rptObj.put("needDirectPrint", ViewReportUtils.toBooleanValue(needDirectPrint));
            rptObj.put("directPrintImgLabel", directPrintImgLabel);
            rptObj.put("needPrintPrompt", ViewReportUtils.toBooleanValue(needPrintPrompt));
            rptObj.put("needSelectPrinter", ViewReportUtils.toBooleanValue(needSelectPrinter));
            rptObj.put("savePrintSetup", ViewReportUtils.toBooleanValue(savePrintSetup));
            rptObj.put("printButtonWidth", printButtonWidth);
            rptObj.put("printButtonHeight", printButtonHeight);
            rptObj.put("printedRaq", printedRaq);
            rptObj.put("serverPagedPrint", serverPagedPrint);
            rptObj.put("needSaveAsText", ViewReportUtils.toBooleanValue(needSaveAsText));
            rptObj.put("needSaveAsRat", ViewReportUtils.toBooleanValue(needSaveAsRat));
            rptObj.put("needSaveAsWord", ViewReportUtils.toBooleanValue(needSaveAsWord));
            rptObj.put("needSaveAsExcel", ViewReportUtils.toBooleanValue(needSaveAsExcel));
            rptObj.put("needSaveAsPdf", ViewReportUtils.toBooleanValue(needSaveAsPdf));
            rptObj.put("textLabel", textLabel);
            rptObj.put("wordLabel", wordLabel);
            rptObj.put("excelLabel", excelLabel);
            rptObj.put("pdfLabel", pdfLabel);
            rptObj.put("saveAsName", saveAsName);
            rptObj.put("excelPageStyle", excelPageStyle);
            rptObj.put("isNeedFormula", isNeedFormula);
            rptObj.put("dispRatio", dispRatio);
            rptObj.put("pdfExportStyle", pdfExportStyle);
            rptObj.put("userFuncBarElements", userFuncBarElements);
            rptObj.put("needPageMark", ViewReportUtils.toBooleanValue(needPageMark));
            rptObj.put("pageMarkLabel", pageMarkLabel);
            rptObj.put("firstPageLabel", firstPageLabel);
            rptObj.put("prevPageLabel", prevPageLabel);
            rptObj.put("nextPageLabel", nextPageLabel);
            rptObj.put("lastPageLabel", lastPageLabel);
            rptObj.put("displayNoLinkPageMark", ViewReportUtils.toBooleanValue(displayNoLinkPageMark));
            rptObj.put("excelFormat", excelFormat);
            rptObj.put("wordFormat", wordFormat);
            rptObj.put("reportAlign", reportAlign);
            rptObj.put("mirrorPrint", mirrorPrint);
            rptObj.put("saveToLocal", saveToLocal);
            // Keys for submit, validation, import and offline input are added only for input
            // reports, and the row insert, append and delete labels only when the report is also
            // row-style.
            if( isInput )
            {
                rptObj.put("submitLabel", submit);
                rptObj.put("submitTarget", submitTarget);
                rptObj.put("validOnSubmit", ViewReportUtils.toBooleanValue(validOnSubmit));
                rptObj.put("validOnShow", ViewReportUtils.toBooleanValue(validOnShow));
                rptObj.put("needImportExcel", ViewReportUtils.toBooleanValue(needImportExcel));
                rptObj.put("importExcelLabel", importExcelLabel);
                rptObj.put("backAndRefresh", backAndRefresh);
                rptObj.put("promptAfterSave", ViewReportUtils.toBooleanValue(promptAfterSave));
                rptObj.put("selectText", ViewReportUtils.toBooleanValue(selectText));
                rptObj.put("needOfflineInput", ViewReportUtils.toBooleanValue(needOfflineInput));
                rptObj.put("offline", offline);
                // The flash-print switch for input reports comes from DBAccess.checkFunction
                // rather than from a tag attribute.
                rptObj.put("hasFlashPrintFunction",
                           DBAccess.checkFunction((byte) 17));
                if( isLine )
                {
                    rptObj.put("insertRowLabel", insertRowLabel);
                    rptObj.put("appendRowLabel", appendRowLabel);
                    rptObj.put("deleteRowLabel", deleteRowLabel);
                    rptObj.put("importExcelAppend", ViewReportUtils.toBooleanValue(importExcelAppend));
                }
            }
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
        // If a put fails, the trace is printed and the object is still written with the keys added
        // so far, as an assignment to the variable declared in appendScriptCode.
        buf.append(objName).append("=").append(rptObj).append(";\n");
    }

    /**
     * 添加初始化代码
     */
    protected void appendInitCode( StringBuffer buf, String objName )
    {
        // The call order matters: the event dispatcher and the view setup come before the optional
        // input setup, and the ReportView is built and initialised last with the same settings
        // object.
        buf.append("_initEventDispatcher(").append(objName).append(");\n");
        buf.append("_initViewReport(").append(objName).append(");\n");
        if( isInput )
        {
            buf.append("_initInputReport(").append(objName).append(");\n");
        }
        buf.append(objName).append("_view = new ReportView(").append(objName).append(");\n");
        buf.append(objName).append("_view.init();\n");
    }

    /**
     * 自动中断设置：yes、no或时间值
     */
    private String autoBreakSetting = "no";

    /**
     * 读取自动中断时间
     * @return
     */
    private long getAutoBreakTime()
    {
        // "yes" maps to DEFAULT_AUTO_BREAK_TIME (60) and "no" to 0, and a numeric string is
        // parsed, so "90" gives 90. Anything else, null included, makes parseLong throw and gives
        // 0.
        long autoBreakTime = 0;
        if( "yes".equals(autoBreakSetting) )
        {
            autoBreakTime = DEFAULT_AUTO_BREAK_TIME;
        }
        else if( "no".equals(autoBreakSetting) )
        {
            autoBreakTime = 0;
        }
        else
        {
            try
            {
                autoBreakTime = Long.parseLong(autoBreakSetting);
            }
            catch( Exception e )
            {
                autoBreakTime = 0;
            }
        }
        return autoBreakTime;
    }

    /**
     * 自动刷新设置：yes、no或时间值
     */
    private String autoRefreshSetting = "no";

    /**
     * Uses the same mapping as getAutoBreakTime but with DEFAULT_AUTO_REFRESH_TIME: "yes" gives
     * 30, "no" gives 0, "45" gives 45, and an unparsable or null setting gives 0.
     */
    protected long getAutoRefreshTime()
    {
        long autoRefreshTime = 0;
        if( "yes".equals(autoRefreshSetting) )
        {
            autoRefreshTime = DEFAULT_AUTO_REFRESH_TIME;
        }
        else if( "no".equals(autoRefreshSetting) )
        {
            autoRefreshTime = 0;
        }
        else
        {
            try
            {
                autoRefreshTime = Long.parseLong(autoRefreshSetting);
            }
            catch( Exception e )
            {
                autoRefreshTime = 0;
            }
        }
        return autoRefreshTime;
    }

    /**
     * @return 返回 reportFileName。
     */
    public String getReportFileName()
    {
        return reportFileName;
    }

    /**
     * @param reportFileName 要设置的 reportFileName。
     */
    public void setReportFileName( String reportFileName )
    {
        // The value set here also becomes the fallback for the inherited fileName when
        // initAttribute runs, and it is the lookup key for a "file" source.
        this.reportFileName = reportFileName;
    }

    /**
     * @return 返回 generateParamForm。
     */
    public String getGenerateParamForm()
    {
        return generateParamForm;
    }

    /**
     * @param generateParamForm 要设置的 generateParamForm。
     */
    public void setGenerateParamForm( String generateParamForm )
    {
        this.generateParamForm = generateParamForm;
    }

    /**
     * @return 返回 needDirectPrint。
     */
    @Override
    public String getNeedDirectPrint()
    {
        return needDirectPrint;
    }

    /**
     * @param needDirectPrint 要设置的 needDirectPrint。
     */
    @Override
    public void setNeedDirectPrint( String needDirectPrint )
    {
        // Overrides the inherited accessor so the attribute lands in this class's field, which
        // initAttribute defaults to "no".
        this.needDirectPrint = needDirectPrint;
    }

    /**
     * @return 返回 directPrintImgLabel。
     */
    public String getDirectPrintImgLabel()
    {
        return directPrintImgLabel;
    }

    /**
     * @param directPrintImgLabel 要设置的 directPrintImgLabel。
     */
    public void setDirectPrintImgLabel( String directPrintImgLabel )
    {
        this.directPrintImgLabel = directPrintImgLabel;
    }

    /**
     * @return 返回 needPrintPrompt。
     */
    public String getNeedPrintPrompt()
    {
        return needPrintPrompt;
    }

    /**
     * @param needPrintPrompt 要设置的 needPrintPrompt。
     */
    public void setNeedPrintPrompt( String needPrintPrompt )
    {
        this.needPrintPrompt = needPrintPrompt;
    }

    /**
     * @return 返回 savePrintSetup。
     */
    public String getSavePrintSetup()
    {
        return savePrintSetup;
    }

    /**
     * @param savePrintSetup 要设置的 savePrintSetup。
     */
    public void setSavePrintSetup( String savePrintSetup )
    {
        this.savePrintSetup = savePrintSetup;
    }

    /**
     * @return 返回 printButtonWidth。
     */
    public String getPrintButtonWidth()
    {
        return printButtonWidth;
    }

    /**
     * @param printButtonWidth 要设置的 printButtonWidth。
     */
    public void setPrintButtonWidth( String printButtonWidth )
    {
        this.printButtonWidth = printButtonWidth;
    }

    /**
     * @return 返回 printButtonHeight。
     */
    public String getPrintButtonHeight()
    {
        return printButtonHeight;
    }

    /**
     * @param printButtonHeight 要设置的 printButtonHeight。
     */
    public void setPrintButtonHeight( String printButtonHeight )
    {
        this.printButtonHeight = printButtonHeight;
    }

    /**
     * @return 返回 printedRaq。
     */
    public String getPrintedRaq()
    {
        return printedRaq;
    }

    /**
     * @param printedRaq 要设置的 printedRaq。
     */
    public void setPrintedRaq( String printedRaq )
    {
        this.printedRaq = printedRaq;
    }

    /**
     * @return 返回 textLabel。
     */
    public String getTextLabel()
    {
        return textLabel;
    }

    /**
     * @param textLabel 要设置的 textLabel。
     */
    public void setTextLabel( String textLabel )
    {
        this.textLabel = textLabel;
    }

    /**
     * @return 返回 textDataSeparator。
     */
    public String getTextDataSeparator()
    {
        return textDataSeparator;
    }

    /**
     * @param textDataSeparator 要设置的 textDataSeparator。
     */
    public void setTextDataSeparator( String textDataSeparator )
    {
        this.textDataSeparator = textDataSeparator;
    }

    /**
     * @return 返回 textDataLineBreak。
     */
    public String getTextDataLineBreak()
    {
        return textDataLineBreak;
    }

    /**
     * @param textDataLineBreak 要设置的 textDataLineBreak。
     */
    public void setTextDataLineBreak( String textDataLineBreak )
    {
        this.textDataLineBreak = textDataLineBreak;
    }

    /**
     * @return 返回 excelUsePaperSize。
     */
    public String getExcelUsePaperSize()
    {
        return excelUsePaperSize;
    }

    /**
     * @param excelUsePaperSize 要设置的 excelUsePaperSize。
     */
    public void setExcelUsePaperSize( String excelUsePaperSize )
    {
        this.excelUsePaperSize = excelUsePaperSize;
    }

    /**
     * @return 返回 pdfExportStyle。
     */
    public String getPdfExportStyle()
    {
        return pdfExportStyle;
    }

    /**
     * @param pdfExportStyle 要设置的 pdfExportStyle。
     */
    public void setPdfExportStyle( String pdfExportStyle )
    {
        this.pdfExportStyle = pdfExportStyle;
    }

    /**
     * @return 返回 needScroll。
     */
    public String getNeedScroll()
    {
        return needScroll;
    }

    /**
     * @param needScroll 要设置的 needScroll。
     */
    public void setNeedScroll( String needScroll )
    {
        this.needScroll = needScroll;
    }

    /**
     * @return 返回 scrollWidth。
     */
    public String getScrollWidth()
    {
        return scrollWidth;
    }

    /**
     * @param scrollWidth 要设置的 scrollWidth。
     */
    public void setScrollWidth( String scrollWidth )
    {
        this.scrollWidth = scrollWidth;
    }

    /**
     * @return 返回 scrollHeight。
     */
    public String getScrollHeight()
    {
        return scrollHeight;
    }

    /**
     * @param scrollHeight 要设置的 scrollHeight。
     */
    public void setScrollHeight( String scrollHeight )
    {
        this.scrollHeight = scrollHeight;
    }

    /**
     * @return 返回 scrollBorder。
     */
    public String getScrollBorder()
    {
        return scrollBorder;
    }

    /**
     * @param scrollBorder 要设置的 scrollBorder。
     */
    public void setScrollBorder( String scrollBorder )
    {
        this.scrollBorder = scrollBorder;
    }

    /**
     * @return 返回 calculateListener。
     */
    public String getCalculateListener()
    {
        return calculateListener;
    }

    /**
     * @param calculateListener 要设置的 calculateListener。
     */
    public void setCalculateListener( String calculateListener )
    {
        // Expects a fully qualified class name; a new listener instance is created by reflection
        // on every render.
        this.calculateListener = calculateListener;
    }

    /**
     * @return 返回 paperType。
     */
    public String getPaperType()
    {
        return paperType;
    }

    /**
     * @param paperType 要设置的 paperType。
     */
    public void setPaperType( String paperType )
    {
        // A non-blank paper type is what makes loadReport apply the paper size and margin
        // attributes to the definition.
        this.paperType = paperType;
    }

    /**
     * @return 返回 paperWidth。
     */
    public String getPaperWidth()
    {
        return paperWidth;
    }

    /**
     * @param paperWidth 要设置的 paperWidth。
     */
    public void setPaperWidth( String paperWidth )
    {
        this.paperWidth = paperWidth;
    }

    /**
     * @return 返回 paperHeight。
     */
    public String getPaperHeight()
    {
        return paperHeight;
    }

    /**
     * @param paperHeight 要设置的 paperHeight。
     */
    public void setPaperHeight( String paperHeight )
    {
        this.paperHeight = paperHeight;
    }

    /**
     * @return 返回 leftMargin。
     */
    public String getLeftMargin()
    {
        return leftMargin;
    }

    /**
     * @param leftMargin 要设置的 leftMargin。
     */
    public void setLeftMargin( String leftMargin )
    {
        this.leftMargin = leftMargin;
    }

    /**
     * @return 返回 rightMargin。
     */
    public String getRightMargin()
    {
        return rightMargin;
    }

    /**
     * @param rightMargin 要设置的 rightMargin。
     */
    public void setRightMargin( String rightMargin )
    {
        this.rightMargin = rightMargin;
    }

    /**
     * @return 返回 topMargin。
     */
    public String getTopMargin()
    {
        return topMargin;
    }

    /**
     * @param topMargin 要设置的 topMargin。
     */
    public void setTopMargin( String topMargin )
    {
        this.topMargin = topMargin;
    }

    /**
     * @return 返回 serverPagedPrint。
     */
    public String getServerPagedPrint()
    {
        return serverPagedPrint;
    }

    /**
     * @param serverPagedPrint 要设置的 serverPagedPrint。
     */
    public void setServerPagedPrint( String serverPagedPrint )
    {
        this.serverPagedPrint = serverPagedPrint;
    }

    /**
     * @return 返回 needPageMark。
     */
    public String getNeedPageMark()
    {
        return needPageMark;
    }

    /**
     * @param needPageMark 要设置的 needPageMark。
     */
    public void setNeedPageMark( String needPageMark )
    {
        this.needPageMark = needPageMark;
    }

    /**
     * @return 返回 pageMarkLabel。
     */
    public String getPageMarkLabel()
    {
        return pageMarkLabel;
    }

    /**
     * @param pageMarkLabel 要设置的 pageMarkLabel。
     */
    public void setPageMarkLabel( String pageMarkLabel )
    {
        this.pageMarkLabel = pageMarkLabel;
    }

    /**
     * @return 返回 firstPageLabel。
     */
    public String getFirstPageLabel()
    {
        return firstPageLabel;
    }

    /**
     * @param firstPageLabel 要设置的 firstPageLabel。
     */
    public void setFirstPageLabel( String firstPageLabel )
    {
        this.firstPageLabel = firstPageLabel;
    }

    /**
     * @return 返回 prevPageLabel。
     */
    public String getPrevPageLabel()
    {
        return prevPageLabel;
    }

    /**
     * @param prevPageLabel 要设置的 prevPageLabel。
     */
    public void setPrevPageLabel( String prevPageLabel )
    {
        this.prevPageLabel = prevPageLabel;
    }

    /**
     * @return 返回 nextPageLabel。
     */
    public String getNextPageLabel()
    {
        return nextPageLabel;
    }

    /**
     * @param nextPageLabel 要设置的 nextPageLabel。
     */
    public void setNextPageLabel( String nextPageLabel )
    {
        this.nextPageLabel = nextPageLabel;
    }

    /**
     * @return 返回 lastPageLabel。
     */
    public String getLastPageLabel()
    {
        return lastPageLabel;
    }

    /**
     * @param lastPageLabel 要设置的 lastPageLabel。
     */
    public void setLastPageLabel( String lastPageLabel )
    {
        this.lastPageLabel = lastPageLabel;
    }

    /**
     * @return 返回 displayNoLinkPageMark。
     */
    public String getDisplayNoLinkPageMark()
    {
        return displayNoLinkPageMark;
    }

    /**
     * @param displayNoLinkPageMark 要设置的 displayNoLinkPageMark。
     */
    public void setDisplayNoLinkPageMark( String displayNoLinkPageMark )
    {
        this.displayNoLinkPageMark = displayNoLinkPageMark;
    }

    /**
     * @return 返回 validOnSubmit。
     */
    @Override
    public String getValidOnSubmit()
    {
        return validOnSubmit;
    }

    /**
     * @param validOnSubmit 要设置的 validOnSubmit。
     */
    @Override
    public void setValidOnSubmit( String validOnSubmit )
    {
        // Overrides the inherited accessor. The value is turned into a boolean for both the JSON
        // settings and the name_validOnSubmit script variable.
        this.validOnSubmit = validOnSubmit;
    }

    /**
     * @return 返回 saveDataByListener。
     */
    public String getSaveDataByListener()
    {
        return saveDataByListener;
    }

    /**
     * @param saveDataByListener 要设置的 saveDataByListener。
     */
    public void setSaveDataByListener( String saveDataByListener )
    {
        this.saveDataByListener = saveDataByListener;
    }

    /**
     * @return 返回 width。
     */
    public String getWidth()
    {
        return width;
    }

    /**
     * @param width 要设置的 width。
     */
    public void setWidth( String width )
    {
        // width goes into the bean's custom properties, the hidden save-as form and the JSON
        // settings, so a change affects the cache lookup as well.
        this.width = width;
    }

    /**
     * @return 返回 height。
     */
    public String getHeight()
    {
        return height;
    }

    /**
     * @param height 要设置的 height。
     */
    public void setHeight( String height )
    {
        this.height = height;
    }

    /**
     * @return 返回 columns。
     */
    public String getColumns()
    {
        return columns;
    }

    /**
     * @param columns 要设置的 columns。
     */
    public void setColumns( String columns )
    {
        this.columns = columns;
    }

    /**
     * @return 返回 autoCalcOnlyOnSubmit。
     */
    public String getAutoCalcOnlyOnSubmit()
    {
        return autoCalcOnlyOnSubmit;
    }

    /**
     * @param autoCalcOnlyOnSubmit 要设置的 autoCalcOnlyOnSubmit。
     */
    public void setAutoCalcOnlyOnSubmit( String autoCalcOnlyOnSubmit )
    {
        this.autoCalcOnlyOnSubmit = autoCalcOnlyOnSubmit;
    }

    /**
     * @return 返回 reportEnterUrl。
     */
    public String getReportEnterUrl()
    {
        return reportEnterUrl;
    }

    /**
     * @param reportEnterUrl 要设置的 reportEnterUrl。
     */
    public void setReportEnterUrl( String reportEnterUrl )
    {
        // buildReportUrl may overwrite this field with the shared generalReportEnterUrl or add a
        // leading slash, so the getter can return a different value after rendering.
        this.reportEnterUrl = reportEnterUrl;
    }

    /**
     * @return 返回 bottomMargin。
     */
    public String getBottomMargin()
    {
        return bottomMargin;
    }

    /**
     * @param bottomMargin 要设置的 bottomMargin。
     */
    public void setBottomMargin( String bottomMargin )
    {
        this.bottomMargin = bottomMargin;
    }

    /**
     * @return 返回 needSaveAsText。
     */
    public String getNeedSaveAsText()
    {
        return needSaveAsText;
    }

    /**
     * @param needSaveAsText 要设置的 needSaveAsText。
     */
    public void setNeedSaveAsText( String needSaveAsText )
    {
        this.needSaveAsText = needSaveAsText;
    }

    /**
     * @return 返回 needSaveAsRat。
     */
    public String getNeedSaveAsRat()
    {
        return needSaveAsRat;
    }

    /**
     * @param needSaveAsRat 要设置的 needSaveAsRat。
     */
    public void setNeedSaveAsRat( String needSaveAsRat )
    {
        this.needSaveAsRat = needSaveAsRat;
    }

    /**
     * mirrorPrint defaults to "no" and is sent to the client as a raw string, not as a boolean.
     */
    public String getMirrorPrint() {
        return mirrorPrint;
    }

    public void setMirrorPrint(String mirrorPrint) {
        this.mirrorPrint = mirrorPrint;
    }

    public String getSaveToLocal() {
        return saveToLocal;
    }

    /**
     * saveToLocal defaults to "no" and, like mirrorPrint, is sent to the client as a raw string.
     */
    public void setSaveToLocal(String saveToLocal) {
        this.saveToLocal = saveToLocal;
    }
}
