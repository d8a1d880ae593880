package com.ixrotor.show.service.fast;
import com.runqian.report4.cache.CacheManager;
import com.runqian.report4.cache.ReportCache;
import com.runqian.report4.cache.ReportEntry;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.IReport;
import com.runqian.report4.view.html.LinkUrlListener;
import com.ixrotor.export.domain.FastReportObject;
import com.ixrotor.ngr.data.IOManagerUtils;
import com.ixrotor.show.cache.fast.FastReportCacheDataManager;
import com.ixrotor.show.domain.Pointer;
import com.ixrotor.show.domain.fast.FastReportConfig;
import com.ixrotor.show.service.ADocOperate;
import com.ixrotor.show.service.ShowReportService;
import com.ixrotor.show.utils.ArrayUtils;
import com.ixrotor.show.utils.CommonUtils;
import com.ixrotor.show.utils.FileUtils;
import com.ixrotor.show.utils.GraphUtils;
import com.ixrotor.show.utils.ParamUtils;
import com.ixrotor.utils.CustomerDataWriter;
import com.ixrotor.utils.IDataReader;
import com.ixrotor.utils.IDataWriter;
import com.ixrotor.view.listener.LinkForSecListener;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowFastReportService extends ShowReportService {
    /**
     * 数据单元格链接监听器
     */
    private LinkUrlListener _$2 = new LinkForSecListener();
    private HttpServletRequest _$1;

    /**
     * applet打印接口<br>
     *
     * @param request
     * @param response
     * @return 包含打印的报表信息
     * @throws Exception
     */
    public String appletPrint(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String reportId = ParamUtils.getParameter(request, "resID", true);
        JSONObject result = new JSONObject();

        final FastReportConfig fastConfig = getFastReportConfig(request);
        final FastReportCacheDataManager cacheDataManager = (FastReportCacheDataManager) fastConfig.getCacheDataManager();
        CacheManager cm = CacheManager.getInstance();
        IReport rat = null;
        ReportEntry entry = cm.getRemoteReportEntry(reportId);
        if (entry != null) {
            //先删除，重建
            cm.deleteReportEntry(reportId);
            entry = null;
        }

        try {
            JSONObject config = cacheDataManager.getReportConfigJSON();

            if (config == null) {
                config = getConfigJson(fastConfig, request); //生成配置信息

            }

            // 预先将所有的行展开
            _$1(cacheDataManager);

            JSONObject report = getData(cacheDataManager, 0, cacheDataManager.getRowState().size(), 0);
            //处理分组样式

            int groupStyle = 0;
            if (config.has("groupStyle"))
                groupStyle = config.getInt("groupStyle");
            int statPosition = 0;
            if (config.has("statPosition"))
                statPosition = config.getInt("statPosition");

            if (groupStyle >= 3) {
                final ShowFastReportService sfrs = new ShowFastReportService();
                report = new JSONObject(sfrs.handlerGroupStyle(report.toString(), groupStyle, statPosition));
            }

            if (groupStyle == 4 || groupStyle == 6) {//列转行，需要隐藏分组字段
                FastReportObject.hiddenGroup(report);
            }
            rat = JSON2Rat(report, config);
            entry = cm.cacheReportDefine(reportId, rat);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        ReportCache cache = entry.getReportCache(new Context(), 0L);
        try {
            result.put("cacheId", cache.getId());
            result.put("result", "success");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result.toString();
    }

    /**
     * 加载所有的非汇总行
     *
     * @param fastCacheDataManager
     * @throws Exception
     * @throws JSONException
     */
    private void _$1(FastReportCacheDataManager fastCacheDataManager) throws Exception, JSONException {
        Pointer pointer = null;
        // 逐个取得下一个待展开的位置并展开，直到没有为止
        while ((pointer = _$1(fastCacheDataManager, 0, fastCacheDataManager.getRowState().size())) != null) {
            _$3(fastCacheDataManager, pointer.getX(), pointer.getY());
        }
    }

    /**
     * 计算生成图形接口 统计图计算，将传送回来的统计图参数计算后生成一张图
     *
     * @param request
     * @param response
     * @return 统计图图片路径
     * @throws NumberFormatException
     * @throws Exception
     */
    public String calcGraph(HttpServletRequest request, HttpServletResponse response) throws NumberFormatException, Exception {

        String reportId = ParamUtils.getParameter(request, "resID", false);
        JSONObject jo = new JSONObject();
        IDataReader idr = IOManagerUtils.getReader();
        IDataWriter idw = new CustomerDataWriter();
        InputStream is = null;

        FastReportConfig fastConfig = getFastReportConfig(request);
        FastReportCacheDataManager fastCacheDataManager = (FastReportCacheDataManager) fastConfig.getCacheDataManager();
        Document xmlDoc = fastConfig.getDoc();
        Element graphInfoElement = xmlDoc.getRootElement().getChild("graphInfo");
        if (graphInfoElement == null) {
            jo.put("state", 404);
            jo.put("message", "该报表没有设置统计图，可以在设计页面设置统计图。");
            return jo.toString();
        }
        String graphType = "";
        String[] graphTypeInfo = graphInfoElement.getChildText("graphType").split("\\|");
        if (graphTypeInfo.length > 1) {// 兼容快速报表旧版本的格式
            graphType = graphTypeInfo[1];
        } else {// 兼容新版快速报表的格式
            graphType = graphTypeInfo[0];
        }
        String reportModelName = graphInfoElement.getChildText("reportModelName");

        String categoryColumn = graphInfoElement.getChildText("categoryColumn");//横轴类别列，树表时为最底层字段
        String categoryColumnName = (String) fastConfig.getAliasFieldMap().get(categoryColumn);
        if (categoryColumnName != null && !"".equals(categoryColumnName)) {
            categoryColumn = categoryColumnName;
        }
        String categoryValue = graphInfoElement.getChildText("categoryInfo");
        String seryColumn = graphInfoElement.getChildText("seryColumn");//序列列
        String seryColumnName = (String) fastConfig.getAliasFieldMap().get(seryColumn);
        if (seryColumnName != null && !"".equals(seryColumnName)) {
            seryColumn = seryColumnName;
        }
        String seryValue = graphInfoElement.getChildText("seryInfo");
        if (seryValue != null && seryValue.startsWith("{") && seryValue.endsWith("}")) {
            seryValue = seryValue.replace("{", "").replace("}", "").replace("\"", "");
            seryValue = seryValue.split(":")[1];
            String[] temp = seryValue.split(";");
            for (int i = 0; i < temp.length; i++) {
                temp[i] = temp[i].split(",")[0];
            }
            seryValue = ArrayUtils.toString(temp, ",");
        }

        String stat = graphInfoElement.getChildText("statColumn");
        String statType = _$1(request, graphInfoElement, seryValue);
        String statValue = null;
        String categorySelectAll = graphInfoElement.getChildText("categorySelectAll");
        if ("true".equals(categorySelectAll)) {//类别全选
            if (seryColumn.equalsIgnoreCase("其他字段")) {//序列列只分组
                List<String[]> tempData = _$1(fastCacheDataManager, categoryColumn, seryColumn, seryValue, statType);
                statValue = "";
                categoryValue = "";
                for (int i = 0; i < tempData.size(); i++) {
                    String[] tempRow = tempData.get(i);
                    categoryValue += tempRow[0] + ",";
                    for (int j = 0; j < tempRow.length - 1; j++) {
                        statValue += tempRow[j + 1] + ",";
                    }
                }
                if (statValue.endsWith(",")) {
                    statValue = statValue.substring(0, statValue.lastIndexOf(","));
                }
            } else {//序列、类别全选分组
                List<Object> temp = _$1(fastCacheDataManager, categoryColumn, seryColumn, statType);
                String[][] tempData = (String[][]) temp.get(2);
                List tempList = (List) temp.get(0);
                seryValue = "";
                categoryValue = "";
                for (int i = 0; i < tempList.size(); i++) {
                    categoryValue += tempList.get(i) + ",";
                }
                tempList = (List) temp.get(1);
                for (int i = 0; i < tempList.size(); i++) {
                    seryValue += tempList.get(i) + ",";
                }
                statValue = "";
                for (int i = 0; i < tempData.length; i++) {
                    for (int j = 0; j < tempData[i].length; j++) {
                        statValue += tempData[i][j] + ",";
                    }
                }
                if (statValue.endsWith(",")) {
                    statValue = statValue.substring(0, statValue.lastIndexOf(","));
                }
                if (seryValue.endsWith(",")) {
                    seryValue = seryValue.substring(0, seryValue.lastIndexOf(","));
                }
                if (categoryValue.endsWith(",")) {
                    categoryValue = categoryValue.substring(0, categoryValue.lastIndexOf(","));
                }
            }
        } else {//类别不是全选
            if (seryColumn.equalsIgnoreCase("其他字段")) {//序列列只分组
                statValue = _$2(fastCacheDataManager, categoryColumn, categoryValue, seryColumn, seryValue,
                        statType);
            } else {//序列列分组
                statValue = _$1(fastCacheDataManager, categoryColumn, categoryValue, seryColumn, seryValue, stat);
            }
        }
        final String categoryValues = categoryValue;
        final String serString = seryValue;
        final String serValueString = statValue;
        String width = graphInfoElement.getChildText("width");
        String height = graphInfoElement.getChildText("height");

        String tempWidth = ParamUtils.getParameter(request, "width", false);
        String tempHeight = ParamUtils.getParameter(request, "height", false);
        if (tempWidth != null && !"".equals(tempWidth) && !"null".equals(tempWidth)) {
            width = tempWidth;
        }
        if (tempHeight != null && !"".equals(tempHeight) && !"null".equals(tempHeight)) {
            height = tempHeight;
        }
        final int maxGraphWidth = 800;
        final int maxGraphHeight = 400;
        int widthValue = Double.valueOf(width).intValue();
        int heightValue = Double.valueOf(height).intValue();

        double widthScale = (maxGraphWidth - 10) / Double.valueOf(width);
        double heightScale = (maxGraphHeight - 10) / Double.valueOf(height);
        double scale = (float) Math.min(widthScale, heightScale);
        widthValue = Double.valueOf(widthValue * scale).intValue();
        heightValue = Double.valueOf(heightValue * scale).intValue();

        String title = graphInfoElement.getChildText("title");
        String xTitle = graphInfoElement.getChildText("xTitle");
        String yTitle = graphInfoElement.getChildText("yTitle");
        String alarm = graphInfoElement.getChildText("alarm");
        String imagePath = ParamUtils.getParameter(request, "cacheFileDir", true) + "/"
                + reportId + "_graph.png";

        boolean isFlashGraph = false;
        JSONObject flashObject = new JSONObject();
        if (graphType.toUpperCase().contains("FLASH")) {
            imagePath = "";
            graphInfoElement.getChild("width").setText(String.valueOf(widthValue));
            graphInfoElement.getChild("height").setText(String.valueOf(heightValue));
            final String xmlPath = ParamUtils.getParameter(request, "cacheFileDir", true) + "/" + reportId + "_graph.xml";
            String flashContent = GraphUtils.processFlashGraph(xmlPath, graphInfoElement, categoryValues, serString,
                    serValueString, request);
            if (flashContent != null && !"".equals(flashContent)) {
                flashObject = new JSONObject(flashContent);
            }

            isFlashGraph = true;
        } else {
            String paramValues = graphInfoElement.getChildText("paramValues");

            imagePath = ParamUtils.getParameter(request, "cacheFileDir", true) + "/" + reportId + "_graph.png";
            FileUtils.createFile(CommonUtils.getAbsolutePath(request, imagePath));
            GraphUtils.processGraph(imagePath, graphType, reportModelName, categoryValues, serString, serValueString,
                    widthValue, heightValue, title, xTitle, yTitle, alarm, paramValues);

            is = idr.getInputStream(imagePath);

            imagePath = ParamUtils.getParameter(request, "cacheFileDir", true) + "/" + reportId + "_tempGraph.png";
            FileUtils.createFile(CommonUtils.getAbsolutePath(request, imagePath));
            OutputStream out = idw.getOutputStream(CommonUtils.getAbsolutePath(request, imagePath));

            if (is != null) {
                byte[] temp = new byte[1024];
                int len;
                while ((len = is.read(temp)) >= 0) {
                    out.write(temp, 0, len);
                }
            }
            is.close();
            out.close();
        }

        jo.put("state", 200);
        jo.put("path", imagePath);
        jo.put("width", widthValue);
        jo.put("height", heightValue);
        jo.put("flash", flashObject);
        jo.put("isFlashGraph", isFlashGraph);

        return jo.toString();
    }

    /**
     * 获取统计图的统计方式，未配置时根据序列列的值生成
     */
    private String _$1(HttpServletRequest request, Element graphInfoElement, String seryValue) {
        String statType = graphInfoElement.getChildText("statType");

        if (statType == null || "".equals(statType)) {
            statType = "";
            FastReportConfig frc = getFastReportConfig(request);
            String[] seryValues = seryValue.split(",");
            //根据序列列的值生成对应的统计方式
            Map statMap = frc.getStatMap();
            if (statMap != null) {
                for (String _sery : seryValues) {
                    String fieldStatType = (String) statMap.get(_sery);
                    statType += fieldStatType + ",";
                }
            }
            if (statType.length() > 0)
                statType = statType.substring(0, statType.length() - 1);
        }
        return statType;
    }

    /**
     * 获取选择字段的信息<br>
     * 参数{reportId:""}
     *
     * @param request
     * @param response
     * @return json data schame of selected fields
     * @throws Exception
     */
    public String getFieldInfo(HttpServletRequest request, HttpServletResponse response) throws Exception {
        FastReportConfig fastConfig = getFastReportConfig(request);
        Document doc = fastConfig.getDoc();
        ADocOperate docOper = new FastDocOperate(doc, request);
        return docOper.getFieldInfo();
    }

    /**
     * 获取显示在树形结构右侧点选框列表中（即排序中）的所有分组字段信息<br>
     *
     * @param request
     * @param response
     * @return json data schame of selected fields
     * @throws Exception
     */
    public String getGroupFields(HttpServletRequest request, HttpServletResponse response) throws Exception {
        FastReportConfig fastConfig = getFastReportConfig(request);
        Document doc = fastConfig.getDoc();

        Element root = doc.getRootElement().getChild("groupFields");
        List<Element> fields = root.getChildren("field");

        JSONArray jsonArray = new JSONArray();
        for (Element field : fields) {
            jsonArray.put(field.getAttributeValue("name"));
        }
        return jsonArray.toString();
    }

    /**
     * 获取原始配置文件的信息配置文件<br>
     *
     * @param request
     * @param response
     * @return 配置文件内容
     * @throws Exception
     */
    public String getConfigInfo(HttpServletRequest request, HttpServletResponse response) throws Exception {
        FastReportConfig fastConfig = getFastReportConfig(request);
        Document doc = fastConfig.getDoc();

        XMLOutputter xmlOut = new XMLOutputter();
        String result = xmlOut.outputString(doc);
        return result;
    }

    /**
     * 提交所选字段信息的更新。<br>
     * 参数{reportId:"全限定名",data:""}
     *
     * @param request
     * @param response
     * @return 1
     * @throws Exception
     */
    public String setFieldInfo(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String result = "1";
        FastReportConfig fastConfig = getFastReportConfig(request);
        Document doc = fastConfig.getDoc();

        ADocOperate docOper = new FastDocOperate(doc, request);
        docOper.updateConfigDoc();
        //设置临时变量，用于加载格式信息
        Map<String, Object> customMap = new HashMap<String, Object>();
        customMap.put("request", request);
        fastConfig.reload(doc, customMap);

        return result;
    }

    /**
     * 获取排序信息<br>
     *
     * @param request
     * @param response
     * @return json data schame of sort
     * @throws Exception
     */
    public String getSortInfo(HttpServletRequest request, HttpServletResponse response) throws Exception {
        FastReportConfig fastConfig = getFastReportConfig(request);
        Document doc = fastConfig.getDoc();
        ADocOperate docOper = new FastDocOperate(doc, request);
        Map<String, String> orderMap = fastConfig.getOrderMap();

        JSONObject jo = new JSONObject(docOper.getSortInfo());
        for (Map.Entry<String, String> entry : orderMap.entrySet()) {
            boolean flag = false;
            JSONArray selectFields = jo.getJSONArray("selectFields");
            for (int i = 0; i < selectFields.length(); i++) {
                JSONObject jSelectField = (JSONObject) selectFields.get(i);
                if (jSelectField.get("name").equals(entry.getKey())) {
                    if (entry.getValue().equals("asc")) {
                        jSelectField.put("data", "升序");
                    } else {
                        jSelectField.put("data", "降序");
                    }
                    flag = true;
                    break;
                }
            }

            JSONArray groupFields = jo.getJSONArray("groupFields");
            if (flag) {
                continue;
            } else {
                for (int j = 0; j < groupFields.length(); j++) {
                    JSONObject jGroupField = (JSONObject) groupFields.get(j);
                    if (entry.getKey().equals(jGroupField.get("name"))) {
                        if (entry.getValue().equals("asc")) {
                            jGroupField.put("data", "升序");
                        } else {
                            jGroupField.put("data", "降序");
                        }
                        break;
                    }
                }
            }
        }

        JSONArray selectFields = jo.getJSONArray("selectFields");
        Map<String, String> fieldDispMap = fastConfig.getFieldDispMap();
        for (int i = 0; i < selectFields.length(); i++) {
            JSONObject jSelectField = (JSONObject) selectFields.get(i);
            jSelectField.put("label", fieldDispMap.get(jSelectField.get("name")));
        }
        JSONArray groupFields = jo.getJSONArray("groupFields");
        for (int j = 0; j < groupFields.length(); j++) {
            JSONObject jGroupField = (JSONObject) groupFields.get(j);
            jGroupField.put("label", fieldDispMap.get(jGroupField.get("name")));
        }
        return jo.toString();
    }

    /**
     * 设置排序信息<br>
     * json data schame of sort{"selectFields":[{"name":string,"data":"升序"}],"groupFields":{"name":string,"data":"升序"}}
     *
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
    public String setSortInfo(HttpServletRequest request, HttpServletResponse response) throws Exception {
        FastReportConfig fastConfig = getFastReportConfig(request);
        Document doc = fastConfig.getDoc();
        ADocOperate docOper = new FastDocOperate(doc, request);
        return docOper.setSortInfo();
    }

    /**
     * 获取基本信息<br>
     *
     * @param request
     * @param response
     * @return json data schame of basic info
     * @throws Exception
     */
    public String getBasicInfo(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String result = "";
        FastReportConfig fastConfig = getFastReportConfig(request);
        Document doc = fastConfig.getDoc();
        ADocOperate docOper = new FastDocOperate(doc, request);
        result = docOper.getBasicInfo();
        return result;
    }

    /**
     * 设置基本信息<br>
     * json data schame of basic info{"pagingMode":Integer,"pagingRows":Integer,"printRepeatTitle":Boolean,
     * "printSetPrintPaper":Boolean,"paperType":String,"noPageSeparator":Boolean}
     *
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
    public String setBasicInfo(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String result = "";
        FastReportConfig fastConfig = getFastReportConfig(request);
        Document doc = fastConfig.getDoc();
        ADocOperate docOper = new FastDocOperate(doc, request);
        result = docOper.setBasicInfo();

        //设置临时变量，用于加载格式信息
        Map<String, Object> customMap = new HashMap<String, Object>();
        customMap.put("request", request);
        fastConfig.reload(doc, customMap);
        return result;
    }

    /**
     * 获取打印信息<br>
     *
     * @param request
     * @param response
     * @return json data schame of print info
     * @throws Exception
     */
    public String getPrintInfo(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String result = "";
        FastReportConfig fastConfig = getFastReportConfig(request);
        Document doc = fastConfig.getDoc();
        ADocOperate docOper = new FastDocOperate(doc, request);
        result = docOper.getPrintInfo();
        return result;
    }

    /**
     * 设置打印信息<br>
     *
     * @param request
     * @param response
     * @return json data schame of print info
     * @throws Exception
     */
    public String setPrintInfo(HttpServletRequest request, HttpServletResponse response) throws Exception {
        //清除缓存
        String reportId = ParamUtils.getParameter(request, "resID", true);
        CacheManager cm = CacheManager.getInstance();
        cm.deleteReportEntry(reportId);
        String result = "";
        FastReportConfig fastConfig = getFastReportConfig(request);
        Document doc = fastConfig.getDoc();
        ADocOperate docOper = new FastDocOperate(doc, request);
        result = docOper.setPrintInfo();
        //设置临时变量，用于加载格式信息
        Map<String, Object> customMap = new HashMap<String, Object>();
        customMap.put("request", request);
        fastConfig.reload(doc, customMap);
        return result;
    }

    /**
     * 获取过滤信息<br>
     *
     * @param request
     * @param response
     * @return json data schame of filter info
     * @throws Exception
     */
    public String getFilterInfo(HttpServletRequest request, HttpServletResponse response) throws Exception {
        FastReportConfig fastConfig = getFastReportConfig(request);
        Document doc = fastConfig.getDoc();
        ADocOperate docOper = new FastDocOperate(doc, request);
        return docOper.getFilterInfo();
    }

    /**
     * 设置过滤信息<br>
     * 参数{reportId:""}
     *
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
    public String setFilterInfo(HttpServletRequest request, HttpServletResponse response) throws Exception {
        FastReportConfig fastConfig = getFastReportConfig(request);
        Document doc = fastConfig.getDoc();
        ADocOperate docOper = new FastDocOperate(doc, request);
        docOper.setFilterInfo();
        return "1";
    }

    /**
     * 更新配置XML并重新加载配置<br>
     * 参数{reportId:"全限定名",data:""}
     *
     * @param request
     * @param response
     * @return 更新操作的返回结果
     * @throws Exception
     */
    public String updataXML(HttpServletRequest request, HttpServletResponse response) throws Exception {
        FastReportConfig fastConfig = getFastReportConfig(request);
        Document doc = fastConfig.getDoc();
        ADocOperate docOper = new FastDocOperate(doc, request);
        String rtnString = docOper.updataXML();
        //设置临时变量，用于加载格式信息
        Map<String, Object> customMap = new HashMap<String, Object>();
        customMap.put("request", request);
        fastConfig.reload(doc, customMap);
        return rtnString;

    }


    /**
     * 取消列隐藏<br>
     *
     * @param request
     * @param response
     * @return json data schame of hide cols
     * @throws Exception
     */
    public String cancelColHide(HttpServletRequest request, HttpServletResponse response) throws Exception {
        FastReportConfig fastConfig = getFastReportConfig(request);
        Document doc = fastConfig.getDoc();
        ADocOperate docOper = new FastDocOperate(doc, request);
        String result = docOper.cancelColHide();
        return result;

    }


}
