/*
 * Builds the XML data file for a Flash chart from a chart-description element, writes it through
 * the IOManagerUtils writer, and reports the swf file, size and XML path as JSON. calculateHTML
 * loads comma-separated categories, series names and values into instance fields, then calls
 * getGraphDoc. getGraphDoc runs readGraphInfo, which turns the paramValues JSON into attributes of
 * a <graph> root and sets the swf name, type code and size. A builder chosen by type code then
 * appends categories, datasets, sets or gauge parts, trendlines are added, and saveChart stamps
 * export attributes and writes the document. All chart state lives in instance fields, so
 * readGraphInfo must run before any builder; plotCounter is static and shared by all instances.
 */
package com.ixrotor.show.utils;

import com.runqian.base4.util.ReportError;
import com.ixrotor.ngr.data.IOManagerUtils;
import com.ixrotor.schedule.utils.PathUtils;
import com.ixrotor.schedule.utils.RequestUtil;
import com.ixrotor.utils.IDataReader;
import com.ixrotor.utils.IDataWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.json.JSONException;
import org.json.JSONObject;

public class FlashChartUtils {

    private byte graphTypeCode; // 图表类型编号

    private String graphTypeName; // 图表类型名称

    /**
     * Used as a modulus when deciding showLabel. readGraphInfo always sets it to 1, so i % 1 is 0
     * for every index and every label is shown.
     */
    private byte labelInterval; // 标签间隔

    /**
     * Used as a modulus when deciding anchorAlpha. readGraphInfo sets it to 1, so no remainder is
     * ever non-zero and no anchor is hidden.
     */
    private byte pointInterval; // 点标记间隔

    private int width; // 图表宽度

    private int height; // 图表高度

    /**
     * Filled by calculateHTML or, when still empty, from the category child in readGraphInfo. Its
     * length is also the stride used to index the flat values array.
     */
    private String[] categories; // 顶层分类分组

    private String[] seriesNames; // 顶级系列值

    private String swfName; // swf文件名

    /**
     * Taken from the graph root's needExactFit attribute in getGraphDoc, falling back to "0" when
     * that attribute is absent.
     */
    private String needExactFit = "0";

    /**
     * Flat list holding each series' values one after another. With 3 categories, the value for
     * series 1 and category 2 sits at index 1*3+2 = 5. Entries are parsed with Double.valueOf
     * where they are used, so each must be numeric.
     */
    private String[] values; // 系列数据集

    private static final byte TYPE_SETS = 1;// 无类别或系列的指标图

    private static final byte TYPE_NAMED_SERIES = 2;// 有类别或系列的指标图

    private static final byte TYPE_PARENT_Y = 3;// 父子图

    private static final byte TYPE_SCATTER = 4;// 散点图

    private static final byte TYPE_SPLIT = 5;// 分割图

    private static final byte TYPE_GAUGE = 6;// 仪表盘图

    private static final byte TYPE_BUBBLE = 7;// 气泡图

    private static long unusedCounter = 0;

    /**
     * Static, so one sequence serves every instance. buildScatterSeries increments it under the
     * class lock, which keeps each "plotN" id distinct within the JVM.
     */
    private static long plotCounter = 0;

    private static int unusedIndex = 0;

    /**
     *
     * 根据图表数据信息生成图表XML文档并保存。
     *
     * @param document 图表信息节点
     * @param targetXmlPath xml存储路径
     * @return xml存储路径
     */

    public String getGraphDoc(Element document, String targetXmlPath, HttpServletRequest request) {

        Element root = null;

        // readGraphInfo sets graphTypeCode, swfName, width and height as side effects. It returns
        // null when the parameter document could not be built, which sends control to the else
        // branch below.
        root = readGraphInfo(document); // 获取指标图配置信息

        String targetPath = targetXmlPath; // xml存储路径

        try {

            if (root != null) {

                // A missing attribute gives "0"; any other value is kept as given.
                needExactFit = root.getAttributeValue("needExactFit") == null ? "0" : root.getAttributeValue("needExactFit");

                // Each case reads the categories, seriesNames and values fields. Where categories
                // are needed they are added before the datasets, so <categories> precedes the data
                // in document order.
                switch (graphTypeCode) { // 根据图表类型给根root增加内容
                    case TYPE_NAMED_SERIES : // 有类别或系列的指标图
                        
                            root.addContent(buildCategories(root));

                            buildNamedSeries(root);
                        
                        break;

                    case TYPE_SETS : // 无类别或系列指标图
                        
                            buildSets(root);
                        
                        break;

                    case TYPE_PARENT_Y :

                            root.addContent(buildCategories(root));

                            buildParentYAxisSeries(root);
                        
                        break;

                    // Scatter charts take numeric x positions from buildVerticalCategories instead
                    // of the plain category names that buildCategories writes.
                    case TYPE_SCATTER :

                            root.addContent(buildVerticalCategories(root));

                            buildScatterSeries(root);
                        
                        break;

                    case TYPE_SPLIT :

                            root.addContent(buildCategories(root));

                            buildSplitSeries(root);
                        
                        break;

                    // Gauges have no categories. buildColorRange appends a colorRange and a dials
                    // element instead.
                    case TYPE_GAUGE: // 仪表盘图
                        
                            buildColorRange(root);
                        
                        break;

                    case TYPE_BUBBLE: // 气泡图
                        
                            buildBubbleData(root);
                        
                        break;

                    // Besides codes outside 1 to 7, this also handles a code left at its initial
                    // 0, as when readGraphInfo builds the parameter document but throws before
                    // graphTypeCode is assigned.
                    default : // 默认为无类别或系列的指标图

                            buildSets(root);
                    }

                // Runs after the type-specific content, so trendline elements follow the datasets
                // in the output.
                addTrendlines(root); //添加趋势线

                // Applied after the parameter attributes, so it replaces any unescapeLinks value
                // supplied in paramValues.
                root.setAttribute("unescapeLinks", "0"); // 链接不做反转义处理

                // Any failure is logged and null is returned instead of the path.
                saveChart(targetPath, root, request);
            } else {
                // A null root means readGraphInfo could not build the parameter document, so
                // nothing is written.
                targetPath = null;
            }
        } catch (Exception e) {
            // A builder failure, such as a non-numeric value or a missing seryCount, occurs before
            // saveChart is reached, so no file is written in that case.
            e.printStackTrace();
            targetPath = null;
        }

        return targetPath;

    }

    /**
     *
     * 将图表信息转换为图表级别XML文档<graph></graph>
     *
     * 该文档结构为： <graph> <categories></categories> <dataset></dataset> </graph>
     *
     * @param graphInfoElement
     *            图表信息节点
     * @return org.jdom.Element 指标图配置信息根节点
     */

