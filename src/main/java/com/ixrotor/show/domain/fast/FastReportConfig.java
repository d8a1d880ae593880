/*
 * Turns a fast-report XML definition into the settings a renderer reads: title, styles, page
 * setup, group and statistic columns, per-column links, formats and alarms, filters, parameters
 * and, for some dataset types, a finished SQL string. init is the single entry point, and it calls
 * the parse methods in a fixed order because later ones read maps that earlier ones set:
 * parseOrderMap reads aliasFieldMap, and the filter parsers read dataTypeMap. Per-column maps are
 * keyed "g" plus a position among the groupFields children, or "s" plus a position in the
 * folder-flattened select field list built by collectFields. buildDataSetSql assembles the SQL
 * from the dataset text, macro substitution, common-query JSON and Filter objects, which
 * buildFilterCondition, buildFilterClause and formatFilterValue render into a WHERE condition.
 * getURLParams runs last, so request and cached values can override parameter values set while the
 * SQL was built.
 */
package com.ixrotor.show.domain.fast;

import com.runqian.report4.model.expression.Expression;
import com.runqian.report4.model.expression.Variant2;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.PrintSetup;
import com.ixrotor.common.util.Base64Util;
import com.ixrotor.commqry.model.Filter;
import com.ixrotor.ngr.data.DataSetType;
import com.ixrotor.show.cache.ReportCacheDataManager;
import com.ixrotor.show.cache.fast.FastReportCacheDataManager;
import com.ixrotor.show.data.structure.Param;
import com.ixrotor.show.domain.Node;
import com.ixrotor.show.domain.ReportConfig;
import com.ixrotor.show.service.ShowReportService;
import com.ixrotor.show.utils.MDAUtil;
import com.ixrotor.show.utils.ParamUtils;
import com.ixrotor.show.utils.SQLCaseUtils;
import com.ixrotor.show.utils.SQLUtils;
import com.ixrotor.show.utils.XMLUtils;
import com.ixrotor.showReport.domain.ShowReport;
import com.ixrotor.showReport.utils.ParamUtil;
import com.ixrotor.showReport.utils.ShowReportCacheUtils;
import com.ixrotor.utils.ParseCommqryResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.jdom.Document;
import org.jdom.Element;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds both parsed values and the document they came from; a configuration is filled only when
 * init runs, either from a constructor that takes a document or path, or from reload.
 */
public class FastReportConfig extends ReportConfig {

    private int groupStyle = 2; // 1 普通分组(一行) 横向分组, 2（表分组）, 默认2
    private String recodePosition = null; // 序号位置,left,right,no 序号位置
    private String isPrintRecode = null; // 是否显示序号
    private int statPosition = 0; // 统计位置 附加统计、小计总计
    private String colWidthArrayString = null;// 横向分组中调整各层级列宽
    /**
     * Never filled by init; it only changes through setTable.
     */
    private List<String> table = null;// 表
    private List<String> selectFields = new ArrayList<String>();// 统计字段
    private List<String> groupFields = new ArrayList<String>();// 分组字段
    /**
     * Maps a gezExp expression name to the field names listed in its usedFields attribute. Entries
     * whose expression equals its field list are left out.
     */
    private Map<String, List<String>> targetFields = new HashMap<String, List<String>>();
    /**
     * Keeps the select field hierarchy, folders included, unlike selectFields, which is flattened.
     */
    private List<Node> complexSelectFields = new ArrayList<Node>();
    /**
     * Field name to the text shown for it; filled by parseDispValues after the dataset branch of
     * init.
     */
    private Map<String, String> dispValues = new HashMap<String, String>();
    private boolean showDetails = true;// 显示细节
    private List<String> hiddenFields = new ArrayList<String>(); // 隐藏字段
    private List<String> inVisibleCols = new ArrayList<String>(); // 属性栏不显示字段
    /**
     * Both width lists are index-aligned with the group and flattened select field lists, and an
     * entry is null when a field has no width attribute.
     */
    private List<String> groupFieldsWidth = new ArrayList<String>();
    private List<String> selectFieldsWidth = new ArrayList<String>();

    /**
     * 使用默认的xml document
     * 
     * @param customMap
     *            extended parameter
     */
    public FastReportConfig(Map<String, Object> customMap) {
        // Only stores the built-in default document. init is not run, so customMap is ignored and
        // every field keeps its declared initial value until reload is called.
        Document doc = initFastXML();
        this.doc = doc;
    }

    /**
     * init by fileName
     * 
     * @param file
     *            report path
     * @param customMap
     *            extended parameter
     */
    public FastReportConfig(String file, Map<String, Object> customMap) {
        // XMLUtils.getDoc may yield null; init then returns at once and leaves the instance
        // unparsed.
        Document doc = XMLUtils.getDoc(file);
        init(doc, customMap);
    }

    /**
     * init by Document
     * 
     * @param doc
     * @param customMap
     */
    public FastReportConfig(Document doc, Map<String, Object> customMap) {
        init(doc, customMap);
    }

    public Document getDocument() {
        return doc;
    }

    /**
     * Runs the same parsing as the constructors over an existing instance, so the fields that init
     * assigns take the new document's values.
     */
    public void reload(Document doc, Map<String, Object> customMap) {
        init(doc, customMap);
    }

    /**
     * init report configuration
     * 
     * @param doc
     *            xml document
     * @param customMap
     *            extended parameter
     */
    protected void init(Document doc, Map<String, Object> customMap) {
        // A null document is tolerated here, but every parse step below assumes its child element
        // exists and throws on a missing one.
        if (doc == null) {
            return;
        }
        // The base class parses first because parseParams, parseDBType and the getContext call
        // used in buildDataSetSql work on state it sets.
        super.init(doc); // 初始化基础配置参数

        // customMap must not be null. A missing "request" entry gives a null request, which
        // getURLParams treats as no request at all.
        HttpServletRequest request = (HttpServletRequest) customMap.get("request");

        Element root = doc.getRootElement();

        title = root.getChildText("title"); // 标题
        foot = root.getChildText("foot"); // 页脚
        // groupStyle keeps its default of 2 when the element is absent, empty or holds the text
        // "null"; any other non-numeric text throws NumberFormatException.
        if (!"".equals(root.getChildText("groupStyle")) && !"null".equals(root.getChildText("groupStyle"))
                && root.getChildText("groupStyle") != null) {
            groupStyle = Integer.parseInt(root.getChildText("groupStyle")); // 1
                                                                            // 普通分组(一行)
                                                                            // 横向分组
                                                                            // 2（表分组）
        }

        // statPosition has no fallback: a missing or non-numeric element throws
        // NumberFormatException and aborts init.
        statPosition = Integer.parseInt(root.getChildText("statPosition")); // 统计位置
                                                                            // 附加统计、小计总计

        style = root.getChildText("style"); // 样式

        // A missing recodeConfig element makes getChild return null; the exception is swallowed,
        // so both values stay null.
        try {
            recodePosition = root.getChild("recodeConfig").getAttributeValue("recodePosition");
            isPrintRecode = root.getChild("recodeConfig").getAttributeValue("isPrintRecode");
        } catch (Exception e) {
        }

        // The element text and the unit attribute are each parsed leniently and added. With the
        // default document, text "32.0" plus unit "px" (which parses to 0.0) gives "32.0".
        rowHeight = String.valueOf(parseDoubleOrZero(root.getChildText("rowHeight")).doubleValue()
                + parseDoubleOrZero(root.getChild("rowHeight").getAttributeValue("unit")).doubleValue()); // 行距

        colWidth = String.valueOf(parseDoubleOrZero(root.getChildText("colWidth")).doubleValue()
                + parseDoubleOrZero(root.getChild("colWidth").getAttributeValue("unit")).doubleValue());// 列宽

        // Every pageConfig attribute is required, since parsePageConfig parses each one without a
        // default.
        pageConfig = parsePageConfig(root); // 页面设置

        mainDatasetName = root.getChildText("mainDatasetName"); // 主数据集名称
        datasetType = root.getChildText("datasetType"); // 数据集类型
        mainDataSourceName = root.getChildText("mainDataSourceName"); // 数据源名称
        sortPriorityStr = root.getChildText("sortPriorityStr"); // 排序方案
        colWidthArrayString = root.getChildText("colWidthArrayString"); // 列宽

        // dbType must be set before any filter clause is built, because buildFilterClause parses
        // it as an int and buildDataSetSql compares it as text.
        dbType = parseDBType(root); // 数据库类型
        styleMap = parseStyleMap(root); // 样式
        fieldStatStyles = parseFieldStatStyles(root); // 统计时样式
        groupFields = parseGroupFields(root); // 分组字段
        selectFields = parseSelectFields(root); // 统计字段
        targetFields = parseTargetFields(root);
        complexSelectFields = parseComplexSelectFields(root); // 复杂统计字段
        // aliasFieldMap must be filled before parseOrderMap, which uses it to turn sort-priority
        // titles back into field names; this call also fills newFieldStyles and fieldStyles.
        aliasFieldMap = parseAliasFieldMap(root); // 别名--原名
        fieldAliasMap = parseFieldAliasMap(root); // 原名--别名
        dispFieldMap = parseDispFieldMap(root); // 显示名--原名
        fieldDispMap = parseFieldDispMap(root);
        statMap = parseStatMap(root); // 统计
        orderMap = parseOrderMap(root);// 排序
        // dataTypeMap has to exist before parseFilters and buildDataSetSql, because
        // parseDataFilters parses each filtered field's type from it.
        dataTypeMap = parseDataTypeMap(root); // 类型
        showDetails = parseShowDetails(root); // 显示细节
        // 隐藏字段
        hiddenFields = parseHiddenFields(root);

        inVisibleCols = parseInVisibleCols(root);

        // Runs before parseParams, so any parameter values that parseFilters sets come from "args"
        // groups acting on the params list the base init left in place. That list is then replaced
        // on the next line.
        filterList = parseFilters(root); // 过滤
        // params must be filled before the dataset switch, since buildDataSetSql and
        // applyCommonQuery set parameter values by name.
        params = parseParams(root, request); // 参数

        // Only codes 3 and 4 build SQL from the dataset and code 5 reads a procedure text. Codes
        // 1, 6 and 7 leave sql untouched, while code 2 and any unmatched code go to
        // parseCustomDataSet.
        byte dataSetType = DataSetType.getByteByString(datasetType);
        switch (dataSetType) {
        case 1:
        case 6:
        case 7:
            break;
        case 2:
            parseCustomDataSet(root);
            break;
        case 3:
            sql = buildDataSetSql(root, request);
            break;
        case 4:
            sql = buildDataSetSql(root, request);
            break;
        case 5:
            sql = parseProcedureSql(root, request);
            break;
        default:
            parseCustomDataSet(root);
        }

        // These maps are parsed after the dataset branch, but none of them reads sql or params, so
        // their position only matters relative to getURLParams.
        dispValues = parseDispValues(root); // 特殊显示情形

        alarmMap = parseAlarmMap(root);// 预警
        hrefMap = parseHrefMap(root);// 超链接
        hrefExpMap = parseExpMap(root);// 超链接表达式

        hrefTargetMap = parseSkipModeMap(root);// 跳转模式
        dispFormatMap = parseDispFormatMap(root);
        statFormatMap = parseStatFormatMap(root);
        dispExpMap = parseDispExpMap(root); // 附带/取消数据前缀
        groupFieldsWidth = parseGroupFieldsWidth(root);
        selectFieldsWidth = parseSelectFieldsWidth(root);

        // Request values are applied last, so they win over parameter values set from common-query
        // "args" while the SQL was built.
        getURLParams(request);
    }

