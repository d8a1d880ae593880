package com.ixrotor.show.service.fast;
import com.runqian.report4.view.html.LinkUrlListener;
import com.ixrotor.common.log.Logger;
import com.ixrotor.show.cache.fast.FastReportCacheDataManager;
import com.ixrotor.show.domain.IndexRecode;
import com.ixrotor.show.domain.Position;
import com.ixrotor.show.domain.fast.FastReportConfig;
import com.ixrotor.show.service.ShowReportService;
import com.ixrotor.show.utils.CommonUtils;
import com.ixrotor.show.utils.ParamUtils;
import com.ixrotor.show.utils.UnitUtils;
import com.ixrotor.show.utils.XMLUtils;
import com.ixrotor.view.listener.LinkForSecListener;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 快表显示服务层.
 * 
 */
public class ShowFastReportService extends ShowReportService {

    private LinkUrlListener linkUrlListener = new LinkForSecListener();

    private HttpServletRequest request;

    /**
     * 给每个JSONArray对象的每个单元格对象添加表示显示格式和显示表达式的属性.
     * 
     * @param ja 每个单元格对象
     * @param cacheDataManager 快表缓存管理器
     * @param cellType 单元格类型
     * @return 单元格对象
     * @throws JSONException
     */
    private JSONArray applyDisplayFormats(JSONArray ja, FastReportCacheDataManager cacheDataManager, byte cellType)
            throws JSONException {

        FastReportConfig frc = cacheDataManager.getReportConfig();
        Map<String, String> statMap = frc.getStatMap();
        List statsList = this.parseStatMap(statMap);
        int statPointer = 0;
        Map<String, String> formatMap = frc.getDispFormatMap();
        Map<String, String> dispExpMap = frc.getDispExpMap();
        Map<String, Map<String, String>> statFormatMap = frc.getStatFormatMap();

        String gs = "g";// 获得显示表达式和显示格式的key的前缀；

        if (cellType == 2) {
            gs = "g";
        } else {
            gs = "s";
        }

        for (int i = 0; i < ja.length(); i++) {
            JSONArray rowArray = ja.getJSONArray(i);

            if ((statPointer >= statsList.size()) && (statsList.size() != 0)) {
                statPointer %= statPointer;
            }

            for (int j = 0; j < rowArray.length(); j++) {
                String expAndType = dispExpMap.get(gs + j);

                if ((expAndType != null) && !"".equals(expAndType)) {
                    String fValue = UnitUtils.getExpValue(rowArray.getJSONObject(j).getString("v"), expAndType
                            .substring(0, expAndType.indexOf("-_-")), Byte.valueOf(expAndType.substring(expAndType
                            .indexOf("-_-") + 3)), frc.getMainDataSourceName());

                    if (fValue != null) {
                        rowArray.getJSONObject(j).put("fv", fValue);
                    }
                }

                int stat = 0;

                try {
                    stat = Integer.parseInt(rowArray.getJSONObject(j).getString("s"));
                } catch (Exception e) {
                }

                String formatAndType = formatMap.get(gs + j);
                Map<String, String> statFormatAndTypeMap = statFormatMap.get(gs + j);

                if (((formatAndType != null) && !"".equals(formatAndType.trim())) && (stat >= 0) &&!(formatAndType
                        .substring(0, formatAndType.indexOf("_")).equals("无特定格式"))) {
                    String fValue = UnitUtils.getFormatValue(rowArray.getJSONObject(j).getString("v"), formatAndType
                            .substring(0, formatAndType.indexOf("_")), Byte.valueOf(formatAndType.substring(formatAndType
                            .indexOf("_") + 1)));

                    if ((fValue != null) &&!fValue.equals(rowArray.getJSONObject(j).getString("v"))) {
                        rowArray.getJSONObject(j).put("fv", fValue);
                    }
                    // 统计列格式
                } else if ((statFormatAndTypeMap != null) && (stat < 0)) {
                    if ("sum".equalsIgnoreCase(statsList.get(statPointer).toString()) && statFormatAndTypeMap
                            .containsKey("sumFormat")) {
                        String statFormatAndType = statFormatAndTypeMap.get("sumFormat");

                        if ((statFormatAndType != null) && !"".equals(statFormatAndType)) {
                            String fValue = UnitUtils.getFormatValue(rowArray.getJSONObject(j).getString("v"),
                                    statFormatAndType.substring(0, statFormatAndType.indexOf("_")), Byte.valueOf(statFormatAndType
                                            .substring(statFormatAndType.indexOf("_") + 1)));

                            if ((fValue != null) &&!fValue.equals(rowArray.getJSONObject(j).getString("v"))) {
                                rowArray.getJSONObject(j).put("fv", fValue);
                            }
                        }

                        statPointer++;
                    } else if ("max".equalsIgnoreCase(statsList.get(statPointer).toString()) && statFormatAndTypeMap
                            .containsKey("maxFormat")) {
                        String statFormatAndType = statFormatAndTypeMap.get("maxFormat");

                        if ((statFormatAndType != null) && !"".equals(statFormatAndType)) {
                            String fValue = UnitUtils.getFormatValue(rowArray.getJSONObject(j).getString("v"),
                                    statFormatAndType.substring(0, statFormatAndType.indexOf("_")), Byte.valueOf(statFormatAndType
                                            .substring(statFormatAndType.indexOf("_") + 1)));

                            if ((fValue != null) &&!fValue.equals(rowArray.getJSONObject(j).getString("v"))) {
                                rowArray.getJSONObject(j).put("fv", fValue);
                            }
                        }

                        statPointer++;
                    } else if ("min".equalsIgnoreCase(statsList.get(statPointer).toString()) && statFormatAndTypeMap
                            .containsKey("minFormat")) {
                        String statFormatAndType = statFormatAndTypeMap.get("minFormat");

                        if ((statFormatAndType != null) && !"".equals(statFormatAndType)) {
                            String fValue = UnitUtils.getFormatValue(rowArray.getJSONObject(j).getString("v"),
                                    statFormatAndType.substring(0, statFormatAndType.indexOf("_")), Byte.valueOf(statFormatAndType
                                            .substring(statFormatAndType.indexOf("_") + 1)));

                            if ((fValue != null) &&!fValue.equals(rowArray.getJSONObject(j).getString("v"))) {
                                rowArray.getJSONObject(j).put("fv", fValue);
                            }
                        }

                        statPointer++;
                    } else if ("avg".equalsIgnoreCase(statsList.get(statPointer).toString()) && statFormatAndTypeMap
                            .containsKey("avgFormat")) {
                        String statFormatAndType = statFormatAndTypeMap.get("avgFormat");

                        if ((statFormatAndType != null) && !"".equals(statFormatAndType)) {
                            String fValue = UnitUtils.getFormatValue(rowArray.getJSONObject(j).getString("v"),
                                    statFormatAndType.substring(0, statFormatAndType.indexOf("_")), Byte.valueOf(statFormatAndType
                                            .substring(statFormatAndType.indexOf("_") + 1)));

                            if ((fValue != null) &&!fValue.equals(rowArray.getJSONObject(j).getString("v"))) {
                                rowArray.getJSONObject(j).put("fv", fValue);
                            }
                        }

                        statPointer++;
                    } else if ("dcount".equalsIgnoreCase(statsList.get(statPointer).toString()) && statFormatAndTypeMap
                            .containsKey("dcountFormat")) {
                        String statFormatAndType = statFormatAndTypeMap.get("dcountFormat");

                        if ((statFormatAndType != null) && !"".equals(statFormatAndType)) {
                            String fValue = UnitUtils.getFormatValue(rowArray.getJSONObject(j).getString("v"),
                                    statFormatAndType.substring(0, statFormatAndType.indexOf("_")), Byte.valueOf(statFormatAndType
                                            .substring(statFormatAndType.indexOf("_") + 1)));

                            if ((fValue != null) &&!fValue.equals(rowArray.getJSONObject(j).getString("v"))) {
                                rowArray.getJSONObject(j).put("fv", fValue);
                            }
                        }

                        statPointer++;
                    } else if ("count".equalsIgnoreCase(statsList.get(statPointer).toString()) && statFormatAndTypeMap
                            .containsKey("countFormat")) {
                        String statFormatAndType = statFormatAndTypeMap.get("countFormat");

                        if ((statFormatAndType != null) && !"".equals(statFormatAndType)) {
                            String fValue = UnitUtils.getFormatValue(rowArray.getJSONObject(j).getString("v"),
                                    statFormatAndType.substring(0, statFormatAndType.indexOf("_")), Byte.valueOf(statFormatAndType
                                            .substring(statFormatAndType.indexOf("_") + 1)));

                            if ((fValue != null) &&!fValue.equals(rowArray.getJSONObject(j).getString("v"))) {
                                rowArray.getJSONObject(j).put("fv", fValue);
                            }
                        }

                        statPointer++;
                    } else if (statFormatAndTypeMap.containsKey("statFormat")) {
                        String statFormatAndType = statFormatAndTypeMap.get("statFormat");

                        if ((statFormatAndType != null) && !"".equals(statFormatAndType)) {
                            String fValue = UnitUtils.getFormatValue(rowArray.getJSONObject(j).getString("v"),
                                    statFormatAndType.substring(0, statFormatAndType.indexOf("_")), Byte.valueOf(statFormatAndType
                                            .substring(statFormatAndType.indexOf("_") + 1)));

                            if ((fValue != null) &&!fValue.equals(rowArray.getJSONObject(j).getString("v"))) {
                                rowArray.getJSONObject(j).put("fv", fValue);
                            }
                        }
                    }
                }
            }
        }

        return ja;
    }

