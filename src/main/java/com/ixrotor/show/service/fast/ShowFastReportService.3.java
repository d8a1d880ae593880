package com.ixrotor.show.service.fast;
import com.runqian.report4.model.expression.Expression;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.view.html.LinkUrlListener;
import com.ixrotor.common.util.Base64Util;
import com.ixrotor.show.cache.fast.FastReportCacheDataManager;
import com.ixrotor.show.data.engine.CustomDataSetDataEngine;
import com.ixrotor.show.data.engine.DataEngineFactory;
import com.ixrotor.show.data.engine.IDataEngine;
import com.ixrotor.show.domain.fast.FastReportConfig;
import com.ixrotor.show.service.ShowReportService;
import com.ixrotor.show.utils.CommonUtils;
import com.ixrotor.show.utils.ParamUtils;
import com.ixrotor.view.listener.LinkForSecListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.jdom.Element;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves fast-report requests: clearing the cache, paging rows out of the cache, appending
 * expression (target) columns, and turning the rows into JSON cells. In those cells, area 0 is the
 * corner, 1 the column header, 2 the row header and 3 the data.
 */
public class ShowFastReportService extends ShowReportService {
    /**
     * 快速报表 单元格联动
     */
    private LinkUrlListener _$2 = new LinkForSecListener();

    private HttpServletRequest _$1;