    private Element readGraphInfo(Element graphInfoElement) {

        Document graphsDoc = null;

        try {

            // The same string is mapped separately by getSwfFileName and getGraphTypeCode.
            String graphType = graphInfoElement.getChildText("graphType");

            String categoryStr = graphInfoElement.getChildText("category");
            // Fields are filled only when empty. Arrays already loaded by calculateHTML therefore
            // take precedence over the element's children. Note that "".split(",") gives one empty
            // entry, so an empty string still counts as loaded.
            if ((this.categories == null || this.categories.length < 1) && categoryStr != null) {
                this.categories = categoryStr.split(",");
            }

            String serys = graphInfoElement.getChildText("ser");
            if ((this.seriesNames == null || this.seriesNames.length < 1) && serys != null) {
                this.seriesNames = serys.split(",");
            }

            String serValue = graphInfoElement.getChildText("serValue");
            if ((this.values == null || this.values.length < 1) && serValue != null) {
                this.values = serValue.split(",");
            }

            // Throws when the paramValues child is missing or its text is not valid JSON. The
            // catch below then leaves graphsDoc null, and the method returns null.
            graphsDoc = buildParamDocument(graphInfoElement);

            /**
             * 设置各参数项配置
             */
            this.labelInterval = Byte.valueOf("1");

            if (labelInterval > 127 || labelInterval < 0) {

                throw new ReportError("横轴标签间隔数据超出范围");

            }

            this.pointInterval = Byte.valueOf("1");

            if (pointInterval > 127 || pointInterval < 0) {

                throw new ReportError("数据点间隔数据超出范围");

            }

            // The two lookups use separate lists. "二维FLASH双轴柱形图", for example, maps to
            // MSColumn2DLineDY.swf, but it is not listed in getGraphTypeCode, so it gets
            // TYPE_PARENT_Y.
            this.swfName = getSwfFileName(graphType);

            this.graphTypeCode = getGraphTypeCode(graphType);

            // A failure in width or height is only logged; the swf name and type code are already
            // set by then.
            this.width = (int) Double.valueOf(graphInfoElement.getChildText("width")).doubleValue();
            // Parsing as double and then casting truncates, so "480.9" becomes 480. A missing
            // child makes Double.valueOf throw, and the field keeps its earlier value.
            this.height = (int) Double.valueOf(graphInfoElement.getChildText("height")).doubleValue();

        } catch (NumberFormatException e) {

            e.printStackTrace();

        } catch (Exception e) {

            e.printStackTrace();

        }

        // Builders add content to this element, and writeXml later outputs its owning Document
        // through getDocument.
        return graphsDoc == null ? null : graphsDoc.getRootElement();

    }

    /**
     * 获取图表类型默认值
     *
     */
    private byte getDefaultType(String flashGraphType2) {

        byte type;
        // The argument is ignored; the result is always TYPE_SETS.
        type = TYPE_SETS;
        return type;

    }

    /**
     *
     * 截取自定义属性xml的名字
     *
     * @param customParam
     *            自定义属性，用以存储xml名的相关信息。
     * @return java.lang.String xml名
     */
    private static String extractXmlName(String customParam) {

        // Needs at least two ";"-separated parts, and the second must contain ".xml". For
        // "a;dir/rep_chart7.xml", the text between the last "_" and ".xml" is returned: "chart7".
        String[] info = customParam.split(";");

        String xmlPath = info[1];

        int startP = xmlPath.lastIndexOf("_") + 1;

        int endP = xmlPath.lastIndexOf(".xml");

        return xmlPath.substring(startP, endP);

    }

    /**
     *
     * 根据图表类型字符串获取swf文件名
     *
     * @param type 图表类型字符串
     * @return java.lang.String swf文件名
     */
    private String getSwfFileName(String type) {

        String rlt = "Pie3D.swf";

        // A string without "@" splits into one part equal to the input, so it is compared as
        // given.
        String[] types = type.split("@");

        if (types.length < 2) {
            type = types[0];
        }

        // Comparisons are exact and case-sensitive, so the "Flash" and "FLASH" spellings in these
        // strings must match the input exactly. getGraphTypeCode relies on the same spellings.
        if ("三维FLASH饼图".equals(type)) {

            rlt = "Pie3D.swf";

        } else if ("二维FLASH滚动列柱图".equals(type)) {

            rlt = "ScrollColumn2D.swf";

        } else if ("二维FLASH饼图".equals(type)) {

            rlt = "Pie2D.swf";

        } else if ("三维FLASH柱形图".equals(type)) {

            rlt = "Column3D.swf";

        } else if ("二维FLASH柱形图".equals(type)) {

            rlt = "Column2D.swf";

        } else if ("二维FLASH堆积柱形图".equals(type)) {

            rlt = "StackedColumn2D.swf";

        } else if ("三维FLASH簇状柱形图".equals(type)) {

            rlt = "MSColumn3D.swf";

        } else if ("二维FLASH双轴柱形图".equals(type)) {

            rlt = "MSColumn2DLineDY.swf";

        } else if ("三维FLASH双轴柱形图".equals(type)) {

            rlt = "MSColumn3DLineDY.swf";

        } else if ("二维Flash折线图".equals(type)) {

            rlt = "MSLine.swf";

        } else if ("二维FLASH滚动多线图".equals(type)) {

            rlt = "ScrollLine2D.swf";

        } else if ("二维Flash散点图".equals(type)) {

            rlt = "Scatter.swf";

        } else if ("二维Flash条形图".equals(type)) {

            rlt = "Bar2D.swf";

        } else if ("二维Flash区域图".equals(type)) {

            rlt = "Area.swf";

        } else if ("二维FLASH环形图".equals(type)) {

            rlt = "Doughnut2D.swf";

        } else if ("三维FLASH环形图".equals(type)) {

            rlt = "Doughnut3D.swf";

        } else if ("二维FLASH簇状柱形图".equals(type)) {

            rlt = "MSColumn2D.swf";

        } else if ("三维FLASH堆积柱形图".equals(type)) {

            rlt = "StackedColumn3D.swf";

        } else if ("二维Flash堆积条形图".equals(type)) {

            rlt = "StackedBar2D.swf";

        } else if ("三维Flash堆积条形图".equals(type)) {

            rlt = "StackedBar3D.swf";

        } else if ("二维Flash簇状条形图".equals(type)) {

            rlt = "MSBar2D.swf";

        } else if ("三维Flash簇状条形图".equals(type)) {

            rlt = "MSBar3D.swf";

        } else if ("三维FLASH百分比堆积柱点图".equals(type)) {

            rlt = "StackedColumn3DLineDY.swf";

        } else if ("二维FLASH多系列堆积柱图".equals(type)) {

            rlt = "MSStackedColumn2D.swf";

        } else if ("二维FLASH单轴堆积柱线图".equals(type)) {

            rlt = "StackedColumnLineFlash2D.swf";

        } else if ("二维FLASH多系列双Y折线柱图".equals(type)) {

            rlt = "MSCombiDY2D.swf";

        } else if ("二维FLASH多系列双Y轴堆积柱线柱图".equals(type)) {

            rlt = "MSStackedColumn2DLineDY.swf";

        } else if ("二维FLASH仪表盘图".equals(type)) {

            rlt = "AngularGauge.swf";

        } else if ("二维FLASH格子图".equals(type)) {

            rlt = "Marimekko.swf";

        } else if ("FLASH气泡图".equals(type)) {

            rlt = "Bubble.swf";

        }

        // Any unmatched name keeps the initial value, Pie3D.swf.
        return rlt;

    }

