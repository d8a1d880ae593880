/*
 * Loads a pivot-table report definition from a JDOM document into the fields it inherits from
 * ReportConfig and into its own row, column and statistic layout settings. init reads the root's
 * child elements for titles, styles, the dims under rowDims, colDims and stats, filters, links,
 * display formats and alarms, then uses the dataset type to decide how the data query is obtained.
 * For dataset types 3 and 4, buildSql expands macro placeholders and applies Base64-encoded query
 * JSON. It then wraps the dataset SQL in an outer select whose WHERE clause comes from
 * filterToCondition and formatFilterValue. Many maps are keyed by position strings built from a
 * prefix and the dim's index, such as "r0", "c1", "s2" or "d0".
 */
package com.ixrotor.show.domain.pivot;

import com.runqian.report4.model.expression.Expression;
import com.runqian.report4.model.expression.Variant2;
import com.runqian.report4.usermodel.Context;
import com.ixrotor.common.util.Base64Util;
import com.ixrotor.commqry.model.Filter;
import com.ixrotor.ngr.data.DataSetType;
import com.ixrotor.show.data.structure.Param;
import com.ixrotor.show.domain.ReportConfig;
import com.ixrotor.show.service.ShowReportService;
import com.ixrotor.show.utils.MDAUtil;
import com.ixrotor.show.utils.SQLUtils;
import com.ixrotor.show.utils.XMLUtils;
import com.ixrotor.utils.ParseCommqryResult;

import java.util.ArrayList;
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
 * Extends ReportConfig, whose init(Document) runs first; the protected fields used here without a
 * declaration (title, sql, filterList, fieldStyles, the href, format and alarm maps and others)
 * come from it, while the fields declared below hold only pivot layout state.
 */
public class PivotReportConfig extends ReportConfig {
  /**
   * fieldValue of each row dim, in document order; filled by parseRowDims.
   */
  private List<String> rowDims = new ArrayList<String>();
  private List<String> colDims = new ArrayList<String>();
  /**
   * Maps a non-last row dim's fieldValue to its statExp; a LinkedHashMap, so iteration follows dim
   * order.
   */
  private Map<String, String> rowDimStats = new LinkedHashMap<String, String>();
  private Map<String, String> colDimStats = new LinkedHashMap<String, String>();
  private String cornerUrl = null;

  /**
   * Defaults: totals and statistics are shown, rows put them at the bottom and columns on the
   * right; init overwrites all of these from the XML.
   */
  private boolean showRowTotal = true;
  private boolean showColTotal = true;
  private boolean showRowStat = true;
  private boolean showColStat = true;
  private String rowStatPosition = "bottom";
  private String colStatPosition = "right";
  private String rowTotalPosition = "bottom";
  private String colTotalPosition = "right";
  /**
   * Kept as the raw attribute string from the stats element and never parsed as a number.
   */
  private String statsPosition = "1";
  private String tableName = "";
  /**
   * Maps a field name to its display label, filled by parseDispValues.
   */
  private Map<String, String> dispValues = new HashMap<String, String>();

  /**
   * 载入已存在的XML文件
   * @param file String 文件路径
   * @param customMap Map
   * 存放与配置相关的自定义变量，以键值对形式存放，内部使用键"request"
   */
  public PivotReportConfig(String file, Map<String, Object> customMap) {
    // customMap must be non-null, because init reads its "request" entry; the request is then
    // passed on to parseParams, buildSql and getProcedureSql.
    Document doc = XMLUtils.getDoc(file);
    init(doc, customMap);
  }

  /**
   * Same as the file constructor but takes a document that has already been parsed.
   */
  public PivotReportConfig(Document doc, Map<String, Object> customMap) {
    init(doc, customMap);
  }

  /**
   * Builds only the default skeleton and stores it in doc; init is not called, so every parsed
   * field keeps its declared default and customMap is not read until reload runs.
   */
  public PivotReportConfig(Map<String, Object> customMap) {
    Document doc = this.initPivotXML();
    this.doc = doc;
  }

  /**
   * For the map-only constructor this is the skeleton built by initPivotXML.
   */
  public Document getDocument() {
    return doc;
  }

  /**
   * Re-runs init against a new document; fields that init does not assign, such as cornerUrl and
   * tableName, keep their earlier values.
   */
  public void reload(Document doc, Map<String, Object> customMap) {
    init(doc, customMap);
  }

  /**
   * Call order matters here: dbType is set before buildSql, which needs it in filterToCondition,
   * and dataTypeMap is set before parseFilter reads it. parseRowDims and parseColDims run after
   * the four position parsers and reassign the show flags from the showTotal and showStat
   * attributes. They also replace rowStatPosition or colStatPosition whenever a statPosition
   * attribute is present.
   */
  protected void init(Document doc, Map<String, Object> customMap) {
    super.init(doc);
    // Yields null when the map has no "request" entry; any other value type fails the cast with a
    // ClassCastException.
    HttpServletRequest request = (HttpServletRequest)customMap.get("request");
    Element root = doc.getRootElement();
    this.title = root.getChildText("title");
    // The footer text is read from an element spelled "buttomTitle".
    this.foot = root.getChildText("buttomTitle");
    this.style = root.getChildText("style");
    this.rowHeight = root.getChildText("rowHeight");
    this.colWidth = root.getChildText("colWidth");
    // Any pageConfig element in the XML is not read here, so the page configuration is always null
    // after init.
    this.pageConfig = null;
    this.mainDatasetName = root.getChildText("mainDataset");
    this.datasetType = root.getChildText("datasetType");
    this.mainDataSourceName = root.getChildText("mainDataSourceName");
    this.sortPriorityStr = root.getChildText("sortPriorityStr");
    rowStatPosition = parseRowStatPosition(root);
    rowTotalPosition = parseRowTotalPosition(root);
    colStatPosition = parseColStatPosition(root);
    colTotalPosition = parseColTotalPosition(root);
    statsPosition = parseStatsPosition(root);
    this.dbType = parseDBType(root);
    this.styleMap = parseStyleMap(root);
    this.fieldStatStyles = parseFieldStatStyles(root);
    this.params = parseParams(root, request);
    this.dataTypeMap = parseDataTypeMap(root);
    this.orderMap = parseOrderMap(root);
    this.rowDims = parseRowDims(root);
    this.colDims = parseColDims(root);
    this.statMap = parseStatMap(root);
    // The dataset type string is mapped to a byte. Types 1, 6 and 7 build nothing here; type 2 and
    // any unlisted value go to parseCustomDataSet; types 3 and 4 both build the wrapped SQL; type
    // 5 takes the procedure text as it stands.
    byte dataSetType = DataSetType.getByteByString(this.datasetType);
    switch (dataSetType) {
    case 1:
    case 6:
    case 7:
      break;
    case 2:
      parseCustomDataSet(root);
      break;
    case 3:
      this.sql = buildSql(root, request);
      break;
    case 4:
      this.sql = buildSql(root, request);
      break;
    case 5:
      this.sql = getProcedureSql(root, request);
      break;
    default:
      parseCustomDataSet(root);
      break;
    }
    // This list is separate from the one buildSql builds for its WHERE clause; both start from
    // parseFilter and add the "sql" groups found in the querys JSON.
    this.filterList = parseFilterWithQuerys(root);
    this.aliasFieldMap = parseAliasFieldMap(root);
    this.fieldAliasMap = parseFieldAliasMap(root);
    this.dispValues = parseDispValues(root);

    this.hrefMap = this.parseHrefMap(root);
    this.hrefExpMap = this.parseHrefExpMap(root);
    this.hrefTargetMap = this.parseHrefTargetMap(root);
    this.dispFormatMap = this.parseDispFormatMap(root);
    this.alarmMap = this.parseAlarmMap(root);

    // These depend on "statExp" being present on every row and column dim except the last.
    this.rowDimStats = this.parseRowDimStats(root);
    this.colDimStats = this.parseColDimStats(root);
    this.dispExpMap = this.parseDispExpMap(root);
  }