    /**
     * 报表按级折叠时，调用的服务.
     * 
     * @param request 客户端请求对象
     * @param response 客户端响应对象
     * @return JSON字符串
     * @throws Exception
     * @throws JSONException
     */
    public String getFoldData(HttpServletRequest request, HttpServletResponse response) throws Exception, JSONException {
        Logger.debug("**** 折叠 ****");

        int level = Integer.parseInt(ParamUtils.getParameterFromRequest(request, "level", false, "0")); // 折叠层次
        int rowno = Integer.parseInt(ParamUtils.getParameterFromRequest(request, "rowno", false, "0")); // 折叠/展开行
        FastReportConfig fastReportConfig = getFastReportConfig(request);
        FastReportCacheDataManager cacheDataManager = (FastReportCacheDataManager) fastReportConfig.getCacheDataManager();

        foldRows(cacheDataManager, rowno, level);

        JSONObject rlt = new JSONObject();
        rlt.put("statu", 200);

        return rlt.toString();
    }

    /**
     * 处理折叠表格操作.
     * 
     * @param cacheDataManager 快表缓存管理器
     * @param rowno 行号
     * @param level 行层次
     */
    private void foldRows(FastReportCacheDataManager cacheDataManager, int rowno, int level) {
        FastReportConfig config = cacheDataManager.getReportConfig();
        Map<String, String> statMap = config.getStatMap();
        List statsList = this.parseStatMap(statMap);
        int groupStyle = config.getGroupStyle();
        int[] foldedSize = cacheDataManager.getRowIndexRecodeManager().fold(rowno, level, groupStyle);
        int foldedBegin = foldedSize[0];
        int foldedCount = foldedSize[1];

        if ((groupStyle == 2) || (groupStyle == 5) || (groupStyle == 6)) {
            cacheDataManager.removeState(foldedBegin, foldedCount);

            for (int k = 0; k < statsList.size(); k++) {
                Byte[] subState = cacheDataManager.getRowState().get(foldedBegin + k);

                for (int i = 0; i < subState.length; i++) {
                    if (i < level) {
                        subState[i] = 1;
                    } else {
                        subState[i] = 0;
                    }
                }
            }
        } else if ((groupStyle == 1) || (groupStyle == 4)) {
            cacheDataManager.removeState(foldedBegin, foldedCount);

            for (int k = 0; k < statsList.size(); k++) {
                Byte[] subState = cacheDataManager.getRowState().get(foldedBegin - k - 1);

                for (int i = 0; i < subState.length; i++) {
                    if (i < level) {
                        subState[i] = 1;
                    } else {
                        subState[i] = 0;
                    }
                }
            }
        } else {
            cacheDataManager.removeState(foldedBegin, foldedCount);
            cacheDataManager.insertRowState(level, foldedBegin, 1);
        }
    }

