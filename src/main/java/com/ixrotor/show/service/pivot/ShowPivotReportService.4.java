package com.ixrotor.show.service.pivot;
import com.ixrotor.mda2.processor.MDAProcessor;
import com.ixrotor.show.cache.pivot.PivotReportCacheDataManager;
import com.ixrotor.show.domain.pivot.PivotReportConfig;
import com.ixrotor.show.service.ShowReportService;
import com.ixrotor.show.utils.ParamUtils;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowPivotReportService extends ShowReportService {

    private static int _$5 = 0;
    private static int _$4 = 0;
    private static int _$3 = 0;

    private static boolean _$2 = false;

    /**
     * 获取交叉报表json数据,直接前台调用方法
     *
     * @param request
     * @param response
     * @return 报表json字符串
     */
    public String getData( HttpServletRequest request, HttpServletResponse response ) throws Exception, JSONException {
        // Static state is shared by every request and instance; once the flag is set, every call
        // returns only {"tooLarge": true} without reading parameters.
        if ( _$2 ) {
            JSONObject rlt = new JSONObject();
            rlt.put( "tooLarge", _$2 );
            return rlt.toString();
        }

        // Missing parameters default to "0"; a non-numeric value makes parseInt throw
        // NumberFormatException.
        int rowbegin = Integer.parseInt( ParamUtils.getParameterFromRequest( request, "rowBegin", false, "0" ) );
        int rowLength = Integer.parseInt( ParamUtils.getParameterFromRequest( request, "rowLength", false, "0" ) );

        int colBegin = Integer.parseInt( ParamUtils.getParameterFromRequest( request, "colBegin", false, "0" ) );
        int colLength = Integer.parseInt( ParamUtils.getParameterFromRequest( request, "colLength", false, "0" ) );
        final PivotReportConfig rc = getPivotReportConfig( request );
        PivotReportCacheDataManager cacheDataManager = ( PivotReportCacheDataManager ) rc.getCacheDataManager();
        Connection conn = _$3( rc );
        String reportId = ParamUtils.getParameter( request, "resID", true );

        String uniqueTip = reportId + "_" + rc.getTableName() + "_" + "pivot";
        MDAProcessor pivotProcessor = MDAProcessor.InitProcessor();
        JSONObject jsonShow = new JSONObject();
        if ( _$5 > rowbegin + rowLength && _$3 > colBegin + colLength ) {// 正常结果
            // The command lists columns before rows: start column, start row, end column, end row;
            // colBegin 10, colLength 5, rowbegin 20, rowLength 30 gives "show;10,20,15,50".
            jsonShow = pivotProcessor.process( "show" + ";" + colBegin + "," + rowbegin + "," + ( colBegin + colLength ) + "," + ( rowbegin + rowLength ), conn, uniqueTip );
            _$4 = colLength;
        } else if ( _$5 > rowbegin + rowLength && _$3 <= colBegin + colLength ) {// 末列数据
            if ( colBegin != 0 ) {
                // Shifts the window back so it ends at _$3 and keeps colLength columns; _$3 40
                // with colLength 15 requests columns 25 to 40.
                jsonShow = pivotProcessor.process( "show" + ";" + ( _$3 - colLength ) + "," + rowbegin + "," + _$3 + "," + ( rowbegin + rowLength ), conn, uniqueTip );
                if ( _$3 > colLength ) {
                    _$4 = colLength;
                }
            } else {
                jsonShow = pivotProcessor.process( "show" + ";" + colBegin + "," + rowbegin + "," + _$3 + "," + ( rowbegin + rowLength ), conn, uniqueTip );
            }
        } else if ( _$5 <= rowbegin + rowLength && _$3 > colBegin + colLength ) {// 尾行数据
            if ( rowbegin != 0 ) {
                // Shifts the window back so it ends at _$5 and keeps rowLength rows; _$5 100 with
                // rowLength 30 requests rows 70 to 100.
                jsonShow = pivotProcessor.process( "show" + ";" + colBegin + "," + ( _$5 - rowLength ) + "," + ( colBegin + colLength ) + "," + _$5, conn, uniqueTip );
            } else {
                jsonShow = pivotProcessor.process( "show" + ";" + colBegin + "," + rowbegin + "," + ( colBegin + colLength ) + "," + _$5, conn, uniqueTip );
            }
            _$4 = colLength;
        } else {// 尾行尾列
            jsonShow = pivotProcessor.process( "show" + ";" + colBegin + "," + rowbegin + "," + _$3 + "," + _$5, conn, uniqueTip );
            if ( _$3 > colLength ) {
                if ( colBegin != 0 ) {
                    _$4 = colLength;
                }
            }
        }
        // _$4 is static and only some branches assign it, so otherwise the value left by an
        // earlier call is used as the block width.
        JSONObject rlt = formateJSON( jsonShow, cacheDataManager, _$4 );
        return rlt.toString();
    }

    /**
     * 重新封装引擎数据(json对象)，添加corner数据
     *
     * @param jsonShow  报表数据json
     * @param cdm       报表缓存数据管理
     * @param colLength 每行数据的列数
     * @return JSONObject 封装后的json报表数据
     */
    public JSONObject formateJSON( JSONObject jsonShow, PivotReportCacheDataManager cdm, int colLength ) throws JSONException {

        JSONObject rlt = new JSONObject();
        PivotReportConfig reportConfig = cdm.getReportConfig();
        //获取corner数据
        Object[][] cornerData = _$1(reportConfig);
        // Area codes used here: 0 corner, 1 column header, 2 row header, 3 data.
        JSONArray cornerJSON = _$1(cornerData, cdm, (byte) 0, 0, 0);
        JSONArray rowDataJSON = getHeaderFormateJSON(jsonShow, "rowheader", 2);
        _$4( rowDataJSON, reportConfig, (byte) 2 );
        JSONArray colDataJSON = getHeaderFormateJSON(jsonShow, "colheader", 1);
        _$4( colDataJSON, reportConfig, (byte) 1 );
        colDataJSON = _$1(colDataJSON);

        JSONArray dataJSON = getDataFormateJSON(jsonShow, "data", (byte) 3, colLength);
        _$4( dataJSON, reportConfig, (byte) 3 );

        // corner数据处理
        if (reportConfig.getStatMap().size() > 1) {
            cornerJSON = _$2( cornerJSON );//处理corner的样式
            rowDataJSON = _$1(rowDataJSON, reportConfig.getStatMap(), reportConfig.getFieldAliasMap());//rowDataJSON数组
        }

        _$1( rowDataJSON, colDataJSON, dataJSON, reportConfig, "r" );
        _$1( rowDataJSON, colDataJSON, dataJSON, reportConfig, "c" );
        _$1( rowDataJSON, colDataJSON, dataJSON, reportConfig );

        rlt.put( "title", reportConfig.getTitle() );
        rlt.put( "foot", reportConfig.getFoot() );
        rlt.put( "cornerData", cornerJSON );
        rlt.put( "rowData", rowDataJSON );
        rlt.put( "colData", colDataJSON );
        rlt.put( "data", dataJSON );
        return rlt;
    }

    /**
     * 添加指标行position的map，用来和统计指标列表对应
     *
     * @param rowDataJSON  报表json报表行数据
     * @param reportConfig 报表配置类，可从缓存中拿出并处理
     */
    public Map<Integer, String> getRowStatsPositionMap(JSONArray rowDataJSON, PivotReportConfig reportConfig) throws JSONException {
        Map<Integer, String> rowStatsPositionMap = new HashMap<Integer, String>();
        int statsSize = reportConfig.getStatMap().size();
        List<String> rowDims = reportConfig.getRowDims();
        for (int i = 0; i < rowDataJSON.length(); i++) {
            JSONArray rowArray = rowDataJSON.getJSONArray(i);
            for (int j = 0; j < rowArray.length(); j++) {
                JSONObject temp = rowArray.getJSONObject(j);
                // The dimension name comes from the preceding cell (j - 1), so a matching label
                // must not be the first cell of a line; a later match in the same line overwrites
                // the earlier keys.
                if (temp.getString("v").contains("计数"))
                    for (int k = 0; k < statsSize; k++)
                        rowStatsPositionMap.put(i * statsSize + k, rowDims.get(j - 1) + " 计数");
                else if (temp.getString("v").contains("单计"))
                    for (int k = 0; k < statsSize; k++)
                        rowStatsPositionMap.put(i * statsSize + k, rowDims.get(j - 1) + " 单计");
                else if (temp.getString("v").contains("求和"))
                    for (int k = 0; k < statsSize; k++)
                        rowStatsPositionMap.put(i * statsSize + k, rowDims.get(j - 1) + " 求和");
                else if (temp.getString("v").contains("求最大值"))
                    for (int k = 0; k < statsSize; k++)
                        rowStatsPositionMap.put(i * statsSize + k, rowDims.get(j - 1) + " 求最大值");
                else if (temp.getString("v").contains("求最小值"))
                    for (int k = 0; k < statsSize; k++)
                        rowStatsPositionMap.put(i * statsSize + k, rowDims.get(j - 1) + " 求最小值");
                else if (temp.getString("v").contains("求平均值"))
                    for (int k = 0; k < statsSize; k++)
                        rowStatsPositionMap.put(i * statsSize + k, rowDims.get(j - 1) + " 求平均值");
            }
        }
        return rowStatsPositionMap;
    }

    /**
     * 添加指标列position的map，用来和统计指标列表对应
     *
     * @param colDataJSON  报表json报表列数据
     * @param reportConfig 报表配置类，可从缓存中拿出并处理
     */
    public Map<Integer, String> getColStatsPositionMap(JSONArray colDataJSON, PivotReportConfig reportConfig) throws JSONException {
        Map<Integer, String> colStatsPositionMap = new HashMap<Integer, String>();
        List<String> colDims = reportConfig.getColDims();
        for (int i = 0; i < colDataJSON.length(); i++) {
            JSONArray colArray = colDataJSON.getJSONArray(i);
            for (int j = 0; j < colArray.length(); j++) {
                JSONObject temp = colArray.getJSONObject(j);
                if (temp.getString("v").contains("计数"))
                    colStatsPositionMap.put(i, colDims.get(j - 1) + " 计数");
                else if (temp.getString("v").contains("单计"))
                    colStatsPositionMap.put(i, colDims.get(j - 1) + " 单计");
                else if (temp.getString("v").contains("求和"))
                    colStatsPositionMap.put(i, colDims.get(j - 1) + " 求和");
                else if (temp.getString("v").contains("求最大值"))
                    colStatsPositionMap.put(i, colDims.get(j - 1) + " 求最大值");
                else if (temp.getString("v").contains("求最小值"))
                    colStatsPositionMap.put(i, colDims.get(j - 1) + " 求最小值");
                else if (temp.getString("v").contains("求平均值"))
                    colStatsPositionMap.put(i, colDims.get(j - 1) + " 求平均值");
            }
        }
        return colStatsPositionMap;
    }


    private int _$1 = 0;

    /**
     * 获取报表行头列头数据
     *
     * @param jsonShow 报表数据
     * @param header   行头或者列头字符串
     * @param area     数据类型
     * @return JSONArray 封装后的json报表数据
     */
    public JSONArray getHeaderFormateJSON( JSONObject jsonShow, String header, int area ) throws JSONException {
        int level = 0;// 表头层级
        JSONArray headerFormateJSON = new JSONArray();// 报表表头格式化字符串
        JSONArray headerJSON = jsonShow.getJSONArray( header );// 获取报表表头json数据

        // 存储每一行表头信息
        JSONArray arr = new JSONArray();
        JSONObject cell = new JSONObject();

        for ( int i = 0; i < headerJSON.length(); i++ ) {
            JSONObject headerJSONValues = headerJSON.getJSONObject( i );
            getTotalLevel( headerJSONValues, level );
            processChildHeaderJSONValues( headerJSONValues, cell, arr, headerFormateJSON, area, _$1, level );
        }
        return headerFormateJSON;
    }

    /**
     * 求得行头列头表头的最大层数
     *
     * @param headerJSONValues 报表表头json数据
     * @param level            表头层级
     */
    public void getTotalLevel( JSONObject headerJSONValues, int level ) throws JSONException {
        if ( headerJSONValues.has( "length" ) ) {
            // level is passed by value, so each call counts its own depth: a top group is 1 and
            // its children's groups are 2.
            level++;
            int flag = 0;
            JSONArray headerJSONValueArray = headerJSONValues.getJSONArray( "Values" );
            // The loop bound comes from the "length" key and the child count from
            // "childrenCellNum", not from the array sizes, so both must match the arrays or
            // getJSONObject throws.
            for ( int i = 0; i < headerJSONValues.getInt( "length" ); i++ ) {
                JSONObject childHeaderJSONValue = ( JSONObject ) headerJSONValueArray.get( i );
                flag += ( Integer ) childHeaderJSONValue.get( "childrenCellNum" );
                if ( ( Integer ) childHeaderJSONValue.get( "childrenCellNum" ) != 0 ) {
                    JSONArray childHeaderJSONValueArray = childHeaderJSONValue.getJSONArray( "children" );
                    for ( int k = 0; k < ( Integer ) childHeaderJSONValue.get( "childrenCellNum" ); k++ ) {
                        JSONObject grandChildHeaderJSONValue = childHeaderJSONValueArray.getJSONObject( k );
                        getTotalLevel( grandChildHeaderJSONValue, level );
                    }
                }
            }
            if ( flag == 0 ) {
                // The field ends up holding the depth of the last group whose children are all
                // leaves; getHeaderFormateJSON reads it right after this call as the depth to pad
                // to.
                _$1 = level;
            }
        }
    }

    /**
     * 递归得到某节点的所有子节点数据
     *
     * @param headerJSONValues  报表表头json数据
     * @param cell              当前单元格
     * @param arr               存储每一行表头信息
     * @param headerFormateJSON 格式化后的表头数据
     * @param area              数据类型
     * @param totalLevel        表头最大层级
     * @param level             表头层级
     */
    public void processChildHeaderJSONValues( JSONObject headerJSONValues, JSONObject cell, JSONArray arr, JSONArray headerFormateJSON,
                                              int area, int totalLevel, int level ) throws JSONException {
        if ( !headerJSONValues.has( "length" ) )
            return;
        level++;
        JSONArray headerJSONValueArray = headerJSONValues.getJSONArray( "Values" );
        for ( int i = 0; i < headerJSONValues.getInt( "length" ); i++ ) {
            JSONObject childHeaderJSONValue = ( JSONObject ) headerJSONValueArray.get( i );
            // 处理节点
            while ( arr.length() >= level ) {
                arr.remove( level - 1 );
            }
            // Reassigning cell only changes the local reference; the caller's object is never
            // modified.
            cell = new JSONObject();
            cell.put( "a", area );
            cell.put( "v", childHeaderJSONValue.get( "Value" ) );
            arr.put( cell );
            // 若没有子节点
            if ( ( Integer ) childHeaderJSONValue.get( "childrenCellNum" ) == 0 ) {
                // 已到最大层级
                if ( totalLevel == level ) {
                    // Snapshot by string round trip, because arr keeps changing as later siblings
                    // are visited and a shared reference would change with it.
                    JSONArray ja = new JSONArray( arr.toString() );
                    headerFormateJSON.put( ja );
                    if ( arr.length() >= 1 ) {
                        arr.remove( arr.length() - 1 );// 移除arr元素
                    }
                } else {
                    int n = level;
                    while ( arr.length() > n ) {
                        arr.remove( n - 1 );// 新遍历行时，清除arr
                    }
                    // 不足最大层级时用空单元格补齐
                    for ( int m = 0; m < totalLevel - level; m++ ) {
                        cell = new JSONObject();
                        cell.put( "a", area );
                        cell.put( "v", "" );
                        arr.put( cell );
                    }
                    JSONArray ja = new JSONArray( arr.toString() );
                    headerFormateJSON.put( ja );

                }
            } else {
                JSONArray childHeaderJSONValueArray = childHeaderJSONValue.getJSONArray( "children" );
                // 有子节点时也要清除arr
                while ( arr.length() > level ) {
                    arr.remove( level );
                }
                for ( int k = 0; k < ( Integer ) childHeaderJSONValue.get( "childrenCellNum" ); k++ ) {
                    JSONObject grandChildHeaderJSONValue = childHeaderJSONValueArray.getJSONObject( k );
                    processChildHeaderJSONValues( grandChildHeaderJSONValue, cell, arr, headerFormateJSON, area, totalLevel, level );
                }
            }
        }
    }

    /**
     * 获取报表主数据
     *
     * @param jsonShow   报表数据
     * @param header     主数据字符串
     * @param attributeA 数据类型
     * @param colLength  每行数据的列数
     * @return JSONArray 封装后的json报表数据
     */
    public JSONArray getDataFormateJSON( JSONObject jsonShow, String header, byte attributeA, int colLength ) throws JSONException {
        JSONArray dataFormateJSON = new JSONArray();// 报表主数据格式化字符串
        if ( jsonShow.has( header ) ) {
            // arr is shared across rows, so cells left over when a row's length is not a multiple
            // of colLength begin the next row's first block.
            JSONArray arr = new JSONArray();// 存储每一行数据信息
            JSONArray dataJSON = jsonShow.getJSONArray( header );// 获取报表数据json数据
            List<List<JSONArray>> dataList = new ArrayList<List<JSONArray>>();// 存储每一行数据信息
            for ( int i = 0; i < dataJSON.length(); i++ ) {
                List<JSONArray> meaList = new ArrayList<JSONArray>();// 存储每一度量的数据信息
                JSONObject dataJSONValues = dataJSON.getJSONObject( i );
                JSONArray dataValues = new JSONArray( dataJSONValues.get( "Values" ).toString() );
                for ( int j = 0; j < dataValues.length(); j++ ) {
                    JSONObject cell = new JSONObject();
                    cell.put( "a", attributeA );
                    // Both a missing value and the text "null" are shown as an empty cell.
                    if ( dataValues.get( j ) == null || "null".equals( dataValues.get( j ).toString() ) ) {
                        cell.put( "v", "" );
                    } else {
                        cell.put( "v", dataValues.get( j ) );
                    }

                    arr.put( cell );
                    // Splits one row's values into blocks of colLength cells; colLength must not
                    // be 0 because the modulo would throw ArithmeticException.
                    if ( ( j + 1 ) % colLength == 0 && j != 0 ) {
                        meaList.add( arr );
                        arr = new JSONArray();
                    }
                }
                dataList.add( meaList );
            }
            // The block count is taken from the first row, so an empty data array throws here;
            // output is block-major, for example r0b0, r1b0, r0b1, r1b1 for 2 rows of 2 blocks.
            int flag = dataList.get( 0 ).size();
            for ( int i = 0; i < flag; i++ ) {
                for ( int j = 0; j < dataList.size(); j++ ) {
                    dataFormateJSON.put( dataList.get( j ).get( i ) );
                }
            }
        }
        return dataFormateJSON;
    }

    /**
     * 获取报表数据,滚动时调用的方法
     *
     * @param reportId
     * @param cacheDataManager
     * @param rowBegin
     * @param colBegin
     * @param rowLength
     * @param colLength
     * @return 报表json数据
     */
    public JSONObject getData( String reportId, PivotReportCacheDataManager cacheDataManager, int rowBegin, int colBegin, int rowLength, int colLength ) throws Exception, JSONException {
        // A null or empty id falls back to the id held by the cache manager.
        if ( reportId == null || "".equals( reportId ) ) {
            reportId = cacheDataManager.getReportId();
        }
        _$1( cacheDataManager, reportId );
        PivotReportConfig rc = cacheDataManager.getReportConfig();
        // Runs before _$5 is compared below, so the comparisons see the size it computes.
        getReportSize( rc, reportId );
        Connection conn = _$3( rc );
        String uniqueTip = reportId + "_" + rc.getTableName() + "_" + "pivot";
        MDAProcessor pivotProcessor = MDAProcessor.InitProcessor();
        JSONObject jsonShow = new JSONObject();
        if ( _$5 > rowBegin + rowLength ) {// 正常结果
            // The end column is _$4 as left by an earlier call.
            jsonShow = pivotProcessor.process( "show" + ";" + colBegin + "," + rowBegin + "," + _$4 + "," + ( rowBegin + rowLength ), conn, uniqueTip );
        } else if ( _$5 <= rowBegin + rowLength ) {// 尾行数据
            if ( rowBegin != 0 ) {
                jsonShow = pivotProcessor.process( "show" + ";" + colBegin + "," + ( _$5 - rowLength ) + "," + _$4 + "," + _$5, conn, uniqueTip );
            } else {
                jsonShow = pivotProcessor.process( "show" + ";" + colBegin + "," + rowBegin + "," + _$4 + "," + _$5, conn, uniqueTip );
            }
        } else {// 尾行尾列
            jsonShow = pivotProcessor.process( "show" + ";" + colBegin + "," + rowBegin + "," + _$4 + "," + _$5, conn, uniqueTip );
        }
        JSONObject rlt = formateJSON( jsonShow, cacheDataManager, _$4 );
        return rlt;
    }

    /**
     * 获取报表数据
     *
     * @param request
     * @param cacheDataManager
     * @param rowBegin
     * @param colBegin
     * @param rowLength
     * @param colLength
     * @return 报表json数据
     */
    public JSONObject getData( HttpServletRequest request, PivotReportCacheDataManager cacheDataManager, int rowBegin, int colBegin, int rowLength, int colLength ) throws Exception, JSONException {
        String reportId = ParamUtils.getParameter( request, "resID", true );
        if ( reportId == null || "".equals( reportId ) ) {
            reportId = cacheDataManager.getReportId();
        }
        return getData( reportId, cacheDataManager, rowBegin, colBegin, rowLength, colLength );
    }

    public JSONObject getData( PivotReportCacheDataManager cacheDataManager, int colBegin, int rowBegin, int colLength, int rowLength ) throws Exception, JSONException {
        return null;
    }

    /**
     * 单元格参数添加
     *
     * @param rowDataJSON  行表头json数据
     * @param colDataJSON  列表头json数据
     * @param dataJSON     主体数据
     * @param reportConfig 报表配置类，可从缓存中拿出并处理
     * @param type         点击行列标识
     */
    private void _$1( JSONArray rowDataJSON, JSONArray colDataJSON, JSONArray dataJSON, PivotReportConfig reportConfig, String type ) throws JSONException {
        // The casts require getRowDims and getColDims to return ArrayList instances, or
        // ClassCastException is thrown.
        ArrayList<String> rowFieldsList = ( ArrayList<String> ) reportConfig.getRowDims();
        ArrayList<String> colFieldsList = ( ArrayList<String> ) reportConfig.getColDims();

        HashMap rowParamMap = null;
        HashMap colParamMap = null;
        // endsWith is true for "r" and for an empty string; any other value takes the column path.
        if ( "r".endsWith( type ) ) {
            // Loops over data lines but reads header lines, so rowDataJSON needs at least as many
            // lines as dataJSON.
            for ( int i = 0; i < dataJSON.length(); i++ ) {
                JSONArray row = rowDataJSON.getJSONArray( i );
                rowParamMap = _$1( reportConfig, rowDataJSON, rowFieldsList, i );
                for ( int j = 0; j < row.length(); j++ ) {
                    JSONObject cell = row.getJSONObject( j );
                    _$1( cell, rowParamMap, type );
                }
            }
        } else {
            for ( int i = 0; i < colDataJSON.length(); i++ ) {
                JSONArray row = colDataJSON.getJSONArray( i );
                for ( int j = 0; j < row.length(); j++ ) {
                    JSONObject cell = row.getJSONObject( j );
                    colParamMap = _$1( colDataJSON, colFieldsList, j );
                    _$1( cell, colParamMap, type );
                }
            }
        }
    }

    /**
     * 在单元格中添加参数
     *
     * @param cell     当前单元格
     * @param paramMap 参数map
     * @param type     点击主体，行表头或列表头
     */
    private void _$1( JSONObject cell, HashMap paramMap, String type ) throws JSONException {
        String params = "";
        String paramName = "";
        if ( "r".equals( type ) ) {
            Iterator it = paramMap.keySet().iterator();
            while ( it.hasNext() ) {
                String fieldName = it.next().toString();
                // Every map value must be non-null, since toString is called on it.
                String fieldValue = paramMap.get( fieldName ).toString();
                if ( "".equals( params ) ) {
                    params = fieldName + "=" + fieldValue;
                } else {
                    // Each pair is prepended, so the result lists pairs in reverse of the HashMap
                    // iteration order, which is unspecified.
                    params = fieldName + "=" + fieldValue + "&" + params;
                }
            }
            //加入行表头所在测量的名字和字段
            String fieldName = paramMap.get( "MEASURES" ) + "";
            String fieldValue = cell.getString( "v" );
            if ( "".equals( params ) ) {
                params = fieldName + "=" + fieldValue;
            } else {
                params = fieldName + "=" + fieldValue + "&" + params;
            }
        } else {
            Iterator it = paramMap.keySet().iterator();
            while ( it.hasNext() ) {
                String fieldName = it.next().toString();
                String fieldValue = paramMap.get( fieldName ).toString();
                if ( "".equals( params ) ) {
                    params = fieldName + "=" + fieldValue;
                } else {
                    params = fieldName + "=" + fieldValue + "&" + params;
                }
            }
        }
        cell.put( "hrefParams", params );
    }

}