    /**
     *
     * 根据xml路径读取xml。
     *
     * @param path
     *            xml路径
     * @return org.jdom.Element xml根节点
     * @throws Exception
     */
    private Element readXmlFile(String path) throws Exception {

        Document doc = null;

        Element root = null;

        // Both external-entity features are turned off before parsing, so the parser does not
        // fetch entities declared outside the document.
        SAXBuilder sb = new SAXBuilder();

        // 禁止解析外部实体
        sb.setFeature("http://xml.org/sax/features/external-general-entities", false);

        sb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

        IDataReader reader = null;

        InputStream is = null;

        try {

            // A failure in opening or parsing is printed and leaves root null. The stream and
            // reader are closed in finally, and an exception from close is thrown to the caller.
            reader = IOManagerUtils.getReader();
            is = reader.getInputStream(path);

            doc = sb.build(is);

            root = doc.getRootElement();

        } catch (Exception e) {

            e.printStackTrace();
        } finally {

            if (is != null) {

                is.close();

            }

            if (reader != null) {

                reader.close();

            }

        }

        return root;

    }

    /**
     *
     * 根据图表扩展参数构建xml文档。
     *
     * @param graphInfoElement
     *            图表信息节点
     * @return org.jdom.Document 图表xml文档
     * @throws Exception
     */
    private Document buildParamDocument(Element graphInfoElement) throws Exception {

        // The paramValues child must exist, or getChild returns null and getText throws. Empty
        // text leaves an empty JSONObject.
        String paramValues = graphInfoElement.getChild("paramValues").getText();

        JSONObject paramValuesJson = new JSONObject();

        if (paramValues != null && !"".equals(paramValues)) {
            paramValuesJson = new JSONObject(paramValues);
        }

        // org.json's getNames returns null for an object with no keys, which is why the loop below
        // is guarded.
        String[] paramAttrNames = JSONObject.getNames(paramValuesJson);

        // 创建graph根元素

        Element element = new Element("graph");

        // 循环获取表格图表扩展属性的属性名和属性值

        if (paramAttrNames != null) {

            for (String attrName : paramAttrNames) {

                String value = paramValuesJson.getString(attrName);

                // Each JSON key becomes an attribute of the same name on <graph>, with its value
                // read through getString.
                element.setAttribute(attrName, value);
            }

        }

        Document document = new Document();

        document.setRootElement(element);

        // Runs after all attributes are copied, so every parameter is normalized, including color
        // lists and booleans.
        normalizeAttributes(element);

        return document;

    }

    /**
     *
     * 将Document或者Element转换为字符串。
     *
     * @param doc
     *            Document/Element文档
     * @return java.lang.String Document/Element文档转换为的字符串。
     */
    public static String doc2String(Object doc) {

        // Writes pretty-printed UTF-8. Any argument that is not a Document is cast to Element, so
        // other types throw ClassCastException. An IOException is printed, and "" is returned.
        XMLOutputter xo = new XMLOutputter(Format.getPrettyFormat().setEncoding("UTF-8"));

        ByteArrayOutputStream bo = new ByteArrayOutputStream();

        String xmlStr = "";

        try {

            if (doc instanceof org.jdom.Document) {

                xo.output((org.jdom.Document) doc, bo);

            } else {

                xo.output((org.jdom.Element) doc, bo);
            }

            xmlStr = bo.toString("UTF-8");

        } catch (IOException e) {

            e.printStackTrace();

        } finally {

            try {

                bo.close();

            } catch (IOException e) {

                e.printStackTrace();
            }

        }

        return xmlStr;
    }

    private String toHexColor(int color) {

        // Keeps the low 24 bits as six hex digits, dropping any alpha byte. For example,
        // -16777216 is written as "000000" and 255 as "0000ff".
        String colorHex = String.format("%06x", color & 0xFFFFFF);

        return colorHex;
    }

    /**
     *
     * 对符合条件的属性值进行处理。
     *
     * @param root
     *            根节点
     * @throws Exception
     */
    private void normalizeAttributes(Element root) throws Exception {

        java.util.List<Attribute> list = root.getAttributes();

        Pattern p = Pattern.compile("-?[0-9]+");

        Matcher m = null;

        boolean flag = false;

        for (int i = 0; list != null && i < list.size(); i++) {

            Attribute ab = list.get(i);

            // Matches any attribute whose name contains "color" in any case, such as seryColors or
            // vTrendlines-_-color.
            if (ab.getName().toLowerCase().indexOf("color") != -1) {

                // Only values that neither start with "[" nor end with "]" are converted, so
                // bracketed colour lists stay decimal for getColorArray to handle.
                if (!ab.getValue().toLowerCase().startsWith("[") && !ab.getValue().toLowerCase().endsWith("]")) {

                    m = p.matcher(ab.getValue());

                    // Accepts an optional minus sign followed by digits. For example, "-65536" is
                    // parsed and rewritten as "ff0000".
                    flag = m.matches();

                    if (flag) {

                        ab.setValue(toHexColor(Integer.parseInt(ab.getValue())));

                    }

                }

            }

            // Runs for every attribute after the colour step. Both checks ignore case, so "TRUE"
            // becomes "1" and "False" becomes "0".
            if (ab.getValue().toLowerCase().equals("true")) { // 对flash属性中的true和false进行处理

                ab.setValue("1");

            }

            if (ab.getValue().toLowerCase().equals("false")) {

                ab.setValue("0");

            }

        }

    }

    /**
     *
     * 散点图构建categories。
     *
     * @param root
     *            根节点
     * @return org.jdom.Element categories节点
     */
    private Element buildVerticalCategories(Element root) {

        Element categories = new Element("categories");

        // Copies verticalLineThickness from the root; the same value is also written to each
        // category's showVerticalLine.
        categories.setAttribute("verticalLineThickness", root.getAttributeValue("verticalLineThickness"));

        for (int i = 0; i < this.categories.length; i++) {

            String label = this.categories[i];

            Element category = new Element("category");

            category.setAttribute("label", label);

            // 散点图处理方式与其他图表类型不同
            String[] tempArr = new String[2];
            // 如果分类值是数字,直接使用,否则用1-n
            if (label.matches("^[0-9]*$")) {
                // A label of digits is its own x position, so "2010" gives x=2010. Any other label
                // uses its 1-based position, so "East" at index 2 gives x=3. The pattern uses *,
                // so an empty label also matches and gets x="".
                category.setAttribute("x", label);// 取值方式
                tempArr[0] = label;
                tempArr[1] = label;
            } else {
                category.setAttribute("x", (i + 1) + "");
                tempArr[0] = (i + 1) + "";
                tempArr[1] = label;
            }
            category.setAttribute("showVerticalLine", root.getAttributeValue("verticalLineThickness"));

            categories.addContent(category);

        }

        return categories;

    }

    /**
     *
     * 构建categories。
     *
     * @param root
     *            根节点
     * @return org.jdom.Element categories节点
     */
    private Element buildCategories(Element root) {

        Element categories = new Element("categories");
        String baseFontSize = root.getAttributeValue("baseFontSize");
        String baseFontColor = root.getAttributeValue("baseFontColor");
        String baseFont = root.getAttributeValue("baseFont");
        // Defaults apply only when the parameters leave these attributes out.
        if (baseFont == null) baseFont = "微软雅黑";
        if (baseFontColor == null) baseFontColor = "-16777216";
        if (baseFontSize == null) baseFontSize = "12";

        categories.setAttribute("font", baseFont);
        categories.setAttribute("fontSize", baseFontSize);
        if (root.getAttributeValue("fontColor") != null) {
            categories.setAttribute("fontColor", root.getAttributeValue("fontColor"));
        }
        String[] widthpercentArray = new String[0];
        if (root.getAttributeValue("widthpercent") != null) {
            // Drops the first and last characters on the assumption that they are brackets:
            // "[30,70]" becomes ["30","70"]. Categories beyond the list's length get no
            // widthpercent.
            widthpercentArray = root.getAttributeValue("widthpercent").substring(1, root.getAttributeValue("widthpercent").length() - 1).split(",");
        }
        for (int i = 0; i < this.categories.length; i++) {

            String label = this.categories[i];

            Element category = new Element("category");

            category.setAttribute("name", label);

            if (i < widthpercentArray.length) {
                category.setAttribute("widthpercent", widthpercentArray[i]);
            }

            // With labelInterval at 1, every category gets showLabel "1".
            if (i % labelInterval == 0) {

                category.setAttribute("showLabel", "1");

            } else {

                category.setAttribute("showLabel", "0");

            }

            categories.addContent(category);

        }

        return categories;

    }

