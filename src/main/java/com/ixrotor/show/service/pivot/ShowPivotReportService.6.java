package com.ixrotor.show.service.pivot;

import com.runqian.report4.model.expression.Expression;
import com.runqian.report4.usermodel.Context;
import com.ixrotor.show.cache.pivot.PivotReportCacheDataManager;
import com.ixrotor.show.domain.pivot.PivotReportConfig;
import com.ixrotor.show.service.ShowReportService;
import com.ixrotor.show.utils.ArrayUtils;
import com.ixrotor.show.utils.RAQTo16Color;
import com.ixrotor.show.utils.UnitUtils;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowPivotReportService extends ShowReportService{

	private static int counterHigh = 0;
	private static int counterLow = 0;
	
	private static boolean cacheFlag = false;
	private int counter = 0;
	
	/**
	 * Each data row becomes one row per stat, row c taking element c of every cell's value array.
	 * Example: 2 rows with 3 stats give 6 rows, so row i carries stat i % 3, the index used by the
	 * alarm, href and format steps.
	 */
	private JSONArray expandStatRows(JSONArray dataJSON, Map<String, String> statMap) throws JSONException {
		int statCount = statMap.size();
		JSONArray newDataJSON = new JSONArray();
		for(int i = 0 ; i< dataJSON.length();i++){
			JSONArray row = dataJSON.getJSONArray(i);
			for(int c = 0; c < statCount; c++){
				JSONArray newRow = new JSONArray();
				for(int j = 0; j < row.length(); j++){
					JSONObject cell = row.getJSONObject(j);
					// Each cell value must be an Object[] with at least statCount elements.
					Object[] cellValue = ((Object[])cell.get("v"));
					JSONObject newCell = new JSONObject();
					newCell.put("v", cellValue[c]);
					newCell.put("a", cell.getInt("a"));
					newRow.put(newCell);
				}
				newDataJSON.put(newRow);
			}
		}
		
		return newDataJSON;
	}

	/**
	 * Repeats every row-header row once per stat and appends the stat label (alias if present,
	 * else the key), copying the area code of the last header cell.
	 */
	private JSONArray expandRowStats(JSONArray rowDataJSON, Map<String, String> statMap, Map<String, String> fieldAliasMap) throws JSONException {
		Set<String> statNames = statMap.keySet();
		JSONArray newRowDataJSON = new JSONArray();
		for(int i = 0; i < rowDataJSON.length(); i++){
			JSONArray row = rowDataJSON.getJSONArray(i);
			JSONObject lastCell = row.getJSONObject(row.length()-1);
			for(String statName : statNames){
				JSONArray newRow = new JSONArray();
				for(int j = 0; j < row.length(); j++){
					newRow.put(row.get(j));
				}
				JSONObject stat = new JSONObject();
				String value = fieldAliasMap.get(statName);
				if(value == null){
					value = statName;
				}
				stat.put("v", value);
				stat.put("a", lastCell.getInt("a"));
				newRow.put(stat); 
				newRowDataJSON.put(newRow);
			}
		}
		return newRowDataJSON;
	}

	private JSONArray appendCornerValues(JSONArray cornerJSON)
			throws JSONException {
		for(int i = 0; i<cornerJSON.length(); i++){
			JSONArray row = cornerJSON.getJSONArray(i);
			// The last corner cell is appended once more, as the same object, so the corner gains
			// the extra column added by expandRowStats.
			row.put(row.get(row.length()-1));
		}
		return cornerJSON;
	}

	/**
	 * 为单元格添加颜色、预警、钻取样式
	 */
	private void applyCellStyles(JSONArray ja, PivotReportConfig reportConfig, byte cellType) {
		try {
			ja = applyAlarmStyles(ja, reportConfig, cellType);
			ja = applyHrefs(ja, reportConfig, cellType);
			ja = applyExpressionsAndFormats(ja, reportConfig, cellType);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void applyFormats(JSONArray dataJSON, PivotReportConfig reportConfig, Map<Integer, String> rowStatsPositionMap, Map<Integer, String> colStatsPositionMap) throws JSONException {
		Map<String, String> formatMap = reportConfig.getDispFormatMap();
		String cellValue =null;
		// Data type 7 is used for every cell formatted here.
		Byte dataType=7;
		String formatAndType  = null;
		for(int i=0;i<dataJSON.length();i++){
			JSONArray rowArray = dataJSON.getJSONArray(i);
				// Rows listed in rowStatsPositionMap take one format for the whole row; other rows
				// format only the columns listed in colStatsPositionMap.
				if(rowStatsPositionMap.containsKey(i)){
					for (int j=0;j<rowArray.length();j++){
						if(formatMap.containsKey(rowStatsPositionMap.get(i))){
							  formatAndType = formatMap.get(rowStatsPositionMap.get(i));
						}
						
						if(formatAndType!=null&&!("".equals(formatAndType.trim()))){
							cellValue = rowArray.getJSONObject(j).getString("v");
							String fValue = UnitUtils.getFormatValue(cellValue, formatAndType.substring(0,formatAndType.indexOf("_")), dataType );
							// "fv" is set only when formatting changes the value; otherwise "v" is
							// shown.
							if(fValue!=null&&!fValue.equals(cellValue)){
								rowArray.getJSONObject(j).put("fv", fValue);
							}
						}
						// Cleared after each cell so a format does not carry over to a cell whose
						// stat has none.
						formatAndType = null;
					}
				}else{
					for (int j=0;j<rowArray.length();j++){
						if(colStatsPositionMap.containsKey(j)){
							if(formatMap.containsKey(colStatsPositionMap.get(j))){
								  formatAndType = formatMap.get(colStatsPositionMap.get(j));
							}
							
							if(formatAndType!=null&&!("".equals(formatAndType.trim()))){
								cellValue = rowArray.getJSONObject(j).getString("v");
								String fValue = UnitUtils.getFormatValue(cellValue, formatAndType.substring(0,formatAndType.indexOf("_")), dataType );
								if(fValue!=null&&!fValue.equals(cellValue)){
									rowArray.getJSONObject(j).put("fv", fValue);
								}
							}
							formatAndType = null;
						}
					}
				}				
				
		}
	}
	/**
	 * 为单元格添加颜色
	 */
	private JSONArray applyAlarmStyles(JSONArray ja, PivotReportConfig reportConfig, byte cellType) throws JSONException {
		Map<Integer , JSONObject>  alarmMap =  reportConfig.getAlarmMap();
		
		if(cellType==3){
			 for(int i=0;i<ja.length();i++){
				 JSONArray rowArray = ja.getJSONArray(i);
				 
				 // Alarms are keyed by stat index; an empty stat map makes this modulo throw.
				 int alarMapNum = i%(reportConfig.getStatMap().size());
				 for(int j=0;j<rowArray.length();j++){
					 if(alarmMap.get(alarMapNum)!=null){
						 String value = rowArray.getJSONObject(j).getString("v");
						 if(value!=null&&!"".equals(value)){
							 if(alarmMap.get(alarMapNum).has("exp")){
								 if(UnitUtils.getIsAlarm(value, alarmMap.get(alarMapNum).getString("exp"))){
									 // Colors are stored with a "0x" prefix and turned into "#"
									 // form for the page.
									 String foreColor = alarmMap.get(alarMapNum).getString("foreColor").replaceAll("0x", "#");
									 String backColor = alarmMap.get(alarMapNum).getString("backColor").replaceAll("0x", "#");
									 rowArray.getJSONObject(j).put("c", foreColor);
									 rowArray.getJSONObject(j).put("bc", backColor);
								 }
							 }
							 
							 //前景色
							 if(alarmMap.get(alarMapNum).has("expForeColor")&&alarmMap.get(alarMapNum).getString("expForeColor")!=null&&!"".equals(alarmMap.get(alarMapNum).getString("expForeColor"))){
								 Context context = new Context();
								 RAQTo16Color color = new RAQTo16Color();
								 if(alarmMap.get(alarMapNum)!=null){
									 try{
										 // The cell value is substituted unquoted first; if
										 // evaluation fails for any reason it is retried as a
										 // quoted string. An exception from the retry is not
										 // caught here.
										 String expForeColor = alarmMap.get(alarMapNum).getString("expForeColor").replace("value()", value);
										 Expression ex = new Expression(context, expForeColor);
										 Object foreColor = ex.calculate(context,false);
										 if(foreColor!=null){
											 rowArray.getJSONObject(j).put("c", "#"+color.get16color(Integer.parseInt(String.valueOf(foreColor))));
										 }
									 }catch(Exception e){
										 String expForeColor = alarmMap.get(alarMapNum).getString("expForeColor").replace("value()", "'"+value+"'");
										 Expression ex = new Expression(context, expForeColor);
										 Object foreColor = ex.calculate(context,false);
										 if(foreColor!=null){
											 rowArray.getJSONObject(j).put("c", "#"+color.get16color(Integer.parseInt(String.valueOf(foreColor))));
										 }
									 }
								 }
							 }
							//背景色 
							 if(alarmMap.get(alarMapNum).has("expBackColor")&&alarmMap.get(alarMapNum).getString("expBackColor")!=null&&!"".equals(alarmMap.get(alarMapNum).getString("expBackColor"))){
								 Context context = new Context();
								 RAQTo16Color color = new RAQTo16Color();
								 if(alarmMap.get(alarMapNum)!=null){
									 try{
										 String expBackColor = alarmMap.get(alarMapNum).getString("expBackColor").replace("value()", value);
										 Expression ex = new Expression(context, expBackColor);
										 Object backColor = ex.calculate(context,false);
										 if(backColor!=null){
											 rowArray.getJSONObject(j).put("bc", "#"+color.get16color(Integer.parseInt(String.valueOf(backColor))));
										 }
									 }catch(Exception e){
										 String expBackColor = alarmMap.get(alarMapNum).getString("expBackColor").replace("value()", "'"+value+"'");
										 Expression ex = new Expression(context, expBackColor);
										 Object backColor = ex.calculate(context,false);
										 if(backColor!=null){
											 rowArray.getJSONObject(j).put("bc", "#"+color.get16color(Integer.parseInt(String.valueOf(backColor))));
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

	private JSONArray applyHrefs(JSONArray ja, PivotReportConfig reportConfig,
			byte cellType) throws JSONException {
		Map<String, String> hrefMap = reportConfig.getHrefMap();
		Map<String, String> hrefExpMap = reportConfig.getHrefExpMap();
		Map<String, String> hrefTargetMap = reportConfig.getHrefTargetMap();
		String type="";
		if(cellType==3){
			type = "d";
		}else if(cellType==1){
			type = "c";
		}else{
			type = "r";
		}
		// True only for the data area, whose links are keyed by stat index; header links are keyed
		// by column position.
		if("d".endsWith(type)){
			 int statLen = reportConfig.getStatMap().size();
			 for(int i=0;i<ja.length();i++){
				  int hrefIndex = i%statLen;
				  JSONArray rowArray = ja.getJSONArray(i);
				  for(int j=0;j<rowArray.length();j++){
					     String href = hrefMap.get(type+hrefIndex);
					     String hrefExp = hrefExpMap.get(type+hrefIndex);
					     String hrefTarget = hrefTargetMap.get(type+hrefIndex);
					     
					     if(href!=null&&!"".equals(href.trim())){
					    	 href = UnitUtils.getHref(href, hrefExp, reportConfig.getMainDataSourceName(),reportConfig.getMainDatasetName(), reportConfig.getTitle(), rowArray.getJSONObject(j).getString("v"), null);
						     rowArray.getJSONObject(j).put("h", href);
					     }
					     
					     if(hrefTarget!=null&&!"".equals(hrefTarget.trim())){
					    	   rowArray.getJSONObject(j).put("ht", hrefTarget);
					     }else{
					    	 // Without a configured target, "1" is written as the target.
					    	 rowArray.getJSONObject(j).put("ht", "1");
					     }
				  }
			 }
		}else{
			 for(int i=0;i<ja.length();i++){
				  JSONArray rowArray = ja.getJSONArray(i);
				  for(int j=0;j<rowArray.length();j++){
					     String href = hrefMap.get(type+j);
					     String hrefExp = hrefExpMap.get(type+j);
					     String hrefTarget = hrefTargetMap.get(type+j);
					     if(href!=null&&!"".equals(href.trim())){
					    	 href = UnitUtils.getHref(href, hrefExp, reportConfig.getMainDataSourceName(), reportConfig.getMainDatasetName(),reportConfig.getTitle(), rowArray.getJSONObject(j).getString("v"), null);
						     rowArray.getJSONObject(j).put("h", href);
					     }
					     
					     if(hrefTarget!=null&&!"".equals(hrefTarget.trim())){
					    	   rowArray.getJSONObject(j).put("ht", hrefTarget);
					     }else{
					    	 rowArray.getJSONObject(j).put("ht", "1");
					     }
				  }
			 }
		}
		 return ja;
	}

	private JSONArray applyExpressionsAndFormats(JSONArray ja, PivotReportConfig frc, byte cellType) throws JSONException{
		String type = "";
		if(cellType==3){
			type = "s";
		}else if(cellType==1){
			type = "c";
		}else{
			type = "r";
		}
		String cellValue =null;
		Map<String, String> dispExpMap = frc.getDispExpMap(); 
		Map<String, String> formatMap = frc.getDispFormatMap();
		String expAndType = null;
		String formatAndType = null;
		for(int i=0;i<ja.length();i++){
			 JSONArray rowArray = ja.getJSONArray(i);
			 for(int j=0;j<rowArray.length();j++){
				 // In the data area only formats apply, keyed by stat index; expAndType is never
				 // set here, so no display expression runs for data cells.
				 if(cellType==3){
					 formatAndType =formatMap.get(type+i%(frc.getStatMap().size())); 
				 }else{
					expAndType = dispExpMap.get(type+j);
					formatAndType = formatMap.get(type+j);
				 }
				String fValue = null;
				if(expAndType!=null&&!"".equals(expAndType)){
					 // Expressions are stored as "expression-_-dataType".
					 fValue = UnitUtils.getExpValue(rowArray.getJSONObject(j).getString("v"), expAndType.substring(0, expAndType.indexOf("-_-")),
							Byte.valueOf(expAndType.substring(expAndType.indexOf("-_-")+3)), frc.getMainDataSourceName());
					 if(fValue!=null){
						 rowArray.getJSONObject(j).put("fv", fValue);
					 }
				}
				 
				// A format is stored as "pattern_dataType"; the pattern before the first "_" equal
				// to the literal above means no formatting. A missing "_" makes substring throw.
				if(formatAndType!=null&&!("".equals(formatAndType.trim()))&&!(formatAndType.substring(0,formatAndType.indexOf("_")).equals("无特定格式"))){
					cellValue = rowArray.getJSONObject(j).getString("v");
					fValue = UnitUtils.getFormatValue(cellValue, formatAndType.substring(0,formatAndType.indexOf("_")), Byte.valueOf(formatAndType.substring(formatAndType.indexOf("_")+1)));
					if(fValue!=null&&!fValue.equals(cellValue)){
						// When both apply, the formatted value replaces the expression result in
						// "fv".
						rowArray.getJSONObject(j).put("fv", fValue);
					}
				}
			 }
			 
		}
		return ja;
	}

	private Object[][] createCornerData(PivotReportConfig config){
		List<String> rowDims = config.getRowDims();
		List<String> colDims = config.getColDims();

		// Sized column dimensions by row dimensions, every cell holding the corner URL.
		Object[][] rlt = new Object[colDims.size()][rowDims.size()];
		for(int i = 0; i<rlt.length; i++){
			for(int j = 0; j<rlt[i].length; j++){
				rlt[i][j] = config.getCornerUrl();
			}
		}

		return rlt;
	}

	private Object[][] distinctColDimValues(Object[][] orgiData,List<String> colDims) {
		List<Object[]> rlt = new ArrayList<Object[]>();
		// Row 0 of orgiData holds the column names; values start at row 1.
		int[] indexArr = getColIndexArrByName(orgiData[0],colDims);
		for(int i=1;i < orgiData.length;i++){
			Object[] dimValue = ArrayUtils.subArray(orgiData[i],indexArr);
			boolean flag = true;
			// Every earlier value is checked, so column values come out unique in first-seen
			// order, whatever the source row order.
			for(int j =0;j<rlt.size();j++){
				if(ArrayUtils.equals(rlt.get(j), dimValue)){
					flag = false;
					break;
				}
			}
			if(flag){
				rlt.add(dimValue);
			}
		}

		return rlt.toArray(new Object[rlt.size()][]);
	}

	private Object[][] distinctRowDimValues(Object[][] orgiData,List<String> rowDims) {
		List<Object[]> rlt = new ArrayList<Object[]>();
		int[] indexArr = getColIndexArrByName(orgiData[0],rowDims);
		for(int i=1;i < orgiData.length;i++){
			Object[] dimValue = ArrayUtils.subArray(orgiData[i],indexArr);
			// Only the previously added value is compared, so this assumes the source rows are
			// grouped by the row dimensions; a value that reappears later, non-adjacent, is added
			// a second time.
			if(rlt.size()<=0||!ArrayUtils.equals(rlt.get(rlt.size()-1), dimValue)){
				rlt.add(dimValue);
			}
		}

		return rlt.toArray(new Object[rlt.size()][]);
	}

	private Object[][] buildDataMatrix(PivotReportConfig reportConfig,
			Object[][] orgiData, Object[][] rowData, Object[][] colData) {
		int[] rowDimIndexArr = getColIndexArrByName(orgiData[0], reportConfig.getRowDims());
		int[] colDimIndexArr = getColIndexArrByName(orgiData[0], reportConfig.getColDims());
		// Stats are taken in statMap key order, which is the index order expandStatRows and
		// expandRowStats depend on.
		int[] statIndexArr = getColIndexArrByName(orgiData[0], new ArrayList<String>(reportConfig.getStatMap().keySet()));

		Object[][] data = new Object[rowData.length][colData.length];
		//初始化为空字符串
		for(int i=0;i < data.length;i++){
			for(int j=0;j < data[i].length;j++){
				Object[] dataij = new Object[statIndexArr.length];
				for(int k=0; k<dataij.length; k++){
					dataij[k] = "";
				}
				data[i][j] = dataij;
			}
		}

		// A later source row with the same row and column values overwrites an earlier one; cells
		// with no source row keep one "" per stat.
		for(int i=1;i < orgiData.length;i++){
			Object[] row = orgiData[i];
			Object[] rowValue = ArrayUtils.subArray(row, rowDimIndexArr);//输入数据的维度值
			Object[] colValue = ArrayUtils.subArray(row, colDimIndexArr);//输入数据的维度值
			int x = ArrayUtils.indexOf(rowData, rowValue);//维度表中的位置
			int y = ArrayUtils.indexOf(colData, colValue);//维度表中的位置
			if(x>=0&&y>=0){
				data[x][y] = ArrayUtils.subArray(row, statIndexArr);//数据区的统计值
			}
		}

		return data;
	}

	private JSONArray createCornerJSON(PivotReportCacheDataManager cacheDataManager) throws JSONException {
		PivotReportConfig config = cacheDataManager.getReportConfig(); 
		List<String> rowDims = config.getRowDims();
		List<String> colDims = config.getColDims();

		JSONArray rlt = new JSONArray();
		// Sized row dimensions by column dimensions, the transpose of createCornerData.
		for(int i = 0; i<rowDims.size(); i++){//行
			JSONArray row = new JSONArray();
			for(int j = 0; j<colDims.size(); j++){//列
				JSONObject cell = new JSONObject();
				cell.put("v", config.getCornerUrl());
				row.put(cell);
			}
			rlt.put(row);
		}

		return rlt;
	}

	private JSONArray toCellJSON(Object[][] data, PivotReportCacheDataManager cacheDataManager, byte area,int rowIndex,int colIndex) throws JSONException {
		JSONArray rlt = new JSONArray();
		List<Byte[]> state =null;
		List<Byte[]> state2 =null;
		if(area == 2){
			state = cacheDataManager.getRowState();
		}else if(area == 1){
			state = cacheDataManager.getColState();
		}else if(area == 3){
			state = cacheDataManager.getRowState();
			state2 = cacheDataManager.getColState();
		}
		// 跳过隐藏的行/列时不消耗数据下标
		int i = 0;
		int row = -1;
		// The data index i advances only after a row is emitted, while row tracks the position in
		// the state list; a skipped hidden row consumes a state entry but not a data row.
		while(i<data.length){
			row++;
			if(state != null){//非角区
				if(area == 1){//列
					// A state value of -1 marks a subtotal and -2 a grand total; they are dropped
					// when the config turns that kind of line off.
					if((state.get(row+rowIndex)[0]==-1&&!cacheDataManager.getReportConfig().isShowColStat())
							||(state.get(row+rowIndex)[0]==-2&&!cacheDataManager.getReportConfig().isShowColTotal())){
						continue;
					}
				}else{//行
					if((state.get(row+rowIndex)[0]==-1&&!cacheDataManager.getReportConfig().isShowRowStat())
							||(state.get(row+rowIndex)[0]==-2&&!cacheDataManager.getReportConfig().isShowRowTotal())){
						continue;
					}
				}
			}
			int j = 0;
			int col = -1;
			JSONArray rowArr = new JSONArray();
			while(j<data[i].length){
				col++;
				if(state2 != null){
					if((state2.get(col+colIndex)[0]==-1&&!cacheDataManager.getReportConfig().isShowColStat())
							||(state2.get(col+colIndex)[0]==-2&&!cacheDataManager.getReportConfig().isShowColTotal())){
						continue;
					}
				}
				JSONObject cell = new JSONObject();
				cell.put("a", area);
				Object value = data[i][j];
				cell.put("v", value);
				
				if(state != null){
					// A row state list shorter than the column count repeats its last entry for
					// the remaining columns.
					if(col<state.get(rowIndex+row).length){
						cell.put("s", state.get(rowIndex+row)[col]);
					}else{
						cell.put("s", state.get(rowIndex+row)[state.get(rowIndex+row).length-1]);
					}
					
					// A negative column state (subtotal or total) overrides the row state, so a
					// total column keeps its marker on every row.
					if(state2 != null && state2.get(colIndex+col)[0]<0){
						cell.put("s", state2.get(colIndex+col)[0]);
					}
				}

				rowArr.put(cell);
				j++;
			}
			rlt.put(rowArr);
			i++;
		}

		return rlt;
	}
}