    /**
     * Sets each parameter's value from three sources. A cached ShowReport found by the vr_bean
     * request parameter is checked first, then the request parameter of the same name, and finally
     * the Base64 dsParams entry. The dsParams step runs only when the request parameter is absent
     * or the cached value was used.
     */
    protected void getURLParams(HttpServletRequest request) {
        if (request != null) {
            Map<String, String[]> paramsMap = request.getParameterMap();
            
            String bean = ParamUtils.getParameterFromRequest(request, "vr_bean", false, "");
            // sr is null when there is no cached report for the bean, and then every parameter
            // starts from an empty value.
            ShowReport sr = ShowReportCacheUtils.getShowReport(bean);

            for (Param param : params) {
                String paramName = param.getName();
                String paramValue = "";
                if (sr != null) {
                    paramValue = ParamUtil.autoDecode((String) sr.getAttrMap().get(paramName));
                }

                // The literal text "null" from the cache means the parameter is left as it is,
                // skipping both the request lookup and dsParams.
                if ("null".equals(paramValue)) {
                    continue;
                } else {
                    // When the cache gave nothing, the request is consulted only if it holds that
                    // parameter name; otherwise control falls through to dsParams.
                    if (paramValue == null || "".equals(paramValue)) {
                        String[] paramDatas = paramsMap.get(paramName);
                        if (paramsMap.containsKey(param.getName())) {
                            String _paramValue = ParamUtils.getParameter(request, param.getName(), false);//没有decode的
                            paramValue = ParamUtils.getParameter(request, param.getName(), true);//已经decode的
                            // The decoded form is used only when encoding it back reproduces the
                            // raw value exactly. In that case the raw text was Base64, and
                            // anything else is taken as plain text and kept raw.
                            if(Base64Util.Base64Encode(paramValue).equals(_paramValue)){
                                param.setValue(paramValue);
                            }else{
                                param.setValue(_paramValue);
                            }
                            // A request hit ends this parameter's handling, so dsParams cannot
                            // override a value given directly in the request.
                            continue;
                        }
                    } else {
                        param.setValue(paramValue);
                    }
                }

                // dsParams holds one Base64 string of entries like "a=1;b=x=y". Splitting each
                // entry with limit 2 keeps later '=' signs in the value, so b becomes "x=y"; every
                // entry is expected to contain '='.
                String[] dsParams = (String[]) paramsMap.get("dsParams");
                if (dsParams != null) {
                    String[] dsparams = Base64Util.Base64Decode(dsParams[0]).split(";");
                    for (String dsParam : dsparams) {
                        String name = dsParam.split("=", 2)[0];
                        if (paramName.equals(name)) {
                            String value = dsParam.split("=", 2)[1];
                            param.setValue(value);
                        }
                    }
                }
            }
        }
    }

