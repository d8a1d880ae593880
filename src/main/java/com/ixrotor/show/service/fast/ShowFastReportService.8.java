package com.ixrotor.show.service.fast;
import com.runqian.report4.view.html.LinkUrlListener;
import com.ixrotor.show.cache.fast.FastReportCacheDataManager;
import com.ixrotor.show.domain.fast.FastReportConfig;
import com.ixrotor.show.service.ACommonQueryOper;
import com.ixrotor.show.service.ADocOperate;
import com.ixrotor.show.service.ShowReportService;
import com.ixrotor.utils.IDataReader;
import com.ixrotor.utils.NGRPathUtils;
import com.ixrotor.utils.SampleDataReader;
import com.ixrotor.view.listener.LinkForSecListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.jdom.Document;
import org.jdom.Element;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 报表查看功能的业务层
 */
public class ShowFastReportService extends ShowReportService {

	private LinkUrlListener _$2 = new LinkForSecListener();

	private HttpServletRequest _$1;

	public String setColHide(HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		FastReportConfig fastConfig = getFastReportConfig(request);
		Document doc = fastConfig.getDoc();
		ADocOperate docOper = new FastDocOperate(doc,request);
		String result = docOper.setColHide();

		return result;
	}

	/**
	 * 读取常用查询信息。
	 * @param request
	 * @param response
	 * @return  常用查询信息
	 * @throws Exception
	 */
	public String readCommonQueryInfo(HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		FastReportConfig fastConfig = getFastReportConfig(request);
		Document doc = fastConfig.getDoc();
		ACommonQueryOper aqo = new FastCommonQueryOper(doc,request);
		String result = aqo.readCommonQuery();
		return result;
	}

	/**
	 * 保存常用查询信息，并重新加载配置
	 * @param request
	 * @return
	 * @throws Exception
	 */
	public String saveCommonQueryInfo(HttpServletRequest  request) throws Exception {
		FastReportConfig  fastConfig = getFastReportConfig(request);
		Document doc = fastConfig.getDoc();
		ACommonQueryOper aqo = new FastCommonQueryOper(doc,request);
		String result = aqo.saveCommonQuery();

		Map<String,Object> customMap = new HashMap<String,Object>();
		customMap.put("request", request);
		// The reload must follow the save so the config is rebuilt from the updated document. The
		// request is passed under the key "request".
		fastConfig.reload(doc, customMap);
		return result;
	}


	public String readSingleFieldInfoDetail(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		FastReportConfig fastConfig = getFastReportConfig(request);
		Document doc = fastConfig.getDoc();
		ADocOperate ado = new FastDocOperate(doc,request);
		String result = ado.readSingleFieldInfoDetail();
		return result;
	}

	public String saveSingleFieldInfoDetail(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		FastReportConfig fastConfig = getFastReportConfig(request);
		Document doc = fastConfig.getDoc();
		ADocOperate ado = new FastDocOperate(doc,request);
		String result = ado.saveSingleFieldInfoDetail();
		return result;

	}

	public String readSingleFieldInfoGroup(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		FastReportConfig fastConfig = getFastReportConfig(request);
		Document doc = fastConfig.getDoc();
		ADocOperate ado = new FastDocOperate(doc,request);
		String result = ado.readSingleFieldInfoGroup();
		return result;
	}

	public String saveSingleFieldInfoGroup(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		FastReportConfig fastConfig = getFastReportConfig(request);
		Document doc = fastConfig.getDoc();
		ADocOperate ado = new FastDocOperate(doc,request);
		String result = ado.saveSingleFieldInfoGroup();
		return result;
	}

