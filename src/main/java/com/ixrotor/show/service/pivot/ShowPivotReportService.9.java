package com.ixrotor.show.service.pivot;
import com.runqian.report4.cache.CacheManager;
import com.runqian.report4.cache.ReportCache;
import com.runqian.report4.cache.ReportEntry;
import com.runqian.report4.model.ReportDefine2;
import com.runqian.report4.usermodel.Area;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.INormalCell;
import com.runqian.report4.usermodel.IReport;
import com.runqian.report4.view.html.LinkUrlListener;
import com.ixrotor.ngr.data.IOManagerUtils;
import com.ixrotor.show.cache.pivot.PivotReportCacheDataManager;
import com.ixrotor.show.domain.Pointer;
import com.ixrotor.show.domain.pivot.PivotReportConfig;
import com.ixrotor.show.exporter.Exporter;
import com.ixrotor.show.service.ShowReportService;
import com.ixrotor.show.utils.CommonUtils;
import com.ixrotor.show.utils.FileUtils;
import com.ixrotor.show.utils.GraphUtils;
import com.ixrotor.show.utils.ParamUtils;
import com.ixrotor.utils.CustomerDataWriter;
import com.ixrotor.utils.IDataReader;
import com.ixrotor.utils.IDataWriter;
import com.ixrotor.view.listener.LinkForSecListener;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.jdom.Document;
import org.jdom.Element;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**交叉表报表服务
 */
public class ShowPivotReportService extends ShowReportService {
	private LinkUrlListener _$6 = new LinkForSecListener();
	// 打印时取数的行数、列数
	private static int _$5 = 0;
	private static int _$4 = 0;

	private static boolean _$2 = false;
	
	private int _$1 = 0;
	
	/** 合并列的单元格
	 * 
	 * */
	protected void mergeReportColCell (ReportDefine2 rd, int rowBegin, int colBegin, int rowCount, int colCount) {
		for (int col = colBegin; col < colBegin + colCount; col ++) {
			for (int row = rowBegin; row < rowBegin + rowCount - 1; row ++) {
				INormalCell currCell = rd.getCell(row, (short)col);
				INormalCell nextCell = rd.getCell(row + 1, (short)col);
				Area area = currCell.getMergedArea();
				if (area == null) {
					area = new Area(row, (short)col, row, (short)col);
				}
				if (nextCell.getValue() == null || nextCell.getValue().toString().trim().equals("") || currCell.getValue().equals(nextCell.getValue())) {
					area.setEndRow(area.getEndRow() + 1);
					currCell.setMergedArea(area);
					nextCell.setMergedArea(area);
				}
			}
		}
		// 横向合并相同值的单元格
		for (int row = rowBegin; row < rowBegin + rowCount; row ++) {
			for (int col = colBegin; col < colBegin + colCount - 1; col ++) {
				INormalCell currCell = rd.getCell(row, (short)col);
				INormalCell nextCell = rd.getCell(row, (short)(col + 1));
				Area area = currCell.getMergedArea();
				if (area == null) {
					area = new Area(row, (short)col, row, (short)col);
				}
				if (nextCell.getValue() != null && currCell.getValue() != null && !"".equals(currCell.getValue())
						&& !"".equals(nextCell.getValue()) && currCell.getValue().equals(nextCell.getValue())) {
					area.setEndCol((short)(area.getEndCol() + 1));
					nextCell.setValue(currCell.getValue());
					currCell.setMergedArea(area);
					nextCell.setMergedArea(area);
				}
			}
		}
	}
	
	/**转置二维JSONArray
	 * */
	private JSONArray _$1 (JSONArray colData) throws JSONException {
		if (colData.length() <= 0) {
			return colData;
		}
		JSONArray rlt = new JSONArray();
		int rowCount = colData.getJSONArray(0).length();
		int colCount = colData.length();
		for (int i = 0; i < rowCount; i ++) {
			JSONArray row = new JSONArray();
			for (int j = 0; j < colCount; j ++) {
				row.put(colData.getJSONArray(j).getJSONObject(i));
			}
			rlt.put(row);
		}
		return rlt;
	}

