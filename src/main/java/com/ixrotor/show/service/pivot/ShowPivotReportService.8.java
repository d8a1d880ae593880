package com.ixrotor.show.service.pivot;
import com.runqian.report4.model.ReportDefine2;
import com.runqian.report4.usermodel.Area;
import com.runqian.report4.usermodel.INormalCell;
import com.runqian.report4.usermodel.IReport;
import com.runqian.report4.usermodel.PrintSetup;
import com.ixrotor.common.log.Logger;
import com.ixrotor.show.cache.pivot.PivotReportCacheDataManager;
import com.ixrotor.show.data.engine.CustomDataSetDataEngine;
import com.ixrotor.show.data.engine.DataEngineFactory;
import com.ixrotor.show.data.engine.IDataEngine;
import com.ixrotor.show.domain.pivot.PivotReportConfig;
import com.ixrotor.show.exporter.Exporter;
import com.ixrotor.show.service.ShowReportService;
import com.ixrotor.show.utils.CommonUtils;
import com.ixrotor.show.utils.ParamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowPivotReportService extends ShowReportService {

	private static int _$4 = 0;
	private static int _$3 = 0;

	private static boolean _$2 = false;

	private int _$1 = 0;

	/**
	 * 折叠行头或列头
	 */
	public String getFoldData(HttpServletRequest request, HttpServletResponse response) throws JSONException {
		String clz = ParamUtils.getParameter(request, "clz", false);
		int level = Integer.parseInt(ParamUtils.getParameterFromRequest(request, "level", false, "0"));
		int no = Integer.parseInt(ParamUtils.getParameterFromRequest(request, "no", false, "0"));
		PivotReportConfig config = getPivotReportConfig(request);
		PivotReportCacheDataManager cacheDataManager = (PivotReportCacheDataManager) config.getCacheDataManager();
		if ("rowHeader".equalsIgnoreCase(clz)) {
			_$3(cacheDataManager, no, level);
		} else if ("colHeader".equalsIgnoreCase(clz)) {
			_$4(cacheDataManager, no, level);
		}
		JSONObject rlt = new JSONObject();
		rlt.put("statu", 200);
		return rlt.toString();
	}

	private void _$4(PivotReportCacheDataManager cacheDataManager, int no, int level) {
		int colStatPosition = 2; // 展开折叠的位置,在stat中所对应的值
		int foldedSize[] = cacheDataManager.getColIndexRecodeManager().fold(no, level, colStatPosition);
		int foldedBegin = foldedSize[0];
		int foldedCount = foldedSize[1];
		cacheDataManager.removeColState(level, foldedBegin, foldedCount);
	}

	private void _$3(PivotReportCacheDataManager cacheDataManager, int no, int level) {
		int rowStatPosition = 2; // 展开折叠的位置,在stat中所对应的值
		int foldedSize[] = cacheDataManager.getRowIndexRecodeManager().fold(no, level, rowStatPosition);
		int foldedBegin = foldedSize[0];
		int foldedCount = foldedSize[1];
		cacheDataManager.removeRowState(level, foldedBegin, foldedCount);
	}

	private Object[][] _$1(Object[][] orgiData, List<String> dims) {
		Object[] temp = null;
		Object[] temp1 = new Object[dims.size()];
		JSONArray ja = new JSONArray();
		int[] indexArr = _$1(orgiData[0], dims);
		for (int i = 1; i < orgiData.length; i++) {
			temp = new Object[dims.size()];
			for (int j = 0; j < indexArr.length; j++) {
				temp[j] = orgiData[i][indexArr[j]];
			}
			if (!_$1(temp, temp1)) {
				temp1 = temp;
				ja.put(temp);
			}
		}
		Object[][] rlt = new Object[ja.length()][dims.size()];
		for (int i = 0; i < ja.length(); i++) {
			try {
				temp = (Object[]) ja.get(i);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			for (int j = 0; j < dims.size(); j++) {
				rlt[i][j] = temp[j];
			}
		}
		return rlt;
	}

	private int[] _$1(Object[] names, List<String> fields) {
		int[] rlt = new int[fields.size()];
		for (int i = 0; i < fields.size(); i++) {
			rlt[i] = getColIndexByName(names, fields.get(i));
		}
		return rlt;
	}

	private Object[][] _$1(Object[][] orgiData, PivotReportConfig reportConfig) {
		List<String> rowDims = reportConfig.getRowDims();
		List<String> colDims = reportConfig.getColDims();
		Object[][] rowData = _$1(orgiData, rowDims);
		Object[][] colData = _$1(orgiData, colDims);
		Object[][] rlt = new Object[rowData.length][colData.length];
		int[] rowIndex = _$1(orgiData[0], rowDims);
		int[] colIndex = _$1(orgiData[0], colDims);
		int rltRowNum = 0;
		int rltColNum = 0;
		for (int i = 1; i < orgiData.length; i++) {
			// 移动指针,又重新计数的原则
			for (int j = 0; j < rowIndex.length; j++) {
				if (!orgiData[i][rowIndex[j]].equals(rowData[rltRowNum][j])) {
					rltRowNum++;
				}
			}
			// 移动指针,又重新计数的原则
			for (int j = 0; j < colIndex.length; j++) {
				if (!orgiData[i][colIndex[j]].equals(colData[rltColNum][j])) {
					rltColNum++;
				}
			}
			rlt[rltRowNum][rltColNum] = orgiData[i][orgiData[0].length - 1];
		}
		return rlt;
	}

	/**
	 * 按行维度分组查询,rowLevel及以上层次的行维度参与分组,其余行维度取空值
	 */
	private Object[][] _$2(PivotReportConfig config, int rowLevel, int begin, int length, String condition) throws Exception {
		List<String> rowDims = config.getRowDims();
		Map<String, String> orderMap = config.getOrderMap();
		config.initQueryConfig();
		for (int i = 0; i < config.getRowDims().size(); i++) {
			if (i <= rowLevel) {
				config.getGroups().add(rowDims.get(i));
				config.getSelects().put(rowDims.get(i), null);
			} else {
				config.getSelects().put(rowDims.get(i), "empty");
			}
			String dim = config.getRowDims().get(i);
			config.getOrders().put(dim, orderMap.get(dim));
		}
		config.setBegin(begin);
		config.setLength(length);
		config.setConditions(getConditionList(condition));
		config.setQueryType(CustomDataSetDataEngine.QueryType_GroupData);
		IDataEngine engine = DataEngineFactory.getDataEngineInstance(config.getDatasetType());
		Object[][] orgiData = engine.fetch(config);
		return orgiData;
	}

	/**
	 * 按列维度分组查询,colLevel及以上层次的列维度参与分组,其余列维度取空值
	 */
	private Object[][] _$1(PivotReportConfig config, int colLevel, int begin, int length, String condition) throws Exception {
		List<String> colDims = config.getColDims();
		Map<String, String> orderMap = config.getOrderMap();
		config.initQueryConfig();
		for (int i = 0; i < config.getColDims().size(); i++) {
			if (i <= colLevel) {
				config.getGroups().add(colDims.get(i));
				config.getSelects().put(colDims.get(i), null);
			} else {
				config.getSelects().put(colDims.get(i), "empty");
			}
			String dim = config.getColDims().get(i);
			config.getOrders().put(dim, orderMap.get(dim));
		}
		config.setBegin(begin);
		config.setLength(length);
		config.setConditions(getConditionList(condition));
		config.setQueryType(CustomDataSetDataEngine.QueryType_GroupData);
		IDataEngine engine = DataEngineFactory.getDataEngineInstance(config.getDatasetType());
		Object[][] orgiData = engine.fetch(config);
		return orgiData;
	}

	/**
	 * 按指定层次的行维度和列维度分组查询,统计字段使用配置中的统计方式
	 */
	private Object[][] _$1(PivotReportConfig config, int rowLevel, int colLevel, int begin,
			int length, String condition) throws Exception {
		return _$1(config, rowLevel, colLevel, begin, length, condition, null);
	}

	/**
	 * 按指定层次的行维度和列维度分组查询;stat不为空时,所有统计字段都使用stat作为统计方式
	 */
	private Object[][] _$1(PivotReportConfig config, int rowLevel, int colLevel, int begin,
			int length, String condition, String stat) throws Exception {
		List<String> rowDims = config.getRowDims();
		List<String> colDims = config.getColDims();
		Map<String, String> statMap = config.getStatMap();
		Map<String, String> orderMap = config.getOrderMap();
		config.initQueryConfig();
		for (int i = 0; i < rowDims.size(); i++) {
			if (i <= rowLevel) {
				config.getGroups().add(rowDims.get(i));
				config.getSelects().put(rowDims.get(i), null);
			} else {
				config.getSelects().put(rowDims.get(i), "empty");
			}
		}
		for (int i = 0; i < colDims.size(); i++) {
			if (i <= colLevel) {
				config.getGroups().add(colDims.get(i));
				config.getSelects().put(colDims.get(i), null);
			} else {
				config.getSelects().put(colDims.get(i), "empty");
			}
		}
		if (stat != null && !"".equals(stat)) {
			Set<String> stats = statMap.keySet();
			for (String key : stats) {
				config.getSelects().put(key, stat);
			}
		} else {
			config.getSelects().putAll(statMap);
		}
		// 根据rowLevel和colLevel设置排序条件
		for (int i = 0; i <= rowLevel && i < config.getRowDims().size(); i++) {
			String dim = config.getRowDims().get(i);
			config.getOrders().put(dim, orderMap.get(dim));
		}
		for (int i = 0; i <= colLevel && i < config.getColDims().size(); i++) {
			String dim = config.getColDims().get(i);
			config.getOrders().put(dim, orderMap.get(dim));
		}
		config.setBegin(begin);
		config.setLength(length);
		config.setConditions(getConditionList(condition));
		config.setQueryType(CustomDataSetDataEngine.QueryType_GroupData);
		IDataEngine engine = DataEngineFactory.getDataEngineInstance(config.getDatasetType());
		Object[][] orgiData = engine.fetch(config);
		return orgiData;
	}

	public String clearCache(HttpServletRequest request, HttpServletResponse response) {
		ParamUtils.getParameter(request, "resID", true);

		PivotReportConfig pivotConfig = null;
		try {
			pivotConfig = this.getPivotReportConfig(request);
		} catch (Exception e) {
			return CommonUtils.getRespMess(false, "");
		}

		if (pivotConfig == null) {
			return CommonUtils.getRespMess(true, "缓存失效");
		}
		PivotReportCacheDataManager cdManager = (PivotReportCacheDataManager) pivotConfig.getCacheDataManager();
		if (cdManager == null) {
			return CommonUtils.getRespMess(true, "session失效或者报表id为空");
		}
		Map<String, Object> customMap = new HashMap<String, Object>();
		customMap.put("request", request);
		pivotConfig.reload(pivotConfig.getDoc(), customMap);
		pivotConfig.setCacheDataManager(null);
		cdManager.clearCache();
		Logger.debug("清除缓存成功");
		return CommonUtils.getRespMess(false, "");
	}

	/**
	 * 本地导出,参数:<br>
	 * format:导出类型,如word,pdf,excel,perPageCount,每页记录数;<br>
	 */
	public String localExport(HttpServletRequest request, HttpServletResponse response) throws Throwable {
		String reportId = ParamUtils.getParameter(request, "resID", true);
		OutputStream out = getResponseOutPutStream(request, response, reportId);
		String format = ParamUtils.getParameterFromRequest(request, "format", false, "word");
		try {
			PivotReportConfig config = getPivotReportConfig(request);
			PivotReportCacheDataManager cacheDataManager = (PivotReportCacheDataManager) config
					.getCacheDataManager();
			int perPageCount = Integer.parseInt(ParamUtils.getParameterFromRequest(request, "perPageCount", false, "100"));
			JSONObject configJSON = cacheDataManager.getReportConfigJSON();
			Exporter exporter = new Exporter(out, format);
			exporter.open();
			unfoldColAll(cacheDataManager);

			int pointer = 0;

			boolean b = true;
			// excel先按页逐个创建sheet
			if (format.equalsIgnoreCase("excel")) {
				int rowCount;
				do {
					if (!b) {
						break;
					}
					unfoldRowArea(cacheDataManager, pointer, perPageCount);
					JSONObject report = getData(cacheDataManager, pointer, 0, perPageCount, 0);
					IReport rat = JSON2Rat(report, configJSON);
					rat = setCornerImage(request, rat);
					rowCount = report.getJSONArray("rowData").length();
					exporter.createSheet(rat, reportId + "_" + pointer + "~" + (pointer + perPageCount));
					pointer += perPageCount;
				} while (rowCount >= perPageCount);
			}

			pointer = 0;
			b = true;
			while (b) {
				unfoldRowArea(cacheDataManager, pointer, perPageCount);
				JSONObject report = getData(cacheDataManager, pointer, 0, perPageCount, 0);
				IReport rat = JSON2Rat(report, configJSON);
				rat = setCornerImage(request, rat);
				int rowCount = report.getJSONArray("rowData").length();
				exporter.export(rat, reportId + "_" + pointer + "~" + (pointer + perPageCount), pointer < perPageCount, rowCount < perPageCount);
				out.flush();
				pointer += perPageCount;
				if (rowCount < perPageCount) {
					break;
				}
			}
			exporter.close();

			return null;
		} catch (Throwable e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public IReport setCornerImage(String imgurl, IReport rat) {
		INormalCell cell = rat.getCell(2, (short) 1);
		cell.setCellType((byte) -63);
		try {
			cell.setValue(_$1(imgurl));
		} catch (IOException e) {
			e.printStackTrace();
		}
		return rat;
	}

	/**
	 * 设置报表角头的图片
	 * 
	 * @param rat
	 * @return
	 */
	public IReport setCornerImage(HttpServletRequest request, IReport rat) {
		String imageSrcId = ParamUtils.getParameter(request, "imageSrcId", true);
		String reportId = ParamUtils.getParameter(request, "resID", true);
		if (imageSrcId != null) {
			reportId = imageSrcId;
		}
		String userId = (String) (request.getSession().getAttribute("userId"));
		String cacheFileDir = CommonUtils.getAbsolutePath(request, ParamUtils.getParameter(request, "cacheFileDir", true)).replace("\\", "/");
		if (!cacheFileDir.endsWith("/")) {
			cacheFileDir += "/";
		}
		String imgurl = cacheFileDir + reportId + "_" + userId + "." + "jpg";
		try {
			if (!_$1(cacheFileDir, imgurl)) {
				return rat;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return rat;
		}
		rat = setCornerImage(imgurl, rat);
		return rat;
	}

	// 判断文件是否位于指定目录之下
	private boolean _$1(String dir, String path) throws IOException {
		String base = new File(dir).getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base += File.separator;
		}
		return target.startsWith(base);
	}

	// 读取图片文件的全部字节
	private byte[] _$1(String imgurl) throws IOException {
		File file = new File(imgurl);
		FileInputStream fis = new FileInputStream(file);
		try {
			byte[] image = new byte[(int) file.length()];
			int offset = 0;
			int numRead = 0;
			while (offset < image.length && (numRead = fis.read(image, offset, image.length - offset)) >= 0) {
				offset += numRead;
			}
			return image;
		} finally {
			fis.close();
		}
	}

	@Override
	public IReport JSON2Rat(JSONObject report, JSONObject config) throws Exception {
		JSONArray cornerData = report.getJSONArray("cornerData");
		JSONArray rowData = report.getJSONArray("rowData");
		JSONArray colData = report.getJSONArray("colData");
		JSONArray data = report.getJSONArray("data");
		String title = report.getString("title");
		String foot = report.getString("foot");
		int rowNum = cornerData.length() + data.length() + 2;
		int colNum = rowData.getJSONArray(0).length() + data.getJSONArray(0).length();
		ReportDefine2 rd = new ReportDefine2(rowNum, colNum);
		PrintSetup ps = new PrintSetup();
		rd.setPrintSetup(ps);
		rd.setUnit((byte) 0);

		// 填充标题
		fillReportTitleAndFootCell(rd, 1, 1, title, config, "title");
		// 填充角头、列头、行头、数据
		fillReportCell(rd, 2, 1, cornerData, config);
		fillReportCell(rd, 2, cornerData.getJSONArray(0).length() + 1, colData, config);
		fillReportCell(rd, cornerData.length() + 2, 1, rowData, config);
		fillReportCell(rd, cornerData.length() + 2, cornerData.getJSONArray(0).length() + 1, data, config);
		// 填充footer
		fillReportTitleAndFootCell(rd, rowNum, 1, foot, config, "foot");

		// 合并cell
		mergeReportCell(rd, 1, 1, 1, colNum, "center");
		_$1(rd, 2, 1, cornerData.length(), cornerData.getJSONArray(0).length());
		mergeReportColCell(rd, 2, cornerData.getJSONArray(0).length() + 1, colData.length(),
				colData.getJSONArray(0).length());
		mergeReportRowCell(rd, cornerData.length() + 2, 1, rowData.length(), rowData.getJSONArray(0).length());
		mergeReportCell(rd, rowNum, 1, 1, colNum, "center");

		for (int i = 2; i < rd.getRowCount() - 2; i++) {
			for (short j = 1; j < rd.getColCount(); j++) {

				INormalCell normalCell = rd.getCell(i, j);

				if (normalCell.getValue() != null) {
					normalCell.setValue(normalCell.getValue().toString().replace("EMPTY_STRING", ""));
				}

			}
		}

		return rd;
	}

	protected void mergeReportRowCell(ReportDefine2 rd, int rowBegin, int colBegin, int rowCount, int colCount) {
		// merge row
		for (int row = rowBegin; row < rowBegin + rowCount; row++) {
			for (int col = colBegin; col < colBegin + colCount - 1; col++) {
				INormalCell currCell = (INormalCell) rd.getCell(row, (short) col);
				INormalCell nextCell = (INormalCell) rd.getCell(row, (short) (col + 1));
				Area area = currCell.getMergedArea();
				if (area == null) {
					area = new Area(row, (short) col, row, (short) col);
				}
				if (nextCell.getValue() == null || nextCell.getValue().toString().trim().equals("")
						|| currCell.getValue().equals(nextCell.getValue())) {
					area.setEndCol((short) (area.getEndCol() + 1));
					nextCell.setValue(currCell.getValue());
					currCell.setMergedArea(area);
					nextCell.setMergedArea(area);
				}
			}
		}

		// merge col
		for (int col = colBegin; col < colBegin + colCount; col++) {
			for (int row = rowBegin; row < rowBegin + rowCount - 1; row++) {
				INormalCell currCell = (INormalCell) rd.getCell(row, (short) col);
				INormalCell nextCell = (INormalCell) rd.getCell(row + 1, (short) col);
				Area area = currCell.getMergedArea();
				if (area == null) {
					area = new Area(row, (short) col, row, (short) col);
				}
				if (nextCell.getValue() == null || nextCell.getValue().toString().trim().equals("")
						|| currCell.getValue().equals(nextCell.getValue())) {
					if (area.getBeginCol() >= area.getEndCol()) {
						area.setEndRow(area.getEndRow() + 1);
						nextCell.setValue(currCell.getValue());
						currCell.setMergedArea(area);
						nextCell.setMergedArea(area);
					}
				}
			}
		}
	}

	private void _$1(ReportDefine2 rd, int rowBegin, int colBegin, int rowCount, int colCount) {
		Area area = new Area(rowBegin, (short) colBegin, rowBegin + rowCount - 1, (short) (colBegin + colCount - 1));
		for (int row = rowBegin; row < rowBegin + rowCount; row++) {
			for (int col = colBegin; col < colBegin + colCount; col++) {
				INormalCell cell = (INormalCell) rd.getCell(row, (short) col);
				cell.setMergedArea(area);
			}
		}
	}
}