    /**
     *
     * 构建仪表盘图的量程和指针。
     *
     * @param root
     *            根节点
     */
    private void buildColorRange(Element root) {

        Element colorRange = new Element("colorRange");

        String minValue = root.getAttributeValue("minValue");
        // minValue, maxValue and code are bracketed lists paired by index. One <color> is made per
        // minValue entry, so the other two lists need at least as many entries.
        String[] minValueArray = minValue.substring(1, minValue.length() - 1).split(",");

        String maxValue = root.getAttributeValue("maxValue");
        String[] maxValueArray = maxValue.substring(1, maxValue.length() - 1).split(",");

        String code = root.getAttributeValue("code");
        String[] codeValueArray = code.substring(1, code.length() - 1).split(",");

        for (int i = 0; i < minValueArray.length; i++) {

            Element color = new Element("color");

            color.setAttribute("minValue", minValueArray[i]);

            color.setAttribute("maxValue", maxValueArray[i]);

            color.setAttribute("code", codeValueArray[i]);

            colorRange.addContent(color);

        }

        root.addContent(colorRange);

        Element dial = new Element("dial");

        // readArg returns "", so the dial's value is an empty string.
        String expression = readArg(root, "exp", 0, false);

        dial.setAttribute("value", expression);

        dial.setAttribute("borderAlpha", root.getAttributeValue("borderAlpha"));

        dial.setAttribute("bgColor", root.getAttributeValue("dial_bgcolor"));

        dial.setAttribute("baseWidth", root.getAttributeValue("baseWidth"));

        dial.setAttribute("topWidth", root.getAttributeValue("topWidth"));

        dial.setAttribute("radius", root.getAttributeValue("radius"));

        Element dials = new Element("dials");

        dials.addContent(dial);

        root.addContent(dials);

    }

    /**
     *
     * 构建气泡图的数据集。
     *
     * @param root
     *            根节点
     */
    private void buildBubbleData(Element root) {

        /** 以下是气泡图比较特殊的属性单独处理 数值属性定义了整个气泡图显示的气泡值id集合 */
        // 气泡数据集之一
        String name = readArg(root, "exp", 0, true);

        // 气泡数据集之二
        String z = readArg(root, "exp", 1, true);

        // 气泡数据集之三
        String x = readArg(root, "exp", 2, true);

        // 气泡数据集之四
        String y = readArg(root, "exp", 3, true);

        String[] nameArray = name.substring(1, name.length() - 1).split(",");

        String[] zArray = z.substring(1, z.length() - 1).split(",");

        String[] xArray = x.substring(1, x.length() - 1).split(",");

        String[] yArray = y.substring(1, y.length() - 1).split(",");

        // The defaults stand whenever the try block below fails part way.
        int numVerLines = 5; // 垂直的网格线的条数，默认为5条

        int n = 1; // 理论上网格线间隔值

        try {

            numVerLines = Integer.parseInt(root.getAttributeValue("numVerLines").trim());

            int max = 0; // x数据值的最大值

            for (int i = 0; i < xArray.length; i++) {

                if (Integer.parseInt(xArray[i].trim()) > max) {

                    max = Integer.parseInt(xArray[i].trim());

                }

            }

            // Integer division: with a largest x of 47 and numVerLines 5, n is 9, giving gridlines
            // at 0, 9, 18, 27, 36 and 45. A missing numVerLines throws before any change, leaving
            // 5 lines spaced by 1. A numVerLines of 0 throws here, leaving n at 1 with a single
            // line at 0.
            n = max / numVerLines;

        } catch (Exception e) {

            e.printStackTrace();

        }

        Element categories = new Element("categories");

        // numVerLines + 1 categories are created, so both the 0 and the last multiple of n get a
        // line. When the largest x is below numVerLines, n is 0 and every label is 0.
        for (int i = 0; i < numVerLines + 1; i++) {

            Element category = new Element("category");

            category.setAttribute("label", (i * n) + "");

            category.setAttribute("x", (i * n) + "");

            category.setAttribute("showVerticalLine", "1");

            categories.addContent(category);

        }

        root.addContent(categories);

        Element dataSet = new Element("dataSet");

        // One set is made per name. The x, y and z arrays are read at the same index, so they must
        // be at least as long as the name array.
        for (int i = 0; i < nameArray.length; i++) {

            Element set = new Element("set");

            set.setAttribute("name", nameArray[i].trim());

            set.setAttribute("x", xArray[i].trim());

            set.setAttribute("y", yArray[i].trim());

            set.setAttribute("z", zArray[i].trim());

            dataSet.addContent(set);

        }

        root.addContent(dataSet);

    }

    /**
     *
     * 读取属性值，当前实现返回空字符串。
     *
     * @param root
     * @param argName
     *            属性名称
     * @return java.lang.String 属性值
     */
    private String readArg(Element root, String argName, int num, boolean expand) {

        // Every call returns an empty string, whatever the arguments.
        String rlt = "";

        return rlt;

    }

    /**
     *
     * 给xml文档添加趋势线。
     *
     * @param root
     *            xml文档根节点
     */
    private void addTrendlines(Element root) {

        // Individual trendline attributes are used only when neither vTrendlines-_-startValue nor
        // hTrendlines-_-startValue is present. Otherwise the list-based groups are used.
        String vTrendlinesStartValue = root.getAttributeValue("vTrendlines-_-startValue");

        String hTrendlinesStartValue = root.getAttributeValue("hTrendlines-_-startValue");

        if (vTrendlinesStartValue == null && hTrendlinesStartValue == null) {

            addSingleTrendline(root);

        } else {

            addTrendlineSets(root);

        }

    }