	/* 展开所有列 */
	public void unfoldColAll (PivotReportCacheDataManager cacheDataManager) throws Exception {
		Pointer pointer = null;
		while ((pointer = _$1(cacheDataManager, 0, cacheDataManager.getColState().size())) != null) {
			_$8(cacheDataManager, pointer.getX(), pointer.getY());
		}
	}
	
	/* 展开指定范围的行 */
	public void unfoldRowArea (PivotReportCacheDataManager cacheDataManager, int rowBegin, int rowLength) throws Exception, JSONException {
		Pointer pointer = null;
		while ((pointer = _$2(cacheDataManager, rowBegin, rowLength)) != null) {
			_$6(cacheDataManager, pointer.getX(), pointer.getY());
		}
	}
	
	/**查找下一个待展开行*/
	private Pointer _$2 (PivotReportCacheDataManager cacheDataManager, int begin, int count) {
		Pointer pointer = null;
		int levelCount = cacheDataManager.getReportConfig().getRowDims().size() - 1;
		List<Byte[]> state = cacheDataManager.getRowState();
		for (int i = begin; i < begin + count && i < state.size(); i ++) {
			Byte[] bytes = state.get(i);
			for (int j = 0; j < levelCount; j ++) {
				if (bytes[j] == 0) {// 0，等待下层展开
					pointer = new Pointer(i, j);
					return pointer;
				}
			}
		}
		return pointer;
	}
	
	/**查找下一个待展开列*/
	private Pointer _$1 (PivotReportCacheDataManager cacheDataManager, int begin, int count) {
		Pointer pointer = null;
		int levelCount = cacheDataManager.getReportConfig().getColDims().size() - 1;
		List<Byte[]> state = cacheDataManager.getColState();
		for (int i = begin; i < begin + count && i < state.size(); i ++) {
			Byte[] bytes = state.get(i);
			for (int j = 0; j < levelCount; j ++) {
				if (bytes[j] == 0) {
					pointer = new Pointer(i, j);
					return pointer;
				}
			}
		}
		return pointer;
	}
	
