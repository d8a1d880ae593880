package com.ixrotor.show.service.pivot;
import com.ixrotor.common.log.Logger;
import com.ixrotor.common.util.Base64Util;
import com.ixrotor.show.cache.pivot.PivotReportCacheDataManager;
import com.ixrotor.show.data.engine.CustomDataSetDataEngine;
import com.ixrotor.show.data.engine.DataEngineFactory;
import com.ixrotor.show.data.engine.IDataEngine;
import com.ixrotor.show.domain.ReportConfigManager;
import com.ixrotor.show.domain.pivot.PivotReportConfig;
import com.ixrotor.show.service.ShowReportService;
import com.ixrotor.show.utils.ArrayUtils;
import com.ixrotor.show.utils.CommonUtils;
import com.ixrotor.show.utils.MD5Utils;
import com.ixrotor.show.utils.ParamUtils;
import com.ixrotor.show.utils.XMLUtils;
import com.ixrotor.showReport.utils.ShowReportUtils;
import java.util.HashMap;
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

public class ShowPivotReportService extends ShowReportService {

	static private int _$4 = 0;
	static private int _$3 = 0;

	private static boolean _$2 = false;

	private int _$1 = 0;

	/** 生成总计标签行：首列为首个维度别名加“总计”，其余为空 */
	private Object[][] _$1(List<String> dims, int level, PivotReportConfig config) {
		Object[][] rlt = new Object[1][dims.size()];
		for (int j = 0; j < rlt[0].length; j++) {
			if (j <= 0) {
				rlt[0][j] = config.getFieldAliasMap().get(dims.get(0)) + " 总计";
			} else {
				rlt[0][j] = "";
			}
		}
		return rlt;
	}

	private void _$2(PivotReportCacheDataManager cacheDataManager) throws Exception {

		PivotReportConfig config = cacheDataManager.getReportConfig();

		int rowStatPosition = 2;
		int colStatPosition = 2;

		String rowStat = config.getRowStatPosition();
		String colStat = config.getColStatPosition();
		if (rowStat.equals("bottom")) {
			rowStatPosition = 2;
		} else if (rowStat.equals("top")) {
			rowStatPosition = 1;
		}
		if (colStat.equals("right")) {
			colStatPosition = 2;
		} else if (colStat.equals("left")) {
			colStatPosition = 1;
		}

		for (int rowLevel = 0; rowLevel < config.getRowDims().size(); rowLevel++) {

			// clear according variables
			Object[][] orgiRowData = (Object[][]) null;
			Object[][] orgiData = (Object[][]) null;
			Object[][] orgiRowTotalData = (Object[][]) null;
			Object[][] orgiTotalData = (Object[][]) null;
			orgiRowData = _$2(config, rowLevel, 0, 0, "");
			if (rowLevel == 0) {
				orgiRowData = ArrayUtils.concat(orgiRowData, _$1(config.getRowDims(), rowLevel, config));
				cacheDataManager.insertRowState(0, cacheDataManager.getRowState().size(), 1, (byte) -2);
			}

			for (int colLevel = 0; colLevel < config.getColDims().size(); colLevel++) {
				Object[][] orgiColData = (Object[][]) null;
				Object[][] orgiColTotalData = (Object[][]) null;
				orgiColData = _$1(config, colLevel, 0, 0, "");
				if (colLevel == 0) {
					orgiColTotalData = _$4(config, rowLevel, 0, 0, "");
					orgiColData = ArrayUtils.concat(orgiColData, _$1(config.getColDims(), colLevel, config));
					if (rowLevel == 0) {
						cacheDataManager.insertColState(0, cacheDataManager.getColState().size(), 1, (byte) -2);
					}
				} else {
					orgiColTotalData = new Object[0][];
				}
				if (rowLevel == 0) {
					orgiRowTotalData = _$3(config, colLevel, 0, 0, "");
				} else {
					orgiRowTotalData = new Object[0][];
				}
				if (rowLevel == 0 && colLevel == 0) {
					orgiTotalData = _$3(cacheDataManager);
				} else {
					orgiTotalData = new Object[0][];
				}
				orgiData = _$1(config, rowLevel, colLevel, 0, 0, "");
				Object[][] data = _$1(orgiData, orgiRowTotalData, orgiColTotalData, orgiTotalData, orgiRowData, orgiColData);
				cacheDataManager.writeStatCacheFile(data, rowLevel, colLevel);

				if (rowLevel < config.getRowDims().size() - 1) {
					String stat = config.getRowDimStats().get(config.getRowDims().get(rowLevel));
					orgiData = _$1(config, rowLevel, colLevel, 0, 0, "", stat);
					data = _$1(orgiData, orgiRowTotalData, orgiColTotalData, orgiTotalData, orgiRowData, orgiColData);
					cacheDataManager.writeRowDimCacheFile(data, rowLevel, colLevel);
				}
				if (colLevel < config.getColDims().size() - 1) {
					String stat = config.getColDimStats().get(config.getColDims().get(colLevel));
					orgiData = _$1(config, rowLevel, colLevel, 0, 0, "", stat);
					data = _$1(orgiData, orgiRowTotalData, orgiColTotalData, orgiTotalData, orgiRowData, orgiColData);
					cacheDataManager.writeColDimCacheFile(data, rowLevel, colLevel);
				}

				if (rowLevel == 0) {
					if (colLevel == 0) {
						cacheDataManager.addColIndexRecode(colLevel, 0, orgiColData.length - 1, colStatPosition);
					} else {
						_$2(cacheDataManager, orgiColData, colLevel, colStatPosition);
					}
				}
			}
			if (rowLevel == 0) {
				cacheDataManager.addRowIndexRecode(rowLevel, 0, orgiRowData.length - 1, rowStatPosition);
			} else {
				_$1(cacheDataManager, orgiRowData, rowLevel, rowStatPosition);
			}
		}
	}

