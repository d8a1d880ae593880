package com.ixrotor.show.service.pivot;
import com.ixrotor.common.log.Logger;
import com.ixrotor.schedule.utils.PathUtils;
import com.ixrotor.show.cache.pivot.PivotReportCacheDataManager;
import com.ixrotor.show.config.ShowConfig;
import com.ixrotor.show.data.engine.CustomDataSetDataEngine;
import com.ixrotor.show.data.engine.DataEngineFactory;
import com.ixrotor.show.data.engine.IDataEngine;
import com.ixrotor.show.domain.pivot.PivotReportConfig;
import com.ixrotor.show.service.ShowReportService;
import com.ixrotor.show.utils.ArrayUtils;
import com.ixrotor.show.utils.CommonUtils;
import com.ixrotor.show.utils.DrawPivotCornerUtil;
import com.ixrotor.show.utils.FileUtils;
import com.ixrotor.show.utils.ParamUtils;
import com.sun.image.codec.jpeg.ImageFormatException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowPivotReportService extends ShowReportService {

	private HttpServletRequest _$7;
	private static int _$4 = 0;
	private static int _$3 = 0;

	private static boolean _$2 = false;

	private int _$1 = 0;

	public String getReportConfig(HttpServletRequest request, HttpServletResponse response) throws JSONException, Exception, NumberFormatException, ImageFormatException, IOException {
		this._$7 = request;
		String clearCache = request.getParameter("clearCache");
		if (clearCache != null && "true".equals(clearCache.trim())) {
			this.clearCache(request, response);
		}

		this._$1(request, response);

		// 读参数
		PivotReportConfig config = this.getPivotReportConfig(request);

		PivotReportCacheDataManager cacheDataManager = (PivotReportCacheDataManager) config.getCacheDataManager();

		JSONObject jo = cacheDataManager.getReportConfigJSON();
		String reportId = ParamUtils.getParameter(request, "resID", true);
		if (jo == null) {
			PivotReportConfig rc = cacheDataManager.getReportConfig();
			jo = new JSONObject();
			jo.put("title", rc.getTitle());
			jo.put("foot", rc.getFoot());
			jo.put("css", this.getReportCss(request));
			jo.put("colWidth", rc.getColWidth());
			jo.put("rowHeight", rc.getRowHeight());
			jo.put("rowDims", rc.getRowDims());
			jo.put("colDims", rc.getColDims());
			jo.put("statCount", rc.getStatMap().size());// 统计字段显示的列数
			jo.put("fieldStyles", CommonUtils.getFiledStyles(rc.getFieldStyles()));// 字段样式
			List<String> l = new ArrayList<String>(rc.getStatMap().keySet());
			jo.put("statFields", l);
			jo.put("statsPosition", rc.getStatsPosition());// 统计字段显示位置，true为底部，false为右下角或者指标多于1个时的列维位置
			this.cacheCorner(request, jo.getJSONObject("css"));
			this.initData(cacheDataManager, reportId);

			cacheDataManager.setReportConfigJSON(jo);
		}

		Logger.debug(jo.toString());
		return jo.toString();
	}

	public String getReportConfigJSON(HttpServletRequest request, PivotReportCacheDataManager cacheDataManager) throws JSONException, Exception, NumberFormatException,
	ImageFormatException, IOException {
		String reportId = ParamUtils.getParameter(request, "resID", true);

		JSONObject jo = cacheDataManager.getReportConfigJSON();
		PivotReportConfig rc = cacheDataManager.getReportConfig();
		jo = new JSONObject();
		jo.put("title", rc.getTitle());
		jo.put("foot", rc.getFoot());
		jo.put("css", this.getReportCss(request));
		jo.put("colWidth", rc.getColWidth());
		jo.put("rowHeight", rc.getRowHeight());
		jo.put("rowDims", rc.getRowDims());
		jo.put("colDims", rc.getColDims());
		jo.put("statCount", rc.getStatMap().size());// 统计字段显示的列数
		jo.put("fieldStyles", CommonUtils.getFiledStyles(rc.getFieldStyles()));// 字段样式
		List<String> l = new ArrayList<String>(rc.getStatMap().keySet());
		jo.put("statFields", l);
		this.cacheCorner(request, cacheDataManager, jo.getJSONObject("css"));
		this.initData(cacheDataManager, reportId);

		cacheDataManager.setReportConfigJSON(jo);
		return jo.toString();
	}

	public String getReportConfigJSON(String resID, String userId, String cahcheDirFile, String styleFilePath, PivotReportCacheDataManager cacheDataManager) throws JSONException,
	Exception, NumberFormatException, ImageFormatException, IOException {

		JSONObject jo = cacheDataManager.getReportConfigJSON();
		PivotReportConfig rc = cacheDataManager.getReportConfig();
		jo = new JSONObject();
		jo.put("title", rc.getTitle());
		jo.put("foot", rc.getFoot());
		jo.put("css", this.getReportCss(cacheDataManager.getReportConfig(), styleFilePath));
		jo.put("colWidth", rc.getColWidth());
		jo.put("rowHeight", rc.getRowHeight());
		jo.put("rowDims", rc.getRowDims());
		jo.put("colDims", rc.getColDims());
		jo.put("statCount", rc.getStatMap().size());// 统计字段显示的列数
		jo.put("fieldStyles", CommonUtils.getFiledStyles(rc.getFieldStyles()));// 字段样式
		jo.put("fieldStatStyles", this._$1(rc.getFieldStatStyles()));// 字段统计样式
		List<String> l = new ArrayList<String>(rc.getStatMap().keySet());
		jo.put("statFields", l);
		String imagePath = PathUtils.getAppPhyPath() + cahcheDirFile;
		this.cacheCorner(resID, userId, cahcheDirFile, "", cacheDataManager.getReportConfig(), jo.getJSONObject("css"));
		this.initData(cacheDataManager, resID);

		cacheDataManager.setReportConfigJSON(jo);
		return jo.toString();
	}

	private JSONObject _$1(Map<String, Map<String, String>> fieldStatStyles) throws JSONException {
		JSONObject result = new JSONObject();
		Map<String, String> cell = null;
		for (String field : fieldStatStyles.keySet()) {
			JSONObject jsonCell = new JSONObject();
			cell = fieldStatStyles.get(field);
			for (String key : cell.keySet()) {
				jsonCell.put(key, cell.get(key));
			}
			result.put(field, jsonCell);
		}
		return result;
	}

	/**
	 * 角头保存到文件
	 * 
	 * @throws JSONException
	 * @throws NumberFormatException
	 * @throws ImageFormatException
	 * @throws IOException
	 */

	public void cacheCorner(HttpServletRequest request, JSONObject css) throws JSONException, NumberFormatException, ImageFormatException, IOException {
		// 获取角头写入图片的标题字符数组
		PivotReportConfig config = this.getPivotReportConfig(request);
		String reportId = ParamUtils.getParameter(request, "resID", true);
		String userId = (String) request.getSession().getAttribute("userId");
		String cacheFileDir = CommonUtils.getAbsolutePath(request, ParamUtils.getParameter(request, "cacheFileDir", true)).replace("\\", "/");

		if (!cacheFileDir.endsWith("/")) {
			cacheFileDir = cacheFileDir + "/";
		}
		String imgurl = cacheFileDir + reportId + "_" + userId + "." + "jpg";

		FileUtils.deleteFile(resolveCacheFile(cacheFileDir, reportId + "_" + userId + "." + "jpg"));// 为避免缓存无效文件占用磁盘空间，先删除已缓存的文件

		JSONObject cornerCss = new JSONObject();// JSON数组里面是这次需要的样式
		if (css.has("corner")) {
			cornerCss = css.getJSONObject("corner");
		}
		if (css.has("colHeaderStyle")) {// 列维样式

		}

		int rowDimCount = config.getRowDims().size();// 行维度个数，不包括列维度标题也就是指标维度的标题
		if (config.getStatMap().size() > 1) {// 多个指标,增加一个角头
			rowDimCount++;
		}
		// 根据行维维数、列维字段的长度，确定整个图片的宽度
		int imageWidth = rowDimCount * (Float.valueOf(config.getColWidth())).intValue();
		int imageHeight = config.getColDims().size() * (Float.valueOf(config.getRowHeight())).intValue();

		String[] textArr = null;
		// 单维度单指标时，角头不能保存重复字段，类似单首列的饼表结构
		if (config.getRowDims().size() == 1 && config.getColDims().size() == 1 && config.getStatMap().size() == 1) {
			textArr = new String[3];
			// 行维度别名
			textArr[0] = config.getFieldAliasMap().get(config.getRowDims().get(0));
			if (!config.getRowDims().get(0).equalsIgnoreCase(config.getDispValues().get(config.getRowDims().get(0)))) {// 将角头中的字段作为行维显示时别名不显示的
																														// 做处理
				textArr[0] = config.getDispValues().get(config.getRowDims().get(0));
			}
			// 列维度别名
			textArr[1] = config.getFieldAliasMap().get(config.getColDims().get(0));
			if (!config.getColDims().get(0).equalsIgnoreCase(config.getDispValues().get(config.getColDims().get(0)))) {
				textArr[1] = config.getDispValues().get(config.getColDims().get(0));
			}
			// 统计字段别名
			textArr[2] = config.getFieldAliasMap().get(new ArrayList<String>(config.getStatMap().keySet()).get(0)) + " ";
			if (!new ArrayList<String>(config.getStatMap().keySet()).get(0).equalsIgnoreCase(config.getDispValues().get(new ArrayList<String>(config.getStatMap().keySet()).get(0)))) {
				textArr[2] = config.getDispValues().get(new ArrayList<String>(config.getStatMap().keySet()).get(0)) + " ";
			}
		} else { // |_
			textArr = new String[2];
			// 行维度别名
			textArr[0] = config.getFieldAliasMap().get(config.getRowDims().get(0));
			if (!config.getRowDims().get(0).equalsIgnoreCase(config.getDispValues().get(config.getRowDims().get(0)))) {
				textArr[0] = config.getDispValues().get(config.getRowDims().get(0));
			}
			// 列维度别名
			textArr[1] = config.getFieldAliasMap().get(config.getColDims().get(0));
			if (!config.getColDims().get(0).equalsIgnoreCase(config.getDispValues().get(config.getColDims().get(0)))) {
				textArr[1] = config.getDispValues().get(config.getColDims().get(0));
			}
			// TODO 增加指标在行维和列维的情况时
		}
		if (textArr[0] == null) {
			textArr[0] = config.getRowDims().get(0);
		}
		if (textArr[1] == null) {
			textArr[1] = config.getColDims().get(0);
		}
		DrawPivotCornerUtil.graphicsCorner(imageWidth, imageHeight, textArr, imgurl, cornerCss);
		String cornerUrl = request.getContextPath() + ParamUtils.getParameter(request, "cacheFileDir", true) + "/" + reportId + "_" + userId + "." + "jpg";
		config.setCornerUrl(cornerUrl);

	}

	public void cacheCorner(String reportId, String userId, String cacheFileDir, String contextPath, PivotReportConfig config, JSONObject css) throws JSONException, NumberFormatException, ImageFormatException, IOException {
		// 获取角头写入图片的标题字符数组
		if (!cacheFileDir.endsWith("/")) {
			cacheFileDir = cacheFileDir + "/";
		}
		String imagePath = PathUtils.getAppPhyPath() + "/" + cacheFileDir;
		String imgurl = imagePath + reportId + "_" + userId + "." + "jpg";

		FileUtils.deleteFile(resolveCacheFile(imagePath, reportId + "_" + userId + "." + "jpg"));// 为避免缓存无效文件占用磁盘空间，先删除已缓存的文件

		JSONObject cornerCss = css.getJSONObject("corner"); // JSON数组里面是这次需要的样式

		int rowDimCount = config.getRowDims().size();// 行维度个数，不包括列维度标题也就是指标维度的标题
		if (config.getStatMap().size() > 1) {// 多个指标,增加一个角头
			rowDimCount++;
		}
		// 根据行维维数、列维字段的长度，确定整个图片的宽度
		int imageWidth = rowDimCount * (Float.valueOf(config.getColWidth())).intValue();
		int imageHeight = config.getColDims().size() * (Float.valueOf(config.getRowHeight())).intValue();

		String[] textArr = null;
		// 单维度单指标时，角头不能保存重复字段，类似单首列的饼表结构
		if (config.getRowDims().size() == 1 && config.getColDims().size() == 1 && config.getStatMap().size() == 1) {
			textArr = new String[3];
			// 行维度别名
			textArr[0] = config.getFieldAliasMap().get(config.getRowDims().get(0));
			if (!config.getRowDims().get(0).equalsIgnoreCase(config.getDispValues().get(config.getRowDims().get(0)))) {// 将角头中的字段作为行维显示时别名不显示的
																														// 做处理
				textArr[0] = config.getDispValues().get(config.getRowDims().get(0));
			}
			// 列维度别名
			textArr[1] = config.getFieldAliasMap().get(config.getColDims().get(0));
			if (!config.getColDims().get(0).equalsIgnoreCase(config.getDispValues().get(config.getColDims().get(0)))) {
				textArr[1] = config.getDispValues().get(config.getColDims().get(0));
			}
			// 统计字段别名
			textArr[2] = config.getFieldAliasMap().get(new ArrayList<String>(config.getStatMap().keySet()).get(0)) + " ";
			if (!new ArrayList<String>(config.getStatMap().keySet()).get(0).equalsIgnoreCase(config.getDispValues().get(new ArrayList<String>(config.getStatMap().keySet()).get(0)))) {
				textArr[2] = config.getDispValues().get(new ArrayList<String>(config.getStatMap().keySet()).get(0)) + " ";
			}
		} else { // |_
			textArr = new String[2];
			// 行维度别名
			textArr[0] = config.getFieldAliasMap().get(config.getRowDims().get(0));
			if (!config.getRowDims().get(0).equalsIgnoreCase(config.getDispValues().get(config.getRowDims().get(0)))) {
				textArr[0] = config.getDispValues().get(config.getRowDims().get(0));
			}
			// 列维度别名
			textArr[1] = config.getFieldAliasMap().get(config.getColDims().get(0));
			if (!config.getColDims().get(0).equalsIgnoreCase(config.getDispValues().get(config.getColDims().get(0)))) {
				textArr[1] = config.getDispValues().get(config.getColDims().get(0));
			}
			// TODO增加指标在行维和列维的情况时
		}
		DrawPivotCornerUtil.graphicsCorner(imageWidth, imageHeight, textArr, imgurl, cornerCss);
		String cornerUrl = contextPath + cacheFileDir + reportId + "_" + userId + "." + "jpg";
		config.setCornerUrl(cornerUrl);

	}

	private static File resolveCacheFile(String dir, String fileName) throws IOException {
		File base = new File(PathUtils.getAppPhyPath()).getCanonicalFile();
		File folder = new File(dir).getCanonicalFile();
		File file = new File(folder, fileName).getCanonicalFile();
		String basePath = base.getPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		boolean inBase = folder.equals(base) || folder.getPath().startsWith(basePath);
		if (!inBase || !folder.equals(file.getParentFile())) {
			throw new IOException("Invalid cache file path: " + dir + fileName);
		}
		return file;
	}

	public void cacheCorner(HttpServletRequest request, PivotReportCacheDataManager cacheDataManager, JSONObject css) throws JSONException, NumberFormatException, ImageFormatException,
	IOException {
		String reportId = ParamUtils.getParameter(request, "resID", true);
		String userId = (String) request.getSession().getAttribute("userId");
		String cacheFileDir = ParamUtils.getParameter(request, "cacheFileDir", true).replace("\\", "/");// 配置缓存路径，分割符为/或者\\
		if (!cacheFileDir.endsWith("/")) {
			cacheFileDir = cacheFileDir + "/";
		}
		String contextPath = request.getContextPath();
		PivotReportConfig config = this.getPivotReportConfig(request);
		this.cacheCorner(reportId, userId, cacheFileDir, contextPath, config, css);

	}

	public void cacheData(PivotReportCacheDataManager cacheDataManager) throws Exception {
		PivotReportConfig config = cacheDataManager.getReportConfig();
		int maxRowCount = config.getMaxRowCount();
		int maxColCount = config.getMaxColCount();

		if ((maxRowCount) * maxColCount == 0) {
			return;
		}

		long m = Long.parseLong(ShowConfig.getConfigValue("maxCellCount"));
		if (new Long(maxRowCount * maxColCount) < m) {
			this._$2(cacheDataManager);
		} else {
			this._$4(cacheDataManager);
		}
	}

	private void _$4(PivotReportCacheDataManager cacheDataManager) throws Exception {
		PivotReportConfig config = cacheDataManager.getReportConfig();
		// 行数据加载到缓存文件中
		Object[][] orgiRowData = this._$2(config, 0, 0, 0, "");
		orgiRowData = ArrayUtils.concat(orgiRowData, this._$1(config.getRowDims(), 0, config));
		cacheDataManager.insertRowState(0, cacheDataManager.getRowState().size(), 1, (byte) -2);

		// 列数据加载到缓存文件中
		Object[][] orgiColData = this._$1(config, 0, 0, 0, "");
		orgiColData = ArrayUtils.concat(orgiColData, this._$1(config.getColDims(), 0, config));
		cacheDataManager.insertColState(0, cacheDataManager.getColState().size(), 1, (byte) -2);

		Object[][] orgiData = this._$1(config, 0, 0, 0, 0, "");// 仅查询交叉数据
		Object[][] orgiRowTotalData = this._$3(config, 0, 0, 0, "");
		Object[][] orgiColTotalData = this._$4(config, 0, 0, 0, "");
		Object[][] orgiTotalData = this._$3(cacheDataManager);

		// 行维和列维都加了多个统计字段时
		int rowStatPosition = 2;
		int colStatPosition = 2;
		cacheDataManager.addRowIndexRecode(0, 0, orgiRowData.length - 1, rowStatPosition);
		cacheDataManager.addColIndexRecode(0, 0, orgiColData.length - 1, colStatPosition);

		Object[][] data = this._$1(orgiData, orgiRowTotalData, orgiColTotalData, orgiTotalData, orgiRowData, orgiColData);
		cacheDataManager.writeStatCacheFile(data, 0, 0);
		// 加载行维字段的行维度统计数据
		String rowDimStat = config.getRowDimStats().get(config.getRowDims().get(0));
		boolean flag = false;

		Map<String, String> statMap = config.getStatMap();
		Set<String> stats = statMap.keySet();
		for (String key : stats) {
			String stat = statMap.get(key);
			if (rowDimStat != null || stat != null) {
				if (rowDimStat == null || !rowDimStat.equals(stat)) {
					flag = true;
					break;// 有不等的就终止循环，不管后面的
				}
			}
		}
		if (flag) {
			orgiData = this._$1(config, 0, 0, 0, 0, "", rowDimStat);
		}

		data = this._$1(orgiData, orgiRowTotalData, orgiColTotalData, orgiTotalData, orgiRowData, orgiColData);
		cacheDataManager.writeRowDimCacheFile(data, 0, 0);
		// 加载列维字段的行维度统计数据
		String colDimStat = config.getColDimStats().get(config.getColDims().get(0));
		if (rowDimStat != null || colDimStat != null) {
			if (rowDimStat == null || !rowDimStat.equals(colDimStat)) {
				orgiData = this._$1(config, 0, 0, 0, 0, "", colDimStat);
			}
		}
		data = this._$1(orgiData, orgiRowTotalData, orgiColTotalData, orgiTotalData, orgiRowData, orgiColData);
		cacheDataManager.writeColDimCacheFile(data, 0, 0);

	}

	private Object[][] _$3(PivotReportCacheDataManager cacheDataManager) throws Exception {
		PivotReportConfig config = cacheDataManager.getReportConfig();
		config.initQueryConfig();
		Map<String, String> selects = config.getSelects();
		config.getGroups();
		Map<String, String> statMap = config.getStatMap();
		// 将行、列维字段设为空用以获取最的心点，以便做明细数据的查询
		for (int i = 0; i < config.getRowDims().size(); i++) {
			selects.put(config.getRowDims().get(i), "empty");// 如果是statField则null会查询指标数据，不利于排序
		}
		for (int i = 0; i < config.getColDims().size(); i++) {
			selects.put(config.getColDims().get(i), "empty");
		}
		selects.putAll(statMap);

		config.setQueryType(CustomDataSetDataEngine.QueryType_GroupData);
		IDataEngine engine = DataEngineFactory.getDataEngineInstance(config.getDatasetType());
		Object[][] rlt = engine.fetch(config);
		// 用来存放总计的别名
		int firstRowDimIndex = this.getColIndexByName(rlt[0], config.getRowDims().get(0));
		int firstColDimIndex = this.getColIndexByName(rlt[0], config.getColDims().get(0));
		rlt[1][firstRowDimIndex] = config.getFieldAliasMap().get(rlt[0][firstRowDimIndex]) + " 总计";// RowLevel
		rlt[1][firstColDimIndex] = config.getFieldAliasMap().get(rlt[0][firstColDimIndex]) + " 总计";// colLevel
		return rlt;
	}

	private Object[][] _$4(PivotReportConfig config, int rowLevel, int begin, int length, String condition) throws Exception {
		config.initQueryConfig();
		Map<String, String> selects = config.getSelects();
		List<String> groups = config.getGroups();
		Map<String, String> statMap = config.getStatMap();
		for (int i = 0; i < config.getRowDims().size(); i++) {
			if (i <= rowLevel) {
				groups.add(config.getRowDims().get(i));
				selects.put(config.getRowDims().get(i), null);
			} else {
				selects.put(config.getRowDims().get(i), "empty");// 如果是statField则empty会查询指标数据，不利于排序
			}
		}
		for (int i = 0; i < config.getColDims().size(); i++) {
			selects.put(config.getColDims().get(i), "empty");
		}
		selects.putAll(statMap);
		// 排序
		for (int i = 0; i <= rowLevel; i++) {
			String dim = config.getRowDims().get(i);
			config.getOrders().put(dim, config.getOrderMap().get(dim));
		}
		config.setConditions(this.getConditionList(condition));

		config.setQueryType(CustomDataSetDataEngine.QueryType_GroupData);

		IDataEngine engine = DataEngineFactory.getDataEngineInstance(config.getDatasetType());
		Object[][] rlt = engine.fetch(config);

		// 设置行维度统计字段的别名
		int firstDimIndex = this.getColIndexByName(rlt[0], config.getColDims().get(0));
		for (int i = 1; i < rlt.length; i++) {
			rlt[i][firstDimIndex] = config.getFieldAliasMap().get(rlt[0][firstDimIndex]) + " 总计";
		}
		return rlt;
	}

}