  /**
   * 解析行维度上统计区域的位置设置
   * @param root Element
   * @return String ,bottom,top
   */
  protected String parseRowStatPosition(Element root) {
    // The attribute is parsed as an integer: 0 hides row statistics and keeps "bottom", 1 gives
    // "top", 2 gives "bottom". Any other integer leaves showRowStat unchanged and returns
    // "bottom", and a non-numeric value throws NumberFormatException. For example, "1" sets
    // showRowStat true and returns "top".
    String statPosition = "bottom";
    // The rowDims element must exist; a missing one throws NullPointerException on the next line.
    Element rowDims = root.getChild("rowDims");
    if (rowDims.getAttributeValue("rowStatPosition") != null && !"".equals(rowDims.getAttributeValue("rowStatPosition"))) {
      if (Integer.parseInt(rowDims.getAttributeValue("rowStatPosition")) == 0) {
        this.showRowStat = false;
      } else if (Integer.parseInt(rowDims.getAttributeValue("rowStatPosition")) == 1) {
        this.showRowStat = true;
        statPosition = "top";
      } else if (Integer.parseInt(rowDims.getAttributeValue("rowStatPosition")) == 2) {
        this.showRowStat = true;
        statPosition = "bottom";
      }
    }
    return statPosition;
  }

  /**
   * Same scheme as parseRowStatPosition but drives showRowTotal: 0 hides the total, 1 means "top",
   * 2 means "bottom", and the default is "bottom".
   */
  protected String parseRowTotalPosition(Element root) {
    String totalPosition = "bottom";
    Element rowDims = root.getChild("rowDims");
    if (rowDims.getAttributeValue("rowTotalPosition") != null && !"".equals(rowDims.getAttributeValue("rowTotalPosition"))) {
      if (Integer.parseInt(rowDims.getAttributeValue("rowTotalPosition")) == 0) {
        this.showRowTotal = false;
      } else if (Integer.parseInt(rowDims.getAttributeValue("rowTotalPosition")) == 1) {
        this.showRowTotal = true;
        totalPosition = "top";
      } else if (Integer.parseInt(rowDims.getAttributeValue("rowTotalPosition")) == 2) {
        this.showRowTotal = true;
        totalPosition = "bottom";
      }
    }
    return totalPosition;
  }

  /**
   * 解析列维度统计区域的位置
   * @param root Element
   * @return String, left,right
   */
  protected String parseColStatPosition(Element root) {
    // Column version: 0 hides column statistics, 1 gives "left", 2 gives "right", and a missing,
    // empty or other integer value returns "right".
    String statPosition = "right";
    Element colDims = root.getChild("colDims");
    if (colDims.getAttributeValue("colStatPosition") != null && !"".equals(colDims.getAttributeValue("colStatPosition"))) {
      if (Integer.parseInt(colDims.getAttributeValue("colStatPosition")) == 0) {
        this.showColStat = false;
      } else if (Integer.parseInt(colDims.getAttributeValue("colStatPosition")) == 1) {
        this.showColStat = true;
        statPosition = "left";
      } else if (Integer.parseInt(colDims.getAttributeValue("colStatPosition")) == 2) {
        this.showColStat = true;
        statPosition = "right";
      }
    }
    return statPosition;
  }

  /**
   * Same mapping applied to colTotalPosition and showColTotal, with "right" as the default.
   */
  protected String parseColTotalPosition(Element root) {
    String totalPosition = "right";
    Element colDims = root.getChild("colDims");
    if (colDims.getAttributeValue("colTotalPosition") != null && !"".equals(colDims.getAttributeValue("colTotalPosition"))) {
      if (Integer.parseInt(colDims.getAttributeValue("colTotalPosition")) == 0) {
        this.showColTotal = false;
      } else if (Integer.parseInt(colDims.getAttributeValue("colTotalPosition")) == 1) {
        this.showColTotal = true;
        totalPosition = "left";
      } else if (Integer.parseInt(colDims.getAttributeValue("colTotalPosition")) == 2) {
        this.showColTotal = true;
        totalPosition = "right";
      }
    }
    return totalPosition;
  }

  /**
   * 解析统计项区域的位置
   * @param root Element
   * @return String, 默认"1"
   */
  protected String parseStatsPosition(Element root) {
    // The stats element must exist. Its statsPosition attribute is copied as it stands, with no
    // validation, and "1" is used only when the attribute is absent or empty.
    String statsPosition = "1";
    Element colDims = root.getChild("stats");
    if (colDims.getAttributeValue("statsPosition") != null && !"".equals(colDims.getAttributeValue("statsPosition"))) {
      statsPosition = colDims.getAttributeValue("statsPosition");
    }
    return statsPosition;
  }