	/**远程导出交叉表
	 * */
	public String remoteExport (HttpServletRequest request, HttpServletResponse response) {
		String result = null;
		String reportId = ParamUtils.getParameter(request, "resID", true);
		String remoteExportDir = ParamUtils.getParameter(request, "remoteExportDir", false);
		OutputStream out = null;
		try {
			out = getFileOutPutStream(request, remoteExportDir, reportId);
		} catch (Throwable e1) {
			return null;
		}
		String format = ParamUtils.getParameterFromRequest(request, "format", false, "word");
		try {
			PivotReportConfig config = getPivotReportConfig(request);
			PivotReportCacheDataManager cacheDataManager = (PivotReportCacheDataManager)config.getCacheDataManager();
			int perPageCount = Integer.parseInt(ParamUtils.getParameterFromRequest(request, "perPageCount", false, "100"));
			JSONObject configJSON = cacheDataManager.getReportConfigJSON();
			Exporter exporter = new Exporter(out, format);
			exporter.open();
			this.unfoldColAll(cacheDataManager);
			int pointer = 0;
			boolean b = true;
			if (format.equalsIgnoreCase("excel")) {// excel导出特殊处理
				int rowCount = 0;
				do {
					if (!b) {
						break;
					}
					this.unfoldRowArea(cacheDataManager, pointer, perPageCount);
					JSONObject report = this.getData(cacheDataManager, pointer, 0, perPageCount, 0);
					IReport rat = this.JSON2Rat(report, configJSON);
					rat = this.setCornerImage(request, rat);
					rowCount = report.getJSONArray("rowData").length();
					exporter.createSheet(rat, reportId + "_" + pointer + "~" + (pointer + perPageCount));
					pointer += perPageCount;
				} while (rowCount >= perPageCount);
			}
			
			pointer = 0;
			b = true;
			while (b) {
				this.unfoldRowArea(cacheDataManager, pointer, perPageCount);
				JSONObject report = this.getData(cacheDataManager, pointer, 0, perPageCount, 0);
				IReport rat = this.JSON2Rat(report, configJSON);
				rat = this.setCornerImage(request, rat);
				int rowCount = report.getJSONArray("rowData").length();
				exporter.export(rat, reportId + "_" + pointer + "~" + (pointer + perPageCount), 
						pointer < perPageCount, rowCount < perPageCount);
				pointer += perPageCount;
				if (rowCount < perPageCount) {
					break;
				}
			}
			exporter.close();
			result = "success";
		} catch (Exception e) {
			result = "fail";
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		JSONObject jo = new JSONObject();
		try {
			jo.put("result", result);
			jo.put("remoteExportDir", remoteExportDir);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jo.toString();
	}
	
	public String appletPrint (HttpServletRequest request, HttpServletResponse response) {
		String reportId = ParamUtils.getParameter(request, "resID", true);
		JSONObject result = new JSONObject();
		PivotReportConfig pivotConfig = getPivotReportConfig(request);
		PivotReportCacheDataManager cacheDataManager = (PivotReportCacheDataManager)pivotConfig.getCacheDataManager();

		CacheManager cm = CacheManager.getInstance();
		IReport rat = null;
		ReportEntry entry = cm.getRemoteReportEntry(reportId);
		if (entry != null) {
			cm.deleteReportEntry(reportId);
			entry = null;
		}
		if (entry == null) {// 没有找到缓存的该报表定义
			try {
				JSONObject config = cacheDataManager.getReportConfigJSON();
				this.unfoldColAll(cacheDataManager);
				this.unfoldRowAll(cacheDataManager);	
				JSONObject report = getData(request, cacheDataManager, 0, 0, _$5, _$4);
				rat = JSON2Rat(report, config);
				rat = this.setCornerImage(request, rat);
				entry = cm.cacheReportDefine(reportId, rat);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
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
	
	/**展开所有的行*/
	public void unfoldRowAll (PivotReportCacheDataManager cacheDataManager) throws Exception {
		Pointer pointer = null;
		while ((pointer = _$2(cacheDataManager, 0, cacheDataManager.getRowState().size())) != null) {
			_$6(cacheDataManager, pointer.getX(), pointer.getY());
		}
	}
	
	/**生成统计图
	 * */
	public String calcGraph (HttpServletRequest request, HttpServletResponse response) throws NumberFormatException, Exception {
		String reportId = ParamUtils.getParameter(request, "resID", true);
		JSONObject jo = new JSONObject();
		IDataReader idr = IOManagerUtils.getReader();
		IDataWriter idw = new CustomerDataWriter();
		InputStream is = null;
		PivotReportConfig config = getPivotReportConfig(request);
		PivotReportCacheDataManager cacheDataManager = (PivotReportCacheDataManager)config.getCacheDataManager();
		Document xmlDoc = config.getDoc();
		Element graphInfoElement = xmlDoc.getRootElement().getChild("graphInfo");
		if (graphInfoElement == null) {
			jo.put("state", 404);
			jo.put("message", "该报表没有设置统计图，可以在设计页面设置统计图。");
			return jo.toString();
		}
		String graphType = "";
		String[] graphTypeInfo = graphInfoElement.getChildText("graphType").split("\\|");
		if (graphTypeInfo.length > 1) {
			graphType = graphTypeInfo[1];
		} else {
			graphType = graphTypeInfo[0];
		}
		String reportModelName = graphInfoElement.getChildText("reportModelName");
		String categoryColumn = graphInfoElement.getChildText("categoryColumn");
		String categoryColumnName = (String) cacheDataManager.getReportConfig().getAliasFieldMap().get(categoryColumn);
		if (categoryColumnName != null && !"".equals(categoryColumnName)) {
			categoryColumn = categoryColumnName;
		}
		String categoryValue = graphInfoElement.getChildText("categoryInfo");
		String seryColumn = graphInfoElement.getChildText("seryColumn");
		String seryColumnName = (String) cacheDataManager.getReportConfig().getAliasFieldMap().get(seryColumn);
		if (seryColumnName != null && !"".equals(seryColumnName)) {
			seryColumn = seryColumnName;
		}
		String seryValue = graphInfoElement.getChildText("seryInfo");
		String stat = graphInfoElement.getChildText("statColumn");
		String statValue = _$1(cacheDataManager, categoryColumn, categoryValue, seryColumn, seryValue, stat);
		String categorySelectAll = graphInfoElement.getChildText("categorySelectAll");
		if ("true".equals(categorySelectAll)) {// 选择了所有条目
			List <Object> temp = _$1(cacheDataManager, categoryColumn, seryColumn, stat);
			String[][] tempData = (String [][])temp.get(2);
			List tempList = (List)temp.get(0);
			categoryValue = "";
			for (int i = 0; i < tempList.size(); i ++) {
				categoryValue += (tempList.get(i) + ",");
			}
			tempList = (List)temp.get(1);
			List tempSery = Arrays.asList(seryValue.split(","));
			statValue = "";
			for (int i = 0; i < tempData.length; i ++) {
				for (int j = 0; j < tempData[i].length; j ++) {
					if (tempSery.contains(tempList.get(j))) {
						statValue += (tempData[i][j] + ",");
					}
				}
			}
			if (statValue.endsWith(",")) {
				statValue = statValue.substring(0, statValue.lastIndexOf(","));
			}
			if (categoryValue.endsWith(",")) {
				categoryValue = categoryValue.substring(0, categoryValue.lastIndexOf(","));
			}
		} else {
			statValue = _$1(cacheDataManager, categoryColumn, categoryValue, seryColumn, seryValue, stat);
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
		int maxGraphWidth = 800;
		int maxGraphHeight = 400;
		int widthValue = (Double.valueOf(width)).intValue();
		int heightValue = (Double.valueOf(height)).intValue();
		
		double widthScale = (maxGraphWidth - 10) / Double.valueOf(width);
		double heightScale = (maxGraphHeight - 10) / Double.valueOf(height);
		double scale = (float)(Math.min(widthScale, heightScale));
		widthValue = (Double.valueOf(widthValue * scale)).intValue();
		heightValue = (Double.valueOf(heightValue * scale)).intValue();
		
		String title = graphInfoElement.getChildText("title");
		String xTitle = graphInfoElement.getChildText("xTitle");
		String yTitle = graphInfoElement.getChildText("yTitle");
		String alarm = graphInfoElement.getChildText("alarm");
		
		String imagePath = ParamUtils.getParameter(request, "cacheFileDir", true) + "/" + reportId + "_graph.png";
		JSONObject flashObject = new JSONObject();
		boolean isFlashGraph = false;
		if (graphType.toUpperCase().contains("FLASH")) {
			imagePath = "";
			String xmlPath = ParamUtils.getParameter(request, "cacheFileDir", true) + "/" + reportId + "_graph.xml";
			graphInfoElement.getChild("width").setText(String.valueOf(widthValue));
			graphInfoElement.getChild("height").setText(String.valueOf(heightValue));
			String flashContent = GraphUtils.processFlashGraph(xmlPath, graphInfoElement, categoryValues, serString, serValueString, request);
			if (flashContent != null && !"".equals(flashContent)) {
				flashObject = new JSONObject(flashContent);
			}
			isFlashGraph = true;
		} else {
			String paramValues = graphInfoElement.getChildText("paramValues");
			imagePath = ParamUtils.getParameter(request, "cacheFileDir", true) + "/" + reportId + "_graph.png";
			FileUtils.createFile(CommonUtils.getAbsolutePath(request, imagePath));
			// 生成图片到以imagePath为文件的位置
			GraphUtils.processGraph(imagePath, graphType, reportModelName, categoryValues, serString, serValueString, widthValue,
					heightValue, title, xTitle, yTitle, alarm, paramValues);
			
			// 读取生成的图片
			is = idr.getInputStream(imagePath);
			// 创建临时图片文件
			imagePath = ParamUtils.getParameter(request, "cacheFileDir", true) + "/" + reportId + "_tempGraph.png";
			FileUtils.createFile(CommonUtils.getAbsolutePath(request, imagePath));
			OutputStream out = idw.getOutputStream(CommonUtils.getAbsolutePath(request, imagePath));
			// 把图片内容复制到临时文件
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
		jo.put("flash", flashObject);
		jo.put("width", widthValue);
		jo.put("height", heightValue);
		jo.put("isFlashGraph", isFlashGraph);
		return jo.toString();
	}
	
	/**计算指标值
	 * */
	private String _$1 (PivotReportCacheDataManager cacheDataManager, 
			String categoryColumn, String categoryValue, String seryColumn, String seryValue, String stat) {
		String[] categoryValues = categoryValue.split(",");
		String[] seryValues = seryValue.split(",");
		String[][] data = new String[categoryValues.length][seryValues.length];
		for (int i = 0; i < data.length; i ++) {
			for (int j = 0; j < data[i].length; j ++) {
				data[i][j] = "0";
			}
		}
		Object[][] rs = cacheDataManager.getStatisticsData(categoryColumn, categoryValues, seryColumn, seryValues, stat);
		for (int i = 0; i < rs.length; i ++) {
			int rowIndex = getIndex(categoryValues, rs[i][0]);
			int colIndex = getIndex(seryValues, rs[i][1]);
			if (rowIndex >= 0 && colIndex >= 0) {
				data[rowIndex][colIndex] = rs[i][2].toString();
			}
		}
		String rlt = "";
		for (int i = 0; i < categoryValues.length; i ++) {
			for (int j = 0; j < seryValues.length; j ++) {
				rlt += (data[i][j] + ",");
			}
		}
		if (rlt.endsWith(",")) {
			rlt = rlt.substring(0, rlt.lastIndexOf(","));
		}
		return rlt;
	}
	
	private List<Object> _$1 (PivotReportCacheDataManager cacheDataManager, 
			String categoryColumn, String seryColumn, String stat) {
		Object[][] rs = cacheDataManager.getStatisticsData(categoryColumn, new String[0], seryColumn, new String[0], stat);
		List rowTemp = new ArrayList();
		for (int i = 1; i < rs.length; i ++) {
			int rowIndex = getIndex(rowTemp, rs[i][0].toString());
			if (rowIndex < 0) {
				rowTemp.add(rs[i][0].toString());
			}
		}
		List colTemp = new ArrayList();
		for (int i = 1; i < rs.length; i ++) {
			int colIndex = getIndex(colTemp, rs[i][1].toString());
			if (colIndex < 0) {
				colTemp.add(rs[i][1].toString());
			}
		}
		List<Object> result = new ArrayList<Object>();
		String[][] data = new String[rowTemp.size()][colTemp.size()];
		for (int i = 0; i < data.length; i ++) {
			for (int j = 0; j < data[i].length; j ++) {
				data[i][j] = "0";
			}
		}
		for (int i = 1; i < rs.length; i ++) {
			int rowIndex = getIndex(rowTemp, rs[i][0].toString());
			int colIndex = getIndex(colTemp, rs[i][1].toString());
			if (rowIndex >= 0 && colIndex >= 0) {
				data[rowIndex][colIndex] = rs[i][2].toString();
			}
		}
		result.add(rowTemp);
		result.add(colTemp);
		result.add(data);
		return result;
	}
	
	private boolean _$1 (Object[] first, Object[] second) {
		if (first.length != second.length) {
			return false;
		}
		for (int i = 0; i < second.length; i ++) {
			if (!first[i].equals(second[i])) {
				return false;
			}
		}
		return true;
	}

}