	/** 按列维度分组记录索引，并在每组前或后插入小计状态 */
	private void _$2(PivotReportCacheDataManager cacheDataManager, Object[][] orgiColData, int colLevel, int colStatPosition) {
		int begin = 0; // 开始位置
		int count = 1; // 分组中的个数
		Object[] v1 = null;
		Object[] v2 = null;
		for (int i = 1; i < orgiColData.length && begin >= 0; i++) {
			v1 = ArrayUtils.subArray(orgiColData[i], 0, colLevel);
			if (i < orgiColData.length - 1) {
				v2 = ArrayUtils.subArray(orgiColData[i + 1], 0, colLevel);
			} else {
				v2 = null;
			}
			if (ArrayUtils.equals(v1, v2)) {
				count++;
			} else {
				cacheDataManager.addColIndexRecode(colLevel, begin, count, colStatPosition);
				cacheDataManager.getColState().remove(begin);
				if (colStatPosition == 1) {
					cacheDataManager.insertColState(colLevel, begin, count);
					cacheDataManager.insertColState(0, begin, 1, (byte) -1);
					begin = getNextRowNo(begin + count + 1, cacheDataManager.getColState());
				} else if (colStatPosition == 2) {
					cacheDataManager.insertColState(colLevel, begin, count);
					cacheDataManager.insertColState(0, begin + count, 1, (byte) -1);
					begin = getNextRowNo(begin + count + 1, cacheDataManager.getColState());
				}
				count = 1;
			}
		}
	}