    /**
     *
     * 添加趋势线集合。
     *
     * @param root
     *            根节点
     */
    private void addTrendlineSets(Element root) {

        String vTrendlinesStartValue = root.getAttributeValue("vTrendlines-_-startValue");

        String hTrendlinesStartValue = root.getAttributeValue("hTrendlines-_-startValue");

        if (vTrendlinesStartValue != null) {

            Element rlt = new Element("vTrendlines");

            String vTrendlinesEndValue = root.getAttributeValue("vTrendlines-_-endValue");

            String vTrendlinesAlpha = root.getAttributeValue("vTrendlines-_-alpha");

            // Every vertical list is split at commas after its brackets are removed. The color
            // list comes from getColorArray, so a bracketed list of decimal integers yields one
            // entry per line.
            String[] startValueArray = stripBrackets(vTrendlinesStartValue).split(",");

            String[] endValueArray = stripBrackets(vTrendlinesEndValue).split(",");

            String[] colorArray = getColorArray(root, "vTrendlines-_-color");

            String[] alphaArray = stripBrackets(vTrendlinesAlpha).split(",");

            // All four lists must have equal lengths. If they do not, the whole vTrendlines group
            // is skipped without any message.
            if (startValueArray.length == endValueArray.length && endValueArray.length == colorArray.length && colorArray.length == alphaArray.length) {

                for (int i = 0; i < startValueArray.length; i++) {

                    Element linElement = new Element("line");

                    linElement.setAttribute("startValue", startValueArray[i]);

                    linElement.setAttribute("endValue", endValueArray[i]);

                    // Colours stay decimal in the bracketed list and are converted to six hex
                    // digits only at this point, so "[255]" gives color="0000ff".
                    linElement.setAttribute("color", toHexColor(Integer.valueOf(colorArray[i]).intValue()));

                    linElement.setAttribute("alpha", alphaArray[i]);

                    rlt.addContent(linElement);

                }

                root.addContent(rlt);

            }

        }

        if (hTrendlinesStartValue != null) {

            Element rlt = new Element("hTrendlines");

            String[] startValueArray = stripBrackets(hTrendlinesStartValue).split(",");

            // Each horizontal attribute is a bracketed, comma-separated list with one entry per
            // line. Index i across all seven lists describes line i.
            String[] displayValueArray = stripBrackets(root.getAttributeValue("hTrendlines-_-displayValue")).split(",");

            String[] colorArray = getColorArray(root, "hTrendlines-_-color");

            String[] lineThicknessArray = stripBrackets(root.getAttributeValue("hTrendlines-_-lineThickness")).split(",");

            String[] valueOnRightArray = stripBrackets(root.getAttributeValue("hTrendlines-_-valueOnRight")).split(",");

            String[] dashedArray = stripBrackets(root.getAttributeValue("hTrendlines-_-dashed")).split(",");

            String[] dashGapArray = stripBrackets(root.getAttributeValue("hTrendlines-_-dashGap")).split(",");

            // All seven lengths must agree, or the hTrendlines group is left out.
            if (startValueArray.length == displayValueArray.length && displayValueArray.length == colorArray.length && colorArray.length == lineThicknessArray.length
                    && lineThicknessArray.length == valueOnRightArray.length && valueOnRightArray.length == dashedArray.length && dashedArray.length == dashGapArray.length) {

                for (int i = 0; i < startValueArray.length; i++) {

                    Element linElement = new Element("line");

                    linElement.setAttribute("startValue", startValueArray[i]);

                    linElement.setAttribute("displayValue", displayValueArray[i]);

                    linElement.setAttribute("color", toHexColor(Integer.valueOf(colorArray[i]).intValue()));

                    linElement.setAttribute("lineThickness", lineThicknessArray[i]);

                    linElement.setAttribute("valueOnRight", valueOnRightArray[i]);

                    linElement.setAttribute("dashed", dashedArray[i]);

                    linElement.setAttribute("dashGap", dashGapArray[i]);

                    rlt.addContent(linElement);

                }

                root.addContent(rlt);

            }

        }

    }

    private String stripBrackets(String value) {

        String rlt = value;

        // Brackets are removed only when both are present, so "30,70" or "[30" is returned
        // unchanged.
        if (value.startsWith("[") && value.endsWith("]")) {

            rlt = value.substring(1, value.length() - 1);

        }

        return rlt;

    }

    /**
     *
     * 添加单条趋势线。
     *
     * @param root
     *            根节点
     */
    private void addSingleTrendline(Element root) {

        // A line is added only when startValue is present and is not exactly "0". Every other
        // attribute falls back to "" when missing.
        if (root.getAttributeValue("startValue") != null && !"0".equals(root.getAttributeValue("startValue"))) { // 只要设置了起始值就添加。

            Element rlt = new Element("trendlines");

            Element linElement = new Element("line");

            linElement.setAttribute("startValue", root.getAttributeValue("startValue") == null ? "" : root.getAttributeValue("startValue"));

            linElement.setAttribute("endValue", root.getAttributeValue("endValue") == null ? "" : root.getAttributeValue("endValue"));

            linElement.setAttribute("displayValue", root.getAttributeValue("displayValue") == null ? "" : root.getAttributeValue("displayValue"));

            // No hex conversion happens here. normalizeAttributes has already rewritten an integer
            // trendlines-_-color, because its name contains "color".
            linElement.setAttribute("color", root.getAttributeValue("trendlines-_-color") == null ? "" : root.getAttributeValue("trendlines-_-color"));

            linElement.setAttribute("thickness", root.getAttributeValue("thickness") == null ? "" : root.getAttributeValue("thickness"));

            linElement.setAttribute("parentYAxis", root.getAttributeValue("parentYAxis") == null ? "" : root.getAttributeValue("parentYAxis"));

            linElement.setAttribute("showOnTop", root.getAttributeValue("showOnTop") == null ? "" : root.getAttributeValue("showOnTop"));

            linElement.setAttribute("isTrendZone", root.getAttributeValue("isTrendZone") == null ? "" : root.getAttributeValue("isTrendZone"));

            rlt.addContent(linElement);

            root.addContent(rlt);

        }

    }

    private boolean shouldShowValue(String showValuesSpecial, int currentIndex, double currentValue) {

        boolean rlt = false;

        if (showValuesSpecial != null && "1".equals(showValuesSpecial)) {

            // The first and last category indexes always qualify. Callers pass the category index
            // j, so this check applies per category within each series.
            if (currentIndex == 0 || currentIndex == categories.length - 1) {

                rlt = true;

            } else if (isNotBelowAll(currentValue, getSeryValues())) {

                rlt = true;

            } else if (isNotAboveAll(currentValue, getSeryValues())) {

                rlt = true;

            }

        }

        return rlt;

    }

    private boolean isNotBelowAll(double currentValue, Double[] srcArray) {

        // Returns true when currentValue is greater than or equal to every element, meaning it is
        // the maximum. An empty array also gives true.
        boolean rlt = true;

        for (int i = 0; i < srcArray.length; i++) {

            if (currentValue < srcArray[i]) {

                rlt = false;

                break;

            }

        }

        return rlt;

    }

    private boolean isNotAboveAll(double currentValue, Double[] srcArray) {

        // Mirror of isNotBelowAll: true when currentValue is less than or equal to every element,
        // meaning it is the minimum.
        boolean rlt = true;

        for (int i = 0; i < srcArray.length; i++) {

            if (currentValue > srcArray[i]) {

                rlt = false;

                break;

            }

        }

        return rlt;

    }

    private Double[] getSeryValues() {

        List<Double> rlt = new ArrayList<Double>();

        // Parses the whole values array again on every call. shouldShowValue may call this twice
        // per data point.
        for (String serValue : values) {

            rlt.add(Double.valueOf(serValue));

        }

        return rlt.toArray(new Double[0]);

    }