    /**
     * 报表按级展开时，调用的服务.
     * 
     * @param request 客户端请求对象
     * @param response 客户端响应对象
     * @return JSON字符串
     * @throws Exception
     * @throws JSONException
     */
    public String getUnfoldData(HttpServletRequest request, HttpServletResponse response) throws Exception,
            JSONException {
        this.request = request;

        int level = Integer.parseInt(ParamUtils.getParameterFromRequest(request, "level", false, "0")); // 折叠层次
        int rowno = Integer.parseInt(ParamUtils.getParameterFromRequest(request, "rowno", false, "0")); // 折叠/展开行
        FastReportConfig fastReportConfig = getFastReportConfig(request);
        FastReportCacheDataManager cacheDataManager = (FastReportCacheDataManager) fastReportConfig.getCacheDataManager();

        unfoldRows(cacheDataManager, rowno, level);

        JSONObject rlt = new JSONObject();
        rlt.put("statu", 200);

        return rlt.toString();
    }

    /**
     * 处理展开表格.
     * 
     * @param cacheDataManager 快表缓存管理对象
     * @param rowno 行号
     * @param level 行层次
     * @throws Exception
     * @throws JSONException
     */
    private void unfoldRows(FastReportCacheDataManager cacheDataManager, int rowno, int level) throws Exception,
            JSONException {
        FastReportConfig config = cacheDataManager.getReportConfig();
        Map<String, String> statMap = config.getStatMap();
        List statsList = this.parseStatMap(statMap);
        int levelCount = (config.isShowDetails()) ? (config.getGroupFields().size() + 1) : config.getGroupFields()
                .size();

        if (level < (levelCount - 1)) {
            Position pos = cacheDataManager.getRowIndexRecodeManager().getPosition(rowno);
            String condition = this.groupCondition(cacheDataManager, pos.getLevel(), rowno);
            int groupStyle = config.getGroupStyle();
            int count = 0;
            Object[][] orgiData = null;
            IndexRecode ir = cacheDataManager.getRowIndexRecode(rowno, level + 1);

            if (ir != null) {
                count = cacheDataManager.getRowIndexRecodeManager().unfold(ir.getLevel(), ir.getParentIndex(),
                        groupStyle);
            } else {
                orgiData = buildLevelData(config, level + 1, 0, 0, condition);
                count = orgiData.length - 1;
                cacheDataManager.addRowIndexRecode(level + 1, rowno, count, groupStyle);
                cacheDataManager.writeCacheFile(orgiData, level + 1);
            }

            for (Object stat : statsList) {
                cacheDataManager.getRowState().remove(rowno);
            }

            if ((groupStyle == 1) || (groupStyle == 4)) {
                cacheDataManager.insertRowState(0, rowno, statsList.size(), (byte) -1);
                cacheDataManager.insertRowState(level + 1, rowno + statsList.size(), count);
                count++;
            } else if ((groupStyle == 2) || (groupStyle == 5) || (groupStyle == 6)) {
                cacheDataManager.insertRowState(level + 1, rowno, count);
                cacheDataManager.insertRowState(0, rowno + count, statsList.size(), (byte) -1);
                count++;
            } else {
                cacheDataManager.insertRowState(level + 1, rowno, count);
            }

        }
    }