  /**
   * Starts from the simple filtrate filters, then decodes querys only when its text is longer than
   * one character. applyQuerys receives an empty SQL string, so "sql" groups add their filters to
   * this list and the substitutions for macro groups are discarded. A JSONException is printed and
   * the filters collected so far are returned.
   */
  private List<Filter> parseFilterWithQuerys(Element root) {
    List<Filter> filters = this.parseFilter(root);
    try {
      if (root.getChild("querys") == null || root.getChildText("querys").length() <= 1) {
      } else {
        String querys = Base64Util.Base64Decode(root.getChildText("querys"));
        applyQuerys(querys, filters, "");
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return filters;
  }

  /**
   * Values join dispExp and dataTypeNum with "-_-". For example, dispExp "x" with dataTypeNum "6"
   * on the second row dim gives "r1" -> "x-_-6". Dims with a blank or missing dispExp get no
   * entry.
   */
  private Map<String, String> parseDispExpMap(Element root) {
    Map<String, String> rlt = new HashMap<String, String>();
    List<Element> rowDims = root.getChild("rowDims").getChildren("dim");
    for (Element dim : rowDims) {
      // indexOf finds the dim's own position, because JDOM compares elements by identity.
      if (dim.getAttributeValue("dispExp") != null && !"".equals(dim.getAttributeValue("dispExp").trim())) {
        rlt.put("r" + rowDims.indexOf(dim) + "",
            dim.getAttributeValue("dispExp") + "-_-" + dim.getAttributeValue("dataTypeNum"));
      }
    }

    List<Element> colDims = root.getChild("colDims").getChildren("dim");
    for (Element dim : colDims) {
      if (dim.getAttributeValue("dispExp") != null && !"".equals(dim.getAttributeValue("dispExp").trim())) {
        rlt.put("c" + colDims.indexOf(dim) + "",
            dim.getAttributeValue("dispExp") + "-_-" + dim.getAttributeValue("dataTypeNum"));
      }
    }

    List<Element> stats = root.getChild("stats").getChildren("dim");
    for (Element dim : stats) {
      if (dim.getAttributeValue("dispExp") != null && !"".equals(dim.getAttributeValue("dispExp").trim())) {
        // Statistic dims use the "s" prefix here and in parseDispFormatMap, but "d" in
        // parseHrefMap and parseHrefTargetMap.
        rlt.put("s" + stats.indexOf(dim), dim.getAttributeValue("dispExp") + "-_-" + dim.getAttributeValue("dataTypeNum"));
      }
    }
    return rlt;
  }

  /**
   * Every row and column dim gets an entry, with a null value when "exp" is absent; statistic dims
   * are not included.
   */
  private Map<String, String> parseHrefExpMap(Element root) {
    Map<String, String> rlt = new HashMap<String, String>();
    List<Element> rowDims = root.getChild("rowDims").getChildren("dim");
    for (Element dim : rowDims) {
      rlt.put("r" + rowDims.indexOf(dim), dim.getAttributeValue("exp"));
    }
    List<Element> colDims = root.getChild("colDims").getChildren("dim");
    for (Element dim : colDims) {
      rlt.put("c" + colDims.indexOf(dim), dim.getAttributeValue("exp"));
    }
    return rlt;
  }

  /**
   * Records each dim's skipMode attribute under "r", "c" and "d" keys, storing null when the
   * attribute is absent.
   */
  private Map<String, String> parseHrefTargetMap(Element root) {
    Map<String, String> rlt = new HashMap<String, String>();
    List<Element> rowDims = root.getChild("rowDims").getChildren("dim");
    for (Element dim : rowDims) {
      rlt.put("r" + rowDims.indexOf(dim), dim.getAttributeValue("skipMode"));
    }
    List<Element> colDims = root.getChild("colDims").getChildren("dim");
    for (Element dim : colDims) {
      rlt.put("c" + colDims.indexOf(dim), dim.getAttributeValue("skipMode"));
    }
    List<Element> statsDims = root.getChild("stats").getChildren("dim");
    for (Element dim : statsDims) {
      rlt.put("d" + statsDims.indexOf(dim), dim.getAttributeValue("skipMode"));
    }
    return rlt;
  }

  /**
   * 解析统计项的预警配置
   * @param root Element
   * @return Map
   * key:统计项的序号，从0开始，值是预警表达式及前景色、背景色
   */
  private Map<Integer, JSONObject> parseAlarmMap(Element root) {
    // Builds one JSONObject per statistic dim, keyed by its zero-based position. When the dim has
    // an alarm child, only its two exp colour attributes are copied. Otherwise exp, foreColor and
    // backColor come from the dim's attributes. With org.json, putting a null value leaves that
    // key out, so absent attributes produce no key.
    Map<Integer, JSONObject> result = new LinkedHashMap<Integer, JSONObject>();
    List<Element> dims = root.getChild("stats").getChildren("dim");
    try {
      for (Element dim : dims) {
        Element alarm = null;
        JSONObject alarmJO = new JSONObject();
        if ((alarm = dim.getChild("alarm")) != null) {
          try {
            alarmJO.put("expBackColor", alarm.getAttributeValue("expBackColor"));
            alarmJO.put("expForeColor", alarm.getAttributeValue("expForeColor"));
          } catch (JSONException e) {
            e.printStackTrace();
          }
        } else {
          alarmJO.put("exp", dim.getAttributeValue("alarmExp"));
          String fc = dim.getAttributeValue("alarmForeColor");
          // A bare "0x0" colour is widened to the six-digit form "0x000000"; any other value is
          // stored unchanged.
          if (fc != null && fc.equals("0x0")) {
            fc = "0x000000";
          }
          alarmJO.put("foreColor", fc);
          String bc = dim.getAttributeValue("alarmBackColor");
          if (bc != null && bc.equals("0x0")) {
            bc = "0x000000";
          }
          alarmJO.put("backColor", bc);
        }
        result.put(dims.indexOf(dim), alarmJO);

        // Side effect: the inherited fieldStyles map receives field -> styleString for every
        // statistic dim, including dims without an alarm.
        fieldStyles.put(dim.getAttributeValue("field"), dim.getAttributeValue("styleString"));
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return result;
  }

  /**
   * 解析维度格式
   */
  private Map<String, String> parseDispFormatMap(Element root) {
    // Dim-level formats are keyed "r<i>", "c<i>" or "s<i>", and the value joins the format and
    // dataTypeNum with a single underscore; "#,##0" with dataTypeNum "6" on the first column dim
    // gives "c0" -> "#,##0_6". Per-aggregate formats are keyed by fieldValue plus a space and a
    // fixed label for each aggregate. A row dim and a column dim that share a fieldValue therefore
    // share those keys, and the column entry overwrites the row one.
    Map<String, String> rlt = new HashMap<String, String>();
    List<Element> rowDims = root.getChild("rowDims").getChildren("dim");
    for (Element dim : rowDims) {
      if (dim.getAttributeValue("format") != null && !"".equals(dim.getAttributeValue("format").trim())) {
        rlt.put("r" + rowDims.indexOf(dim) + "",
            dim.getAttributeValue("format") + "_" + dim.getAttributeValue("dataTypeNum"));
      }
      if (dim.getAttributeValue("countFormat") != null && !"".equals(dim.getAttributeValue("countFormat").trim())) {
        rlt.put(dim.getAttributeValue("fieldValue") + " 计数",
            dim.getAttributeValue("countFormat") + "_" + dim.getAttributeValue("dataTypeNum"));
      }
      if (dim.getAttributeValue("dcountFormat") != null && !"".equals(dim.getAttributeValue("dcountFormat").trim())) {
        rlt.put(dim.getAttributeValue("fieldValue") + " 单计",
            dim.getAttributeValue("dcountFormat") + "_" + dim.getAttributeValue("dataTypeNum"));
      }
      if (dim.getAttributeValue("sumFormat") != null && !"".equals(dim.getAttributeValue("sumFormat").trim())) {
        rlt.put(dim.getAttributeValue("fieldValue") + " 求和",
            dim.getAttributeValue("sumFormat") + "_" + dim.getAttributeValue("dataTypeNum"));
      }
      if (dim.getAttributeValue("avgFormat") != null && !"".equals(dim.getAttributeValue("avgFormat").trim())) {
        rlt.put(dim.getAttributeValue("fieldValue") + " 求平均值",
            dim.getAttributeValue("avgFormat") + "_" + dim.getAttributeValue("dataTypeNum"));
      }
      if (dim.getAttributeValue("maxFormat") != null && !"".equals(dim.getAttributeValue("maxFormat").trim())) {
        rlt.put(dim.getAttributeValue("fieldValue") + " 求最大值",
            dim.getAttributeValue("maxFormat") + "_" + dim.getAttributeValue("dataTypeNum"));
      }
      if (dim.getAttributeValue("minFormat") != null && !"".equals(dim.getAttributeValue("minFormat").trim())) {
        rlt.put(dim.getAttributeValue("fieldValue") + " 求最小值",
            dim.getAttributeValue("minFormat") + "_" + dim.getAttributeValue("dataTypeNum"));
      }
    }
    List<Element> colDims = root.getChild("colDims").getChildren("dim");
    for (Element dim : colDims) {
      if (dim.getAttributeValue("format") != null && !"".equals(dim.getAttributeValue("format").trim())) {
        rlt.put("c" + colDims.indexOf(dim) + "",
            dim.getAttributeValue("format") + "_" + dim.getAttributeValue("dataTypeNum"));
      }
      if (dim.getAttributeValue("countFormat") != null && !"".equals(dim.getAttributeValue("countFormat").trim())) {
        rlt.put(dim.getAttributeValue("fieldValue") + " 计数",
            dim.getAttributeValue("countFormat") + "_" + dim.getAttributeValue("dataTypeNum"));
      }
      if (dim.getAttributeValue("dcountFormat") != null && !"".equals(dim.getAttributeValue("dcountFormat").trim())) {
        rlt.put(dim.getAttributeValue("fieldValue") + " 单计",
            dim.getAttributeValue("dcountFormat") + "_" + dim.getAttributeValue("dataTypeNum"));
      }
      if (dim.getAttributeValue("sumFormat") != null && !"".equals(dim.getAttributeValue("sumFormat").trim())) {
        rlt.put(dim.getAttributeValue("fieldValue") + " 求和",
            dim.getAttributeValue("sumFormat") + "_" + dim.getAttributeValue("dataTypeNum"));
      }
      if (dim.getAttributeValue("avgFormat") != null && !"".equals(dim.getAttributeValue("avgFormat").trim())) {
        rlt.put(dim.getAttributeValue("fieldValue") + " 求平均值",
            dim.getAttributeValue("avgFormat") + "_" + dim.getAttributeValue("dataTypeNum"));
      }
      if (dim.getAttributeValue("maxFormat") != null && !"".equals(dim.getAttributeValue("maxFormat").trim())) {
        rlt.put(dim.getAttributeValue("fieldValue") + " 求最大值",
            dim.getAttributeValue("maxFormat") + "_" + dim.getAttributeValue("dataTypeNum"));
      }
      if (dim.getAttributeValue("minFormat") != null && !"".equals(dim.getAttributeValue("minFormat").trim())) {
        rlt.put(dim.getAttributeValue("fieldValue") + " 求最小值",
            dim.getAttributeValue("minFormat") + "_" + dim.getAttributeValue("dataTypeNum"));
      }
    }
    List<Element> stats = root.getChild("stats").getChildren("dim");
    for (Element dim : stats) {
      if (dim.getAttributeValue("format") != null && !"".equals(dim.getAttributeValue("format").trim())) {
        rlt.put("s" + stats.indexOf(dim), dim.getAttributeValue("format") + "_" + dim.getAttributeValue("dataTypeNum"));
      }
    }
    return rlt;
  }

  /**
   * 解析维度超链接映射
   */
  private Map<String, String> parseHrefMap(Element root) {
    // Every dim gets an entry, with a null value when "href" is missing; the keys use the "r", "c"
    // and "d" prefixes.
    Map<String, String> rlt = new HashMap<String, String>();
    List<Element> rowDims = root.getChild("rowDims").getChildren("dim");
    for (Element dim : rowDims) {
      rlt.put("r" + rowDims.indexOf(dim), dim.getAttributeValue("href"));
    }
    List<Element> colDims = root.getChild("colDims").getChildren("dim");
    for (Element dim : colDims) {
      rlt.put("c" + colDims.indexOf(dim), dim.getAttributeValue("href"));
    }
    List<Element> stats = root.getChild("stats").getChildren("dim");
    for (Element dim : stats) {
      rlt.put("d" + stats.indexOf(dim), dim.getAttributeValue("href"));
    }
    return rlt;
  }

  /**
   * 解析用户配置的字段显示值 key:字段名，值是字段显示名称
   * @param root Element
   * @return Map
   */
  private Map<String, String> parseDispValues(Element root) {
    // The fieldTitleMap element must exist. Each entry's label falls back from dispValue to title
    // to the field name. For example, field "amt" with a blank title and no dispValue maps to
    // "amt". When a field appears twice, the later entry wins.
    Map<String, String> rlt = new HashMap<String, String>();
    Element fieldTitleMap = root.getChild("fieldTitleMap");
    List<Element> fieldTitleEntryList = fieldTitleMap.getChildren();
    String title, dispValue;
    for (Element fieldTitleEntry : fieldTitleEntryList) {
      title = fieldTitleEntry.getAttributeValue("title");
      if (title == null || "".equals(title.trim())) {
        title = fieldTitleEntry.getAttributeValue("field");
      }
      dispValue = fieldTitleEntry.getAttributeValue("dispValue");
      if (dispValue == null || "".equals(dispValue.trim())) {
        dispValue = title;
      }
      rlt.put(fieldTitleEntry.getAttributeValue("field"), dispValue);
    }
    return rlt;
  }

  /**
   * Only five named direct children of the root are taken, with the name matched
   * case-insensitively but stored under the element's actual name. For type "global" the text is
   * passed to ShowReportService.getPrivateStyle and that result is stored; otherwise the raw text
   * is stored.
   */
  private Map<String, String> parseStyleMap(Element root) {
    Map<String, String> styleMap = new HashMap<String, String>();
    List<Element> elements = root.getChildren();
    for (Element field : elements) {
      if (field.getName().equalsIgnoreCase("rowHeaderStyle") || field.getName().equalsIgnoreCase("colHeaderStyle")
          || field.getName().equalsIgnoreCase("detailStyle") || field.getName().equalsIgnoreCase("subSumHeaderStyle")
          || field.getName().equalsIgnoreCase("sumHeaderStyle")) {
        if ("global".equalsIgnoreCase(field.getAttributeValue("type"))) {
          styleMap.put(field.getName(), ShowReportService.getPrivateStyle(field.getText()));
        } else {
          styleMap.put(field.getName(), field.getText());
        }
      }
    }
    return styleMap;
  }

  // 统计风格解析
  private Map<String, Map<String, String>> parseFieldStatStyles(Element root) {
    // Walks the field elements under rowDims and colDims, including those nested in folders,
    // rather than the dim elements the other parsers read. Each field is keyed by its name
    // attribute and gets a map of any of the six aggregate style children. A field with no such
    // children still gets an empty map.
    Map<String, Map<String, String>> fieldStatStyles = new HashMap<String, Map<String, String>>();
    Map<String, String> cell;
    List<Element> dims = new ArrayList<Element>();
    collectDims(root.getChild("rowDims"), dims);
    collectDims(root.getChild("colDims"), dims);
    for (Element field : dims) {
      cell = new HashMap<String, String>();
      List<Element> statElements = field.getChildren();
      for (Element statField : statElements) {
        if (statField.getName().equalsIgnoreCase("countStyle") || statField.getName().equalsIgnoreCase("dcountStyle")
            || statField.getName().equalsIgnoreCase("sumStyle") || statField.getName().equalsIgnoreCase("avgStyle")
            || statField.getName().equalsIgnoreCase("maxStyle") || statField.getName().equalsIgnoreCase("minStyle")) {
          if ("global".equalsIgnoreCase(statField.getAttributeValue("type"))) {
            cell.put(statField.getName(), ShowReportService.getPrivateStyle(statField.getText()));
          } else {
            cell.put(statField.getName(), statField.getText());
          }
        }
      }
      fieldStatStyles.put(field.getAttributeValue("name"), cell);
    }

    return fieldStatStyles;
  }

  // 递归收集节点下的field元素，folder元素向下展开
  private void collectDims(Element node, List<Element> list) {
    // Depth-first and in document order: field children are collected, folder children are
    // descended into, and every other element is skipped. The node must not be null.
    List<Element> children = node.getChildren();
    for (Element child : children) {
      if ("field".equalsIgnoreCase(child.getName())) {
        list.add(child);
      } else if ("folder".equalsIgnoreCase(child.getName())) {
        collectDims(child, list);
      }
    }
  }

  /**
   * 解析配置中字段的数据类型 key:字段名，值:数据类型
   * @param root Element
   * @return Map
   */
  private Map<String, String> parseDataTypeMap(Element root) {
    // Because stats are read last, a fieldValue that also appears as a row or column dim ends up
    // with the statistic's dataTypeNum. parseFilter parses these values as integers, so every
    // filtered field needs an entry here.
    Map<String, String> rlt = new HashMap<String, String>();
    List<Element> rowDims = root.getChild("rowDims").getChildren("dim");
    for (Element dim : rowDims) {
      rlt.put(dim.getAttributeValue("fieldValue"), dim.getAttributeValue("dataTypeNum"));
    }
    List<Element> colDims = root.getChild("colDims").getChildren("dim");
    for (Element dim : colDims) {
      rlt.put(dim.getAttributeValue("fieldValue"), dim.getAttributeValue("dataTypeNum"));
    }
    List<Element> stats = root.getChild("stats").getChildren("dim");
    for (Element dim : stats) {
      rlt.put(dim.getAttributeValue("fieldValue"), dim.getAttributeValue("dataTypeNum"));
    }
    return rlt;
  }

  /**
   * The last row dim is never entered. The index check short-circuits before equals, so only the
   * other dims must carry statExp. For example, dims A, B and C with statExp "sum", "no" and "sum"
   * give {A=sum}.
   */
  private Map<String, String> parseRowDimStats(Element root) {
    Map<String, String> rlt = new LinkedHashMap<String, String>();
    List<Element> dims = root.getChild("rowDims").getChildren("dim");
    for (int i = 0; i < dims.size(); i++) {
      if (i != dims.size() - 1 && !dims.get(i).getAttributeValue("statExp").equals("no")) {
        rlt.put(dims.get(i).getAttributeValue("fieldValue"), dims.get(i).getAttributeValue("statExp"));
      }
    }
    return rlt;
  }

  /**
   * Same rule applied to column dims: the last is skipped and "no" excludes a dim.
   */
  private Map<String, String> parseColDimStats(Element root) {
    Map<String, String> rlt = new LinkedHashMap<String, String>();
    List<Element> dims = root.getChild("colDims").getChildren("dim");
    for (int i = 0; i < dims.size(); i++) {
      if (i != dims.size() - 1 && !dims.get(i).getAttributeValue("statExp").equals("no")) {
        rlt.put(dims.get(i).getAttributeValue("fieldValue"), dims.get(i).getAttributeValue("statExp"));
      }
    }
    return rlt;
  }

  private Map<String, String> parseOrderMap(Element root) {
    // Reads every child element of rowDims and colDims, not only dim, keyed by fieldValue. A
    // missing, blank or "no" order becomes "asc" and any other value is kept, so "desc" stays
    // "desc". Column entries overwrite row entries that share a fieldValue.
    Map<String, String> r = new LinkedHashMap<String, String>();
    List<Element> rowDims = root.getChild("rowDims").getChildren();
    for (Element dim : rowDims) {
      String order = dim.getAttributeValue("order");
      if (order == null || "".equals(order.trim()) || "no".equalsIgnoreCase(order.trim())) {
        order = "asc";
      }
      r.put(dim.getAttributeValue("fieldValue"), order);
    }
    List<Element> colDims = root.getChild("colDims").getChildren();
    for (Element dim : colDims) {
      String order = dim.getAttributeValue("order");
      if (order == null || "".equals(order.trim()) || "no".equalsIgnoreCase(order.trim())) {
        order = "asc";
      }
      r.put(dim.getAttributeValue("fieldValue"), order);
    }
    return r;
  }

  /**
   * 解析行变量
   * @param root Element
   * @return List
   */
  private List<String> parseRowDims(Element root) {
    List<String> result = new ArrayList<String>();
    Element rowDims = root.getChild("rowDims");
    // Only the literal "no" hides the total or the statistics; an absent attribute leaves them
    // shown.
    showRowTotal = !"no".equals(rowDims.getAttributeValue("showTotal"));
    showRowStat = !"no".equals(rowDims.getAttributeValue("showStat"));
    // When present, this overwrites the value that parseRowStatPosition computed earlier in init,
    // and any string is accepted.
    if (rowDims.getAttributeValue("statPosition") != null) {
      rowStatPosition = rowDims.getAttributeValue("statPosition");
    }
    List<Element> dims = rowDims.getChildren("dim");
    for (Element dim : dims) {
      result.add(dim.getAttributeValue("fieldValue"));
    }
    return result;
  }

  /**
   * 解析列变量
   * @param root Element
   * @return List
   */
  private List<String> parseColDims(Element root) {
    List<String> result = new ArrayList<String>();
    Element colDims = root.getChild("colDims");
    // Column counterpart of parseRowDims, reassigning showColTotal and showColStat from the same
    // attribute names.
    showColTotal = !"no".equals(colDims.getAttributeValue("showTotal"));
    showColStat = !"no".equals(colDims.getAttributeValue("showStat"));
    if (colDims.getAttributeValue("statPosition") != null) {
      colStatPosition = colDims.getAttributeValue("statPosition");
    }
    List<Element> dims = root.getChild("colDims").getChildren("dim");
    for (Element dim : dims) {
      result.add(dim.getAttributeValue("fieldValue"));
    }
    return result;
  }

  /**
   * 解析统计项配置信息
   * @param root Element
   * @return Map
   */
  private Map<String, String> parseStatMap(Element root) {
    // Maps each statistic fieldValue to its statExp in document order. A repeated fieldValue keeps
    // its first position and takes the last statExp.
    Map<String, String> result = new LinkedHashMap<String, String>();
    List<Element> dims = root.getChild("stats").getChildren("dim");
    for (Element dim : dims) {
      result.put(dim.getAttributeValue("fieldValue"), dim.getAttributeValue("statExp"));
    }
    return result;
  }

  public static String getParamExp(Element paramNode) {
    // Prefers the paramExp attribute, falls back to the trimmed element text, then removes every
    // "@"; for example, "@region@" becomes "region". A null result from both sources throws
    // NullPointerException.
    String rlt = paramNode.getAttributeValue("paramExp");
    if (rlt == null || "".equals(rlt.trim())) {
      rlt = paramNode.getTextTrim();
    }
    rlt = rlt.replace("@", "");
    return rlt;
  }

  /**
   * 从XML配置文件构造出最终的sql
   * @param root Element
   * @param request HttpServletRequest
   * @return String
   */
  private String buildSql(Element root, HttpServletRequest request) {

    try {
      // Any exception in the steps below is printed and null is returned, leaving this.sql null.
      Element dataset = root.getChild("dataset");
      String sql = SQLUtils.getSql(dataset);
      Context ctx = getContext(dataset, request);
      Element dsmacros = dataset.getChild("macros");
      // ==============================循环替换宏变量
      String macroName, macroValue, macroType;
      // Each macro element's trimmed text is the name, and its defaultValue is the replacement,
      // defaulting to "1=1". For example, macro "area" with no default turns "${area}" into "1=1".
      if (dsmacros != null) {
        List<Element> macroList = dsmacros.getChildren("macro");
        for (Element macro : macroList) {
          macroName = macro.getTextTrim();
          macroValue = macro.getAttributeValue("defaultValue");
          if (macroValue == null || "".equals(macroValue)) {
            macroValue = "1=1";
          }
          macroType = macro.getAttributeValue("macroType");
          if (macroType == null || "".equals(macroType)) {
            macroType = "0";
          }
          // The value is evaluated as an expression in the report context built from the dataset
          // and request, and the result's string form replaces the macro.
          if ("1".equals(macroType)) { // 表达式
            Expression exp = new Expression(ctx, macroValue);
            Object value = Variant2.getValue(exp.calculate(ctx, false), false, false);
            macroValue = value.toString();
          }
          // This check looks for the bare name anywhere in the SQL, but the replacement only
          // touches the "${name}" form.
          if (sql.indexOf(macroName) >= 0) {
            sql = sql.replace("${" + macroName + "}", macroValue);
          }
        }
      }

      List<Filter> filters = this.parseFilter(root);
      String queryCond = " 1=1 ";
      // With a commonQueryCondition, each "sql" array value is ANDed onto queryCond. For example,
      // "a>1" and "b<2" give " 1=1  and a>1 and b<2". Each "macros" name is looked up in the
      // params table, and a missing or empty value becomes "1=1".
      if (root.getChild("commonQueryCondition") != null) {
        String commonQueryCondition = Base64Util.Base64Decode(root.getChild("commonQueryCondition").getText());
        JSONObject jo = new JSONObject(commonQueryCondition);
        ParseCommqryResult pcr = new ParseCommqryResult();
        Hashtable paramsMap = pcr.getParamsTable(jo);
        JSONArray jsonArr = jo.getJSONArray("sql");
        for (int i = 0; i < jsonArr.length(); i++) {
          JSONObject jsonObjMcro = (JSONObject)jsonArr.get(i);
          String value = jsonObjMcro.getString("value");
          queryCond = queryCond + " and " + value;
        }
        JSONArray macros = jo.getJSONArray("macros");
        for (int i = 0; i < macros.length(); i++) {
          JSONObject macro = macros.getJSONObject(i);
          String name = macro.getString("name");
          String value = (String)paramsMap.get(name);
          if (value == null || value.equals("")) {
            value = "1=1";
          }
          sql = sql.replace("${" + name + "}", value);
        }
        // Any placeholder still left, of the form "${...}", becomes "1=1", so the wrapped SQL
        // never keeps an unresolved macro.
        sql = sql.replaceAll("\\$\\{[^}]*}", "1=1");
      } else {
        // Without commonQueryCondition, applyQuerys substitutes the macro-group conditions into
        // the SQL and appends the "sql"-group filters to the same list that toConditionString
        // reads next.
        String querys = Base64Util.Base64Decode(root.getChildText("querys"));
        sql = applyQuerys(querys, filters, sql);
        sql = sql.replaceAll("\\$\\{[^}]*}", "1=1");
      }
      // For a single filter "x in ('a') " with no query JSON, cond becomes "x in ('a')  and  1=1
      // and  1=1 ".
      String cond = toConditionString(filters) + " and " + queryCond;
      // 处理前台、后台过滤条件通配符
      cond = MDAUtil.formatParamToLike(cond);
      // The dbType values "0", "2" and "10" alias the derived table with "as"; every other value
      // omits the keyword.
      if ("0".equals(dbType) || "2".equals(dbType) || "10".equals(dbType)) {
        sql = "select * from (" + sql + ") as configTable where " + cond;
      } else {
        sql = "select * from (" + sql + ") configTable where " + cond;
      }
      return sql;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  private String getProcedureSql(Element root, HttpServletRequest request) {
    try {
      Element dataset = root.getChild("dataset");
      // Returns the procedure element's text as it stands. The request is not used, and a missing
      // procedure element leads to the null return.
      String sql = dataset.getChild("procedure").getText();
      return sql;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * The returned value is the input SQL converted to lower case, including any string literals it
   * contains.
   */
  protected String distinctField(Element root, String sql) {
    String selectFieldStr = "";
    Element fieldTitleMap = root.getChild("fieldTitleMap");
    List<Element> fieldTitleEntryList = fieldTitleMap.getChildren();
    for (Element fieldTitleEntry : fieldTitleEntryList) {
      selectFieldStr += fieldTitleEntry.getAttributeValue("field") + ",";
    }
    if (selectFieldStr.endsWith(",")) {
      selectFieldStr = selectFieldStr.substring(0, selectFieldStr.lastIndexOf(","));
    }
    sql = sql.toLowerCase();
    int start = sql.indexOf("select ") + 6;
    int end = sql.indexOf(" from ");
    return sql;
  }

  /**
   * 解析查询面板（含过滤面板）中单一过滤条件
   * @param root Element
   * @return List
   */
  protected List<Filter> parseFilter(Element root) {
    List<Filter> filterList = new ArrayList<Filter>();
    // The filtrate element must exist. Each child with non-empty text becomes an IN filter with
    // condition "1", and the raw comma-separated text is kept as the editor argument.
    List<Element> filterElements = root.getChild("filtrate").getChildren();
    for (Element dim : filterElements) {
      String fieldName = dim.getAttributeValue("field");
      String valueStr = dim.getText();
      if (valueStr == null || "".equals(valueStr)) {
        continue;
      }
      Filter filter = new Filter();
      filter.setName(fieldName);
      // Integer.parseInt throws NumberFormatException when dataTypeMap has no entry for the field.
      filter.setDataType(Integer.parseInt(dataTypeMap.get(fieldName)));
      filter.setCompare(Filter.COMPARE_IN);
      filter.setEditorArg(valueStr);
      filter.setCondition("1");
      filterList.add(filter);
    }
    return filterList;
  }

  /**
   * 解析查询面板（含过滤面板）中组合过滤条件
   * @param commonQuery String
   * @param filterList List
   * @param sql String
   * @throws JSONException
   * @return String
   */
  private String applyQuerys(String commonQuery, List<Filter> filterList, String sql) throws JSONException {
    // 组装comquery表达式
    if (commonQuery == null || "".equals(commonQuery.trim())) {
      // A null or blank query string returns the SQL unchanged, which is null when the caller
      // passed null.
      return sql;
    }

    JSONObject jsonObj = new JSONObject(commonQuery);
    if (jsonObj.has("groups")) {
      JSONArray groups = jsonObj.getJSONArray("groups");
      for (int i = 0; i < groups.length(); i++) {
        JSONObject group = groups.getJSONObject(i);
        String groupName = group.getString("name");
        // "args" groups match neither branch below and are ignored.
        String groupType = getGroupType(groupName);
        if ("macros".equals(groupType)) {
          // Macro-group filters stay local: they become one condition string that replaces "${x}",
          // where x is the group name's second dot segment; group "a.area.b" targets "${area}".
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
            // Only the last dot segment is kept as the column name, so "t.region" becomes
            // "region".
            String[] arr = filterjo.getString("name").split("\\.", -1);
            int length = arr.length;
            if (length > 1) {
              name = arr[length - 1];
            }
            filter.setName(name);
            filter.setRightBrace(filterjo.getInt("rightBrace"));
            filter.setRow(filterjo.getInt("row"));
            filter.setTitle(filterjo.getString("title"));
            // An empty editorArg sets condition "0". filterToCondition also turns an empty value
            // into "1=1".
            if (filterjo.getString("editorArg") == null || "".equals(filterjo.getString("editorArg"))) {
              filter.setCondition("0");
            }
            tmpList.add(filter);
          }

          String macroValue = toConditionString(tmpList);
          String macroName = groupName.split("\\.")[1];
          if (sql != null) {
            sql = sql.replace("${" + macroName + "}", macroValue);
          }

        } else if ("sql".equals(groupType)) {
          // Filters in "sql" groups are parsed the same way but are appended to the caller's list,
          // which then feeds the outer WHERE clause.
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
            filterList.add(filter);
          }
        }
      }
    }

    return sql;

  }

  private String getGroupType(String name) {
    // An exact match on the fixed parameter-group label gives "args", three dot segments give
    // "macros", and anything else gives "sql". For example, "a.b.c" is "macros" and "a.b" is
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

  private String toConditionString(List<Filter> filters) {
    // Each condition is followed by " and ", and the string ends with " 1=1". An empty list yields
    // " 1=1", and filters A and B yield "A and B and  1=1".
    String r = "";
    for (Filter filter : filters) {
      r = r + filterToCondition(filter) + " and ";
    }
    r = r + " 1=1";
    return r;

  }

  private String filterToCondition(Filter filter) {
    // Starts from "1=1", which is returned when the value is empty or a range bound is blank, and
    // also for any compare code not handled below. Because the empty check runs first, an "is
    // null" filter with an empty value still gives "1=1".
    String rlt = "1=1";
    int compare = filter.getCompare();
    String fieldName = filter.getName();
    String value = filter.getEditorArg();
    String value1 = "";
    String value2 = "";
    // The inherited dbType must be a numeric string, or parseInt throws here.
    int dbType = Integer.parseInt(this.dbType);
    byte dataType = (byte)filter.getDataType();
    // A value containing "-_-" holds two bounds. For example, "10-_-20" with compare 12 gives "f
    // >= 10 and f <= 20" when the data type falls to the pass-through branch of formatFilterValue.
    if (value.contains("-_-")) {
      String[] tempValues = value.split("-_-", -1);
      if ("-_-".equals(value)) {
        return rlt;
      }
      if ("".equals(tempValues[0]) || "".equals(tempValues[1])) {
        return rlt;
      }
      value1 = formatFilterValue(dataType, tempValues[0], dbType, compare);
      value2 = formatFilterValue(dataType, tempValues[1], dbType, compare);
    } else {
      if ("".equals(value)) {
        return rlt;
      }
      value1 = formatFilterValue(dataType, value, dbType, compare);
    }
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
      // Quotes are stripped before wrapping in %, so dataType 11 value "ab" with compare 9 becomes
      // "'ab'", then "ab", then "f like '%ab%' ".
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
      // The tokens ALLDATA and NODATA anywhere in the formatted list turn an IN filter into an
      // always-true or always-false condition.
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
   * 格式化过滤条件的值
   * @param dataType byte
   * @param value String
   * @param dbType int
   * @param compare int
   * @return String
   */
  private String formatFilterValue(byte dataType, String value, int dbType, int compare) {
    // Single quotes are doubled first, before any branch. For data types 11, 6, 5 and 7 each
    // comma-separated part is quoted when the compare code is in QUOTED_COMPARES or the type is
    // 11, left bare otherwise, and the literal null is never quoted. For example, type 6 value
    // "1,2" gives "'1','2'" for compare 15 and "1,2" for compare 3.
    value = value.replace("'", "''");
    String tempValue = "";
    if (dataType == 11 || dataType == 6 || dataType == 5 || dataType == 7) {
      String[] values = value.split(",");
      for (int i = 0; i < values.length; i++) {
        if ("null".equals(values[i])) {
          tempValue += "null,";
        } else {
          if (isQuotedCompare(compare)) {
            tempValue += "'" + values[i] + "'" + ",";
          } else if (dataType == 11) {
            tempValue += "'" + values[i] + "'" + ",";
          } else {
            tempValue += values[i] + ",";
          }
        }
      }
      if (tempValue.length() > 0)
        tempValue = tempValue.substring(0, tempValue.length() - 1);
    } else if (dataType == 8 || dataType == 9 || dataType == 10) {
      // For data types 8, 9 and 10 the length of each part picks the form: ten characters get a
      // date-only conversion and anything else a date-time one. The functions differ when dbType
      // is 1. The literal null becomes '' under dbType 1 and stays null otherwise.
      String[] values = value.split(",");
      if (1 == dbType) { // oracle
        for (int i = 0; i < values.length; i++) {
          if ("null".equals(values[i])) {
            tempValue += "'',";
          } else if (values[i].length() == 10) {
            tempValue += "to_date('" + values[i] + "','yyyy-mm-dd')" + ",";
          } else {
            tempValue += "to_date('" + values[i] + "','yyyy-mm-dd hh24:mi:ss')" + ",";
          }
        }
      } else {
        for (int i = 0; i < values.length; i++) {
          if ("null".equals(values[i])) {
            tempValue += values[i] + ",";
          } else if (values[i].length() == 10) {
            tempValue += "str(date('" + values[i] + "'))" + ",";
          } else {
            tempValue += "str(dateTime('" + values[i] + "'))" + ",";
          }
        }
      }
      if (tempValue.endsWith(",")) {
        tempValue = tempValue.substring(0, tempValue.length() - 1);
      }
    } else {
      // Other data types pass the quote-doubled value through unchanged, with an empty value
      // turned into "0".
      if ("".equals(value)) {
        tempValue = "0";
      } else {
        tempValue = value;
      }
    }
    return tempValue;
  }

  /**
   * These are the compare codes that filterToCondition renders as =, !=, in and not in, which need
   * quoted values for types 5, 6 and 7.
   */
  private static final int[] QUOTED_COMPARES = {1, 2, 15, 16};

  private boolean isQuotedCompare(int compare) {
    for (int i = 0; i < QUOTED_COMPARES.length; i++) {
      if (QUOTED_COMPARES[i] == compare)
        return true;
    }
    return false;
  }

  // ***********************************************************************************
  // getter/setter methods

  @Override
  public String getTitle() {
    return title;
  }

  @Override
  public void setTitle(String title) {
    this.title = title;
  }

  @Override
  public String getFoot() {
    return foot;
  }

  @Override
  public void setFoot(String foot) {
    this.foot = foot;
  }

  @Override
  public String getStyle() {
    return style;
  }

  @Override
  public void setStyle(String style) {
    this.style = style;
  }

  @Override
  public String getRowHeight() {
    return rowHeight;
  }

  @Override
  public void setRowHeight(String rowHeight) {
    this.rowHeight = rowHeight;
  }

  @Override
  public String getColWidth() {
    return colWidth;
  }

  @Override
  public void setColWidth(String colWidth) {
    this.colWidth = colWidth;
  }

  /**
   * Always null after init, because init clears it; it changes only through setPageConfig.
   */
  @Override
  public Object getPageConfig() {
    return pageConfig;
  }

  public void setPageConfig(Object pageConfig) {
    this.pageConfig = pageConfig;
  }

  @Override
  public String getMainDatasetName() {
    return mainDatasetName;
  }

  @Override
  public void setMainDatasetName(String mainDatasetName) {
    this.mainDatasetName = mainDatasetName;
  }

  @Override
  public String getDatasetType() {
    return datasetType;
  }

  @Override
  public void setDatasetType(String datasetType) {
    this.datasetType = datasetType;
  }

  @Override
  public String getMainDataSourceName() {
    return mainDataSourceName;
  }

  @Override
  public void setMainDataSourceName(String mainDataSourceName) {
    this.mainDataSourceName = mainDataSourceName;
  }

  @Override
  public String getSortPriorityStr() {
    return sortPriorityStr;
  }

  @Override
  public void setSortPriorityStr(String sortPriorityStr) {
    this.sortPriorityStr = sortPriorityStr;
  }

  /**
   * init never assigns this, so it stays "" unless the setter is called.
   */
  public String getTableName() {
    return tableName;
  }

  public void setTableName(String tableName) {
    this.tableName = tableName;
  }

  @Override
  public String getDbType() {
    return dbType;
  }

  @Override
  public void setDbType(String dbType) {
    this.dbType = dbType;
  }

  @Override
  public Map<String, String> getDataTypeMap() {
    return dataTypeMap;
  }

  @Override
  public void setDataTypeMap(Map<String, String> dataTypeMap) {
    this.dataTypeMap = dataTypeMap;
  }

  /**
   * Returns the list the config holds, so changes the caller makes are seen by this object.
   */
  public List<String> getRowDims() {
    return rowDims;
  }

  public void setRowDims(List<String> rowDims) {
    this.rowDims = rowDims;
  }

  public List<String> getColDims() {
    return colDims;
  }

  public void setColDims(List<String> colDims) {
    this.colDims = colDims;
  }

  @Override
  public ArrayList<Param> getParams() {
    return params;
  }

  @Override
  public void setParams(ArrayList<Param> params) {
    this.params = params;
  }

  /**
   * init never sets this, so it is null unless setCornerUrl is called.
   */
  public String getCornerUrl() {
    return cornerUrl;
  }

  public void setCornerUrl(String cornerUrl) {
    this.cornerUrl = cornerUrl;
  }

  /**
   * Iterates in row-dim order and never contains the last row dim.
   */
  public Map<String, String> getRowDimStats() {
    return rowDimStats;
  }

  public void setRowDimStats(Map<String, String> rowDimStats) {
    this.rowDimStats = rowDimStats;
  }

  public Map<String, String> getColDimStats() {
    return colDimStats;
  }

  public void setColDimStats(Map<String, String> colDimStats) {
    this.colDimStats = colDimStats;
  }

  public boolean isShowRowTotal() {
    return showRowTotal;
  }

  public void setShowRowTotal(boolean showRowTotal) {
    this.showRowTotal = showRowTotal;
  }

  public boolean isShowColTotal() {
    return showColTotal;
  }

  public void setShowColTotal(boolean showColTotal) {
    this.showColTotal = showColTotal;
  }

  public boolean isShowRowStat() {
    return showRowStat;
  }

  public void setShowRowStat(boolean showRowStat) {
    this.showRowStat = showRowStat;
  }

  public boolean isShowColStat() {
    return showColStat;
  }

  public void setShowColStat(boolean showColStat) {
    this.showColStat = showColStat;
  }

  /**
   * "top" or "bottom" from the numeric attribute, or any string taken from a statPosition
   * attribute.
   */
  public String getRowStatPosition() {
    return rowStatPosition;
  }

  public void setRowStatPosition(String rowStatPosition) {
    this.rowStatPosition = rowStatPosition;
  }

  public String getColStatPosition() {
    return colStatPosition;
  }

  public void setColStatPosition(String colStatPosition) {
    this.colStatPosition = colStatPosition;
  }

  /**
   * Builds a default skeleton document. It includes the rowDims, colDims, stats, fieldTitleMap,
   * filtrate, dataset and querys elements, which this class's parsers look up without a null
   * check. rowDims and colDims carry showTotal, showStat and statPosition attributes that match
   * the field defaults.
   */
  public Document initPivotXML() {
    StringBuffer xml = new StringBuffer();
    xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    xml.append("<pivot>");
    xml.append("<rowHeight>32.0</rowHeight>");
    xml.append("<colWidth>99.0</colWidth>");
    xml.append("<units>0</units>");
    xml.append("<layout>3</layout>");
    xml.append("<style>style_navyblue</style>");
    xml.append("<mainDataset>demo_销售数据</mainDataset>");
    xml.append("<datasetType>sql</datasetType>");
    xml.append("<canPick>1</canPick>");
    xml.append("<canFilter>2</canFilter>");
    xml.append("<canAggregate>4</canAggregate>");
    xml.append("<dbType>13</dbType>");
    xml.append("<realDataset></realDataset>");
    xml.append("<DAUC></DAUC>");
    xml.append("<mainDataSourceName></mainDataSourceName>");
    xml.append("<pageConfig style=\"2\" rowNum=\"20\" zoomModel=\"1\" PT=\"25.0\" PB=\"25.0\" PL=\"25.0\" PR=\"25.0\" paper=\"9\" paperWidth=\"210\" paperHeight=\"297\" orientation=\"1\" />");
    xml.append("<dataset></dataset>");
    xml.append("<querys></querys>");
    xml.append("<params></params>");
    xml.append("<fieldTitleMap></fieldTitleMap>");
    xml.append("<targetEntryMap></targetEntryMap>");
    xml.append("<rowDims showTotal=\"yes\" showStat=\"yes\" statPosition=\"bottom\" ></rowDims>");
    xml.append("<colDims showTotal=\"yes\" showStat=\"yes\" statPosition=\"right\" ></colDims>");
    xml.append("<stats></stats>");
    xml.append("<filtrate></filtrate>");
    xml.append("<expand></expand>");
    xml.append("</pivot>");
    // The XML is assembled as a string and parsed by XMLUtils, so any edit to the literals above
    // must keep it well-formed.
    Document doc = XMLUtils.string2Doc(xml.toString());
    return doc;

  }

  public String getRowTotalPosition() {
    return rowTotalPosition;
  }

  public void setRowTotalPosition(String rowTotalPosition) {
    this.rowTotalPosition = rowTotalPosition;
  }

  public String getColTotalPosition() {
    return colTotalPosition;
  }

  public void setColTotalPosition(String colTotalPosition) {
    this.colTotalPosition = colTotalPosition;
  }

  /**
   * Returns the string copied from the stats element, or "1" by default.
   */
  public String getStatsPosition() {
    return statsPosition;
  }

  public void setStatsPosition(String statsPosition) {
    this.statsPosition = statsPosition;
  }

  /**
   * Field name -> label after the fallback chain in parseDispValues.
   */
  public Map<String, String> getDispValues() {
    return dispValues;
  }

  public void setDispValues(Map<String, String> dispValues) {
    this.dispValues = dispValues;
  }
}