	/**
	 * 根据类别、序列字段列表，系列汇总方式，统计得到统计数据。
	 * 
	 * @param fastCacheDataManager
	 * @param fieldName
	 * @param fieldValue
	 * @param seryFieldName
	 * @param seryFieldValue
	 * @param statFn
	 * @return 以逗号分隔的统计结果
	 */
	private String _$2(
			FastReportCacheDataManager fastCacheDataManager,
			String fieldName, String fieldValue, String seryFieldName,
			String seryFieldValue, String statFn) {
		// split gives at least one element even for an empty string, so data always has at least
		// one row and one column.
		String[] fieldValues = fieldValue.split(",");
		String[] seryFieldValues = seryFieldValue.split(",");

		String[][] data = new String[fieldValues.length][seryFieldValues.length];
		for (int i = 0; i < data.length; i++)
			for (int j = 0; j < data[i].length; j++)
				data[i][j] = "0";

		// 获取统计数据结果
		Object[][] rs = fastCacheDataManager.getStatisticsData(fieldName, fieldValues,seryFieldValues,
				statFn.split(","));
		// Row 0 of the statistics result is skipped as the header row. Column 0 is the category,
		// and column j+1 fills series j.
		for (int i = 1; i < rs.length; i++) {
			int rowIndex = this.getIndex(fieldValues, rs[i][0]);
			if (rowIndex >= 0)
				for (int j = 0; j < rs[i].length - 1; j++) {
					data[rowIndex][j] = rs[i][j + 1].toString();
				}
		}
		// 构造返回的result结果。
		String rlt = "";
		// The output is flattened row by row. For example, 2 categories and 3 series give
		// "a1,a2,a3,b1,b2,b3", and any cell with no match stays "0".
		for (int i = 0; i < fieldValues.length; i++){
			for (int j = 0; j < seryFieldValues.length; j++) {
				rlt += (data[i][j] + ",");
			}
		}
		if (rlt.endsWith(","))
			rlt = rlt.substring(0, rlt.lastIndexOf(","));

		return rlt;
	}

	/**
	 * 按类别汇总各系列，每个类别一行，第一列为类别值。
	 * @param fastCacheDataManager
	 * @param fieldName
	 * @param seryFieldName
	 * @param seryFieldValue
	 * @param statFn
	 * @return
	 */
	private List<String[]> _$1(
			FastReportCacheDataManager fastCacheDataManager,
			String fieldName, String seryFieldName, String seryFieldValue,
			String statFn) {
		String[] seryFieldValues = seryFieldValue.split(",");
		List<String[]> dataList= new ArrayList<String[]>();
		String[] rowData = new String[1+seryFieldValues.length]; 

		List temp = new ArrayList();

		// 获取统计数据结果
		Object[][] rs = fastCacheDataManager.getStatisticsData(fieldName, new String[0], seryFieldValues,
				statFn.split(","));
		for (int i = 1; i < rs.length; i++) {
			// temp holds categories in first-seen order, and its indexes match dataList. A
			// repeated category overwrites the same row array, so later values win.
			int rowIndex = this.getIndex(temp, rs[i][0]);
			if (rowIndex< 0) {
				rowData=  new String[1+seryFieldValues.length];
				temp.add(rs[i][0]);
				dataList.add(rowData);
			}
			else {
				rowData = dataList.get(rowIndex);
			}
					

			// Column 0 of each stored row is the category value itself.
			for (int j = 0; j < rs[i].length; j++) {
				rowData[j] = rs[i][j].toString();
			}

		}

		return dataList;
	}

	/**
	 * 生成一个交叉数据信息的统计结果
	 * 
	 * @param fastCacheDataManager
	 * @param categoryFieldName
	 * @param serFieldName
	 * @param stat
	 * @return [行标题列表, 列标题列表, 二维数据]
	 */
	private List<Object> _$1(
			FastReportCacheDataManager fastCacheDataManager,
			String categoryFieldName, String serFieldName, String stat) {
		// Row and column titles are collected in first-seen order. Repeated (row, column) pairs
		// overwrite earlier values, and missing pairs stay "0".
		Object[][] rs = fastCacheDataManager.getStatisticsData(
				categoryFieldName, new String[0], serFieldName, new String[0], stat);
		List rowTemp = new ArrayList();
		for (int i = 1; i < rs.length; i++) {
			int rowIndex = getIndex(rowTemp, rs[i][0].toString());
			if (rowIndex < 0)
				rowTemp.add(rs[i][0].toString());
		}

		List colTemp = new ArrayList();
		for (int i = 1; i < rs.length; i++) {
			int colIndex = getIndex(colTemp, rs[i][1].toString());
			if (colIndex < 0) {
				colTemp.add(rs[i][1].toString());
			}
		}

		List<Object> result = new ArrayList<Object>();

		// 构造二维的data.
		String[][] data = new String[rowTemp.size()][colTemp.size()];
		for (int i = 0; i < data.length; i++)
			for (int j = 0; j < data[i].length; j++)
				data[i][j] = "0";

		for (int i = 1; i < rs.length; i++) {
			int rowIndex = getIndex(rowTemp, rs[i][0].toString());
			int colIndex = getIndex(colTemp, rs[i][1].toString());
			if (rowIndex >= 0 && colIndex >= 0)
				data[rowIndex][colIndex] = rs[i][2].toString();
		}

		// The order of the result is fixed: row titles, then column titles, then data.
		result.add(rowTemp);
		result.add(colTemp);
		result.add(data);

		return result;
	}