    /**
     *
     * 构建无类别/系列指标图set集合。
     *
     * @param root
     *            根节点
     */
    private void buildSets(Element root) {

        // 根据不同配色方案获取对应颜色数组

        String[] seryColorArray = getColorArray(root, "seryColors");

        // Colours repeat in a cycle. With 3 colours and 5 categories, the indexes used are 0, 1,
        // 2, 0, 1.
        int index = 0;

        for (int i = 0; i < categories.length; i++) {

            Element set = new Element("set");

            set.setAttribute("name", categories[i]);

            if (seryColorArray != null) {

                int color = Integer.valueOf(seryColorArray[index++]);

                if (index >= seryColorArray.length) {
                    index = 0;
                }

                /**
                 * 颜色值的16进制转化于10进制的转化
                 */
                set.setAttribute("color", toHexColor(color));

            }

            if (i % labelInterval == 0) {

                set.setAttribute("showLabel", "1");

            } else {

                set.setAttribute("showLabel", "0");

            }

            // One value per category, taken from the same position in values. values must
            // therefore have at least categories.length entries.
            double value = Double.valueOf(values[i]);

            set.setAttribute("value", value + "");

            if (shouldShowValue(root.getAttributeValue("showValuesSpecial"), i, value)) {

                set.setAttribute("showValue", "1");

            }

            set.setAttribute("hoverText", "");

            // 如果只显示数据名而不是数据名:数据值
            if ("1".equals(root.getAttributeValue("onlyShowSeriesValue"))) {

                // Clearing toolText leaves the tooltip without the name and value text.
                set.setAttribute("toolText", "");

            }

            root.addContent(set);

        }

    }

    /**
     * set标签的扩展处理，当前为空实现
     *
     * @param root
     * @param set
     * @param index
     * @param setName
     */
    private void decorateSet(Element root, Element set, int index, String setName) {

    }

    private String getParamValue(String paramName) {

        String rlt = "";

        return rlt;

    }

    /**
     * 根据名称从root获取颜色属性值并拆分为颜色数组
     *
     * @param root
     * @param colorName
     * @return
     */
    private String[] getColorArray(Element root, String colorName) {

        // Returns null when the attribute is absent, and callers then skip colouring.
        String[] seryColorArray = null;

        String serycolors = root.getAttributeValue(colorName);

        if (serycolors != null) {

            if (serycolors.startsWith("[") && serycolors.endsWith("]")) {

                serycolors = serycolors.substring(1, serycolors.length() - 1);

            } else {

                // A single unbracketed colour is read as hex and turned into a decimal string, so
                // "ff0000" becomes "16711680". toHexColor later turns it back into "ff0000".
                serycolors = Integer.valueOf(serycolors, 16) + "";

            }

            seryColorArray = serycolors.split(",");

        }

        return seryColorArray;

    }

    /**
     *
     * 构建有类别/系列指标图的各dataset集合。
     *
     * @param root
     *            根节点
     */
    private void buildNamedSeries(Element root) {

        // 根据不同配色方案获取对应颜色数组

        String[] seryColorArray = getColorArray(root, "seryColors");
        // 获取颜色数组
        String[] seryColorsCCArray = root.getAttribute("seryColors_cc") == null ? null : getColorArray(root, "seryColors_cc");

        // The shared index selects both seryColors and seryColors_cc entries. color_cc is read
        // before the increment, so both values come from the same position.
        int index = 0;

        for (int i = 0; i < seriesNames.length; i++) {

            Element dataset = new Element("dataset");
            String name = seriesNames[i];

            // Series with an empty name are skipped. Their position i still fixes which slice of
            // values a series uses, and the colour index advances only for datasets that are
            // written.
            if (!"".equals(name)) {

                dataset.setAttribute("seriesName", name);
                // 设置color_cc属性
                if (seryColorsCCArray != null) {
                    int colorCC = Integer.valueOf(seryColorsCCArray[index]);
                    dataset.setAttribute("color_cc", toHexColor(colorCC));
                }

                if (seryColorArray != null) {

                    int color = Integer.valueOf(seryColorArray[index++]);

                    if (index >= seryColorArray.length) index = 0;

                    /**
                     * 将rgb的色彩转为16进制
                     */
                    dataset.setAttribute("color", toHexColor(color));

                }

                for (int j = 0; j < categories.length; j++) {

                    Element set = new Element("set");

                    double value = 0;

                    String tips = ""; // 数据点的提示文字

                    for (int k = 0; k < seriesNames.length; k++) {

                        if (seriesNames[k].equals(name)) {
                            // Because seriesNames[i] equals name, the value always ends up as
                            // values[i * categories.length + j], unless a later duplicate name
                            // matches again with the same index.
                            value = Double.valueOf(values[i * categories.length + j]);
                            tips = "";
                        }

                    }

                    set.setAttribute("value", String.valueOf(value));

                    if (!"".equals(tips) && tips != null) {

                        set.setAttribute("hoverText", tips);

                    }

                    if (shouldShowValue(root.getAttributeValue("showValuesSpecial"), j, value)) {

                        set.setAttribute("showValue", "1");

                    }

                    // With pointInterval at 1, j % 1 is always 0, so anchorAlpha is never set.
                    if (j % pointInterval != 0) {
                        // 数据点间隔值>1时，对于不显示数据点的值，则设置其透明度为0
                        set.setAttribute("anchorAlpha", "0");

                    }

                    // set标签的通用处理
                    decorateSet(root, set, j, name);

                    // 如果只显示数据名而不是数据名:数据值
                    if ("1".equals(root.getAttributeValue("onlyShowSeriesValue"))) {
                        set.setAttribute("toolText", "");
                    }

                    dataset.addContent(set);
                }

                root.addContent(dataset);

            }
        }

    }

    /**
     *
     * 构建父子图各dataset集合。
     *
     * @param root
     *            根节点
     */
    private void buildParentYAxisSeries(Element root) {

        // 根据不同配色方案获取对应颜色数组
        String[] seryColorArray = getColorArray(root, "seryColors");

        String renderAsString = root.getAttributeValue("renderAs");
        String[] renderAsArray = null;

        if (renderAsString != null && !"".equals(renderAsString)) {

            // The first and last characters are removed as brackets: "[bar,line]" gives renderAs
            // "bar" and "line" by series index.
            renderAsString = renderAsString.substring(1, renderAsString.length() - 1);

            renderAsArray = renderAsString.split(",");

        }

        String parentYAxisString = root.getAttributeValue("seriesParentYAxis");

        String[] parentYAxisArray = null;

        if (!"".equals(parentYAxisString) && parentYAxisString != null) {

            parentYAxisString = parentYAxisString.substring(1, parentYAxisString.length() - 1);

            parentYAxisArray = parentYAxisString.split(",");

        }

        for (int i = 0; i < seriesNames.length; i++) {

            Element pSery = new Element("dataset");

            pSery.setAttribute("seriesName", seriesNames[i]);

            if (parentYAxisArray != null) {

                pSery.setAttribute("parentYAxis", parentYAxisArray[i]);

            } else {

                // Without seriesParentYAxis, every series uses the primary axis except the last.
                // With 3 series the result is P, P, S.
                if (i != seriesNames.length - 1) {

                    pSery.setAttribute("parentYAxis", "P");

                } else {

                    pSery.setAttribute("parentYAxis", "S");

                }

            }

            if (renderAsArray != null) {

                pSery.setAttribute("renderAs", renderAsArray[i]);

            }

            if (seryColorArray != null) {

                // Colours are indexed by series position and do not cycle, so the list needs at
                // least as many entries as there are series.
                int color = Integer.valueOf(seryColorArray[i]);

                /**
                 * 将rgb的色彩转为16进制
                 */
                pSery.setAttribute("color", toHexColor(color));

            }

            for (int j = 0; j < categories.length; j++) {

                Element pSet = new Element("set");

                double value1 = Double.valueOf(values[i * categories.length + j]);

                pSet.setAttribute("value", String.valueOf(value1));

                String tips = "";

                if (!"".equals(tips) && tips != null) {

                    pSet.setAttribute("hoverText", tips);

                }

                if (shouldShowValue(root.getAttributeValue("showValuesSpecial"), j, value1)) {

                    pSet.setAttribute("showValue", "1");

                }

                if (i % pointInterval != 0) {
                    // 数据点间隔值>1时，对于不显示数据点的值，则设置其透明度为0
                    pSet.setAttribute("anchorAlpha", "0");

                }

                // 如果只显示数据名而不是数据名:数据值
                if ("1".equals(root.getAttributeValue("onlyShowSeriesValue"))) {

                    pSet.setAttribute("toolText", "");

                }

                pSery.addContent(pSet);
            }

            root.addContent(pSery);

        }

    }