    /**
     * 根据请求中的列宽设置更新报表定义的行高与列宽
     */
    private void _$1(Element rootElement, HttpServletRequest request, FastReportConfig config) {
        // Nothing changes unless colWidthStr is non-empty. "basic" resets every field to the basic
        // colWidth and keeps the stored row height. Any other value is a JSON object keyed by
        // field name, with the row height taken from the rowHeight parameter.
        String rowHeight = "";
        String basicColWidth = rootElement.getChild("colWidth").getText();
        String colWidthStr = Base64Util.Base64Decode("colWidthStr", request);
        if (colWidthStr != null && !"".equals(colWidthStr)) {
            if (!"basic".equals(colWidthStr)) {
                rowHeight = request.getParameter("rowHeight");
            } else {
                rowHeight = rootElement.getChild("rowHeight").getText();
                config.setColWidth(basicColWidth);
            }
            rootElement.getChild("rowHeight").setText(rowHeight);
            config.setRowHeight(rowHeight);
            try {
                JSONObject colJson = null;
                if (!"basic".equals(colWidthStr) && !"".equals(colWidthStr)) {
                    colJson = new JSONObject(colWidthStr);
                } else {
                    colJson = new JSONObject();
                }
                List groupFieldList = rootElement.getChild("groupFields").getChildren();
                for (int i = 0; i < groupFieldList.size(); i++) {
                    Element fieldElement = (Element) groupFieldList.get(i);
                    String fieldName = fieldElement.getAttributeValue("name");
                    if (!"basic".equals(colWidthStr) && !"".equals(colWidthStr)) {
                        // A group field missing from the JSON throws here. The remaining fields
                        // and all select fields are then skipped, but the widths below are still
                        // re-read.
                        fieldElement.setAttribute("width", colJson.getString(fieldName));
                    } else {
                        colJson.put(fieldName, basicColWidth);
                        fieldElement.setAttribute("width", basicColWidth);
                    }
                }
                // Select fields may sit inside folders, so they are handled recursively.
                _$1(rootElement.getChild("selectFields"), colJson, colWidthStr, basicColWidth);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The widths are re-read from the updated XML so the config matches the width
            // attributes.
            config.setGroupFieldsWidth(config.parseGroupFieldsWidth(rootElement));
            config.setSelectFieldsWidth(config.parseSelectFieldsWidth(rootElement));
        }
    }

    /**
     * 递归设置选择字段（含文件夹下的字段）的列宽
     */
    private void _$1(Element node, JSONObject colJson, String colWidthStr, String basicColWidth) throws JSONException {
        // Only "field" and "folder" children are visited, in any case. A field name missing from
        // colJson throws to the caller.
        List<Element> children = node.getChildren();
        for (Element child : children) {
            if ("field".equalsIgnoreCase(child.getName())) {
                String fieldName = child.getAttributeValue("name");
                if (colWidthStr.equals("basic")) {
                    child.setAttribute("width", basicColWidth);
                    continue;
                }
                child.setAttribute("width", colJson.getString(fieldName));
                continue;
            }
            if ("folder".equalsIgnoreCase(child.getName())) {
                _$1(child, colJson, colWidthStr, basicColWidth);
            }
        }
    }

    /**
     * 通用查询条件含分组时，将其作为查询条件
     */
    private void _$1(Element root) {
        try {
            String commonQueryCondition = Base64Util.Base64Decode(root.getChildText("commonQueryCondition"));
            if (commonQueryCondition != null && !"".equals(commonQueryCondition)) {
                JSONObject jo = new JSONObject(commonQueryCondition);
                if (jo.has("groups")) {
                    // The still-encoded text is copied, not the decoded JSON. Text that is not
                    // valid JSON leaves querys unchanged.
                    root.getChild("querys").setText(root.getChildText("commonQueryCondition"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 清除缓存
     */
    public String clearCache(HttpServletRequest request,
                             HttpServletResponse response) {
        try {
            FastReportConfig frConfig = getFastReportConfig(request);
            FastReportCacheDataManager cdManager = null;
            if (frConfig != null) {
                cdManager = (FastReportCacheDataManager) frConfig.getCacheDataManager();
            }
            // A missing config or cache manager is reported with the true flag and the
            // expired-cache message.
            if (frConfig == null || cdManager == null) {
                return CommonUtils.getRespMess(true, "当前报表缓存已失效");
            }
            cdManager.clearCache();
            // The config is detached from the cleared manager. Any exception ends in the same
            // response as success.
            frConfig.setCacheDataManager(null);
        } catch (Exception e) {
        }
        return CommonUtils.getRespMess(false, "");
    }


    /**
     * 格式化数据
     */
    public String getData(HttpServletRequest request,
                          HttpServletResponse response) throws Exception, JSONException {
        _$1 = request;

        ParamUtils.getParameter(request, "resID", true);
        // Missing begin, length and level default to 0, and non-numeric values throw.
        int begin = Integer.parseInt(ParamUtils.getParameterFromRequest(request,
                "begin", false, "0"));
        int length = Integer.parseInt(ParamUtils.getParameterFromRequest(
                request, "length", false, "0"));
        int level = Integer.parseInt(ParamUtils.getParameterFromRequest(request,
                "level", false, "0"));
        FastReportConfig frc = getFastReportConfig(request);
        FastReportCacheDataManager cacheDataManager = (FastReportCacheDataManager) frc.getCacheDataManager();
        String refreshData = ParamUtils.getParameter(request, "refresh", false);
        // The cache is filled with length rows only when refresh is "no".
        if ("no".equals(refreshData)) {
            cacheData(cacheDataManager, length);
        }
        JSONObject rlt = getData(cacheDataManager, begin, length, level);
        // 隐藏列功能
        rlt.put("inVisibleCols", _$1(frc.getInVisibleCols()));
        rlt.put("hiddenFields", _$1(frc.getHiddenFields()));
        String result = CommonUtils.replaceEmptyStr(rlt.toString());
        int statPosition = Integer.parseInt(ParamUtils.getParameterFromRequest(request,
                "statPosition", false, "0"));
        //表体分组样式
        int groupStyle = Integer.parseInt(ParamUtils.getParameterFromRequest(
                request, "groupStyle", false, "0"));

        // groupStyle and statPosition come from the request here, not from the config.
        if (groupStyle >= 3) {
            result = handlerGroupStyle(result, groupStyle, statPosition);
        }

        return result;
    }

    public void confirmInVisibleCols(HttpServletRequest request, JSONObject rlt, FastReportConfig frc) throws Exception, JSONException {
        JSONObject json = new JSONObject();
        String setJson = ParamUtils.getParameter(request, "setJson", true);
        if (setJson != null) {
            json = new JSONObject(setJson);
            if (json.has("colName")) {
                String key = json.getString("colName");
                key = Base64Util.Base64Decode(key);
                String hideCol = json.getString("inVisible");
                // The presence check is a substring test on the serialized list, and the key is
                // added only when inVisible is "true".
                if ("true".equals(hideCol) && rlt.get("inVisibleCols").toString().indexOf(key) == -1) {
                    frc.getInVisibleCols().add(key);
                    rlt.put("inVisibleCols", _$1(frc.getInVisibleCols()));
                }
            }
        }
    }

    /**
     * 取缓存中的报表数据并组装成角、行、列、数据区的JSON
     */
    public JSONObject getData(FastReportCacheDataManager cacheDataManager,
                              int begin, int length, int level) throws JSONException,
            Exception {

        FastReportConfig config = cacheDataManager.getReportConfig();
        int groupStyle = config.getGroupStyle();
        // 获取报表数据
        Object[][] orgiData = null;
        if (orgiData == null)
            orgiData = cacheDataManager.getData(begin, length);

        // 无分组且缓存数据不足时重新取数并写入缓存
        if ((orgiData == null || orgiData.length <= 1) && config.getGroupFields().size() <= 0
                || orgiData.length <= length && begin + orgiData.length <= config.getMaxRowCount()
                && config.getGroupFields().size() <= 0) {
            // The refetch always starts at level 0 with no condition. It passes through calcTarget
            // before being written, so the cache holds the computed target columns. Row 0 is the
            // header, so orgiData.length - 1 rows are recorded; 11 fetched rows record 10.
            orgiData = _$1(config, 0, begin, length, "");
            orgiData = calcTarget(config, orgiData);
            int maxIndex = cacheDataManager.getRowIndexRecodeManager().getMaxIndex(level);
            cacheDataManager.addRowIndexRecode(level, maxIndex + 1, orgiData.length - 1, 0);
            cacheDataManager.writeCacheFile(orgiData, level);
        }

        Object[][] cornerData = _$1(config);
        Object[][] rowData = _$1(orgiData, config.getGroupFields());
        Object[][] colData = _$2(config);
        Object[][] data = _$1(orgiData, config.getSelectFields());

        JSONArray cornerJSON = _$1(cornerData, cacheDataManager, (byte) 0, begin);
        JSONArray rowDataJSON = _$1(rowData, cacheDataManager, (byte) 2, begin);
        JSONArray colDataJSON = _$1(colData, cacheDataManager, (byte) 1, begin);
        JSONArray dataJSON = _$1(data, cacheDataManager, (byte) 3, begin);

        _$2(rowDataJSON, cacheDataManager, (byte) 2,
                cornerJSON, rowDataJSON, colDataJSON, dataJSON);
        // The data pass below receives the rowDataJSON returned here.
        if (config.getGroupFields().size() > 0 && groupStyle != 0 && groupStyle != 3) {
            rowDataJSON = addSumTotalSign(rowDataJSON, cacheDataManager);
        }
        _$2(dataJSON, cacheDataManager, (byte) 3,
                cornerJSON, rowDataJSON, colDataJSON, dataJSON);

        JSONObject rlt = new JSONObject();
        rlt.put("title", config.getTitle());
        rlt.put("foot", config.getFoot());
        rlt.put("cornerData", cornerJSON);
        rlt.put("rowData", rowDataJSON);
        rlt.put("colData", colDataJSON);
        rlt.put("data", dataJSON);
        rlt.put("dispValues", new JSONObject(config.getDispValues()));

        return rlt;
    }

    /**
     * 按照条件获取数据
     */
    private Object[][] _$1(FastReportConfig config, int level, int begin,
                           int length, String condition) throws Exception {
        config.initQueryConfig();
        List<String> groupFields = config.getGroupFields();
        List<String> selectFields = config.getSelectFields();
        config.getStatMap();
        Map<String, String> orderMap = config.getOrderMap();
        Object[][] orgiData = null;
        // With groups [A, B, C] and level 1, A and B are selected with null and C is marked
        // "empty". When level reaches the group count, all group fields are selected and the
        // last-level query is used instead.
        if (level < groupFields.size()) {
            Map<String, String> selects = config.getSelects();
            for (int i = 0; i < groupFields.size(); ++i) {
                if (i <= level) {
                    selects.put(groupFields.get(i), null);
                } else {
                    selects.put(groupFields.get(i), "empty");
                }
            }
            for (int i = 0; i < selectFields.size(); ++i) {
                // A select field that has target fields is replaced in the query by the fields its
                // expression reads.
                if (config.getTargetFields().containsKey(selectFields.get(i))) {
                    for (String field : config.getTargetFields().get(
                            selectFields.get(i))) {
                        selects.put(field, null);
                    }
                } else
                    selects.put(selectFields.get(i), null);
            }
            Map<String, String> orders = config.getOrders();
            // Entries are added to the map the config already holds, so earlier entries stay
            // unless overwritten.
            orders.putAll(orderMap);
            config.setBegin(begin);
            config.setLength(length);
            // The end is inclusive: begin 0 with length 50 gives end 49, and length 0 gives end
            // begin - 1.
            config.setEnd(begin + length - 1);

            config.setConditions(getConditionList(condition));

            config.setQueryType(CustomDataSetDataEngine.QueryType_GroupData);
            IDataEngine engine = DataEngineFactory
                    .getDataEngineInstance(config.getDatasetType());
            orgiData = engine.fetch(config);
        } else {

            Map<String, String> selects = config.getSelects();
            config.setGroups(new ArrayList<String>());

            for (int i = 0; i < groupFields.size(); ++i) {
                selects.put(groupFields.get(i), null);
            }
            for (int i = 0; i < selectFields.size(); ++i) {
                if (config.getTargetFields().containsKey(selectFields.get(i))) {
                    for (String field : config.getTargetFields().get(
                            selectFields.get(i))) {
                        selects.put(field, null);
                    }
                } else
                    selects.put(selectFields.get(i), null);
            }
            Map<String, String> orders = config.getOrders();
            orders.putAll(orderMap);
            config.setBegin(begin);
            config.setLength(length);
            config.setEnd(begin + length - 1);

            config.setConditions(getConditionList(condition));

            config.setQueryType(CustomDataSetDataEngine.QueryType_LastLevelAllData);
            IDataEngine engine = DataEngineFactory
                    .getDataEngineInstance(config.getDatasetType());
            orgiData = engine.fetch(config);
        }

        return orgiData;
    }

    /**
     * 计算目标字段
     * <p>
     * 目标字段的计算：拿表达式和对应的字段去计算得到值，
     * 再按分组字段、选择字段的顺序重排各列
     */
    public Object[][] calcTarget(FastReportConfig config, Object[][] selectFieldsData) {
        // Row 0 of the input holds the column names and later rows hold values. Only target
        // expressions that are also select fields are computed. Without any, the input is returned
        // as is.
        boolean flag = false;
        Map<String, List<String>> srcTargetFields = config.getTargetFields();
        Map<String, List<String>> targetFields = new HashMap<String, List<String>>();
        for (String field : config.getSelectFields()) {
            if (srcTargetFields.containsKey(field)) {
                targetFields.put(field, srcTargetFields.get(field));
                flag = true;
            }
        }
        // 无目标字段
        if (!flag) {
            return selectFieldsData;
        } else {
            int rowLength = selectFieldsData.length;
            // For example, 4 fetched columns and 2 target expressions give 6 columns.
            int colLength = selectFieldsData[0].length + targetFields.size();

            //复制原数据，并为目标字段预留列
            Object[][] result = new Object[rowLength][colLength];
            for (int i = 0; i < result.length; i++) {
                for (int j = 0; j < selectFieldsData[0].length; j++) {
                    result[i][j] = selectFieldsData[i][j];
                }
            }


            config.getFieldAliasMap();
            int count = 0, count2 = 0;
            for (String exp : targetFields.keySet()) {
                List<String> fields = targetFields.get(exp);
                List<Integer> position = getFieldsPosition(fields, selectFieldsData[0]);
                for (int i = 1; i < result.length; i++) {
                    Context context = new Context();
                    for (int j = 0; j < position.size(); j++) {
                        // The fields and their positions are paired by index, so each field must
                        // match exactly one header cell. A field that matches none or several
                        // shifts every later pair.
                        context.setParamValue(fields.get(j), result[i][position.get(j)]);
                    }
                    Expression ex = new Expression(context, exp);
                    Object value = ex.calculate(context, false);
                    //目标字段的值追加在原有列之后
                    result[i][selectFieldsData[0].length + count] = value;

                    //清空表达式中用到的、既非选择字段也非分组字段的列
                    for (int k = 0; k < position.size(); k++) {
                        // Columns read only by an expression are blanked so the compaction below
                        // drops them. Any cell equal to "" is dropped the same way.
                        if (!(config.getSelectFields().contains(result[0][position.get(k)]) || config.getGroupFields().contains(result[0][position.get(k)]))) {
                            result[i][position.get(k)] = "";
                        }
                    }
                }

                // The target column's header is the expression text itself, because that text is
                // also the select-field key. The reordering below finds the column by that name.
                result[0][selectFieldsData[0].length + count] = exp;

                for (int k = 0; k < position.size(); k++) {
                    if (!(config.getSelectFields().contains(result[0][position.get(k)]) || config.getGroupFields().contains(result[0][position.get(k)]))) {
                        result[0][position.get(k)] = "";
                    }
                }

                count++;
            }

            for (String exp : targetFields.keySet()) {
                List<String> fields = targetFields.get(exp);
                getFieldsPosition(fields, selectFieldsData[0]);
                //去掉被清空的单元格
                for (int i = 0; i < result.length; i++) {
                    List<Object> temp = new ArrayList<Object>();
                    for (Object cell : result[i]) {
                        if (!"".equals(cell)) {
                            temp.add(cell);
                        }
                    }
                    result[i] = temp.toArray();
                }

                count2++;
            }

            List<String> groupFields = config.getGroupFields();
            List<String> selectFields = config.getSelectFields();
            // The width comes from the compacted header row. Group fields fill the first columns,
            // then select fields follow. For example, groups [region] and selects [sales, a+b]
            // give columns region, sales, a+b. The matching here is exact, while getFieldsPosition
            // ignores case.
            Object[][] resultCopy = new Object[result.length][result[0].length];
            //过滤分组字段与选择字段
            for (int i = 0; i < groupFields.size(); i++) {
                for (int j = 0; j < result[0].length; j++) {
                    if (groupFields.get(i).equals(result[0][j])) {
                        for (int k = 0; k < result.length; k++) {
                            resultCopy[k][i] = result[k][j];
                        }
                        break;
                    }
                }
            }
            for (int i = 0; i < selectFields.size(); i++) {
                for (int j = 0; j < result[0].length; j++) {
                    if (selectFields.get(i).equals(result[0][j])) {
                        for (int k = 0; k < result.length; k++) {
                            resultCopy[k][i + groupFields.size()] = result[k][j];
                        }
                        break;
                    }
                }
            }
            return resultCopy;
        }
    }

    public Object[][] calcTargetForNoGroup(FastReportConfig config, Object[][] selectFieldsData) {
        // Unlike calcTarget, every configured target is computed, whether or not it is selected.
        // Each data row is compacted right after its value is set; the header is compacted once
        // per expression.
        Map<String, List<String>> targetFields = config.getTargetFields();
        int rowLength = selectFieldsData.length;
        int colLength = selectFieldsData[0].length + targetFields.size();

        //复制原数据，并为目标字段预留列
        Object[][] result = new Object[rowLength][colLength];
        for (int i = 0; i < result.length; i++) {
            for (int j = 0; j < selectFieldsData[0].length; j++) {
                result[i][j] = selectFieldsData[i][j];
            }
        }


        config.getFieldAliasMap();
        int count = 0;
        for (String exp : targetFields.keySet()) {
            List<String> fields = targetFields.get(exp);
            List<Integer> position = getFieldsPosition(fields, selectFieldsData[0]);
            for (int i = 1; i < result.length; i++) {
                Context context = new Context();
                for (int j = 0; j < position.size(); j++) {
                    context.setParamValue(fields.get(j), result[i][position.get(j)]);
                }
                Expression ex = new Expression(context, exp);
                Object value = ex.calculate(context, false);
                //目标字段的值追加在原有列之后
                result[i][selectFieldsData[0].length + count] = value;

                //清空表达式中用到的、既非选择字段也非分组字段的列
                for (int k = 0; k < position.size(); k++) {
                    if (!(config.getSelectFields().contains(result[0][position.get(k)]) || config.getGroupFields().contains(result[0][position.get(k)]))) {
                        result[i][position.get(k)] = "";
                    }
                }

                //重组
                List<Object> temp1 = new ArrayList<Object>();
                for (Object cell : result[i]) {
                    if (!"".equals(cell)) {
                        temp1.add(cell);
                    }
                }
                result[i] = temp1.toArray();
            }

            result[0][selectFieldsData[0].length + count] = exp;

            for (int k = 0; k < position.size(); k++) {
                if (!(config.getSelectFields().contains(result[0][position.get(k)]) || config.getGroupFields().contains(result[0][position.get(k)]))) {
                    result[0][position.get(k)] = "";
                }
            }

            List<Object> temp = new ArrayList<Object>();
            for (Object cell : result[0]) {
                if (!"".equals(cell)) {
                    temp.add(cell);
                }
            }
            result[0] = temp.toArray();
            count++;
        }


        return result;
    }

    /**
     * 在数据列中获取
     */
    public List<Integer> getFieldsPosition(List<String> fields, Object[] colName) {

        // Matching ignores case and adds one position per matching header cell, in the order of
        // fields. Header cells are converted with toString.
        List<Integer> position = new ArrayList<Integer>();
        for (int i = 0; i < fields.size(); i++) {
            for (int j = 0; j < colName.length; j++) {
                if (fields.get(i).equalsIgnoreCase(colName[j].toString())) {
                    position.add(j);
                }
            }
        }
        return position;
    }

    /**
     * 数据格式：单元格样式、单元格区域、具体数值、单元格宽度
     */
    private JSONArray _$1(Object[][] data,
                          FastReportCacheDataManager cacheDataManager, byte area, int index)
            throws JSONException {
        JSONArray rlt = new JSONArray();
        List<Byte[]> state = null;
        // Row state is attached only for the row header, or for the data area when groups exist.
        if (area == 2 || (area == 3 && cacheDataManager.getReportConfig().getGroupFields().size() > 0)) {
            state = cacheDataManager.getRowState();
        }
        for (int i = 0; i < data.length; ++i) {
            JSONArray row = new JSONArray();
            for (int j = 0; j < data[i].length; ++j) {
                JSONObject cell = new JSONObject();
                if (state != null) {
                    // State rows are addressed from begin, so cell row i reads state begin + i.
                    // When a state row is shorter than the data row, its last byte is reused.
                    if (j < state.get(index + i).length)
                        cell.put("s", state.get(index + i)[j]);
                    else
                        cell.put("s", state.get(index + i)[state.get(index + i).length - 1]);
                }
                cell.put("v", data[i][j]);
                cell.put("a", area);

                String cellWidth = _$1(cacheDataManager, area, j);
                cell.put("cellWidth", cellWidth);

                row.put(cell);
            }
            rlt.put(row);
        }
        return rlt;
    }

    private String _$1(FastReportCacheDataManager cacheDataManager, byte area, int j) {
        // The report-wide colWidth is used unless the group and select widths differ. In that
        // case, corner and row-header cells take the group width at column j and the other areas
        // take the select width. An empty entry falls back to colWidth.
        String width = cacheDataManager.getReportConfig().getColWidth();
        if (!_$1(cacheDataManager.getReportConfig().getGroupFieldsWidth(), cacheDataManager.getReportConfig().getSelectFieldsWidth())) {
            if (area == 2 || area == 0)
                width = ((String) cacheDataManager.getReportConfig().getGroupFieldsWidth().get(j)).equals("") ? width : (String) cacheDataManager.getReportConfig().getGroupFieldsWidth().get(j);
            else
                width = ((String) cacheDataManager.getReportConfig().getSelectFieldsWidth().get(j)).equals("") ? width : (String) cacheDataManager.getReportConfig().getSelectFieldsWidth().get(j);
        }
        return width;
    }

    private boolean _$1(List<String> groupFieldsWidth, List<String> selectFieldsWidth) {
        // True when every width in both lists is the same value or both lists are empty. For
        // example, ["80","80"] with ["80"] gives true, and ["80"] with ["120"] gives false.
        boolean b = true;
        HashSet<String> set = new HashSet<String>();
        for (int i = 0; i < groupFieldsWidth.size(); i++) {
            set.add(groupFieldsWidth.get(i));
        }
        for (int i = 0; i < selectFieldsWidth.size(); i++) {
            set.add(selectFieldsWidth.get(i));
        }
        if (set.size() > 1) {
            b = false;
        }
        return b;
    }
}