    /**
     * 解析Filter配置
     * 
     * @param root
     *            根节点
     * @return
     */
    private List<Filter> parseFilters(Element root) {
        // Starts from the per-field dataFilter filters, then appends the "sql" groups of the
        // Base64 querys JSON. The empty SQL string passed in means macro groups change nothing
        // here.
        List<Filter> filters = parseDataFilters(root);

        try {
            // Text of length 0 or 1 is treated as no query. A JSON failure is printed and the
            // filters gathered so far are still returned.
            if (root.getChild("querys") != null && root.getChildText("querys").length() > 1) {
                String querys = Base64Util.Base64Decode(root.getChildText("querys"));
                applyCommonQuery(querys, filters, "");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return filters;
    }

    /**
     * 解析页面PageConfig的配置
     * 
     * @param root
     *            根节点
     * @return
     */
    private PrintSetup parsePageConfig(Element root) {
        // Builds the print setup from pageConfig attributes, which must all be present and
        // numeric. The default document gives a 210 by 297 paper, 25 margins on every side and 20
        // rows per page.
        Element pageConfig = root.getChild("pageConfig");

        PrintSetup ps = new PrintSetup();
        ps.setBackGraphPrinted(true);

        ps.setPagerStyle(Byte.parseByte(pageConfig.getAttributeValue("style"))); // PrintSetup.PAGE_LEFT
                                                                                 // 左对齐
                                                                                 // PrintSetup.PAGE_CENTER
                                                                                 // 居中
        ps.setPaper(Short.parseShort(pageConfig.getAttributeValue("paper"))); // Paper
                                                                              // A4
        ps.setPaperWidth(Float.parseFloat(pageConfig.getAttributeValue("paperWidth")));
        ps.setPaperHeight(Float.parseFloat(pageConfig.getAttributeValue("paperHeight")));
        ps.setOrientation(Byte.parseByte(pageConfig.getAttributeValue("orientation"))); // PrintSetup.ORIENTATION_VERTICAL
                                                                                        // 0
                                                                                        // PrintSetup.ORIENTATION_LANDSCAPE
                                                                                        // 1
        ps.setZoomMode(Byte.parseByte(pageConfig.getAttributeValue("zoomModel"))); // PrintSetup.ZOOM_FIT_WIDTH
                                                                                   // 1
        ps.setBottomMargin(Float.parseFloat(pageConfig.getAttributeValue("PB"))); // 下页边距
        ps.setLeftMargin(Float.parseFloat(pageConfig.getAttributeValue("PL"))); // 左页边距
        ps.setRightMargin(Float.parseFloat(pageConfig.getAttributeValue("PR"))); // 右页边距
        ps.setTopMargin(Float.parseFloat(pageConfig.getAttributeValue("PT"))); // 上页边距

        ps.setRowNumPerPage(Integer.parseInt(pageConfig.getAttributeValue("rowNum")));
        return ps;
    }

    /**
     * 解析是否显示/不显示数据前缀的表达式
     * 
     * @param root
     *            根节点
     * @return
     */
    private Map<String, String> parseDispExpMap(Element root) {
        // Maps column keys to dispExp plus "-_-" plus dataType; for example, the second flattened
        // select field with dispExp "x" and dataType "11" yields "s1" mapped to "x-_-11". Fields
        // without the attribute get no entry.
        Map<String, String> rlt = new HashMap<String, String>();

        List<Element> groupFields = root.getChild("groupFields").getChildren();
        for (Element field : groupFields) {
            // The position counts every child of groupFields, not only field elements, so the keys
            // stay aligned with parseGroupFields, which also reads every child.
            int index = groupFields.indexOf(field);
            // 表达式
            if (field.getAttributeValue("dispExp") == null || "".equals(field.getAttributeValue("dispExp"))) {
                continue;
            } else {
                rlt.put("g" + index, field.getAttributeValue("dispExp") + "-_-" + field.getAttributeValue("dataType"));
            }

        }

        List<Element> selectFields = new ArrayList<Element>();
        collectFields(root.getChild("selectFields"), selectFields);

        for (Element field : selectFields) {
            int index = selectFields.indexOf(field);
            // 表达式
            if (field.getAttributeValue("dispExp") == null || "".equals(field.getAttributeValue("dispExp"))) {
                continue;
            } else {
                rlt.put("s" + index, field.getAttributeValue("dispExp") + "-_-" + field.getAttributeValue("dataType"));
            }

        }
        return rlt;
    }

    /**
     * 解析细节
     * 
     * @param root
     *            根节点
     * @return
     */
    private boolean parseShowDetails(Element root) {
        // Only the exact text "yes" enables details; a missing attribute or "Yes" gives false.
        Element groupFieldsElement = root.getChild("groupFields");
        String showDetails = groupFieldsElement.getAttributeValue("showDetail");
        return "yes".equals(showDetails);
    }

    @Override
    protected Map<String, String> parseFieldAliasMap(Element root) {
        // Maps field name to title. Group fields are read after select fields, so a name present
        // in both keeps the group field's title, and a missing title is stored as null.
        Map<String, String> map = new HashMap<String, String>();

        List<Element> selectFields = new ArrayList<Element>();
        collectFields(root.getChild("selectFields"), selectFields);

        for (Element field : selectFields) {
            map.put(field.getAttributeValue("name"), field.getAttributeValue("title"));

        }

        Element groupFieldsNode = root.getChild("groupFields");
        List<Element> groupFields = groupFieldsNode.getChildren("field");
        for (Element field : groupFields) {
            map.put(field.getAttributeValue("name"), field.getAttributeValue("title"));
        }
        map.put("$$rowno", "$$rowno"); // 序号
        return map;
    }

    protected Map<String, String> parseDispFieldMap(Element root) {
        // Maps display value back to field. When dispValue is blank the entry's name attribute is
        // used as the key instead, and a later entry with the same key replaces an earlier one.
        Map<String, String> map = new HashMap<String, String>();

        List<Element> fieldTitleMap = new ArrayList<Element>();
        collectChildren(root.getChild("fieldTitleMap"), fieldTitleMap);

        for (Element field : fieldTitleMap) {
            String dispValue = field.getAttributeValue("dispValue");
            if (dispValue == null || "".equals(dispValue)) {
                dispValue = field.getAttributeValue("name");
            }
            map.put(dispValue, field.getAttributeValue("field"));
        }
        map.put("$$rowno", "$$rowno"); // 序号
        return map;
    }

    protected Map<String, String> parseFieldDispMap(Element root) {
        // The reverse of parseDispFieldMap but with no fallback, so an entry without dispValue
        // maps its field to null.
        Map<String, String> map = new HashMap<String, String>();

        List<Element> fieldTitleMap = new ArrayList<Element>();
        collectChildren(root.getChild("fieldTitleMap"), fieldTitleMap);

        for (Element field : fieldTitleMap) {
            map.put(field.getAttributeValue("field"), field.getAttributeValue("dispValue"));
        }
        map.put("$$rowno", "$$rowno"); // 序号
        return map;
    }

    @Override
    protected Map<String, String> parseAliasFieldMap(Element root) {
        // Maps title, or the name when the title is blank, to the field name, for select fields
        // and then group fields. It also fills the inherited newFieldStyles and fieldStyles maps
        // as a side effect, so init must call it before those maps are read.
        Map<String, String> map = new HashMap<String, String>();

        List<Element> selectFields = new ArrayList<Element>();
        collectFields(root.getChild("selectFields"), selectFields);

        for (Element field : selectFields) {
            String title = field.getAttributeValue("title");
            if (title == null || "".equals(title)) {
                title = field.getAttributeValue("name");
            }
            map.put(title, field.getAttributeValue("name"));
            // A "global" styleName is resolved through ShowReportService by its text, and a
            // "private" one stores the text itself. Any other type adds nothing.
            if (field.getChild("styleName") != null) {
                if ("global".equalsIgnoreCase(field.getChild("styleName").getAttributeValue("type"))) {
                    newFieldStyles.put(field.getAttributeValue("name"),
                            ShowReportService.getGlobalStyle(field.getChild("styleName").getText())); // 单元格样式
                } else if ("private".equalsIgnoreCase(field.getChild("styleName").getAttributeValue("type"))) {
                    newFieldStyles.put(field.getAttributeValue("name"), field.getChild("styleName").getText());
                }
                // 下面判断处理 “空” 的情况，存在 <styleName/>, <styleName =''
                if (newFieldStyles.get(field.getAttributeValue("name")) != null
                        && "".equals(field.getChild("styleName").getText())) {
                    // An empty styleName text removes the entry just stored, so a field with an
                    // empty styleName ends up with no cell style.
                    newFieldStyles.remove(field.getAttributeValue("name"));
                }
            }

            // The format string is stored even when the attribute is absent, so the map may hold
            // null for a field.
            fieldStyles.put(field.getAttributeValue("name"), field.getAttributeValue("fieldSetStyleString"));// 单元格格式设置

        }

        Element groupFieldsNode = root.getChild("groupFields");

        List<Element> groupFields = groupFieldsNode.getChildren("field");
        for (Element field : groupFields) {
            String title = field.getAttributeValue("title");
            if (title == null || "".equals(title)) {
                title = field.getAttributeValue("name");
            }
            map.put(title, field.getAttributeValue("name"));

            if (field.getChild("styleName") != null) {
                if ("global".equalsIgnoreCase(field.getChild("styleName").getAttributeValue("type"))) {
                    newFieldStyles.put(field.getAttributeValue("name"),
                            ShowReportService.getGlobalStyle(field.getChild("styleName").getText())); // 单元格样式
                } else if ("private".equalsIgnoreCase(field.getChild("styleName").getAttributeValue("type"))) {
                    newFieldStyles.put(field.getAttributeValue("name"), field.getChild("styleName").getText());
                }
                // 下面判断处理 “空” 的情况，存在 <styleName/>, <styleName =''
                if (newFieldStyles.get(field.getAttributeValue("name")) != null
                        && "".equals(field.getChild("styleName").getText())) {
                    newFieldStyles.remove(field.getAttributeValue("name"));
                }

            }

            fieldStyles.put(field.getAttributeValue("name"), field.getAttributeValue("fieldSetStyleString"));// 单元格格式设置

        }
        map.put("$$rowno", "$$rowno"); // 序号
        return map;
    }

    /**
     * 解析超链接表达式
     * 
     * @param root
     *            根节点
     * @return
     */
    private Map<String, String> parseExpMap(Element root) {
        // Same keying as parseDispExpMap, storing the raw exp attribute for each column that has
        // one.
        Map<String, String> rlt = new HashMap<String, String>();

        List<Element> groupFields = root.getChild("groupFields").getChildren();
        for (Element field : groupFields) {
            int index = groupFields.indexOf(field);
            // 表达式
            if (field.getAttributeValue("exp") == null || "".equals(field.getAttributeValue("exp"))) {
                continue;
            } else {
                rlt.put("g" + index, field.getAttributeValue("exp"));
            }

        }

        List<Element> selectFields = new ArrayList<Element>();
        collectFields(root.getChild("selectFields"), selectFields);

        for (Element field : selectFields) {
            int index = selectFields.indexOf(field);
            // 表达式
            if (field.getAttributeValue("exp") == null || "".equals(field.getAttributeValue("exp"))) {
                continue;
            } else {
                rlt.put("s" + index, field.getAttributeValue("exp"));
            }

        }
        return rlt;
    }

    /**
     * 跳转模式
     * 
     * @param root
     *            根节点
     * @return
     */
    private Map<String, String> parseSkipModeMap(Element root) {
        // Same keying again, storing skipMode; columns without it are absent rather than mapped to
        // a default.
        Map<String, String> rlt = new HashMap<String, String>();

        List<Element> groupFields = root.getChild("groupFields").getChildren();
        for (Element field : groupFields) {
            int index = groupFields.indexOf(field);
            // 模式
            if (field.getAttributeValue("skipMode") == null || "".equals(field.getAttributeValue("skipMode"))) {
                continue;
            } else {
                rlt.put("g" + index, field.getAttributeValue("skipMode"));
            }

        }

        List<Element> selectFields = new ArrayList<Element>();
        collectFields(root.getChild("selectFields"), selectFields);

        for (Element field : selectFields) {
            int index = selectFields.indexOf(field);
            // 模式
            if (field.getAttributeValue("skipMode") == null || "".equals(field.getAttributeValue("skipMode"))) {
                continue;
            } else {
                rlt.put("s" + index, field.getAttributeValue("skipMode"));
            }

        }
        return rlt;
    }

    /**
     * 解析详表单元格数据显示格式
     * 
     * @param root
     *            根节点
     * @return
     */
    private Map<String, String> parseDispFormatMap(Element root) {
        // Value is dispFormat, an underscore, then dataType; a missing dataType gives a trailing
        // "null", for example "0.00_null".
        Map<String, String> rlt = new HashMap<String, String>();

        List<Element> groupFields = root.getChild("groupFields").getChildren();
        for (Element field : groupFields) {
            int index = groupFields.indexOf(field);
            // 日期
            if (field.getAttributeValue("dispFormat") == null || "".equals(field.getAttributeValue("dispFormat"))) {
                continue;
            } else {
                rlt.put("g" + index, field.getAttributeValue("dispFormat") + "_" + field.getAttributeValue("dataType"));
            }

        }

        List<Element> selectFields = new ArrayList<Element>();
        collectFields(root.getChild("selectFields"), selectFields);

        for (Element field : selectFields) {
            int index = selectFields.indexOf(field);
            // 日期
            if (field.getAttributeValue("dispFormat") == null || "".equals(field.getAttributeValue("dispFormat"))) {
                continue;
            } else {
                rlt.put("s" + index, field.getAttributeValue("dispFormat") + "_" + field.getAttributeValue("dataType"));
            }

        }
        return rlt;
    }

    /**
     * 解析统计时 单元格数据显示格式
     * 
     * @param root
     *            根节点
     * @return
     */
    private Map<String, Map<String, String>> parseStatFormatMap(Element root) {
        // Every select field gets an inner map, possibly empty, keyed "s" plus its flattened
        // position. Each present format attribute is stored under its own name as format,
        // underscore, dataType.
        Map<String, Map<String, String>> rlt = new HashMap<String, Map<String, String>>();
        // rlt<i,cell>
        // cell < "countFormat",value
        // "sumFormat","..."...>
        Map<String, String> cell;

        List<Element> selectFields = new ArrayList<Element>();
        collectFields(root.getChild("selectFields"), selectFields);

        for (Element field : selectFields) {
            cell = new HashMap<String, String>();
            // 取得i
            int index = selectFields.indexOf(field);

            // 统计
            if (field.getAttributeValue("statFormat") != null && !"".equals(field.getAttributeValue("statFormat"))) {
                cell.put("statFormat", field.getAttributeValue("statFormat") + "_" + field.getAttributeValue("dataType"));
            }
            // 个数
            if (field.getAttributeValue("countFormat") != null && !"".equals(field.getAttributeValue("countFormat"))) {
                cell.put("countFormat", field.getAttributeValue("countFormat") + "_"
                        + field.getAttributeValue("dataType"));
            }

            // 不重复个数
            if (field.getAttributeValue("dcountFormat") != null && !"".equals(field.getAttributeValue("dcountFormat"))) {
                cell.put("dcountFormat", field.getAttributeValue("dcountFormat") + "_"
                        + field.getAttributeValue("dataType"));
            }

            // 总和
            if (field.getAttributeValue("sumFormat") != null && !"".equals(field.getAttributeValue("sumFormat"))) {
                cell.put("sumFormat", field.getAttributeValue("sumFormat") + "_" + field.getAttributeValue("dataType"));
            }
            // 平均
            if (field.getAttributeValue("avgFormat") != null && !"".equals(field.getAttributeValue("avgFormat"))) {
                cell.put("avgFormat", field.getAttributeValue("avgFormat") + "_" + field.getAttributeValue("dataType"));
            }
            // 最大
            if (field.getAttributeValue("maxFormat") != null && !"".equals(field.getAttributeValue("maxFormat"))) {
                cell.put("maxFormat", field.getAttributeValue("maxFormat") + "_" + field.getAttributeValue("dataType"));
            }
            // 最小
            if (field.getAttributeValue("minFormat") != null && !"".equals(field.getAttributeValue("minFormat"))) {
                cell.put("minFormat", field.getAttributeValue("minFormat") + "_" + field.getAttributeValue("dataType"));
            }

            if (field.getAttributeValue("statFormat") != null && !"".equals(field.getAttributeValue("statFormat"))) {
                cell.put("statFormat", field.getAttributeValue("statFormat") + "_" + field.getAttributeValue("dataType"));
            }

            // Inserting an empty map keeps lookups for "s" keys non-null for every select column.
            rlt.put("s" + index, cell);
        }
        return rlt;
    }

    /**
     * 解析超链接
     * 
     * @param root
     *            根节点
     * @return
     */
    private Map<String, String> parseHrefMap(Element root) {
        // Links are stored raw per column key; fields whose href is missing or empty get no entry.
        Map<String, String> rlt = new HashMap<String, String>();

        List<Element> groupFields = root.getChild("groupFields").getChildren();
        for (Element field : groupFields) {
            int index = groupFields.indexOf(field);
            if (field.getAttributeValue("href") == null || "".equals(field.getAttributeValue("href"))) {
                continue;
            } else {
                rlt.put("g" + index, field.getAttributeValue("href"));
            }

        }

        List<Element> selectFields = new ArrayList<Element>();
        collectFields(root.getChild("selectFields"), selectFields);

        for (Element field : selectFields) {
            int index = selectFields.indexOf(field);
            if (field.getAttributeValue("href") == null || "".equals(field.getAttributeValue("href"))) {
                continue;
            } else {
                rlt.put("s" + index, field.getAttributeValue("href"));
            }
        }
        return rlt;
    }

    /**
     * 解析样式
     * 
     * @param root
     *            根节点
     * @return
     */
    private Map<String, String> parseStyleMap(Element root) {
        // parse colHeaderStyle,detailStyle,subSumHeaderStyle,sumHeaderStyle,groupEmptyStyle
        Map<String, String> styleMap = new HashMap<String, String>();
        // Only the five listed children are read, matched case-insensitively, but the key is the
        // element's actual name. A "global" type is resolved through ShowReportService and
        // anything else stores the text.
        List<Element> Elements = root.getChildren();

        for (Element field : Elements) {
            if (!field.getName().equalsIgnoreCase("colHeaderStyle") && !field.getName().equalsIgnoreCase("detailStyle")
                    && !field.getName().equalsIgnoreCase("subSumHeaderStyle")
                    && !field.getName().equalsIgnoreCase("sumHeaderStyle")
                    && !field.getName().equalsIgnoreCase("groupEmptyStyle")) {
                continue;
            }

            if ("global".equalsIgnoreCase(field.getAttributeValue("type"))) {
                styleMap.put(field.getName(), ShowReportService.getGlobalStyle(field.getText()));
            } else {
                styleMap.put(field.getName(), field.getText());
            }
        }
        return styleMap;
    }

    /**
     * 解析统计时样式
     * 
     * @param root
     *            根节点
     * @return
     */
    private Map<String, Map<String, String>> parseFieldStatStyles(Element root) {
        // Maps each select field name to its stat-specific styles, such as sumStyle, each resolved
        // like parseStyleMap. A field without such children still gets an empty map.
        Map<String, Map<String, String>> fieldStatStyles = new HashMap<String, Map<String, String>>();
        // cell < "countStyle",value
        // "sumStyle","..."...>
        Map<String, String> cell;

        List<Element> selectFields = new ArrayList<Element>();
        collectFields(root.getChild("selectFields"), selectFields);

        for (Element field : selectFields) {
            cell = new HashMap<String, String>();
            List<Element> statElements = field.getChildren();
            for (Element statField : statElements) {
                if (!statField.getName().equalsIgnoreCase("countStyle")
                        && !statField.getName().equalsIgnoreCase("dcountStyle")
                        && !statField.getName().equalsIgnoreCase("sumStyle")
                        && !statField.getName().equalsIgnoreCase("avgStyle")
                        && !statField.getName().equalsIgnoreCase("maxStyle")
                        && !statField.getName().equalsIgnoreCase("minStyle")) {
                    continue;
                } else {
                    if ("global".equalsIgnoreCase(statField.getAttributeValue("type"))) {
                        cell.put(statField.getName(), ShowReportService.getGlobalStyle(statField.getText()));
                    } else {
                        cell.put(statField.getName(), statField.getText());
                    }
                }
            }

            fieldStatStyles.put(field.getAttributeValue("name"), cell);
        }
        return fieldStatStyles;
    }

    /**
     * 解析分组字段
     * 
     * @param root
     *            根节点
     * @return
     */
    private List<String> parseGroupFields(Element root) {
        // Reads every child of groupFields, so a non-field child contributes its name attribute,
        // possibly null, and keeps the list index-aligned with the "g" keys.
        List<String> result = new ArrayList<String>();
        List<Element> groupFields = root.getChild("groupFields").getChildren();

        for (Element field : groupFields) {
            result.add(field.getAttributeValue("name"));
        }
        return result;
    }

    /**
     * 解析统计字段
     * 
     * @param root
     *            根节点
     * @return
     */
    private List<String> parseSelectFields(Element root) {
        // Folder nesting is flattened by collectFields, so position i here matches the "s" + i
        // keys used by the per-column maps.
        List<String> result = new ArrayList<String>();
        List<Element> selectFields = new ArrayList<Element>();
        collectFields(root.getChild("selectFields"), selectFields);

        for (Element field : selectFields) {
            result.add(field.getAttributeValue("name"));
        }
        return result;
    }

    /**
     * 解析报表表达式的名字和用到的字段的对应关系,并且不是一样的，eg key(状态):业务状态
     */
    private Map<String, List<String>> parseTargetFields(Element root) {

        // The targetEntryMap element must exist. An entry is kept only when gezExp is non-empty
        // and differs, ignoring case, from usedFields; for example, gezExp "total" with usedFields
        // "a,b" yields "total" mapped to ["a","b"]. Arrays.asList returns a fixed-size list.
        Map<String, List<String>> result = new HashMap<String, List<String>>();
        Element targetEntryMap = root.getChild("targetEntryMap");
        List<Element> targetEntryList = targetEntryMap.getChildren();

        if (targetEntryList != null) {
            for (Element targetEntry : targetEntryList) {
                if (targetEntry.getAttributeValue("gezExp") == null
                        || "".equals(targetEntry.getAttributeValue("gezExp"))
                        || targetEntry.getAttributeValue("gezExp").equalsIgnoreCase(targetEntry.getAttributeValue("usedFields"))) {
                    continue;
                } else {
                    result.put(targetEntry.getAttributeValue("gezExp"),
                            Arrays.asList(targetEntry.getAttributeValue("usedFields").split(",")));
                }
            }
        }
        return result;
    }

    /**
     * 解析分组项字段的显示宽度
     * 
     * @param root
     *            根节点
     * @return
     */
    public List<String> parseGroupFieldsWidth(Element root) {
        // Reads the width of every groupFields child in order, so index i lines up with
        // groupFields and the "g" keys.
        List<String> result = new ArrayList<String>();
        List<Element> groupFields = root.getChild("groupFields").getChildren();

        for (Element field : groupFields) {
            result.add(field.getAttributeValue("width"));
        }
        return result;
    }

    /**
     * 解析统计项字段的显示宽度
     * 
     * @param root
     *            根节点
     * @return
     */
    public List<String> parseSelectFieldsWidth(Element root) {
        // Widths follow the flattened select field order, matching selectFields index for index.
        List<String> result = new ArrayList<String>();
        List<Element> selectFields = new ArrayList<Element>();
        collectFields(root.getChild("selectFields"), selectFields);

        for (Element field : selectFields) {
            result.add(field.getAttributeValue("width"));
        }
        return result;
    }

    /**
     * 解析隐藏字段
     * 
     * @param root
     *            根节点
     * @return
     */
    private List<String> parseHiddenFields(Element root) {
        // Collects fields whose colHide is exactly "true". Fields with a negative dataType are
        // reported by title and the rest by name, the same split parseDispValues uses.
        List<String> result = new ArrayList<String>();
        List<Element> hiddenFields = new ArrayList<Element>();
        collectFields(root.getChild("selectFields"), hiddenFields);

        for (Element field : hiddenFields) {
            if ("true".equals(field.getAttributeValue("colHide"))) {
                if (this.isNegativeDataType(field)) {
                    result.add(field.getAttributeValue("title"));
                } else {
                    result.add(field.getAttributeValue("name"));
                }
            }
        }
        return result;
    }

    /**
     * 属性栏不显示字段
     * 
     * @param root
     *            根节点
     * @return
     */
    private List<String> parseInVisibleCols(Element root) {
        // Same rule as parseHiddenFields, applied to the inVisible attribute.
        List<String> result = new ArrayList<String>();
        List<Element> hiddenFields = new ArrayList<Element>();
        collectFields(root.getChild("selectFields"), hiddenFields);

        for (Element field : hiddenFields) {
            if ("true".equals(field.getAttributeValue("inVisible"))) {
                if (this.isNegativeDataType(field)) {
                    result.add(field.getAttributeValue("title"));
                } else {
                    result.add(field.getAttributeValue("name"));
                }
            }
        }
        return result;
    }

    /**
     * 遍历字段
     * 
     * @param node
     *            节点
     * @param list
     *            列表
     */
    private void collectFields(Element node, List<Element> list) {
        // Depth-first: field children are added in document order and folder children are
        // descended into in place, so a field inside an earlier folder precedes a later sibling
        // field. Other elements are ignored, and a null node throws.
        List<Element> children = node.getChildren();
        for (Element child : children) {
            if ("field".equalsIgnoreCase(child.getName())) {
                list.add(child);
            } else if ("folder".equalsIgnoreCase(child.getName())) {
                collectFields(child, list);
            }
        }
    }

    /**
     * 遍历子节点
     * 
     * @param node
     *            节点
     * @param list
     *            列表
     */
    private void collectChildren(Element node, List<Element> list) {
        // Copies every direct child without filtering by name or descending into folders.
        List<Element> children = node.getChildren();
        for (Element child : children) {
            list.add(child);
        }

    }

    /**
     * 解析复杂统计字段
     * 
     * @param root
     *            根节点
     * @return
     */
    private List<Node> parseComplexSelectFields(Element root) {
        // Hands the raw selectFields children, folders included, to a fresh Node with a start
        // argument of 0, and returns the children that Node then holds.
        Node node = new Node();
        node.addChildren(root.getChild("selectFields").getChildren(), 0);
        return node.getChildren();
    }

    /**
     * 解析统计
     * 
     * @param root
     *            根节点
     * @return
     */
    private LinkedHashMap<String, String> parseStatMap(Element root) {
        // Keeps the flattened select order. A missing, blank or "no" statExp is stored as "empty",
        // so every select field has a value.
        LinkedHashMap<String, String> r = new LinkedHashMap<String, String>();
        List<Element> selectFields = new ArrayList<Element>();
        collectFields(root.getChild("selectFields"), selectFields);
        for (Element field : selectFields) {
            String stat = field.getAttributeValue("statExp");
            if (stat == null || "".equals(stat.trim()) || "no".equalsIgnoreCase(stat.trim())) {
                stat = "empty";
            }
            r.put(field.getAttributeValue("name"), stat);
        }
        return r;
    }

    /**
     * 解析排序
     * 
     * @param root
     *            根节点
     * @return
     */
    private LinkedHashMap<String, String> parseOrderMap(Element root) {
        // First records an order for every field, with a missing, blank or "no" value defaulting
        // to "asc". The returned map is then rebuilt to hold only the fields in the sort priority,
        // in that sequence.
        LinkedHashMap<String, String> r = new LinkedHashMap<String, String>();
        List<Element> groupFields = root.getChild("groupFields").getChildren();

        for (Element field : groupFields) {
            String order = field.getAttributeValue("order");
            if (order == null || "".equals(order.trim()) || "no".equalsIgnoreCase(order.trim())) {
                order = "asc";
            }
            r.put(field.getAttributeValue("name"), order);
        }

        List<Element> selectFields = new ArrayList<Element>();
        collectFields(root.getChild("selectFields"), selectFields);

        for (Element field : selectFields) {
            String order = field.getAttributeValue("order");
            if (order == null || "".equals(order.trim()) || "no".equalsIgnoreCase(order.trim())) {
                order = "asc";
            }
            r.put(field.getAttributeValue("name"), order);
        }

        // A missing element gives null, which skips both the default below and the rebuild, so the
        // result is empty. An empty or "null" text defaults to all group field names joined by
        // commas.
        String sortPriorityStr = root.getChildText("sortPriorityStr");
        if ("".equals(sortPriorityStr) || "null".equals(sortPriorityStr)) {
            sortPriorityStr = "";
            for (Element field : groupFields) {
                sortPriorityStr += field.getAttributeValue("name") + ",";
            }
            if (sortPriorityStr.endsWith(",")) {
                sortPriorityStr = sortPriorityStr.substring(0, sortPriorityStr.length() - 1);
            }
        }

        LinkedHashMap<String, String> orders = new LinkedHashMap<String, String>();
        // For each priority entry, a title is turned into its field name through aliasFieldMap,
        // falling back to the entry itself. For example, "B,a", where B is the title of field b,
        // gives b then a with their orders; an entry naming no field maps to null.
        if (sortPriorityStr != null && sortPriorityStr.trim().length() > 0) {
            String[] orderFieldAlias = sortPriorityStr.split(",");
            for (int i = 0; i < orderFieldAlias.length; i++) {
                String key = aliasFieldMap.get(orderFieldAlias[i]);
                if (key == null) {
                    key = orderFieldAlias[i];
                }
                orders.put(key, r.get(key));
            }
        }
        r = orders;
        return r;
    }

    /**
     * 解析字段数据类型
     * 
     * @param root
     *            根节点
     * @return
     */
    private Map<String, String> parseDataTypeMap(Element root) {
        // Maps field name to dataType text. Group fields are read second, so their type wins when
        // a name appears in both lists.
        Map<String, String> map = new HashMap<String, String>();

        List<Element> selectFields = new ArrayList<Element>();
        collectFields(root.getChild("selectFields"), selectFields);

        for (Element field : selectFields) {
            map.put(field.getAttributeValue("name"), field.getAttributeValue("dataType"));

        }

        Element groupFieldsNode = root.getChild("groupFields");

        List<Element> groupFields = groupFieldsNode.getChildren("field");
        for (Element field : groupFields) {
            map.put(field.getAttributeValue("name"), field.getAttributeValue("dataType"));
        }

        return map;
    }

    /**
     * 构建取数据sql
     * 
     * @param root
     *            根节点
     * @return
     */
    private String buildDataSetSql(Element root, HttpServletRequest request) {
        // Builds the final query in four steps: dataset SQL, macro substitution, common-query
        // handling, then wrapping everything as a subquery filtered by the combined condition. Any
        // exception, including a missing JSON key, is printed and null is returned, leaving sql
        // null.
        try {
            Element dataset = root.getChild("datasets").getChild("dataset");
            // Only the first dataset element under datasets is used.
            String sql = SQLUtils.getSql(dataset);
            if (sql == null) {
                sql = "";
            }
            Context ctx = getContext(dataset, request);
            // Each macro's element text is its name. Its defaultValue, or "1=1" when absent,
            // replaces every "${name}" in the SQL, and macroType "1" first evaluates that value as
            // a report expression in the dataset context.
            Element dsmacros = dataset.getChild("macros");
            if (dsmacros != null) {
                List<Element> macroList = dsmacros.getChildren("macro");
                for (Element macro : macroList) {
                    String macroName = macro.getTextTrim();
                    String macroValue = macro.getAttributeValue("defaultValue");
                    if (macroValue == null || "".equals(macroValue)) {
                        macroValue = "1=1";
                    }
                    String macroType = macro.getAttributeValue("macroType");
                    if (macroType == null || "".equals(macroType)) {
                        macroType = "0";
                    }
                    if ("1".equals(macroType)) {
                        Expression exp = new Expression(ctx, macroValue);
                        Object value = Variant2.getValue(exp.calculate(ctx, false), false, false);
                        macroValue = value.toString();
                    }
                    // The guard looks for the bare name, so SQL that merely contains the name also
                    // triggers a replace of "${name}", which then has no effect.
                    if (sql.indexOf(macroName) >= 0) {
                        sql = sql.replace("${" + macroName + "}", macroValue);
                    }
                }
            }
            // 构造FILTER
            List<Filter> filters = this.parseDataFilters(root);

            // Extra conditions from the common query's "sql" entries are appended here, each
            // joined with " and ".
            String queryCond = " 1=1 ";// 普通查询条件
            // commonQueryCondition is taken when its text is longer than one character. Its JSON
            // has either an "sql" array with macros and args, or "groups" handled by
            // applyCommonQuery; otherwise the querys element is used.
            if (root.getChild("commonQueryCondition") != null
                    && root.getChildText("commonQueryCondition").length() > 1) {
                String commonQueryCondition = Base64Util.Base64Decode(root.getChild("commonQueryCondition").getText());
                JSONObject jo = new JSONObject(commonQueryCondition);
                // In this form each macro value comes from the parameter table that
                // ParseCommqryResult builds from the JSON, falling back to "1=1" when missing or
                // empty.
                if (jo.has("sql")) {
                    ParseCommqryResult pcr = new ParseCommqryResult();
                    Hashtable paramsMap = pcr.getParamsTable(jo);
                    JSONArray jsonArr = jo.getJSONArray("sql");
                    for (int i = 0; i < jsonArr.length(); i++) {
                        JSONObject jsonObjMcro = (JSONObject) jsonArr.get(i);
                        String value = jsonObjMcro.getString("value");
                        queryCond += " and " + value;
                    }
                    JSONArray macros = jo.getJSONArray("macros");
                    for (int i = 0; i < macros.length(); i++) {
                        JSONObject macro = macros.getJSONObject(i);
                        String name = macro.getString("name");
                        String value = (String) paramsMap.get(name);
                        if (value == null || value.equals("")) {
                            value = "1=1";
                        }
                        sql = sql.replace("${" + name + "}", value);
                    }
                    // The lazy pattern replaces each remaining "${...}" up to its first closing
                    // brace with "1=1", so macros never supplied do not leave unexpanded text in
                    // the SQL.
                    sql = sql.replaceAll("\\$\\{[\\s\\S]*?}", "1=1");
                    // 参数
                    String args = jo.getString("args");
                    // args has the form "a=1;b=2". Each part is split once at '=' and sets the
                    // parameter of that name, and names with no matching parameter are skipped.
                    if (jo != null && !"".equals(args)) {
                        String[] argArr = args.split(";");
                        for (int i = 0; i < argArr.length; i++) {
                            String[] arg = argArr[i].split("=", 2);
                            String argName = arg[0];
                            String argValue = arg[1];
                            Param param = getParamByName(argName);
                            if (param != null) {
                                param.setValue(argValue);
                            }
                        }
                    }
                } else if (jo.has("groups")) {// FastReport common report
                                                 // query

                    sql = applyCommonQuery(commonQueryCondition, filters, sql);
                    // After the groups are applied, the caller's filters list also holds the
                    // filters from "sql" groups, which feed the condition built below.
                    sql = sql.replaceAll("\\$\\{[\\s\\S]*?}", "1=1");
                }
            } else {
                // With no commonQueryCondition the querys element is decoded and applied the same
                // way; the element must exist, since its text is read without a null check.
                String querys = Base64Util.Base64Decode(root.getChildText("querys"));
                sql = this.applyCommonQuery(querys, filters, sql);
                sql = sql.replaceAll("\\$\\{[\\s\\S]*?}", "1=1");
            }

            // With no filters and no extra conditions, the text passed to formatParamToLike is "
            // 1=1 and  1=1 ", because buildFilterCondition always ends in " 1=1".
            String cond = buildFilterCondition(filters) + " and " + queryCond;
            cond = MDAUtil.formatParamToLike(cond);
            // dbType "0", "2" and "10" get the alias written with "as"; any other value gets the
            // alias without it. For example, "select a from t" becomes "select * from (select a
            // from t) as configTable where ...".
            if ("0".equals(dbType) || "2".equals(dbType) || "10".equals(dbType)) {
                sql = "select * from (" + sql + ") as configTable where " + cond;
            } else {
                sql = "select * from (" + sql + ") configTable where " + cond;
            }

            return sql;
        } catch (Exception e) {
            // Failures surface only as a printed stack trace and a null return, so callers must
            // handle sql being null.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the text of the dataset's procedure element as is; the request is not consulted, and
     * a missing element yields null through the catch.
     */
    private String parseProcedureSql(Element root, HttpServletRequest request) {
        try {
            Element dataset = root.getChild("datasets").getChild("dataset");
            String sql = dataset.getChild("procedure").getText();
            return sql;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 优化sql
     * 
     * @param root
     *            根节点
     * @param sql
     *            原始sql
     * @return 转为小写的sql
     */
    private String prepareSql(Element root, String sql) {
        // Returns the SQL lowercased by SQLCaseUtils; it also joins every fieldTitleMap field with
        // commas and reads fieldTitleMap without a null check.
        String selectFieldStr = "";
        Element fieldTitleMap = root.getChild("fieldTitleMap");
        List<Element> fieldTitleEntryList = fieldTitleMap.getChildren();
        for (Element fieldTitleEntry : fieldTitleEntryList) {
            selectFieldStr += fieldTitleEntry.getAttributeValue("field") + ",";
        }
        if (selectFieldStr.endsWith(",")) {
            selectFieldStr = selectFieldStr.substring(0, selectFieldStr.lastIndexOf(","));
        }
        sql = SQLCaseUtils.toLowerCase(sql);
        int start = sql.indexOf("select ") + 6;
        int end = sql.indexOf(" from ");

        return sql;
    }

    /**
     * 解析数据过滤
     * 
     * @param root
     *            根节点
     * @return 查询条件
     */
    private List<Filter> parseDataFilters(Element root) {
        // Turns dataFilter attributes into "in"-style filters. Select fields need a non-empty
        // value, while group fields only need the attribute to exist, so an empty group value
        // makes a filter that renders as "1=1" and is later skipped.
        List<Filter> filterList = new ArrayList<Filter>();
        // 先判断统计字段
        List<Element> selectFields = new ArrayList<Element>();
        collectFields(root.getChild("selectFields"), selectFields);
        for (Element field : selectFields) {
            String valueStr = field.getAttributeValue("dataFilter");

            if (valueStr != null && !"".equals(valueStr)) {
                Filter filter = new Filter();
                String fieldName = null;
                fieldName = field.getAttributeValue("name");
                filter.setName(fieldName);

                // The field's type must already be in dataTypeMap; a field missing there makes
                // parseInt throw NumberFormatException, which escapes parseFilters and aborts
                // init.
                filter.setDataType(Integer.parseInt(this.dataTypeMap.get(fieldName)));

                filter.setCompare(Filter.COMPARE_IN);
                filter.setEditorArg(valueStr);
                filter.setCondition("1");

                filterList.add(filter);
            }
        }

        // 再判断分组字段
        Element groupFieldsNode = root.getChild("groupFields");
        List<Element> groupFields = groupFieldsNode.getChildren("field");
        for (Element field : groupFields) {
            String valueStr = field.getAttributeValue("dataFilter");

            // The condition is fixed at "1" for these filters; editorArg carries the raw
            // comma-separated value list that formatFilterValue later quotes or formats.
            if (valueStr != null) {
                Filter filter = new Filter();
                String fieldName = null;
                fieldName = field.getAttributeValue("name");
                filter.setName(fieldName);

                filter.setDataType(Integer.parseInt(this.dataTypeMap.get(fieldName)));

                filter.setCompare(Filter.COMPARE_IN);
                filter.setEditorArg(valueStr);
                filter.setCondition("1");

                filterList.add(filter);
            }
        }

        return filterList;
    }

    /**
     * 应用普通查询条件，名字以参数名为准
     * 
     * @param commonQuery
     *            查询条件
     * @param filterList
     *            过滤条件
     * @param sql
     *            sql语句
     * @return 替换宏之后的sql
     */
    private String applyCommonQuery(String commonQuery, List<Filter> filterList, String sql) throws JSONException {
        // A null or blank query returns the SQL unchanged. Otherwise each group is handled by its
        // type: "macros" groups replace a ${macro} in the SQL, "args" groups set parameter values,
        // and "sql" groups append Filter objects to the caller's list. Missing JSON keys throw
        // JSONException.
        if (commonQuery == null || "".equals(commonQuery.trim())) {
            return sql;
        }
        JSONObject jsonObj = new JSONObject(commonQuery);
        if (jsonObj.has("groups")) {
            JSONArray groups = jsonObj.getJSONArray("groups");

            for (int i = 0; i < groups.length(); i++) {
                JSONObject group = groups.getJSONObject(i);
                String groupName = group.getString("name");
                // getGroupType decides from the group name alone, so renaming a group changes how
                // its filters are used.
                String groupType = getGroupType(groupName);

                if ("macros".equals(groupType)) {
                    List<Filter> tmpList = new ArrayList<Filter>();
                    JSONArray filters = group.getJSONArray("filters");

                    for (int j = 0; j < filters.length(); j++) {
                        JSONObject filterjo = filters.getJSONObject(j);
                        Filter filter = new Filter();
                        filter.setCol(filterjo.getInt("col"));
                        filter.setCompare(filterjo.getInt("compare"));
                        filter.setCondition(filterjo.getString("condition"));
                        filter.setDataType(filterjo.getInt("dataType"));
                        filter.setEditor(filterjo.getString("editor"));
                        filter.setEditorArg(filterjo.getString("editorArg"));
                        filter.setEditorConfig(filterjo.getString("editorConfig"));
                        filter.setEditorConfigArg(filterjo.getString("editorConfigArg"));
                        filter.setLeftBrace(filterjo.getInt("leftBrace"));
                        filter.setLogic(filterjo.getInt("logic"));
                        String name = filterjo.getString("name");
                        // A dotted name keeps only its last segment, so "t.col" filters on "col".
                        // The limit of -1 keeps trailing empty parts, so "t." yields an empty
                        // name.
                        String[] arr = filterjo.getString("name").split("\\.", -1);
                        int length = arr.length;
                        if (length > 1) {
                            name = arr[length - 1];
                        }

                        filter.setName(name);
                        filter.setRightBrace(filterjo.getInt("rightBrace"));
                        filter.setRow(filterjo.getInt("row"));
                        filter.setTitle(filterjo.getString("title"));
                        // An empty editorArg overrides the JSON condition with "0";
                        // buildFilterClause also renders such a filter as "1=1", so it drops out
                        // of the condition.
                        if (filterjo.getString("editorArg") == null || "".equals(filterjo.getString("editorArg"))) {
                            filter.setCondition("0");
                        }
                        tmpList.add(filter);
                    }
                    String macroValue = buildFilterCondition(tmpList);
                    // The macro name is the middle part of a three-part group name; for example,
                    // group "a.m.b" replaces "${m}". A null SQL skips the replace.
                    String macroName = groupName.split("\\.")[1];
                    if (sql != null) {
                        sql = sql.replace("${" + macroName + "}", macroValue);
                    }
                } else if ("args".equals(groupType)) {
                    JSONArray filters = group.getJSONArray("filters");
                    for (int j = 0; j < filters.length(); j++) {
                        JSONObject filterjo = filters.getJSONObject(j);
                        // Only filters whose condition is "1" set a parameter, and the value is
                        // the raw editorArg, applied to every parameter whose name matches
                        // exactly.
                        if ("1".equals(filterjo.getString("condition"))) {
                            for (Param param : this.params) {
                                if (param.getName().equals(filterjo.getString("name"))) {
                                    param.setValue(filterjo.getString("editorArg"));
                                }
                            }
                        }
                    }
                } else if ("sql".equals(groupType)) {
                    JSONArray filters = group.getJSONArray("filters");
                    for (int j = 0; j < filters.length(); j++) {
                        JSONObject filterjo = filters.getJSONObject(j);
                        Filter filter = new Filter();
                        filter.setCol(filterjo.getInt("col"));
                        filter.setCompare(filterjo.getInt("compare"));
                        filter.setCondition(filterjo.getString("condition"));
                        filter.setDataType(filterjo.getInt("dataType"));
                        filter.setEditor(filterjo.getString("editor"));
                        filter.setEditorArg(filterjo.getString("editorArg"));
                        filter.setEditorConfig(filterjo.getString("editorConfig"));
                        filter.setEditorConfigArg(filterjo.getString("editorConfigArg"));
                        filter.setLeftBrace(filterjo.getInt("leftBrace"));
                        filter.setLogic(filterjo.getInt("logic"));
                        String name = filterjo.getString("name");
                        String[] arr = filterjo.getString("name").split("\\.", -1);
                        int length = arr.length;
                        if (length > 1) {
                            name = arr[length - 1];
                        }

                        filter.setName(name);
                        filter.setRightBrace(filterjo.getInt("rightBrace"));
                        filter.setRow(filterjo.getInt("row"));
                        filter.setTitle(filterjo.getString("title"));
                        if (filterjo.getString("editorArg") == null || "".equals(filterjo.getString("editorArg"))) {
                            filter.setCondition("0");
                        }
                        // Appends to the list passed in, so the caller's filter list grows;
                        // buildDataSetSql relies on this to include these filters in its final
                        // condition.
                        filterList.add(filter);
                    }
                }

            }
        }
        return sql;
    }

    /**
     * 获取组类型
     * 
     * @param name
     *            字段名称
     * @return 组类型
     */
    private String getGroupType(String name) {
        // The exact name "参数" means "args". Otherwise a name with exactly three dot-separated
        // parts, such as "a.m.b", is "macros", and any other count, such as "a.b" or "a.b.c.d", is
        // "sql".
        String rlt = "";

        if (name.equals("参数")) {
            rlt = "args";
        } else {
            String[] t = name.split("\\.");
            if (t.length == 3) {
                rlt = "macros";
            } else {
                rlt = "sql";
            }
        }
        return rlt;
    }

    /**
     * 构建filter条件
     * 
     * @param filters
     *            过滤器列表
     * @return filter条件
     */
    private String buildFilterCondition(List<Filter> filters) {
        // Joins clauses with " and " or " or ", wraps them in parentheses where a brace flag is 1,
        // and always ends with " 1=1"; an empty list gives " 1=1". For example, "x = 1" with logic
        // 1 followed by "y > 2" gives "x = 1 or y > 2 and  1=1".
        String r = "";
        for (Filter filter : filters) {
            String clause = buildFilterClause(filter);
            // An unfilled clause is dropped unless it carries a brace, so a bracketed group keeps
            // its parentheses balanced even when its edge condition is empty.
            if ("1=1".equals(clause) && filter.getLeftBrace() != 1 && filter.getRightBrace() != 1) {
                continue;// 未填值的条件不参与拼接
            }
            if (filter.getLeftBrace() == 1) {
                r += "(";
            }
            r += clause;
            if (filter.getRightBrace() == 1) {
                r += ")";
            }
            boolean b = true;
            // An "in" filter whose value contains ALLDATA or NODATA always joins with " and ",
            // whatever its logic flag, because its clause is the constant " 1=1 " or " 0=1 ".
            if (filter.getCompare() == 15) {// in
                if (filter.getEditorArg().indexOf("ALLDATA") != -1) {
                    b = false;
                } else if (filter.getEditorArg().indexOf("NODATA") != -1) {
                    b = false;
                }
            }
            if (b) {// 非 in ALLDATA/NODATA
                if (filter.getCompare() != 0 && filter.getLogic() == 1) {// or
                    r += " or ";
                } else {
                    r += " and ";
                }
            } else {
                r += " and ";
            }
        }
        // A trailing " or " would join the closing " 1=1" and make the whole condition true, so it
        // is turned into " and ".
        if (r.endsWith(" or ")) {// 最后一个条件的or不再连接其他条件
            r = r.substring(0, r.length() - " or ".length()) + " and ";
        }
        r += " 1=1";
        return r;
    }

    /**
     * 构建filter条件
     * 
     * @param filter
     *            过滤器
     * @return 过滤条件语句
     */
    private String buildFilterClause(Filter filter) {
        // Renders one filter as SQL. A value containing "-_-" is a range pair; otherwise it is a
        // single value or list. An empty value or an unknown compare code leaves the default
        // "1=1", and dbType must be numeric text or parseInt throws.
        String rlt = "1=1";

        int compare = filter.getCompare();
        String fieldName = filter.getName();
        String value = filter.getEditorArg();
        String value1 = "";
        String value2 = "";

        int dbType = Integer.parseInt(this.dbType);
        byte dataType = (byte) filter.getDataType();
        // The check for exactly "-_-" must come first, because splitting that string on itself
        // gives an empty array and the next line would fail on index 0.
        if (value.contains("-_-")) {// 介于
            String[] tempValues = value.split("-_-");
            if ("-_-".equals(value)) {
                return rlt;
            }
            if ("".equals(tempValues[0]) || "".equals(tempValues[1])) {
                return rlt;
            }
            value1 = formatFilterValue(dataType, tempValues[0], dbType, compare);
            value2 = formatFilterValue(dataType, tempValues[1], dbType, compare);
        } else {// 单个
            if ("".equals(value)) {
                return rlt;
            }
            value1 = formatFilterValue(dataType, value, dbType, compare);
        }

        // Codes 1 to 6 are plain comparisons and 7 and 8 null checks that ignore the value. Codes
        // 11 to 14 use both range bounds, and 15 and 16 are in and not in lists. For example, code
        // 12 with "3-_-7" gives "f >= 3 and f <= 7".
        if (compare == 1) {
            rlt = fieldName + " = " + value1;
        } else if (compare == 2) {
            rlt = fieldName + " != " + value1;
        } else if (compare == 3) {
            rlt = fieldName + " > " + value1;
        } else if (compare == 4) {
            rlt = fieldName + " >= " + value1;
        } else if (compare == 5) {
            rlt = fieldName + " < " + value1;
        } else if (compare == 6) {
            rlt = fieldName + " <= " + value1;
        } else if (compare == 7) {
            rlt = fieldName + " is null ";
        } else if (compare == 8) {
            rlt = fieldName + " is not null ";
        } else if (compare == 9) {
            // Quotes are stripped from the formatted value before it goes inside the pattern, so a
            // quoted value such as 'abc' becomes like '%abc%'.
            rlt = fieldName + " like '%" + value1.replaceAll("'", "") + "%' ";
        } else if (compare == 10) {
            rlt = fieldName + " not like '%" + value1.replaceAll("'", "") + "%' ";
        } else if (compare == 11) {
            rlt = fieldName + " > " + value1 + " and " + fieldName + " < " + value2;
        } else if (compare == 12) {
            rlt = fieldName + " >= " + value1 + " and " + fieldName + " <= " + value2;
        } else if (compare == 13) {
            rlt = "(" + fieldName + " < " + value1 + " or " + value2 + " < " + fieldName + ")";
        } else if (compare == 14) {
            rlt = "(" + fieldName + " <= " + value1 + " or " + value2 + " <= " + fieldName + ")";
        } else if (compare == 15) {
            // Marker values short-circuit the in list: ALLDATA matches every row and NODATA
            // matches none.
            if (value1.indexOf("ALLDATA") != -1) {
                rlt = " 1=1 ";
            } else if (value1.indexOf("NODATA") != -1) {
                rlt = " 0=1 ";
            } else {
                rlt = fieldName + " in (" + value1 + ") ";
            }
        } else if (compare == 16) {
            rlt = fieldName + " not in (" + value1 + ") ";
        }

        return rlt;
    }

    /**
     * 格式化filter值
     * 
     * @param dataType
     *            数据类型
     * @param value
     *            值
     * @param dbType
     *            数据库类型
     * @param compare
     *            比较方式
     * @return 格式化的值
     */
    private String formatFilterValue(byte dataType, String value, int dbType, int compare) {
        // Formats a value or comma list by data type code. Codes 11, 6, 5 and 7 are list values,
        // codes 8, 9 and 10 are date values with per-database syntax, and any other code is passed
        // through raw, with an empty value becoming "0".
        String tempValue = "";

        if (dataType == 11 || dataType == 6 || dataType == 5 || dataType == 7) {
            String[] values = value.split(",");
            for (int i = 0; i < values.length; i++) {
                if (values[i] != null && !"null".equals(values[i])) {
                    // For codes 6, 5 and 7 a value is quoted only for compare codes 1, 2, 15 and
                    // 16, while code 11 is always quoted. For example, "a,b" with code 6 and
                    // compare 15 becomes "'a','b'", but "5" with compare 3 stays 5.
                    if (isQuotedCompare(compare)) {
                        tempValue = tempValue + "'" + escapeSqlLiteral(values[i]) + "'" + ",";
                    } else {
                        if (dataType == 11) {
                            tempValue = tempValue + "'" + escapeSqlLiteral(values[i]) + "'" + ",";
                        } else {
                            tempValue = tempValue + values[i] + ",";
                        }
                    }
                } else {
                    // The text "null" becomes the quoted string 'null', not SQL NULL, so it
                    // matches only a stored literal.
                    tempValue = tempValue + "'null',";
                }
            }
            if (tempValue.length() > 0) {
                tempValue = tempValue.substring(0, tempValue.length() - 1);
            }
        } else if (dataType == 8 || dataType == 9 || dataType == 10) {
            String[] values = value.split(",");
            // dbType 1 wraps each value in to_date, choosing the date-only pattern for a
            // 10-character value and the date-time pattern for any other length.
            if (1 == dbType) {// oracle数据库
                for (int i = 0; i < values.length; i++) {
                    if (values[i] != null && !"null".equals(values[i])) {
                        // Length alone picks the pattern, so a 10-character value is parsed as
                        // date-only whatever its content.
                        if (values[i].length() == 10) {
                            tempValue = tempValue + "to_date('" + escapeSqlLiteral(values[i]) + "'," + "'yyyy-mm-dd')" + ",";
                        } else {
                            tempValue = tempValue + "to_date('" + escapeSqlLiteral(values[i]) + "'," + "'yyyy-mm-dd hh24:mi:ss')" + ",";
                        }
                    } else {
                        tempValue = tempValue + "'',";
                    }
                }
            } else {
                // Other database types wrap a 10-character value in str(date(...)) and quote any
                // other length as plain text; "null" again becomes 'null'.
                for (int i = 0; i < values.length; i++) {
                    if (values[i] != null && !"null".equals(values[i])) {
                        if (values[i].length() == 10) {
                            tempValue = tempValue + "str(date('" + escapeSqlLiteral(values[i]) + "'))" + ",";
                        } else {
                            tempValue = tempValue + "'" + escapeSqlLiteral(values[i]) + "'" + ",";
                        }
                    } else {
                        tempValue = tempValue + "'null',";
                    }
                }
            }
            if (tempValue.endsWith(",")) {
                tempValue = tempValue.substring(0, tempValue.length() - 1);
            }
        } else {
            // An empty value for other types becomes 0 so comparisons such as "x > " still receive
            // an operand.
            if ("".equals(value))
                tempValue = "0";
            else
                tempValue = value;
        }

        return tempValue;
    }

    /**
     * Doubles every single quote, so O'Neil becomes O''Neil inside a quoted SQL literal.
     */
    private String escapeSqlLiteral(String value) {
        return value.replace("'", "''");
    }

    /**
     * Compare codes whose values formatFilterValue always quotes for list types: per
     * buildFilterClause, these are =, !=, in and not in.
     */
    private static final int[] QUOTED_COMPARES = new int[] { 1, 2, 15, 16 };

    private boolean isQuotedCompare(int compare) {
        for (int i = 0; i < QUOTED_COMPARES.length; i++) {
            if (QUOTED_COMPARES[i] == compare) {
                return true;
            }
        }

        return false;
    }

    /**
     * 获取表达式
     * 
     * @param paramNode
     *            参数节点
     * @return 表达式
     */
    public static String getParamExp(Element paramNode) {
        // Uses the paramExp attribute, or the trimmed element text when the attribute is blank,
        // then removes every "@"; for example, "@a+@b" becomes "a+b". A node with neither still
        // yields the empty string.
        String rlt = paramNode.getAttributeValue("paramExp");
        if (rlt == null || "".equals(rlt.trim())) {
            rlt = paramNode.getTextTrim();
        }
        rlt = rlt.replace("@", "");
        return rlt;
    }

    /**
     * 对特殊字段做显示处理
     * 
     * @param root
     *            根节点
     * @return 显示值
     */
    private Map<String, String> parseDispValues(Element root) {
        // Maps each fieldTitleMap field to its dispValue, falling back to its title and then to
        // the field itself. Select and group fields with a negative dataType then overwrite their
        // entry with their title, and a missing dataType attribute there makes parseInt throw.
        Map<String, String> rlt = new HashMap<String, String>();

        Element fieldTitleMap = root.getChild("fieldTitleMap");
        List<Element> fieldTitleEntryList = fieldTitleMap.getChildren();
        for (Element fieldTitleEntry : fieldTitleEntryList) {
            String title = fieldTitleEntry.getAttributeValue("title");
            if (title == null || "".equals(title.trim())) {
                title = fieldTitleEntry.getAttributeValue("field");
            }
            String dispValue = fieldTitleEntry.getAttributeValue("dispValue");
            if (dispValue == null || "".equals(dispValue.trim())) {
                dispValue = title;
            }
            rlt.put(fieldTitleEntry.getAttributeValue("field"), dispValue);
        }

        List<Element> selectFields = new ArrayList<Element>();
        collectFields(root.getChild("selectFields"), selectFields);
        for (Element field : selectFields) {
            if (Integer.parseInt(field.getAttributeValue("dataType")) < 0) {
                rlt.put(field.getAttributeValue("name"), field.getAttributeValue("title"));
            }
        }

        Element groupFieldsNode = root.getChild("groupFields");
        List<Element> groupFields = groupFieldsNode.getChildren("field");

        for (Element field : groupFields) {
            if (Integer.parseInt(field.getAttributeValue("dataType")) < 0) {
                rlt.put(field.getAttributeValue("name"), field.getAttributeValue("title"));
            }
        }
        return rlt;
    }

    /**
     * 解析配置预警
     * 
     * @param root
     *            根节点
     * @return 预警信息
     */
    private Map<Integer, JSONObject> parseAlarmMap(Element root) {
        // Keys are positions in the flattened select list, and every position gets an entry: null
        // when the field has no alarm child, otherwise a JSON object of the alarm's attributes.
        Map<Integer, JSONObject> alarmMap = new HashMap<Integer, JSONObject>();

        // 统计项
        List<Element> selectFields = new ArrayList<Element>();
        collectFields(root.getChild("selectFields"), selectFields);

        for (int i = 0; i < selectFields.size(); i++) {
            Element field = selectFields.get(i);
            Element alarm = null;
            if ((alarm = field.getChild("alarm")) == null) {
                alarmMap.put(i, null);
            } else {
                JSONObject alarmJO = new JSONObject();
                // A JSON failure while filling the object is printed, and the partly filled object
                // is still stored for that position.
                try {
                    alarmJO.put("exp", alarm.getAttributeValue("exp")); // 报警表达式
                    alarmJO.put("style", alarm.getAttributeValue("style")); // 报警样式
                    alarmJO.put("styleValue", alarm.getAttributeValue("styleValue"));
                    alarmJO.put("wholeLine", alarm.getAttributeValue("wholeLine")); // 全行Y/N
                    alarmJO.put("expBackColor", alarm.getAttributeValue("expBackColor"));
                    alarmJO.put("expForeColor", alarm.getAttributeValue("expForeColor"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                alarmMap.put(i, alarmJO);
            }
        }
        return alarmMap;
    }

    /**
     * A missing or empty dataType counts as 0 and gives false; non-numeric text throws
     * NumberFormatException.
     */
    private boolean isNegativeDataType(Element fieldElement) {
        String dataTypeStr = fieldElement.getAttributeValue("dataType");
        int dataTypeInt = 0;
        if (dataTypeStr != null && !"".equals(dataTypeStr)) {
            dataTypeInt = Integer.parseInt(dataTypeStr);
        }
        if (dataTypeInt < 0) {
            return true;
        }
        return false;
    }

    public int getGroupStyle() {
        return groupStyle;
    }

    public void setGroupStyle(int groupStyle) {
        this.groupStyle = groupStyle;
    }

    public String getRecodePosition() {
        return recodePosition;
    }

    public void setRecodePosition(String recodePosition) {
        this.recodePosition = recodePosition;
    }

    public String getIsPrintRecode() {
        return isPrintRecode;
    }

    public void setIsPrintRecode(String isPrintRecode) {
        this.isPrintRecode = isPrintRecode;
    }

    public int getStatPosition() {
        return statPosition;
    }

    public void setStatPosition(int statPosition) {
        this.statPosition = statPosition;
    }

    public String getColWidthArrayString() {
        return colWidthArrayString;
    }

    public void setColWidthArrayString(String colWidthArrayString) {
        this.colWidthArrayString = colWidthArrayString;
    }

    public List<String> getTable() {
        return table;
    }

    public void setTable(List<String> table) {
        this.table = table;
    }

    public List<String> getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(List<String> selectFields) {
        this.selectFields = selectFields;
    }

    public List<String> getGroupFields() {
        return groupFields;
    }

    public void setGroupFields(List<String> groupFields) {
        this.groupFields = groupFields;
    }

    public List<Node> getComplexSelectFields() {
        return complexSelectFields;
    }

    public void setComplexSelectFields(List<Node> complexSelectFields) {
        this.complexSelectFields = complexSelectFields;
    }

    public Map<String, String> getDispValues() {
        return dispValues;
    }

    public void setDispValues(Map<String, String> dispValues) {
        this.dispValues = dispValues;
    }

    public boolean isShowDetails() {
        return showDetails;
    }

    public void setShowDetails(boolean showDetails) {
        this.showDetails = showDetails;
    }

    public List<String> getInVisibleCols() {
        return inVisibleCols;
    }

    public void setInVisibleCols(List<String> inVisibleCols) {
        this.inVisibleCols = inVisibleCols;
    }

    public List<String> getHiddenFields() {
        return hiddenFields;
    }

    public void setHiddenFields(List<String> hiddenFields) {
        this.hiddenFields = hiddenFields;
    }

    /**
     * Any failure, including null input, yields 0.0; for example, the unit text "px" parses to
     * 0.0.
     */
    private Double parseDoubleOrZero(String sourceStr) {

        Double rtnInt = 0.0;

        try {
            rtnInt = Double.valueOf(sourceStr);
        } catch (Exception e) {
            rtnInt = 0.0;
        }
        return rtnInt;

    }

    public void setFieldList(String dataset) {
    };

    /**
     * Returns null; together with setFieldList and toXML, this class offers no field list and no
     * XML serialization.
     */
    public List getFieldList() {
        return null;
    };

    public String toXML() {
        return "";
    };

    public List<String> getGroupFieldsWidth() {
        return groupFieldsWidth;
    }

    public void setGroupFieldsWidth(List<String> groupFieldsWidth) {
        this.groupFieldsWidth = groupFieldsWidth;
    }

    public List<String> getSelectFieldsWidth() {
        return selectFieldsWidth;
    }

    public void setSelectFieldsWidth(List<String> selectFieldsWidth) {
        this.selectFieldsWidth = selectFieldsWidth;
    }

    /**
     * Builds the default document the no-path constructor stores: empty field, dataset and query
     * sections, showDetail "yes", dbType 0 and a default page setup. Because init reads
     * groupFields and selectFields from it, such a document parses without missing-element errors
     * in those sections.
     */
    public Document initFastXML() {
        StringBuffer xml = new StringBuffer();
        xml.append("<fastreport version=\"2.0\">");
        xml.append("<title>数据分析</title>");
        xml.append("<foot>信息系统</foot>");
        xml.append("<style>style_default</style>"); // 样式
        xml.append("<recodeConfig recodePosition=\"no\" isPrintRecod=\"no\" />");
        xml.append("<statPosition>2</statPosition>"); // 统计位置
        xml.append("<position>2</position>"); // 默认2 居中
        xml.append("<unit>1</unit>");
        xml.append("<rowHeight unit=\"px\">32.0</rowHeight>");
        xml.append("<colWidth unit=\"px\">99.0</colWidth>");
        xml.append("<pageConfig style=\"2\" rowNum=\"20\" zoomModel=\"1\" PT=\"25.0\" PB=\"25.0\" PL=\"25.0\" PR=\"25.0\" paper=\"9\" paperWidth=\"210\" paperHeight=\"297\" orientation=\"0\" />"); // 页面设置
                                                                                                                // Paper
                                                                                                                // A4
        xml.append("<mainDatasetName>sql1</mainDatasetName>");
        xml.append("<datasetType>sql</datasetType>");
        xml.append("<mainDataSourceName>hsql</mainDataSourceName>");
        xml.append("<sortPriorityStr></sortPriorityStr>");
        xml.append("<colWidthArrayString></colWidthArrayString>");
        xml.append("<datasets>");
        xml.append("</datasets>");
        xml.append("<fieldTitleMap></fieldTitleMap>");
        xml.append("<targetEntryMap></targetEntryMap>");
        xml.append("<querys></querys>"); // 普通查询
        xml.append("<params></params>"); // 参数
        xml.append("<selectFields></selectFields>"); // 统计
        xml.append("<groupFields showDetail=\"yes\" ></groupFields>"); // 分组

        xml.append("<dbType>0</dbType>");
        xml.append("<canPick>1</canPick>");
        xml.append("<canFilter>2</canFilter>");
        xml.append("<canAggregate>4</canAggregate>");
        xml.append("<realDataset></realDataset>");
        xml.append("<DAUC></DAUC>");
        xml.append("</fastreport>");

        Document doc = XMLUtils.string2Doc(xml.toString());

        return doc;
    }
    
    /**
     * A non-null manager must be a FastReportCacheDataManager, or the cast throws
     * ClassCastException. It is given this configuration before being stored, while a null manager
     * is simply stored.
     */
    @Override
    public void setCacheDataManager(ReportCacheDataManager cacheDataManager) {
        if(cacheDataManager != null){
            ((FastReportCacheDataManager)cacheDataManager).setReportConfig(this);
        }
        this.cacheDataManager = cacheDataManager;
    }

    public Map<String, List<String>> getTargetFields() {
        return targetFields;
    }

    public void setTargetFields(Map<String, List<String>> targetFields) {
        this.targetFields = targetFields;
    }
}