    /**
     *
     * 构建散点图的各dataset集合。
     *
     * @param root
     *            根节点
     */
    private void buildScatterSeries(Element root) {

        // 根据不同配色方案获取对应颜色数组
        String[] seryColorArray = getColorArray(root, "seryColors");

        int index = 0;

        for (int i = 0; i < seriesNames.length; i++) {

            Element dataset = new Element("dataset");

            String name = seriesNames[i];

            dataset.setAttribute("seriesName", name);

            if (seryColorArray != null) {

                // The colour index cycles as it does in buildSets. Each dataset also gets scatter
                // style attributes, and the defaults below differ by series.
                int color = Integer.valueOf(seryColorArray[index++]);

                if (index >= seryColorArray.length) index = 0;

                /**
                 * 将rgb的色彩转为16进制
                 */
                dataset.setAttribute("color", toHexColor(color));

            }

            /**
             * 添加散点分布样式
             */
            String plotBorderThickness = root.getAttributeValue("plotBorderThickness");
            String showPlotBorder = root.getAttributeValue("showPlotBorder");
            String anchorSides = root.getAttributeValue("anchorSides");
            String anchorRadius = root.getAttributeValue("anchorRadius");

            dataset.setAttribute("plotBorderThickness", plotBorderThickness == null ? "0" : plotBorderThickness);

            dataset.setAttribute("showPlotBorder", showPlotBorder == null ? "1" : showPlotBorder);

            // Defaults grow with the series index: series 0 gets anchorSides 3 and anchorRadius 3,
            // series 1 gets 4 and 4, and so on.
            dataset.setAttribute("anchorSides", anchorSides == null ? (3 + i) + "" : anchorSides);

            dataset.setAttribute("anchorRadius", anchorRadius == null ? (3 + i) + "" : anchorRadius);

            for (int j = 0; j < categories.length; j++) {

                Element set = new Element("set");

                double value = Double.valueOf(values[i * categories.length + j]);

                // plotCounter is static, so the class lock keeps concurrent charts from reading
                // the same counter value.
                synchronized (FlashChartUtils.class) {

                    set.setAttribute("id", "plot" + (plotCounter++));

                }

                set.setAttribute("x", categories[j]);

                set.setAttribute("y", String.valueOf(value));

                if (shouldShowValue(root.getAttributeValue("showValuesSpecial"), j, value)) {

                    set.setAttribute("showValue", "1");

                }

                // The tooltip defaults to "seriesName,value", for example "Sales,12.0", and is
                // cleared below when onlyShowSeriesValue is "1".
                set.setAttribute("toolText", seriesNames[i] + "," + String.valueOf(value));

                // 如果只显示数据名而不是数据名:数据值
                if ("1".equals(root.getAttributeValue("onlyShowSeriesValue"))) {

                    set.setAttribute("toolText", "");

                }

                decorateSet(root, set, j, name);

                dataset.addContent(set);

            }

            root.addContent(dataset);

        }

    }

    /**
     *
     * 构建分割图的各dataset集合、lineset集合。
     *
     * @param root
     *            根节点
     */
    private void buildSplitSeries(Element root) {

        // seryCount is required. When it is missing, parseInt throws NumberFormatException, and
        // getGraphDoc returns null.
        int seryCount = Integer.parseInt(root.getAttributeValue("seryCount"));

        // 未配置lineSetNum时按0处理
        String lineSetNumStr = root.getAttributeValue("lineSetNum");
        int lineSetNum = 0;
        if (null != lineSetNumStr) {
            lineSetNum = Integer.parseInt(lineSetNumStr);
        }

        // 根据不同配色方案获取对应颜色数组
        String[] seryColorArray = getColorArray(root, "seryColors");

        int index = 0;

        int startIndex = 0;
        // Layout example with 5 series, seryCount 2 and lineSetNum 1: series 0–1 go in the first
        // wrapping dataset, series 2–3 in the second, and series 4 becomes a lineSet directly
        // under root.
        int endIndex = seryCount;
        // <dataset>
        Element datasetOut = new Element("dataset");
        // The returned colour index is passed to the next call, so colours continue across the
        // groups instead of restarting.
        index = buildDatasets(root, seryColorArray, index, startIndex, endIndex, datasetOut, "dataset");

        // 再加入 <dataset>
        startIndex = seryCount;

        // 系列数-折线图的数量 ==  柱状图的数据
        if (lineSetNum != 0) {
            endIndex = seriesNames.length - lineSetNum;
        } else {
            endIndex = seriesNames.length;
        }

        Element datasetOutTow = new Element("dataset");
        index = buildDatasets(root, seryColorArray, index, startIndex, endIndex, datasetOutTow, "dataset");

        // 再加入折线图<lineset>
        if (lineSetNum != 0) {
            // 柱形图 结束位置
            startIndex = seriesNames.length - lineSetNum;
            // 系列数 即结束位置
            endIndex = seriesNames.length;
            // A null wrapper makes buildDatasets attach each lineSet directly to root.
            index = buildDatasets(root, seryColorArray, index, startIndex, endIndex, null, "lineSet");

        }

    }

    /**
     * 构建startIndex到endIndex之间的系列节点，返回下一个颜色下标。
     *
     * @param root
     * @param seryColorArray
     * @param index
     * @param startIndex
     * @param endIndex
     * @param datasetOutTow
     * @param dataSetName
     */