	/** 按行维度分组记录索引，并在每组前或后插入小计状态 */
	private void _$1(PivotReportCacheDataManager cacheDataManager, Object[][] orgiRowData, int rowLevel, int rowStatPosition) {
		int begin = 0; // 开始位置
		int count = 1; // 分组中的个数
		Object[] v1 = null;
		Object[] v2 = null;
		for (int i = 1; i < orgiRowData.length && begin >= 0; i++) {
			v1 = ArrayUtils.subArray(orgiRowData[i], 0, rowLevel);
			if (i < orgiRowData.length - 1) {
				v2 = ArrayUtils.subArray(orgiRowData[i + 1], 0, rowLevel);
			} else {
				v2 = null;
			}
			if (ArrayUtils.equals(v1, v2)) {
				count++;
			} else {
				cacheDataManager.addRowIndexRecode(rowLevel, begin, count, rowStatPosition);
				cacheDataManager.getRowState().remove(begin);
				if (rowStatPosition == 1) {
					cacheDataManager.insertRowState(rowLevel, begin, count);
					cacheDataManager.insertRowState(0, begin, 1, (byte) -1);
					begin = getNextRowNo(begin + count + 1, cacheDataManager.getRowState());
				} else if (rowStatPosition == 2) {
					cacheDataManager.insertRowState(rowLevel, begin, count);
					cacheDataManager.insertRowState(0, begin + count, 1, (byte) -1);
					begin = getNextRowNo(begin + count + 1, cacheDataManager.getRowState());
				}
				count = 1;
			}
		}
	}

	private void _$1(HttpServletRequest request, HttpServletResponse response) {
		Document doc = _$2(request);
		if (doc == null) {
			return;
		}
		String xml = XMLUtils.doc2Strng(doc);
		String md5 = MD5Utils.md5(xml);
		PivotReportConfig frc = getPivotReportConfig(request);
		String oldMd5 = frc.getMD5();
		Map<String, Object> customMap = new HashMap<String, Object>();
		customMap.put("request", request);
		frc.reload(doc, customMap);
		if (md5 != null && oldMd5 != null && !md5.equals(oldMd5)) {
			clearCache(request, response);
		}
	}

	// 获取报表样式：先取报表定义及样式目录
	public JSONObject getReportCss(HttpServletRequest request) {
		PivotReportConfig config = this.getPivotReportConfig(request);

		String styleFilePath = CommonUtils.getAbsolutePath(request, ParamUtils.getParameter(request, "pivotReportStyleDir", true));
		styleFilePath = styleFilePath.replace("\\", "/");
		if (!styleFilePath.endsWith("/")) {
			styleFilePath += "/";
		}
		return this.getReportCss(config, styleFilePath);

	}

	// 读取样式文件，转为各区域的样式JSON
	public JSONObject getReportCss(PivotReportConfig config, String styleFilePath) {
		config.getStyleMap();
		if (!styleFilePath.endsWith("/")) {
			styleFilePath += "/";
		}
		String styleFileName = styleFilePath + config.getStyle() + ".xml";
		Document styleDoc = XMLUtils.getDoc(styleFileName);
		Element root = styleDoc.getRootElement();
		JSONObject jo = new JSONObject();
		try {
			jo.put("title", element2JSON(root.getChild("Title")));
			jo.put("corner", element2JSON(root.getChild("Corner")));
			jo.put("colHeader", element2JSON(root.getChild("ColHeader")));
			jo.put("rowHeader", element2JSON(root.getChild("RowHeader")));
			jo.put("sumHeader", element2JSON(root.getChild("SumHeader")));
			jo.put("subSumHeader", element2JSON(root.getChild("SubSumHeader")));
			jo.put("data1", element2JSON(root.getChild("Data1")));
			jo.put("data2", element2JSON(root.getChild("Data2")));
			jo.put("foot", element2JSON(root.getChild("Foot")));
		} catch (JSONException e) {
			e.printStackTrace();
			Logger.debug(e.getMessage());
		}
		return jo;
	}

	// element的所有属性转为JSON
	protected JSONObject element2JSON(Element element) throws JSONException {
		JSONObject result = new JSONObject();
		List<Attribute> attrNameList = element.getAttributes();
		for (Attribute attr : attrNameList) {
			result.put(attr.getName(), attr.getValue());
		}
		return result;
	}

