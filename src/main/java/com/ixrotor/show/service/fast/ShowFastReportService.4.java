package com.ixrotor.show.service.fast;
import com.runqian.report4.model.expression.Expression;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.view.html.LinkUrlListener;
import com.ixrotor.common.util.Base64Util;
import com.ixrotor.show.cache.fast.FastReportCacheDataManager;
import com.ixrotor.show.domain.Node;
import com.ixrotor.show.domain.fast.FastReportConfig;
import com.ixrotor.show.service.ShowReportService;
import com.ixrotor.show.utils.RAQTo16Color;
import com.ixrotor.show.utils.UnitUtils;
import com.ixrotor.view.listener.LinkForSecListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowFastReportService extends ShowReportService {
    private LinkUrlListener _$2 = new LinkForSecListener();

    private HttpServletRequest _$1;

    /**
     * The column-header grid has one row more than the value _$2 returns for the complex fields,
     * and one column per select field.
     */
    private Object[][] _$2(FastReportConfig config) {
        int rowCount = this._$2(config.getComplexSelectFields()) + 1;
        int colCount = config.getSelectFields().size();
        String[][] data = new String[rowCount][colCount];
        List<Node> selectFields = config.getComplexSelectFields();
        this._$1(data, selectFields, 0, 0);
        return data;
    }

    /**
     * Swaps each cell whose text is a display-value key for its display text. The grid must be
     * rectangular, and an empty grid is left unchanged.
     */
    private void _$1(String[][] data,FastReportConfig fastReportConfig){
        Map<String,String> dispValues = fastReportConfig.getDispValues();
        for (int i = 0; i < data.length; i++) {
            for (int j = 0; j < data[0].length; j++) {
                if(dispValues.containsKey(data[i][j])){
                    data[i][j] = dispValues.get(data[i][j]);
                }
            }
        }
    }

    /**
     * Fills the column-header grid recursively. A leaf writes its value from this row down to the
     * last row, so a shallow leaf spans the remaining header rows. A parent writes its value in
     * the first of its getColCount columns, blanks the rest, and recurses one row lower at the
     * same column. getColCount must equal the number of leaf columns under the node, or columns
     * overlap or run past the array. Example: [A(B, C), D] with 2 rows gives row 0 = A, "", D and
     * row 1 = B, C, D.
     */
    private void _$1(String[][] data, List<Node> selectFields, int row, int col) {
        for (Node node : selectFields) {
            if (node.getChildren().size() == 0) {
                for (int i = row; i < data.length; i++) {
                    data[i][col] = node.getValue();
                }
            } else {
                for (int j = 0; j < node.getColCount(); j++) {
                    if (j == 0) {
                        data[row][col + j] = node.getValue();
                    } else {
                        data[row][col + j] = "";
                    }
                }
                this._$1(data, node.getChildren(), row + 1, col);
            }
            // Siblings sit side by side, so the next node starts after this node's column span.
            col += node.getColCount();
        }
    }

    /**
     * The corner grid uses the same row count as the column header so the two line up. Every row
     * repeats all group field names, for example [region, year] on each of 3 rows.
     */
    private Object[][] _$1(FastReportConfig config) {
        int rowCount = this._$2(config.getComplexSelectFields()) + 1;
        int colCount = config.getGroupFields().size();
        String[][] data = new String[rowCount][colCount];
        List<String> groupFields = config.getGroupFields();
        for (int i = 0; i < data.length; i++) {
            for (int j = 0; j < groupFields.size(); j++) {
                data[i][j] = groupFields.get(j);
            }
        }
        return data;
    }

    /**
     * Walks the field tree. An empty list gives 0, which leads to a one-row header.
     */
    private int _$2(List<Node> complexSelectFields) {
        int r = 0;
        for (Node node : complexSelectFields) {
            if (r < node.getLevel()) {
                r = node.getLevel();
            }
            if(node.getChildren().size() > 0){
                r = this._$2(node.getChildren());
            }
        }
        return r;
    }

    /**
     * Passes run in this order on the same array, each changing cells in place: alarm styles, then
     * hyperlinks, then the final pass. A JSONException skips the remaining passes and leaves
     * earlier changes in place.
     */
    private void _$2(JSONArray ja, FastReportCacheDataManager cacheDataManager, byte cellType,JSONArray cornerJSON,JSONArray rowDataJSON,JSONArray colDataJSON,JSONArray dataJSON) {
        try {
            ja=_$2(ja, cacheDataManager, cellType);
            ja=_$1(ja, cacheDataManager, cellType,cornerJSON,rowDataJSON,colDataJSON,dataJSON);
            ja=_$1(ja, cacheDataManager, cellType);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Alarm styling applies only to cellType 3. Alarm rules are keyed by column index, and cells
     * carry their text in "v".
     */
    private JSONArray _$2(JSONArray ja, FastReportCacheDataManager cacheDataManager, byte cellType) throws JSONException {
        FastReportConfig rc = cacheDataManager.getReportConfig();
        Map<Integer,JSONObject> alarmMap = rc.getAlarmMap();
        if (cellType == 3) {
            for (int i = 0; i < ja.length(); i++) {//行
                JSONArray rowArray = ja.getJSONArray(i);
                for (int j = 0; j < rowArray.length(); j++) {//列
                    if (alarmMap.get(j) != null) {
                        String value = rowArray.getJSONObject(j).getString("v");
                        if(rowArray.getJSONObject(j).has("s")) {
                            String state = rowArray.getJSONObject(j).getString("s");
                            // When the cell has a state "s", alarms apply only to states "0" or
                            // "1" with a non-empty value.
                            if ((state.equals("0") || state.equals("1")) && (value != null && !"".equals(value))) {
                                if (alarmMap.get(j).has("exp") && UnitUtils.getIsAlarm(value, alarmMap.get(j).getString("exp"))) {
                                    String style = alarmMap.get(j).getString("style");
                                    String styleValue = alarmMap.get(j).getString("styleValue");
                                    // Colors are stored with a 0x prefix and written as CSS hex,
                                    // for example "0xFF0000" becomes "#FF0000".
                                    styleValue = styleValue.replaceAll("0x", "#");
                                    // Threshold styles spread to the whole row only for "yes". The
                                    // color expressions below also accept "true".
                                    if ("yes".equals(alarmMap.get(j).get("wholeLine"))) {
                                        this._$1(i, ja, style, styleValue);
                                    }
                                    rowArray.getJSONObject(j).put(style, styleValue);
                                }
                                if (alarmMap.get(j).has("expForeColor") && alarmMap.get(j).getString("expForeColor") != null && !"".equals(alarmMap.get(j).getString("expForeColor"))) {
                                    Context context = new Context();
                                    RAQTo16Color color = new RAQTo16Color();
                                    // Column j must exist in the select fields, so a row may not
                                    // be wider than the select field list.
                                    if (rc.getSelectFields().get(j) != null && !"".equals(rc.getSelectFields().get(j)) && value != null && !"".equals(value)) {
                                        if (alarmMap.get(j) != null) {
                                            try {
                                                // Each value() in the expression is replaced with
                                                // the raw cell text, so "value() > 100" with value
                                                // 120 becomes "120 > 100". If the expression fails,
                                                // or its result does not parse as an integer color,
                                                // the catch retries with a quoted value.
                                                String expForeColor = alarmMap.get(j).getString("expForeColor").replace("value()", value);
                                                Expression ex = new Expression(context, expForeColor);
                                                Object foreColor = ex.calculate(context, false);
                                                if (foreColor != null) {
                                                    if ("yes".equals(alarmMap.get(j).get("wholeLine")) || "true".equals(alarmMap.get(j).get("wholeLine"))) {
                                                        // The expression result must be an integer color
                                                        // code. It goes through get16color and gets a "#"
                                                        // prefix.
                                                        this._$1(i, ja, "foreColor", "#" + color.get16color(Integer.parseInt(String.valueOf(foreColor))));
                                                    }
                                                    rowArray.getJSONObject(j).put("foreColor", "#" + color.get16color(Integer.parseInt(String.valueOf(foreColor))));
                                                }
                                            } catch (Exception e) {
                                                // The retry quotes the value as a string literal, so
                                                // a text value such as north becomes 'north'. A
                                                // failure here is not caught in this method.
                                                String expForeColor = alarmMap.get(j).getString("expForeColor").replace("value()", "'" + value + "'");
                                                Expression ex = new Expression(context, expForeColor);
                                                Object foreColor = ex.calculate(context, false);
                                                if (foreColor != null) {
                                                    if ("yes".equals(alarmMap.get(j).get("wholeLine")) || "true".equals(alarmMap.get(j).get("wholeLine"))) {
                                                        this._$1(i, ja, "foreColor", "#" + color.get16color(Integer.parseInt(String.valueOf(foreColor))));
                                                    }
                                                    rowArray.getJSONObject(j).put("foreColor", "#" + color.get16color(Integer.parseInt(String.valueOf(foreColor))));
                                                }
                                            }
                                        }
                                    }
                                }
                                if (alarmMap.get(j).has("expBackColor") && alarmMap.get(j).getString("expBackColor") != null && !"".equals(alarmMap.get(j).getString("expBackColor"))) {
                                    Context context = new Context();
                                    RAQTo16Color color = new RAQTo16Color();
                                    if (rc.getSelectFields().get(j) != null && !"".equals(rc.getSelectFields().get(j)) && value != null && !"".equals(value)) {
                                        try {
                                            String expBackColor = alarmMap.get(j).getString("expBackColor").replace("value()", value);
                                            Expression ex = new Expression(context, expBackColor);
                                            Object backColor = ex.calculate(context, false);
                                            if (backColor != null) {
                                                if ("yes".equals(alarmMap.get(j).get("wholeLine")) || "true".equals(alarmMap.get(j).get("wholeLine"))) {
                                                    this._$1(i, ja, "backColor", "#" + color.get16color(Integer.parseInt(String.valueOf(backColor))));
                                                }
                                                rowArray.getJSONObject(j).put("backColor", "#" + color.get16color(Integer.parseInt(String.valueOf(backColor))));
                                            }
                                        } catch (Exception e) {
                                            String expBackColor = alarmMap.get(j).getString("expBackColor").replace("value()", "'" + value + "'");
                                            Expression ex = new Expression(context, expBackColor);
                                            Object backColor = ex.calculate(context, false);
                                            if (backColor != null) {
                                                if ("yes".equals(alarmMap.get(j).get("wholeLine")) || "true".equals(alarmMap.get(j).get("wholeLine"))) {
                                                    this._$1(i, ja, "backColor", "#" + color.get16color(Integer.parseInt(String.valueOf(backColor))));
                                                }
                                                rowArray.getJSONObject(j).put("backColor", "#" + color.get16color(Integer.parseInt(String.valueOf(backColor))));
                                            }
                                        }
                                    }
                                }
                            }
                        }else {
                            // With no state field, the threshold style is tested even on an empty
                            // value. The color expressions below still require a non-empty value.
                            if (alarmMap.get(j).has("exp") && UnitUtils.getIsAlarm(value, alarmMap.get(j).getString("exp"))) {
                                String style = alarmMap.get(j).getString("style");
                                String styleValue = alarmMap.get(j).getString("styleValue");
                                styleValue = styleValue.replaceAll("0x", "#");
                                if ("yes".equals(alarmMap.get(j).get("wholeLine"))) {
                                    this._$1(i, ja, style, styleValue);
                                }
                                rowArray.getJSONObject(j).put(style, styleValue);
                            }
                            if (value != null && !"".equals(value)) {
                                if (alarmMap.get(j).has("expForeColor") && alarmMap.get(j).getString("expForeColor") != null && !"".equals(alarmMap.get(j).getString("expForeColor"))) {
                                    Context context = new Context();
                                    RAQTo16Color color = new RAQTo16Color();
                                    if (rc.getSelectFields().get(j) != null && !"".equals(rc.getSelectFields().get(j)) && value != null && !"".equals(value)) {
                                        if (alarmMap.get(j) != null) {
                                            try {
                                                String expForeColor = alarmMap.get(j).getString("expForeColor").replace("value()", value);
                                                Expression ex = new Expression(context, expForeColor);
                                                Object foreColor = ex.calculate(context, false);
                                                if (foreColor != null) {
                                                    if ("yes".equals(alarmMap.get(j).get("wholeLine")) || "true".equals(alarmMap.get(j).get("wholeLine"))) {
                                                        this._$1(i, ja, "foreColor", "#" + color.get16color(Integer.parseInt(String.valueOf(foreColor))));
                                                    }
                                                    rowArray.getJSONObject(j).put("foreColor", "#" + color.get16color(Integer.parseInt(String.valueOf(foreColor))));
                                                }
                                            } catch (Exception e) {
                                                String expForeColor = alarmMap.get(j).getString("expForeColor").replace("value()", "'" + value + "'");
                                                Expression ex = new Expression(context, expForeColor);
                                                Object foreColor = ex.calculate(context, false);
                                                if (foreColor != null) {
                                                    if ("yes".equals(alarmMap.get(j).get("wholeLine")) || "true".equals(alarmMap.get(j).get("wholeLine"))) {
                                                        this._$1(i, ja, "foreColor", "#" + color.get16color(Integer.parseInt(String.valueOf(foreColor))));
                                                    }
                                                    rowArray.getJSONObject(j).put("foreColor", "#" + color.get16color(Integer.parseInt(String.valueOf(foreColor))));
                                                }
                                            }
                                        }
                                    }
                                }
                                if (alarmMap.get(j).has("expBackColor") && alarmMap.get(j).getString("expBackColor") != null && !"".equals(alarmMap.get(j).getString("expBackColor"))) {
                                    Context context = new Context();
                                    RAQTo16Color color = new RAQTo16Color();
                                    if (rc.getSelectFields().get(j) != null && !"".equals(rc.getSelectFields().get(j)) && value != null && !"".equals(value)) {
                                        try {
                                            String expBackColor = alarmMap.get(j).getString("expBackColor").replace("value()", value);
                                            Expression ex = new Expression(context, expBackColor);
                                            Object backColor = ex.calculate(context, false);
                                            if (backColor != null) {
                                                if ("yes".equals(alarmMap.get(j).get("wholeLine")) || "true".equals(alarmMap.get(j).get("wholeLine"))) {
                                                    this._$1(i, ja, "backColor", "#" + color.get16color(Integer.parseInt(String.valueOf(backColor))));
                                                }
                                                rowArray.getJSONObject(j).put("backColor", "#" + color.get16color(Integer.parseInt(String.valueOf(backColor))));
                                            }
                                        } catch (Exception e) {
                                            String expBackColor = alarmMap.get(j).getString("expBackColor").replace("value()", "'" + value + "'");
                                            Expression ex = new Expression(context, expBackColor);
                                            Object backColor = ex.calculate(context, false);
                                            if (backColor != null) {
                                                if ("yes".equals(alarmMap.get(j).get("wholeLine")) || "true".equals(alarmMap.get(j).get("wholeLine"))) {
                                                    this._$1(i, ja, "backColor", "#" + color.get16color(Integer.parseInt(String.valueOf(backColor))));
                                                }
                                                rowArray.getJSONObject(j).put("backColor", "#" + color.get16color(Integer.parseInt(String.valueOf(backColor))));
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return ja;
    }

    /**
     * Puts one style on every cell of the row, including the one that triggered it. A later
     * column's alarm on the same row can overwrite it.
     */
    private void _$1(int rowNum, JSONArray ja, String style, String styleValue) throws JSONException {
        for (int i = 0; i < ja.getJSONArray(rowNum).length(); i++) {
            ja.getJSONArray(rowNum).getJSONObject(i).put(style, styleValue);
        }
    }

    /**
     * Adds link data to each cell. Config keys are "g" plus the column for cellType 2 and "s" plus
     * the column otherwise, for example "g3".
     */
    private JSONArray _$1(JSONArray ja, FastReportCacheDataManager cacheDataManager, byte cellType,JSONArray cornerJSON,JSONArray rowDataJSON,JSONArray colDataJSON,JSONArray dataJSON) throws JSONException {
        FastReportConfig frc = cacheDataManager.getReportConfig();
        Map<String, String> hrefMap = frc.getHrefMap();
        Map<String, String> hrefExpMap = frc.getHrefExpMap();
        Map<String, String> hrefTargetMap = frc.getHrefTargetMap();
        String gs = (cellType == 2 ? "g" : "s");
        // Field name to column index maps for the corner and column headers, used to resolve link
        // parameters.
        HashMap conerFiledMap = _$3(cornerJSON);
        HashMap colFiledMap = _$3(colDataJSON);
        for (int i = 0; i < ja.length(); i++) {//行
            JSONArray rowArray = ja.getJSONArray(i);
            if(rowArray.length()>0) {
                if (!rowArray.getJSONObject(0).has("CellConsts.STATE") || rowArray.getJSONObject(0).getInt("s") >= 0) {
                    for (int j = 0; j < rowArray.length(); j++) {//列
                        String href = hrefMap.get(gs + j);
                        String hrefExp = hrefExpMap.get(gs + j);
                        String hrefTarget = hrefTargetMap.get(gs + j);

                        // Every processed cell gets "ht", defaulting to "0" when no target is
                        // configured.
                        if (hrefTarget != null && !"".equals(hrefTarget.trim())) {
                            rowArray.getJSONObject(j).put("ht", hrefTarget);
                        } else {
                            hrefTarget = "0"; // 默认不弹窗
                            rowArray.getJSONObject(j).put("ht", "0");
                        }
                        if (href != null && !"".equals(href.trim())) {
                            href = UnitUtils.getHref(href, hrefExp, frc.getMainDataSourceName

                                    (), frc.getMainDatasetName(), frc.getTitle(), rowArray.getJSONObject(j)
                                    .getString("v"), cacheDataManager.getContext
                                    ());

                            href = _$2.getLinkUrl(_$1, href);

                            // Link parameters are filled from the corner and column field names.
                            String hrefParams = _$1(href,rowDataJSON,dataJSON,i,j,conerFiledMap,colFiledMap);

                            // 取得超链接参数并赋值
                            rowArray.getJSONObject(j).put("h", href);
                            rowArray.getJSONObject(j).put("hrefParams", hrefParams);
                        }
                    }
                }
            }
        }

        return ja;
    }

    /**
     * Builds a cellHrefEntry call with the literal query parameters as Base64-encoded JSON. href
     * must contain "?". Example: "a.jsp?x=1&y=${f}&z" gives {"x":"1","z":""}.
     */
    private String _$1(String href,String hrefTarget) {
        String paramStr = href.split("\\?")[1]; // 取得参数字符串
        String[] paramArr = paramStr.split("&");
        JSONObject paramObj = new JSONObject();
        try {
            for (int i = 0; i < paramArr.length; i++) {
                String paramName = paramArr[i].split("=")[0];
                String paramValue = "";
                if (paramArr[i].split("=").length > 1) {
                    // Only the text between the first and second "=" is kept, so "k=a=b" yields
                    // "a".
                    paramValue = paramArr[i].split("=")[1];// 取得参数值
                } else {
                    paramValue = "";// 取得参数值
                }
                if (paramValue.indexOf("${") != -1) {
                    continue; // 如果参数值为字段，则直接跳到下个参数
                }
                // 如果不是字段，而是实际参数值，则直接放入参数Map
                paramObj.put(paramName, paramValue);

            }
        }catch (JSONException e){
            e.printStackTrace();
        }
        String jsFunction = "cellHrefEntry('"+Base64Util.Base64Encode(paramObj.toString())+"','"+hrefTarget+"')";
        return jsFunction;
    }

    /**
     * Builds a query string with one pair per field name found in either header map. A corner
     * field reads row i of rowDataJSON and a column field reads row i of dataJSON. New pairs are
     * prepended, so with region=East and amt=5 the result is "amt=5&region=East" or the reverse,
     * following HashMap order.
     */
    private String _$1(String href,JSONArray rowDataJSON,JSONArray dataJSON,int i,int j,HashMap conerFiledMap,HashMap colFiledMap) throws JSONException {
        HashMap paramMap = this._$1(conerFiledMap,colFiledMap);
        Iterator it = paramMap.keySet().iterator();
        String params = "";
        String paramName = "";
        while (it.hasNext()) {
            paramName = (String) it.next();
            String fieldName = paramMap.get(paramName).toString();
            String fieldValue = "";
            // A name present in both maps is read from the corner data.
            if(conerFiledMap.containsKey(fieldName)){
                String index = conerFiledMap.get(fieldName).toString();
                fieldValue = _$1(index,rowDataJSON, i);
            }else if(colFiledMap.containsKey(fieldName)){
                String index = colFiledMap.get(fieldName).toString();
                fieldValue = _$1(index,dataJSON, i);
            }else{
                fieldValue="";
            }
            if ("".equals(params)) {
                params = paramName + "=" + fieldValue;
            } else {
                params = paramName + "="
                        + fieldValue + "&" + params;
            }
        }
        return params;
    }

    /**
     * Both maps merge into name-to-same-name pairs, so a duplicate field name appears once.
     */
    private HashMap _$1(HashMap conerFiledMap,HashMap colFiledMap){
        HashMap fieldMap = new HashMap();
        Iterator it = conerFiledMap.keySet().iterator();
        while (it.hasNext()) {
            String fieldName = (String) it.next();
            fieldMap.put(fieldName,fieldName);
        }
        it = colFiledMap.keySet().iterator();
        while (it.hasNext()) {
            String fieldName = (String) it.next();
            fieldMap.put(fieldName,fieldName);
        }
        return fieldMap;
    }

    /**
     * Returns "" when the row or cell is missing. The index always comes from an Integer, so
     * parseInt does not fail here.
     */
    private String _$1(String index,JSONArray dataJSON,int i){
        String fieldValue = "";
        try {
            JSONArray rowArray = dataJSON.getJSONArray(i);
            int j = Integer.parseInt(index);
            fieldValue = rowArray.getJSONObject(j).getString("v");
        }catch (JSONException e) {
            e.printStackTrace();
        }
        return fieldValue;
    }


    /**
     * Maps each cell's "v" text to its column index. The last occurrence wins across all rows. A
     * row that fails mid-way keeps the entries already added.
     */
    private HashMap _$3(JSONArray dataJSON){
        HashMap fieldMap = new HashMap();
        for(int i = 0;i<dataJSON.length();i++){
            try {
                JSONArray rowArray = dataJSON.getJSONArray(i);
                for(int j=0;j<rowArray.length();j++){
                    String fieldName = rowArray.getJSONObject(j).getString("v");
                    fieldMap.put(fieldName,j);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return fieldMap;
    }


    /**
     * Collects only placeholder parameters, mapping name to field. For example,
     * "id=${orderId}&t=1" gives {id: orderId}. Each entry containing "${" must also contain "=".
     */
    private HashMap _$4(String paramStr) {
        HashMap paramMap = new HashMap();
        String[] paramArr = paramStr.split("&");
        for (int i = 0; i < paramArr.length; i++) {
            String param = paramArr[i];
            if (param.indexOf("${") != -1) {
                String[] arr = param.split("=");
                String paramName = arr[0];
                String paramFiledName = arr[1];
                paramFiledName = paramFiledName.replace("${", "");
                paramFiledName = paramFiledName.replace("}", "");
                paramMap.put(paramName, paramFiledName);
            }
        }
        return paramMap;

    }







}