	/**
	 * 构造交叉汇总的结果
	 * 
	 * @param fastCacheDataManager
	 * @param fieldName
	 * @param fieldValue
	 * @param seryFieldName
	 * @param seryFieldValue
	 * @param statFn
	 * @return
	 */
	private String _$1(
			FastReportCacheDataManager fastCacheDataManager,
			String fieldName, String fieldValue, String seryFieldName,
			String seryFieldValue, String statFn) {
		String[] fieldValues = fieldValue.split(",");
		String[] seryFieldValues = seryFieldValue.split(",");

		String[][] data = new String[fieldValues.length][seryFieldValues.length];
		for (int i = 0; i < data.length; i++)
			for (int j = 0; j < data[i].length; j++)
				data[i][j] = "0";

		// 获取统计数据结果
		Object[][] rs = fastCacheDataManager.getStatisticsData(fieldName, fieldValues, seryFieldName,
				seryFieldValues, statFn);
		for (int i = 1; i < rs.length; i++) {
			int rowIndex = this.getIndex(fieldValues, rs[i][0]);
			int colIndex = this.getIndex(seryFieldValues, rs[i][1]);
			// Result rows whose category or series value is not in the requested lists are
			// dropped.
			if (rowIndex >= 0 && colIndex >= 0)
				data[rowIndex][colIndex] = rs[i][2].toString();
		}
		// 构造返回的result结果。
		String rlt = "";
		for (int i = 0; i < fieldValues.length; i++){
			for (int j = 0; j < seryFieldValues.length; j++) {
				rlt += (data[i][j] + ",");
			}
		}
		if (rlt.endsWith(","))
			rlt = rlt.substring(0, rlt.lastIndexOf(","));

		return rlt;
	}
	
	

	/**
	 * 读取报表标题。
	 * @param root
	 * @return
	 */
	protected String getReportTitle(Element root){
		return root.getChildText("title");
	}
	protected String getReportFoot(Element root){
		String foot = root.getChildText("foot");
		// getChildText gives null only when the element is missing, so buttomTitle is used only
		// when no foot element exists.
		foot = foot==null ? root.getChildText("buttomTitle") : foot;
		return foot;
	}
	
	/**
	 * 从包含表头行的全部字段数据中选择部分字段。
	 * @param orgiData
	 * @param fields
	 * @return
	 */
	private Object[][] _$1(Object[][]orgiData, List<String> fields){
	   // The output drops the header row. Output column j comes from the source column named
	   // fields[j].
	   Object[][] rlt = new Object[orgiData.length-1][fields.size()];
	   int[] indexArr = this.getColIndexArrByName(orgiData[0], fields);
	   for(int i=0; i<rlt.length; i++){
		   for(int j=0; j<rlt[i].length; j++){
			   rlt[i][j] = orgiData[i+1][indexArr[j]];
		   }
	   }
	   return rlt;
	}
	