    /**
     * 构造分组行的条件.
     * 
     * @param cacheDataManager 快表缓存管理对象
     * @param level 行所处的层次
     * @param index 行索引
     * @return 条件
     * @throws JSONException
     * @throws Exception
     */
    private String groupCondition(FastReportCacheDataManager cacheDataManager, int level, int index)
            throws JSONException, Exception {
        String cond = "";
        JSONObject data = this.getData(cacheDataManager, index, 1, level);
        JSONArray row = data.getJSONArray("rowData");
        if ((row != null) && (row.length() > 0)) {
            row = row.getJSONArray(0);
            cond = buildCondition(cacheDataManager, row, level);
        }
        return cond;
    }

    /**
     * 获得快表报表样式具体属性值.
     * 
     * @param request 客户请求对象
     * @return JSON字符串
     * @throws Exception
     */
    protected JSONObject getReportCss(HttpServletRequest request) throws Exception {
        FastReportConfig fastConfig = getFastReportConfig(request);
        String styleFilePath = CommonUtils.getAbsolutePath(request, ParamUtils.getParameter(request,
                "fastReportStyleDir", true)).replace("\\", "/");

        if (!styleFilePath.endsWith("/")) {
            styleFilePath = styleFilePath + "/";
        }

        return getReportCss(fastConfig, styleFilePath);
    }