    private int buildDatasets(Element root, String[] seryColorArray, int index, int startIndex, int endIndex, Element datasetOutTow, String dataSetName) {
        for (int i = startIndex; i < endIndex; i++) {

            Element dataset = new Element(dataSetName);

            // With no categories the loop stops at once, yet the caller's wrapper is still added
            // to root, empty.
            if (categories.length == 0) {
                break;
            }

            // i runs over [startIndex, endIndex), and each series reads its slice of values at i *
            // categories.length.
            String name = seriesNames[i];

            dataset.setAttribute("seriesName", name);

            if (seryColorArray != null) {

                int color = Integer.valueOf(seryColorArray[index++]);

                if (index >= seryColorArray.length) index = 0;

                /**
                 * 将rgb的色彩转为16进制
                 */
                dataset.setAttribute("color", toHexColor(color));

            }

            for (int j = 0; j < categories.length; j++) {

                Element set = new Element("set");

                double value = Double.valueOf(values[i * categories.length + j]);

                set.setAttribute("value", String.valueOf(value));

                String tips = "";

                set.setAttribute("hoverText", tips);

                if (shouldShowValue(root.getAttributeValue("showValuesSpecial"), j, value)) {

                    set.setAttribute("showValue", "1");

                }

                if (j % pointInterval != 0) {

                    // 数据点间隔值>1时，对于不显示数据点的值，则设置其透明度为0
                    set.setAttribute("anchorAlpha", "0");

                }

                // 如果只显示数据名而不是数据名:数据值
                if ("1".equals(root.getAttributeValue("onlyShowSeriesValue"))) {

                    set.setAttribute("toolText", "");

                }

                // 通用处理
                decorateSet(root, set, j, name);

                dataset.addContent(set);
            }
            // Inner datasets go into the wrapper when there is one, and otherwise straight into
            // root.
            if (datasetOutTow != null) {

                datasetOutTow.addContent(dataset);

            } else {

                root.addContent(dataset);

            }

        }
        if (datasetOutTow != null) {
            root.addContent(datasetOutTow);
        }
        // Returns the next colour position so the following group continues the colour cycle.
        return index;
    }

    /**
     *
     * 将Document或者Element转换为字符串。
     *
     * @param doc
     *            Document/Element文档
     * @return java.lang.String Document/Element文档转换为的字符串。
     */
    public static String doc2Strng(Object doc) {

        // Same behaviour as doc2String: pretty UTF-8 output, "" after an IOException, and
        // ClassCastException for a non-Document, non-Element argument.
        XMLOutputter xo = new XMLOutputter(Format.getPrettyFormat().setEncoding("UTF-8"));

        ByteArrayOutputStream bo = new ByteArrayOutputStream();

        String xmlStr = "";

        try {

            if (doc instanceof org.jdom.Document) {

                xo.output((org.jdom.Document) doc, bo);

            } else {

                xo.output((org.jdom.Element) doc, bo);

            }
            xmlStr = bo.toString("UTF-8");

        } catch (IOException e) {

            e.printStackTrace();

        } finally {

            try {

                bo.close();

            } catch (IOException e) {

                e.printStackTrace();

            }

        }

        return xmlStr;

    }

    /**
     *
     * 设置导出相关属性并保存xml文档。
     *
     * @param fileName
     *            文件名
     * @param root
     *            根节点
     * @throws Exception
     */
    private void saveChart(String fileName, Element root, HttpServletRequest request) throws Exception {

        try {
            String paramsNameArray[] = {"exportEnabled", "exportAtClient", "exportShowMenuItem", "exportHandler", "exportAction", "exportCallback"};
            // The export handler URL is assembled from the request's server name, port and context
            // path, with "/DirectPrintServlet" appended.
            String[] paramsValueArray = {"1", "0", "0", "http://" + request.getServerName() + ":" + (request.getServerPort() + "") + request.getContextPath() + "/DirectPrintServlet", "save", "fcExportCallback"};
            // 补充固定属性
            for (int i = 0; i < paramsNameArray.length; i++) {
                // An existing attribute is removed first, so these fixed values always replace any
                // values taken from paramValues.
                if (root.getAttribute(paramsNameArray[i]) != null) {
                    root.removeAttribute(paramsNameArray[i]);
                }
                Attribute attribute = new Attribute(paramsNameArray[i], paramsValueArray[i]);
                root.setAttribute(attribute);

            }

            writeXml(root, fileName);

        } catch (Throwable e) {
            // Rethrows unchanged, so getGraphDoc catches any write failure and returns null.
            throw e;
        }

    }

    private void writeXml(Element root, String fileName) throws Exception {
        // The writer is obtained from IOManagerUtils; the stream it opens for fileName is closed
        // in finally below.
        IDataWriter idw = IOManagerUtils.getWriter();
        OutputStream os = null;
        try {
            os = idw.getOutputStream(fileName);
            String encodeing = "UTF-8";
            XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat().setEncoding(encodeing));
            // root must belong to a Document, which buildParamDocument ensures. Write failures are
            // logged and passed to the caller.
            outputter.output(root.getDocument(), os);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (os != null) {
                os.close();
            }
        }
    }

    /**
     * @param categorySring
     * @param graphElement
     * @return
     */
    public String calculateHTML(Element graphElement, String targetPath, String categorySring, String serString, String seryValueStr, HttpServletRequest request) {
        // These fields are set before getGraphDoc runs, so readGraphInfo keeps them instead of
        // reading the element's category, ser and serValue children.
        this.values = seryValueStr.split(",");
        this.categories = categorySring.split(",");
        this.seriesNames = serString.split(",");

        String targetXmlPath = getGraphDoc(graphElement, targetPath, request);

        JSONObject jsonObject = new JSONObject();
        try {
            // The swf URL is built from RequestUtil.getRequest() and "/Charts/" plus the swfName
            // that readGraphInfo set, not from the request parameter.
            jsonObject.put("swfFile", PathUtils.getRelativeJspUrl(RequestUtil.getRequest(), "/Charts/" + this.swfName));
            jsonObject.put("height", this.height);
            jsonObject.put("width", this.width);
            // xmlPath is null whenever getGraphDoc failed. The swf name and size may still come
            // from an earlier call.
            jsonObject.put("xmlPath", targetXmlPath);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    private byte getGraphTypeCode(String graphType2) {
        // A string from the first list keeps TYPE_SETS. Strings not found in any list fall through
        // to TYPE_PARENT_Y.
        byte type = TYPE_SETS;
        String graphType = graphType2;
        if ("三维FLASH饼图".equals(graphType) || "二维FLASH饼图".equals(graphType) || "三维FLASH柱形图".equals(graphType) || "二维FLASH柱形图".equals(graphType) || "二维Flash区域图".equals(graphType)
                || "二维Flash条形图".equals(graphType) || "二维FLASH环形图".equals(graphType) || "三维FLASH环形图".equals(graphType)) {
            type = TYPE_SETS;

        } else if ("二维FLASH堆积柱形图".equals(graphType) || "三维FLASH堆积柱形图".equals(graphType) || "二维FLASH簇状柱形图".equals(graphType) || "三维FLASH簇状柱形图".equals(graphType)
                || "二维Flash堆积条形图".equals(graphType) || "三维Flash堆积条形图".equals(graphType) || "二维Flash簇状条形图".equals(graphType) || "三维Flash簇状条形图".equals(graphType)
                || "二维Flash折线图".equals(graphType) || "二维FLASH滚动多线图".equals(graphType) || "二维FLASH格子图".equals(graphType) || "二维FLASH滚动列柱图".equals(graphType)) {
            type = TYPE_NAMED_SERIES;

        } else if ("二维Flash散点图".equals(graphType)) {
            type = TYPE_SCATTER;

        } else if ("二维FLASH多系列堆积柱图".equals(graphType) || "二维FLASH多系列双Y轴堆积柱线柱图".equals(graphType)) {
            type = TYPE_SPLIT;

        } else if ("二维FLASH仪表盘图".equals(graphType)) {
            type = TYPE_GAUGE;

        } else if ("FLASH气泡图".equals(graphType)) {
            type = TYPE_BUBBLE;

        } else {
            // Any unlisted name, for example "二维FLASH多系列双Y折线柱图", is built as a parent/secondary
            // Y-axis chart.
            type = TYPE_PARENT_Y;
        }

        return type;
    }

}