    /**
     * 返回已有的style列表
     * @return
     */
	public String  getStyle() {
		IDataReader idr = null;
		StringBuffer list = new StringBuffer("");
		try {
			idr = new SampleDataReader();
			// If reading fails, whatever names were already appended are still returned, possibly
			// an empty string. The reader is closed in every case.
			List<String> datasetList = idr.getFileList(NGRPathUtils.getFastStyleXMLFilePath());
			for (int i = 0; i < datasetList.size(); i++) {
				list.append(datasetList.get(i)).append(",");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (idr != null) {
				idr.close();
			}
		}
		String resultList = list.toString();
		if (resultList.endsWith(","))
			resultList = resultList.substring(0, resultList.length() - 1);
		return resultList;

	}
	
    /**
     * 对结果集中的rowData 和data合并，并处理分组行，返回一个列表，[rowData,data]
     * 
     * @param result
     *            报表结果
     * @param groupStyle
     *            分组显示的样式
     * @return 分组后的报表结果
     * @throws JSONException 
     */
	public String handlerGroupStyle(String result, int groupStyle,
			int statPosition) throws JSONException {
		String tmpResult = result;
		String[][] rowDataArray = _$3(tmpResult);
		String[][] dataArray = _$2(tmpResult);
        // With no rowData columns the input is returned unchanged.
        if(rowDataArray == null || rowDataArray[0].length < 1)return result;
		String[] resultDataStr = _$1(rowDataArray, dataArray, groupStyle);
		JSONObject jo = new JSONObject(result);
		// Without rowData in the JSON, the original string is returned even though the arrays were
		// processed.
		if (jo.has("rowData")) {
			// 将后处理过的rowData和data放到返回结果中去
			jo.put("rowData", new JSONArray(resultDataStr[0]));
			jo.put("data", new JSONArray(resultDataStr[1]));
			result = jo.toString();
		}
		return result;
	}
	
	private String[] _$1(String[][] rowDataArray, String[][] dataArray, int groupStyle) throws JSONException{
		// 获取列数
		int colNum = rowDataArray[0].length;
		int dataColNum = dataArray[0].length;
		// 存储每行的分组次数
		int[] firstGroupNum = _$1(rowDataArray);
		// 从rowData[0]中获取单元格宽度
		String[] cellWidthArr = _$3(rowDataArray);
        // 从data[0]中获取单元格宽度
		String[] dataCellWidthArr = _$3(dataArray);
		int appentRowNum = _$1(firstGroupNum); // 需要追加的行数
		// 行组
		String[][] newArray = new String[rowDataArray.length + appentRowNum + 40][colNum];
		// 处理后有数据的行组
		String[][] newDataArray = new String[rowDataArray.length + appentRowNum + 40][dataColNum];
		// 存放分组的值的数组。
		String[] groupValue = _$2(rowDataArray);
		// 填充初始化行组以及数据行组，data与rowData一一对应
		_$1(groupValue, rowDataArray, newArray, 0,0, 0, dataArray,
				newDataArray, groupStyle);	
		// 构造返回的result及其添加宽度
		String[] resultArr = _$1(newArray, cellWidthArr, newDataArray, dataCellWidthArr);
		// 样式6先把分组行移到本组末尾，样式4和6都要设置defaultRowIndex
		if(groupStyle == 6 || groupStyle == 4) {
			if(groupStyle == 6) {
				resultArr = _$3(resultArr);
			}
			resultArr = _$1(resultArr, groupStyle);
		}
		return resultArr;
	}
	
	private String[] _$1(String[] resultArr, int groupStyle) throws JSONException {
		JSONArray rowDataArray = new JSONArray(resultArr[0]);
		for (int i = 0; i < rowDataArray.length(); i++) {
			JSONArray rowArr = rowDataArray.getJSONArray(i);
			for(int n = 0; n < rowArr.length(); n++) {
				JSONObject cellObj = rowArr.getJSONObject(n);
				// Each cell with s "-1" gets the defaultRowIndex of the nearest cell in the same
				// column whose s is "1" or "0".
				if(cellObj.has("s") && "-1".equals(cellObj.getString("s"))) {
					String groupRowIndex = _$1(rowDataArray, i, n, groupStyle);
					cellObj.put("defaultRowIndex", groupRowIndex);
				}
			}
		}
		resultArr[0] = rowDataArray.toString();
		return resultArr;
	}
	
	private String _$1(JSONArray rowDataArray, int nowRowIndex, int nowColIndex, int groupStyle) throws JSONException {
		//记录合并第一列分组行的行号，合并后分组行放在最后一行，标志是未被删除行
		String groupRowIndex = "";
		// Style 6 searches from the current row downward, because its group rows now sit at the
		// end of their group. Other styles search upward. If no cell matches, the result is "".
		if(groupStyle == 6) {
			for (int i = nowRowIndex; i < rowDataArray.length(); i++) {
				JSONArray rowArr = rowDataArray.getJSONArray(i);
				JSONObject cellObj = rowArr.getJSONObject(nowColIndex);
				if(cellObj.has("s") && ("1".equals(cellObj.getString("s")) || "0".equals(cellObj.getString("s")))) {
					groupRowIndex = cellObj.getString("defaultRowIndex");
					break;
				}
			}
		} else {
			for (int i = nowRowIndex; i >= 0; i--) {
				JSONArray rowArr = rowDataArray.getJSONArray(i);
				JSONObject cellObj = rowArr.getJSONObject(nowColIndex);
				if(cellObj.has("s") && ("1".equals(cellObj.getString("s")) || "0".equals(cellObj.getString("s")))) {
					groupRowIndex = cellObj.getString("defaultRowIndex");
					break;
				}
			}
		}
		return groupRowIndex;
	}

	private String[] _$3(String[] resultArr) throws JSONException {
		JSONArray rowDataArray = new JSONArray(resultArr[0]);
		JSONArray dataArray = new JSONArray(resultArr[1]);
		_$1(rowDataArray, dataArray);
		
		resultArr[0] = rowDataArray.toString();
		resultArr[1] = dataArray.toString();
		return resultArr;
	}
	
	private void _$1(JSONArray rowDataArray, JSONArray dataArray) throws JSONException{		
		// 从第一列开始，找分组行
		for(int n = 0; n < rowDataArray.getJSONArray(0).length(); n++) {
			for (int i = 0; i < rowDataArray.length(); i++) {
				JSONArray rowArr = rowDataArray.getJSONArray(i);
				JSONObject cellObj = rowArr.getJSONObject(n);
				String cellValue = cellObj.getString("v");
				// Skips empty cells, cells without rowLevel (not group cells), and cells whose
				// value contains 总计 (total rows).
				if("".equals(cellValue) || !cellObj.has("rowLevel") || cellValue.indexOf("总计") != -1) {continue;}
				//已移动过的分组行不再处理
				if(rowArr.getJSONObject(0).has("isRemove")) {continue;}
				int groupEndIndex = _$1(cellValue, rowDataArray, i, n);
				//移动分组行至本组最后一行
				_$1(rowDataArray, rowArr, groupEndIndex, i, dataArray);
			}
		}
	}
	
	/**
	 * Shifts rows oldGroupRowIndex+1..groupEndIndex up by one in both arrays and puts the group
	 * row at groupEndIndex. For example, a group row at 2 with end 5 sends rows 3, 4, 5 to 2, 3, 4
	 * and the group row to 5.
	 */
	private void _$1(JSONArray rowDataArray, JSONArray rowArr2, int groupEndIndex, int oldGroupRowIndex, JSONArray dataArray) throws JSONException {
		// The snapshots copy only the outer arrays, so row arrays are shared. Reads come from the
		// snapshot so that positions already overwritten by the shift are not read again.
		JSONArray tmpRowDataArray = _$1(rowDataArray);
		JSONArray tmpDataArray = _$1(dataArray);
		for(int i = oldGroupRowIndex + 1; i <= groupEndIndex; i++) {
			JSONArray rowArr = tmpRowDataArray.getJSONArray(i);
			rowDataArray.put(i - 1, rowArr);
			JSONArray dataArr = tmpDataArray.getJSONArray(i);
			dataArray.put(i - 1, dataArr);
		}
		rowArr2.getJSONObject(0).put("isRemove", "yes");
		rowDataArray.put(groupEndIndex, rowArr2);
		// 合并行的数据列替换为空JSONObject
		JSONArray dArray = dataArray.getJSONArray(oldGroupRowIndex);
		JSONArray newArray = _$2(dArray);
		dataArray.put(groupEndIndex, newArray);
	}
	
	//数据行中对应被移动的分组行的单元格改为空白单元格，只保留宽度。
    private JSONArray _$2(JSONArray array) throws JSONException {
    	JSONArray emptyArray = new JSONArray();
    	for (int i = 0; i < array.length(); i++) {
    		// Each blank cell keeps only the source cellWidth and is marked groupRow "yes".
    		String emptyStr = "{\"v\":\"\",\"cellWidth\":\"" + array.getJSONObject(i).getString("cellWidth") + "\",\"groupRow\":\"yes\"}";
    		JSONObject newObj = new JSONObject(emptyStr);
    		emptyArray.put(i, newObj);
    	}
		return emptyArray;
	}

	private void _$1(JSONArray rowDataArray, int groupEndIndex, JSONArray rowArr2,  int oldGroupRowIndex) throws JSONException {
		JSONArray tmpRowDataArray = _$1(rowDataArray);
		for(int i = oldGroupRowIndex + 1; i <= groupEndIndex; i++) {
			JSONArray rowArr = tmpRowDataArray.getJSONArray(i);
			rowDataArray.put(i - 1, rowArr);
		}
		rowArr2.getJSONObject(0).put("isRemove", "yes");
		rowDataArray.put(groupEndIndex, rowArr2);
	}
	
	private JSONArray _$1(JSONArray jsonArr) throws JSONException {
		JSONArray tmpRowDataArray = new JSONArray();
		for(int i = 0; i < jsonArr.length(); i++) {
			JSONArray rowArr = jsonArr.getJSONArray(i);
			tmpRowDataArray.put(i, rowArr);
		}
		return tmpRowDataArray;
	}

	/**
	 * Returns the last row index of the group that starts at beginIndex in column level.
	 */
	private int _$1(String groupValue, JSONArray rowDataArray, int beginIndex, int level) throws JSONException{
		int groupEndIndex = 0;
		for (int i = beginIndex; i < rowDataArray.length(); i++) {
			JSONArray rowArr = rowDataArray.getJSONArray(i);
			JSONObject cellObj = rowArr.getJSONObject(level);
			String cellValue = cellObj.getString("v");
			if(level > 0) {
				// && binds tighter than ||, so at level > 0 a non-empty cell in the parent column
				// ends the group on its own, as does a different non-empty group value.
				if(!"".equals(cellValue) && cellObj.has("rowLevel") && !cellValue.equals(groupValue)
						|| !"".equals(rowArr.getJSONObject(level - 1).getString("v"))) {
					//本组结束
					groupEndIndex = i - 1;
					return groupEndIndex;
				}
			} else if(!"".equals(cellValue) && cellObj.has("rowLevel") && !cellValue.equals(groupValue)) {
				//本组结束
				groupEndIndex = i - 1;
				return groupEndIndex;
			}
			//到了最后一行仍是相同的值，说明已将所有数据全部遍历完毕
			if(i == rowDataArray.length() - 1) {
				// If no boundary is found, the group runs to the last row. When that last row
				// contains 总计, 0 is returned instead.
				if(cellValue.indexOf("总计") == -1 && groupEndIndex == 0)
					groupEndIndex = i;
			}
		}
		return groupEndIndex;
	}

    /**
     * 从row_data的第一行提取单元格宽度信息，返回数组
     * 
     * @param rowDataArray
     * @return
     * @throws JSONException
     */
    private String[] _$3(String[][] rowDataArray) throws JSONException {
        // Widths come only from row 0. Each of its cells must be JSON with a cellWidth entry, or a
        // JSONException is thrown.
        int len = rowDataArray[0].length;
        String[] cellWidthArray = new String[len];
        for (int n = 0; n < len; n++) {
            String cellValue = rowDataArray[0][n];
            JSONObject cellObj = new JSONObject(cellValue);
            String cellWidth = cellObj.getString("cellWidth");
            cellWidthArray[n] = cellWidth;
        }
        return cellWidthArray;
    }

}