	private Document _$2(HttpServletRequest request) {
		String reportId = ParamUtils.getParameter(request, "resID", true);
		String reportPath = ParamUtils.getParameter(request, "pivotReportDir", true);
		String serverPath = ParamUtils.getParameter(request, "serverPath", true);
		Document doc = null;
		
		String reportDefineId = getReportDefineId(request);
		String userId = (String) request.getSession().getAttribute("userId");
		CommonUtils.getAbsolutePath(request, ParamUtils.getParameter(request, "cacheFileDir", true));
		PivotReportConfig prConfig = null;
		if (reportDefineId != null) {
			prConfig = (PivotReportConfig) ReportConfigManager.getInstance().getReportConfig(reportDefineId);
		}
		if (prConfig != null) {
			doc = prConfig.getDoc();
		} else {
			try {
				doc = ShowReportUtils.getFastPivotDocument(reportId, reportPath, serverPath);
			} catch (Exception e) {
				doc = ShowReportUtils.getDocumentByReportDefineId(getReportDefineId(request), doc);
			}
			if (doc != null) {
				addParamsToDoc(request, doc); // 添加传入的参数
			}
		}
		addCommonQueryToDoc(request, doc);
		return doc;
	}

	@Override
	public void addCommonQueryToDoc(HttpServletRequest request, Document doc) {
		try {
			JSONObject json;
			json = new JSONObject(ParamUtils.getParameterFromRequest(request, "query", true, "{}"));
			addCommonQueryToDoc(json, doc);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void addCommonQuery(JSONObject query, Document doc) {
		if (query != null && query.length() > 0) {
			try {
				if (query.has("sql")) {
					addCommonQueryToDoc(query, doc);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 将查询条件写入报表定义：修改宏的默认值，并记录通用查询
	 * 
	 * @param json
	 * @param doc
	 */
	protected void addCommonQueryToDoc(JSONObject json, Document doc) {
		try {
			if (json.has("condition")) {
				JSONObject condJSON = json.getJSONObject("condition");
				// 从doc中获取数据集,对数据集进行修改(默认值查询添加)
				// /datasets/dataset/macros
				Element root = doc.getRootElement();

				// 如果该文件已经添加过查询参数json,则累计追加,且值覆盖
				if (root.getChild("querys") != null && root.getChildText("querys").length() > 1) {
					JSONObject querys = new JSONObject(Base64Util.Base64Decode(root.getChildText("querys")));
					JSONObject _query = changeCommonQueryDefaultValue(querys, condJSON);
					root.removeChild("querys");
					Element querysElement = new Element("querys");
					querysElement.setText(Base64Util.Base64Encode(_query.toString()));
					root.addContent(querysElement);
				}
				Element dataset = null;
				Element datasetsNode = root.getChild("datasets");
				if (datasetsNode != null) {
					dataset = datasetsNode.getChild("dataset");
				}
				if (dataset == null) {
					dataset = root.getChild("dataset");
				}
				Element macrosNode = dataset.getChild("macros");
				if (macrosNode != null) {
					List<Element> macrosList = macrosNode.getChildren("macro");
					for (int f = 0; f < macrosList.size(); f++) {
						Element macroNode = macrosList.get(f);
						String paramName = macroNode.getTextTrim().replace("@", "");
						if (condJSON.has(paramName)) {
							// 如果查询参数json中含有该参数则修改默认值
							Object o = condJSON.get(paramName);
							// 如果值为空则不进行修改
							if (o != null && !"".equals(o)) {
								macroNode.setAttribute("defaultValue", o.toString());
							}
						}
					}
				}
			}
			if (json.has("query")) {
				JSONObject jo = null;

				jo = json.getJSONObject("query");
				JSONArray sqlJSON = jo.getJSONArray("sql");

				for (int i = 0; i < sqlJSON.length(); i++) {
					JSONObject jsonObjMcro = (JSONObject) sqlJSON.get(i);
					String value = jsonObjMcro.getString("value");
					value = removePrefix(value, doc);
					jsonObjMcro.put("value", value);
				}

				// 将查询记录在报表定义里
				Element root = doc.getRootElement();
				root.removeChild("commonQueryCondition");
				Element commonQuery = new Element("commonQueryCondition");
				commonQuery.setText(Base64Util.Base64Encode(jo.toString()));
				root.addContent(commonQuery);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public long getReportRowCount(HttpServletRequest request, HttpServletResponse response) {
		PivotReportConfig pivotConfig = getPivotReportConfig(request);
		PivotReportCacheDataManager cacheDataManager = (PivotReportCacheDataManager) pivotConfig.getCacheDataManager();
		long r = 0;
		List<Byte[]> state = cacheDataManager.getRowState();
		if (pivotConfig.isShowRowTotal() && pivotConfig.isShowRowStat()) {
			r = state.size();
		} else {
			for (int i = 0; i < state.size(); i++) {
				if ((state.get(i)[0] != -1 || pivotConfig.isShowRowStat()) && (state.get(i)[0] != -2 || pivotConfig.isShowRowTotal())) {
					r++;
				}
			}
		}
		if (r <= 0) {
			r = 1;
		}
		return r;
	}

	public long getReportColCount(HttpServletRequest request, HttpServletResponse response) {
		PivotReportConfig pivotConfig = getPivotReportConfig(request);
		PivotReportCacheDataManager cacheDataManager = (PivotReportCacheDataManager) pivotConfig.getCacheDataManager();
		long r = 0;
		List<Byte[]> state = cacheDataManager.getColState();
		if (cacheDataManager.getReportConfig().isShowColTotal() && cacheDataManager.getReportConfig().isShowColStat()) {
			r = state.size();
		} else {
			for (int i = 0; i < state.size(); i++) {
				if ((state.get(i)[0] != -1 || cacheDataManager.getReportConfig().isShowColStat()) && (state.get(i)[0] != -2 || cacheDataManager.getReportConfig().isShowColTotal())) {
					r++;
				}
			}
		}
		if (r <= 0) {
			r = 1;
		}
		return r;

	}

	/**
	 * 获取交叉表折叠数据
	 * 
	 * @param request
	 * @param response
	 */
	public String getHeaderData(HttpServletRequest request, HttpServletResponse response) {
		JSONObject rlt = new JSONObject();
		try {
			rlt.put("data", "货主国家,货主地区");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return rlt.toString();
	}

	// 按列维度分组、行维度置空的合计数据
	private Object[][] _$3(PivotReportConfig config, int colLevel, int begin, int length, String condition) throws Exception {
		config.initQueryConfig();
		Map<String, String> selects = config.getSelects();
		List<String> groups = config.getGroups();
		Map<String, String> statMap = config.getStatMap();
		for (int i = 0; i < config.getRowDims().size(); i++) {
			selects.put(config.getRowDims().get(i), "empty");
		}
		for (int i = 0; i < config.getColDims().size(); i++) {
			if (i <= colLevel) {
				groups.add(config.getColDims().get(i));
				selects.put(config.getColDims().get(i), null);
			} else {
				selects.put(config.getColDims().get(i), "empty");
			}
		}
		selects.putAll(statMap);
		for (int i = 0; i <= colLevel; i++) {
			String dim = config.getColDims().get(i);
			config.getOrders().put(dim, config.getOrderMap().get(dim));
		}
		config.setConditions(getConditionList(condition));
		config.setQueryType(CustomDataSetDataEngine.QueryType_GroupData);
		IDataEngine engine = DataEngineFactory.getDataEngineInstance(config.getDatasetType());
		Object[][] rlt = engine.fetch(config);
		int firstDimIndex = getColIndexByName(rlt[0], config.getRowDims().get(0));
		for (int i = 1; i < rlt.length; i++) {
			rlt[i][firstDimIndex] = config.getFieldAliasMap().get(rlt[0][firstDimIndex]) + " 总计";
		}
		return rlt;
	}

}