    /**
     * 获得快表报表样式具体属性值.
     * 
     * @param config FastReportConfig对象.
     * @param styleFilePath 样式文件所在目录
     * @return JSON字符串
     */
    protected JSONObject getReportCss(FastReportConfig config, String styleFilePath) {
        Map<String, String> styleMap = config.getStyleMap();

        if (!styleFilePath.endsWith("/")) {
            styleFilePath = styleFilePath + "/";
        }

        String styleFileName = styleFilePath + config.getStyle() + ".xml";
        Document styleDoc = XMLUtils.getDoc(styleFileName);

        Element root = styleDoc.getRootElement();
        JSONObject jo = new JSONObject();

        try {
            jo.put("title", this.element2JSON(root.getChild("Title")));
            jo.put("corner", this.element2JSON(root.getChild("ColHeader")));
            jo.put("colHeader", this.element2JSON(root.getChild("ColHeader")));
            jo.put("rowHeader", this.element2JSON(root.getChild("RowHeader")));
            jo.put("sumHeader", this.element2JSON(root.getChild("SumHeader")));
            jo.put("subSumHeader", this.element2JSON(root.getChild("SubSumHeader")));
            jo.put("data1", this.element2JSON(root.getChild("Data1")));
            jo.put("data2", this.element2JSON(root.getChild("Data2")));
            jo.put("foot", this.element2JSON(root.getChild("Foot")));

            for (String key : styleMap.keySet()) {
                if (key.equalsIgnoreCase("colHeaderStyle")) {
                    if ((styleMap.get(key) != null) && !"".equals(styleMap.get(key))) {
                        jo.put(key, this.parseParamString(styleMap.get(key)));
                    }
                } else if (key.equalsIgnoreCase("detailStyle")) {
                    if ((styleMap.get(key) != null) && !"".equals(styleMap.get(key))) {
                        jo.put(key, this.parseParamString(styleMap.get(key)));
                    }
                } else if (key.equalsIgnoreCase("subSumHeaderStyle")) {
                    if ((styleMap.get(key) != null) && !"".equals(styleMap.get(key))) {
                        jo.put(key, this.parseParamString(styleMap.get(key)));
                    }
                } else if (key.equalsIgnoreCase("sumHeaderStyle")) {
                    if ((styleMap.get(key) != null) && !"".equals(styleMap.get(key))) {
                        jo.put(key, this.parseParamString(styleMap.get(key)));
                    }
                } else if (key.equalsIgnoreCase("groupEmptyStyle")) {
                    if ((styleMap.get(key) != null) && !"".equals(styleMap.get(key))) {
                        jo.put(key, this.parseParamString(styleMap.get(key)));
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.debug(e.getMessage());
        }

        return jo;
    }

    /**
     * 获得快表报表样式具体属性值.
     * 
     * @param request 客户端请求对象
     * @param config FastReportConfig对象
     * @return JSON字符串
     */
    protected JSONObject getReportCss(HttpServletRequest request, FastReportConfig config) {
        String styleFilePath = CommonUtils.getAbsolutePath(request, ParamUtils.getParameter(request,
                "fastReportStyleDir", true)).replace("\\", "/");

        if (!styleFilePath.endsWith("/")) {
            styleFilePath = styleFilePath + "/";
        }

        String styleFileName = styleFilePath + config.getStyle() + ".xml";
        Document styleDoc = XMLUtils.getDoc(styleFileName);

        Element root = styleDoc.getRootElement();
        JSONObject jo = new JSONObject();

        try {
            jo.put("title", this.element2JSON(root.getChild("Title")));
            jo.put("corner", this.element2JSON(root.getChild("ColHeader")));
            jo.put("colHeader", this.element2JSON(root.getChild("ColHeader")));
            jo.put("rowHeader", this.element2JSON(root.getChild("RowHeader")));
            jo.put("sumHeader", this.element2JSON(root.getChild("SumHeader")));
            jo.put("subSumHeader", this.element2JSON(root.getChild("SubSumHeader")));
            jo.put("data1", this.element2JSON(root.getChild("Data1")));
            jo.put("data2", this.element2JSON(root.getChild("Data2")));
            jo.put("foot", this.element2JSON(root.getChild("Foot")));
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.debug(e.getMessage());
        }

        return jo;
    }

    /**
     * jdom→JSON的转换.
     * 
     * @param element 待转换Element对象
     * @return JSONObject对象
     * @throws JSONException
     */
    @SuppressWarnings("unchecked")
	protected JSONObject element2JSON(Element element) throws JSONException {
        JSONObject result = new JSONObject();
        List<Attribute> attrNameList = element.getAttributes();

        for (Attribute attr : attrNameList) {
            result.put(attr.getName(), attr.getValue());
        }

        return result;
    }

    /**
     * 获得报表配置信息的JSON对象.
     * 
     * @param request 客户端请求对象
     * @param response 客户端响应对象
     * @return 报表配置信息的JSON字符串
     * @throws JSONException
     * @throws NumberFormatException
     * @throws Exception
     */
    public String getReportConfig(HttpServletRequest request, HttpServletResponse response) throws JSONException,
            NumberFormatException, Exception {
        String clearCache = request.getParameter("clearCache");
        int length = 0;
        if ((clearCache != null) && "true".equals(clearCache.trim())) {
            clearCache(request, response);
        }

        FastReportConfig frc = this.getFastReportConfig(request);
        FastReportCacheDataManager cacheDataManager = (FastReportCacheDataManager) frc.getCacheDataManager();

        cacheDataManager.initContext(request);
        frc.setParamValue(cacheDataManager.getContext());

        JSONObject jo = cacheDataManager.getReportConfigJSON();

        if (jo == null) {
            jo = this.getConfigJson(frc, request);
            cacheData(cacheDataManager, length);
            cacheDataManager.setReportConfigJSON(jo);
        }

        Logger.debug(jo.toString());

        return jo.toString();
    }

}
