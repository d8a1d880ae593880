package com.ixrotor.show.service.pivot;
import com.runqian.report4.view.html.LinkUrlListener;
import com.ixrotor.common.schema.SchemaDefine;
import com.ixrotor.common.schema.SchemaPool;
import com.ixrotor.common.util.Base64Util;
import com.ixrotor.ngr.data.IOManagerUtils;
import com.ixrotor.show.cache.pivot.PivotReportCacheDataManager;
import com.ixrotor.show.domain.ReportConfigManager;
import com.ixrotor.show.domain.pivot.PivotReportConfig;
import com.ixrotor.show.service.ShowReportService;
import com.ixrotor.show.service.fast.FastFieldFilterData;
import com.ixrotor.show.utils.FileUtils;
import com.ixrotor.show.utils.XMLUtils;
import com.ixrotor.utils.IDataReader;
import com.ixrotor.utils.IDataWriter;
import com.ixrotor.utils.NGRPathUtils;
import com.ixrotor.view.listener.LinkForSecListener;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.jdom.Document;
import org.jdom.Element;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowPivotReportService extends ShowReportService {

	private HttpServletRequest _$7;

	private LinkUrlListener _$6 = new LinkForSecListener();

	private static int _$3 = 0;

	private static boolean _$2 = false;

	private int _$1 = 0;

	/**
	 * Caches the generated fast-report XML and returns a schema id for
	 * "reportDefineId=<id>&resType=12".
	 */
	public String createDrillReport(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		PivotReportConfig pivotConfig = getPivotReportConfig(request);
		PivotReportCacheDataManager cacheDataManager = (PivotReportCacheDataManager) pivotConfig
				.getCacheDataManager();
		String reportId = Base64Util.Base64Decode("resID", request);
		String hrefParam = Base64Util.Base64Decode("hrefParam", request);
		String filePath = NGRPathUtils.getFastReportRaqFilePath();
		// 快报模板内容
		Document fdoc = _$1(cacheDataManager, request, reportId,
				filePath, hrefParam);
		// 缓存快报模板
		String xmlStr = XMLUtils.doc2Strng(fdoc);
		String reportDefineId = ReportConfigManager.getInstance()
				.cacheReportConfig(xmlStr);
		String params = "reportDefineId=" + reportDefineId + "&resType=12";
		String schemaID = SchemaPool.putSchema(new SchemaDefine(params));
		return schemaID;
	}

	/**
	 * A separator is inserted only when filePath lacks a trailing "/", so "/data" and "r" give
	 * "/data/r.xml". Write errors are printed, not rethrown.
	 */
	private void _$1(String defineName, String filePath,
			String content) {
		IDataWriter idw = null;
		OutputStream os = null;
		try {
			idw = IOManagerUtils.getWriter();
			
			String path = "";
			if(filePath.endsWith("/")){
				path = filePath + defineName + ".xml";
			} else {
				path = filePath + "/" + defineName + ".xml";
			}
			os = idw.getOutputStream(path);
			os.write(content.getBytes("utf-8"));
			os.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				os.close();
				idw.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds the fast-report document for a drill from the cached pivot config. The root is
	 * renamed to fastreport, the layout is dropped, and dims and stats are turned into
	 * selectFields.
	 */
	private Document _$1(
			PivotReportCacheDataManager cacheDataManager,
			HttpServletRequest request, String fastId, String reportPath, String hrefParam)
			throws Exception {
		PivotReportConfig pivotConfig = cacheDataManager.getReportConfig();
		Document pConfigDoc = pivotConfig.getDoc();

		// 解析参数字符串，map之中的键值分别是：维度值，度量值以及其他参数
		Map degreeValueMap = _$2(hrefParam);
		Map filterMap = _$1(pConfigDoc);
		String degreeValue = _$3(hrefParam);

		Element pDocRoot = pConfigDoc.getRootElement();
		String datasourceName = pDocRoot.getChild("dataset").getAttributeValue(
				"datasource");
		String datasetName = pDocRoot.getChild("dataset").getAttributeValue(
				"name");
		// All edits below go to the clone, because pDocRoot from the original document is still
		// read afterwards for params and dataset.
		Document fdoc = (Document) pConfigDoc.clone();
		Document fDatasetDoc = XMLUtils
				.getDatasetDoc(datasourceName, datasetName);
		Element datasetElement = (Element) fDatasetDoc.getRootElement().clone();
		XMLUtils.addToDocument(fdoc, "datasets", datasetElement);
		XMLUtils.addToDocument(fdoc, "realDataset",
				XMLUtils.doc2Strng(fDatasetDoc));

		Element fDocRoot = fdoc.getRootElement();
		fDocRoot.removeChild("layout");
		fdoc.getRootElement().setName("fastreport");
		Element foot = new Element("foot");
		foot.setText(pDocRoot.getChildText("buttomTitle"));
		fDocRoot.removeChild("buttomTitle");
		fDocRoot.addContent(foot);
		Element recodeConfig = new Element("recodeConfig");
		recodeConfig.setAttribute("recodePosition", "no");
		recodeConfig.setAttribute("isPrintRecod", "no");
		fDocRoot.addContent(recodeConfig);
		Element statPosition = new Element("statPosition");
		statPosition.setText("2");
		fDocRoot.addContent(statPosition);
		Element groupStyle = new Element("groupStyle");
		groupStyle.setText("1");
		fDocRoot.addContent(groupStyle);
		fDocRoot.getChild("mainDataSourceName").setText(
				pDocRoot.getChildText("mainDataSourceName"));
		Element mainDatasetName = new Element("mainDatasetName");
		mainDatasetName.setText(pDocRoot.getChildText("mainDataSourceName"));
		fDocRoot.removeChild("mainDataset");
		fDocRoot.addContent(mainDatasetName);
		_$1(pDocRoot, fdoc, fastId, reportPath);

		Element datasets = new Element("datasets");
		_$1(pDocRoot, datasets);

		fDocRoot.addContent(datasets);
		Element selectFields = new Element("selectFields");
		// Column dimensions are added before row dimensions, and the measure field comes last.
		// This order is the order of the fields in selectFields.
		_$1(fdoc, "colDims", selectFields, degreeValueMap, filterMap, fastId);
		_$1(fdoc, "rowDims", selectFields, degreeValueMap, filterMap, fastId);
		_$1(fdoc, "stats", selectFields, degreeValue, 
				_$1(request, fdoc, degreeValue, fastId));
		fDocRoot.addContent(selectFields);
		Element groupFields = new Element("groupFields");
		groupFields.setAttribute("showDetail", "yes");
		fdoc.getRootElement().addContent(groupFields);
		// These removals must stay after the selectFields calls above, which read colDims, rowDims
		// and stats from fdoc.
		fdoc.getRootElement().removeChild("rowDims");
		fdoc.getRootElement().removeChild("colDims");
		fdoc.getRootElement().removeChild("filtrate");// 快报不需要filtrate
		fdoc.getRootElement().removeChild("stats");// 快报不需要stats

		return fdoc;
	}

	/**
	 * Only the first stat whose fieldValue equals fieldName is added. If nothing matches, no field
	 * is added.
	 */
	private void _$1(Document fdoc, String key, Element selectFields, 
			String fieldName, String dataFilter){
		Element stats = fdoc.getRootElement().getChild(key);
		List statsList = stats.getChildren();
		for (int i = 0; i < statsList.size(); i++) {
			Element stat = (Element) statsList.get(i);
			if(!fieldName.equals(stat.getAttributeValue("fieldValue"))){
				continue;
			}
			Element field = new Element("field");
			field.setAttribute("name", stat.getAttributeValue("fieldValue"));// name
			field.setAttribute("title", stat.getAttributeValue("field"));// title
			field.setAttribute("dataType", stat.getAttributeValue("dataTypeNum"));// dataType
			field.setAttribute("order", "no");// order
			field.setAttribute("width", "99");// width
			field.setAttribute("dispFormat", "");// dispformat
			field.setAttribute("dispExp", "");// dispexp
			field.setAttribute("dispDatasets", "");// dispdatasets
			field.setAttribute("dispDatasetsAlias", "");// dispdatasetsalias
			field.setAttribute("isCompute", "no");// iscompute
			field.setAttribute("statExp", "no");// statexp
			field.setAttribute("statFormat", "");// statformat
			field.setAttribute("dataFilter", dataFilter);// datafilter
			field.setAttribute("href", "");// href
			field.setAttribute("param", "");// param
			field.setAttribute("exp", "");// exp
			selectFields.addContent(field);
			break;
		}
	}
	
	/**
	 * The data element texts are joined with commas, so texts "1" and "2" give "1,2". If the XML
	 * cannot be parsed, "" is returned.
	 */
	private String _$1(HttpServletRequest request, 
			Document doc, String degreeValue, String fastId) throws Exception {
		String dataFilter = "";
		List<String> usedDataList = new ArrayList<String>();
		String strXML = null;
		List<Object> dataList = null;
		try {
			FastFieldFilterData ffd = new FastFieldFilterData(request);
			dataList = ffd.genDataList(doc, degreeValue);
			strXML = ffd.getDataFilterXmlInfo(dataList, usedDataList);
		}catch(Throwable e){
			e.printStackTrace();
		}
		
		StringBuffer sb = new StringBuffer();
		try {
			org.dom4j.Document doc4j = DocumentHelper.parseText(strXML);
			org.dom4j.Element datas4j = doc4j.getRootElement();
			for (int i = 0; i < datas4j.elements("data").size(); i++) {
				org.dom4j.Element data4j = (org.dom4j.Element)datas4j.elements("data").get(i);
				sb.append(data4j.getText());
				if (i != datas4j.elements("data").size()-1)
					sb.append(",");
			}
			dataFilter = sb.toString();
		} catch (DocumentException e) {
			e.printStackTrace();
		}
		return dataFilter;
	}

	private void _$1(Document pConfigDoc, String key,
			Element selectFields, Map<String, String> degreeValueMap, 
			Map<String, String> filterMap, String fastId) {
		Element dims = pConfigDoc.getRootElement().getChild(key);
		List dimsList = dims.getChildren();
		for (int i = 0; i < dimsList.size(); i++) {
			Element dim = (Element) dimsList.get(i);
			Element field = new Element("field");
			String dataFilter = "";
			// Precedence for a dimension filter: the drill value keyed by the dimension title,
			// then the filtrate entry by title, then the filtrate entry by fieldValue. If none is
			// found, the filter becomes ALLDATA.
			if(degreeValueMap.get(dim.getAttributeValue("field")) == null){
				dataFilter = filterMap.get(dim.getAttributeValue("field"));
				if(dataFilter == null){
					dataFilter = filterMap.get(dim.getAttributeValue("fieldValue"));
				}
			} else {
				dataFilter = degreeValueMap.get(dim.getAttributeValue("field"));
				if(dataFilter == null){
					dataFilter = filterMap.get(dim.getAttributeValue("fieldValue"));
				}
			}
			// 去掉值末尾多余的“，”
			if(dataFilter != null && dataFilter.endsWith(",")){
				dataFilter = dataFilter.substring(0, dataFilter.length()-1);
			}
			
			field.setAttribute("name", dim.getAttributeValue("fieldValue"));// name
			field.setAttribute("title", dim.getAttributeValue("field"));// title
			field.setAttribute("dataType", dim.getAttributeValue("dataTypeNum"));// dataType
			field.setAttribute("order", "no");// order
			field.setAttribute("width", "99");// width
			field.setAttribute("dispFormat", "");// dispformat
			field.setAttribute("dispExp", "");// dispexp
			field.setAttribute("dispDatasets", "");// dispdatasets
			field.setAttribute("dispDatasetsAlias", "");// dispdatasetsalias
			field.setAttribute("isCompute", "no");// iscompute
			field.setAttribute("statExp", "no");// statexp
			field.setAttribute("statFormat", "");// statformat
			if(dataFilter == null) {
				field.setAttribute("dataFilter", "ALLDATA");// dataFilter
			} else {
				field.setAttribute("dataFilter", dataFilter);// dataFilter
			}
			field.setAttribute("href", "");// href
			field.setAttribute("param", "");// param
			field.setAttribute("exp", "");// exp
			//解决空值显示
			field.setAttribute("nullValue",dim.getAttributeValue("nullValue"));
			selectFields.addContent(field);
		}
	}
	
	/**
	 * The value of the last MEASURES entry wins. A null or empty hrefParam returns "".
	 */
	private String _$3(String hrefParam) {
		String DrgeeValue = "";
		if (hrefParam != null && !hrefParam.equals("")) {
			hrefParam = hrefParam.substring(0 , hrefParam.lastIndexOf(";") - 1);
			String[] arr1 = hrefParam.split(";");
			for (int i = 0; arr1 != null && i < arr1.length; i++) {
				String[] arr2 = arr1[i].split(":");
				if (arr2[0].equals("MEASURES")) {
					DrgeeValue = arr2[1];
				}
			}
		}
		return DrgeeValue;
	}
	
	/**
	 * Splits "name:value" pairs on ';' and keeps only pairs with exactly one ':'. A later
	 * duplicate name overwrites an earlier one. For example, "area:North;MEASURES:sales;" gives
	 * {area=North, MEASURES=sales}, and the empty segment after the last ';' is dropped by split.
	 */
	private Map _$2(String hrefParam) {
		Map<String, String> map = new HashMap<String, String>();
		String[] arr1 = hrefParam.split(";");
		for (int i = 0; arr1 != null && i < arr1.length; i++) {
			String[] arr2 = arr1[i].split(":");
			if (arr2 != null && arr2.length == 2) {
				map.put(arr2[0], arr2[1]);
			}
		}
		return map;
	}

	/**
	 * Maps each filtrate field to its text, and a later duplicate field wins. A missing filtrate
	 * element is caught and yields an empty map.
	 */
	private Map<String, String> _$1(Document configDoc) {
		Map<String, String> rlt = new HashMap<String, String>();
		try{
		List<Element> filterList = configDoc.getRootElement()
				.getChild("filtrate").getChildren();

		for (int i = 0; filterList != null && i < filterList.size(); i++) {
			Element filterElement = filterList.get(i);
			rlt.put(filterElement.getAttributeValue("field"), filterElement.getText());
		}
		}catch(Exception e){
			e.printStackTrace();
		}
		return rlt;
	}

	private void _$1(Element pDocRoot, Element datasets) {
		datasets.addContent((Element) pDocRoot.getChild("dataset").clone());
	}

	/**
	 * Values from the saved query override each param's value. The configured value is kept as
	 * defaultValue either way.
	 */
	private void _$1(Element pDocRoot, Document fdoc, String savedFastName, String savedPath) {
		Map<String, String> pm = _$1(savedFastName, savedPath, fdoc);
		List<Element> pp = pDocRoot.getChild("params").getChildren();
		for (int i = 0; i < pp.size(); i++) {
			Element param = (Element) pp.get(i).clone();
			String paramName = param.getAttributeValue("name");
			String paramValue = param.getAttributeValue("value");
			param.setAttribute("desc", "");
			param.setAttribute("defaultValue", paramValue);
			if (pm.containsKey(paramName)) {
				param.setAttribute("value", pm.get(paramName));
			} else {
				param.setAttribute("value", paramValue);
			}
		}
	}

	/**
	 * Maps parameter name to editorArg for filters in the "参数" group only. The Base64 text of
	 * querys is preferred, and the saved JSON file is used only when that decodes to "". A later
	 * filter with the same name overwrites an earlier one. Any failure returns whatever was
	 * collected so far, possibly an empty map.
	 */
	private Map<String, String> _$1(String savedFastName, String savedPath, Document fdoc) {
		Map<String, String> commonQryParams = new HashMap<>();
		IDataWriter idw = null;
		try {
			String str = "";
			Element querys =  fdoc.getRootElement().getChild("querys");
			if(querys != null){
				str = Base64Util.Base64Decode(querys.getText());
			}
			// 获取快报查询字符串
			// querys配置中为空时，取保存目录下的json串
			if ("".equals(str)) {
				idw = IOManagerUtils.getWriter();
				String configName = savedFastName + "_arg.json";
				// Drill names fall back to their base config, so "salesDrill" reads
				// "sales_arg.json". The copy target always appends "Drill_arg.json", so "sales" is
				// copied to "salesDrill_arg.json".
				if(savedFastName.lastIndexOf("Drill") != -1) {
					configName = savedFastName.substring(0,savedFastName.lastIndexOf("Drill")) + "_arg.json";
				}
				final String destName = (savedFastName + "Drill_arg.json");
				// Both the source and the copy target must stay inside their directories before
				// anything is copied or read. The copy into the fast-report directory happens
				// before the content is read from the saved path.
				if (isWithin(savedPath, configName)
						&& isWithin(NGRPathUtils.getFastReportRaqFilePath(), destName)
						&& idw.fileExists(savedPath + configName)) {
					_$1(savedPath, configName, NGRPathUtils
							.getFastReportRaqFilePath(), destName);
					str = FileUtils.getCustomFileContent(savedPath + configName);
				}
			}

			if (!"".equals(str)) {
				JSONObject jsonObject = new JSONObject(str);
				JSONArray jsonGroupArray = jsonObject.getJSONArray("groups");
				for (int i = 0; i < jsonGroupArray.length(); i++) {
					JSONObject jsonGroupObject = jsonGroupArray
							.getJSONObject(i);
					// 只关注参数分组
					if ("参数".equals(jsonGroupObject.getString("name"))) {
						JSONArray jsonFiltersArray = jsonGroupObject
								.getJSONArray("filters");
						for (int j = 0; j < jsonFiltersArray.length(); j++) {
							JSONObject jsonFilterObject = jsonFiltersArray
									.getJSONObject(j);
							final String paramName = jsonFilterObject
									.getString("name");
							final String paramValue = jsonFilterObject
									.getString("editorArg");
							commonQryParams.put(paramName, paramValue);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return commonQryParams;
	}

	/**
	 * Resolves fileName against the normalized absolute basePath and accepts it only when the
	 * result lies strictly below that directory. A null or empty base means the current directory,
	 * and a malformed path gives false. For example, base "/data/fast" with "../etc/x" resolves to
	 * "/data/etc/x" and is rejected, and an empty name resolves to the directory itself and is
	 * rejected too.
	 */
	private static boolean isWithin(String basePath, String fileName) {
		try {
			String base = (basePath == null || basePath.isEmpty()) ? "." : basePath;
			Path dir = Paths.get(base).toAbsolutePath().normalize();
			Path target = dir.resolve(fileName).normalize();
			return target.startsWith(dir) && !target.equals(dir);
		} catch (InvalidPathException e) {
			return false;
		}
	}
	
	
	private void _$1(String sourcePath, String sourceName,
			String destPath, String destFileName) throws IOException {
		IDataWriter writer = null;
		IDataReader reader = null;
		InputStream is = null;
		OutputStream os = null;
		try {
			writer = IOManagerUtils.getWriter();
			reader = IOManagerUtils.getReader();
			is = reader.getInputStream(sourcePath + "\\" + sourceName);
			os = writer.getOutputStream(destPath + "\\" + destFileName);
			byte[] buf = new byte[1024];
			int inst = 0;
			while ((inst = is.read(buf)) != -1) {
				os.write(buf, 0, inst);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (os != null)
				os.close();
			if (is != null)
				is.close();
			if (reader != null)
				reader.close();
			if (writer != null)
				writer.close();
		}
	}

	/**
	 * Every data cell gets a drill href plus its row, column and measure values as Base64-encoded
	 * JSON in hrefParams.
	 */
	private void _$1(JSONArray rowDataJSON,
			JSONArray colDataJSON, JSONArray dataJSON,
			PivotReportConfig reportConfig) throws JSONException {
		ArrayList rowFieldsList = (ArrayList) reportConfig.getRowDims();// 行维度
		ArrayList colFieldsList = (ArrayList) reportConfig.getColDims();// 列维度

		for (int i = 0; i < dataJSON.length(); i++) {
			// 每一行的数据
			HashMap rowParamMap = _$1(reportConfig, rowDataJSON,
					rowFieldsList, i);
			JSONArray row = (JSONArray) dataJSON.getJSONArray(i);
			for (int j = 0; j < row.length(); j++) {
				// 每一个单元格数据
				JSONObject cell = (JSONObject) row.getJSONObject(j);

				// 每一个table cell所有的键值对，这些键值对会与rowParams拼接在一起
				HashMap colParamMap = _$1(colDataJSON, colFieldsList, j);

				// 单元格的超链地址：
				String dataHref = _$1(cell,i,j);

				_$1(cell, rowParamMap, colParamMap, dataHref);
			}
		}
	}

	private void _$1(JSONObject cell, HashMap rowParamMap,
			HashMap colParamMap, String dataHref) throws JSONException {
		JSONObject paramObj = new JSONObject();

		Iterator it = rowParamMap.keySet().iterator();
		while (it.hasNext()) {
			String fieldName = it.next().toString();
			String fieldValue = rowParamMap.get(fieldName).toString();
			paramObj.put(fieldName, fieldValue);
		}
		it = colParamMap.keySet().iterator();
		while (it.hasNext()) {
			String fieldName = it.next().toString();
			String fieldValue = colParamMap.get(fieldName).toString();
			paramObj.put(fieldName, fieldValue);
		}

		// Column values overwrite row values that have the same key. The measure name then carries
		// the cell value. For example, row {region:East, MEASURES:sales}, column {quarter:Q1} and
		// v "100" give {region:East, MEASURES:sales, quarter:Q1, sales:100}.
		String fieldName = rowParamMap.get("MEASURES") + "";
		String fieldValue = cell.getString("v");
		paramObj.put(fieldName, fieldValue);

		cell.put("h", dataHref);// href属性用作钻取链接，参数另存于hrefParams
		cell.put("hrefParams", Base64Util.Base64Encode(paramObj.toString()));
	}

	/**
	 * A missing or empty "h" becomes "drill".
	 */
	private String _$1(JSONObject cell, int rowIndex, int colIndex) throws JSONException {
		String href = null;
		if (cell.has("h")) {
			href = cell.get("h") + "";
		}
		
		//未配置超链时，使用钻取作为链接目标
		if(href == null || "".equals(href)) {
			href = "drill";
		}
		// When _$7 is null, the href is returned without going through _$6.
		if ((href == null && "".equals(href))
				|| _$7 == null)
			return href;

		// 获得防串扰的超链地址
		href = _$6.getLinkUrl(_$7, href);

		return href;
	}

	/**
	 * Column row i of colDataArr belongs to colFieldsList entry i, and cell j of each is taken.
	 * colFieldsList therefore needs at least as many entries as colDataArr has rows.
	 */
	private HashMap _$1(JSONArray colDataArr, ArrayList colFieldsList,
			int j) throws JSONException {
		HashMap colParamMap = new HashMap();
		for (int i = 0; i < colDataArr.length(); i++) {
			JSONArray colCellArr = colDataArr.getJSONArray(i);
			String fieldName = colFieldsList.get(i).toString();
			String fieldValue = colCellArr.getJSONObject(j).getString("v");
			colParamMap.put(fieldName, fieldValue);
		}
		return colParamMap;
	}

	/**
	 * Row cells beyond the row dimensions are keyed MEASURES. If no such cell exists, the stat
	 * name, or its alias when one is mapped, is filled in. With several stats the loop overwrites,
	 * so the one kept depends on the statMap iteration order.
	 */
	private HashMap _$1(PivotReportConfig reportConfig,
			JSONArray rowDataJSON, ArrayList rowFieldsList, int i)
			throws JSONException {
		HashMap paramMap = new HashMap();
		JSONArray row = rowDataJSON.getJSONArray(i);
		for (int j = 0; j < row.length(); j++) {
			JSONObject cell = (JSONObject) row.get(j);
			String fieldName = "";
			String fieldValue = cell.get("v").toString();
			if (j > rowFieldsList.size() - 1) {
				// 说明该处的j已经超越了行维度的长度
				fieldName = "MEASURES";
			} else {
				fieldName = rowFieldsList.get(j).toString();
			}
			paramMap.put(fieldName, fieldValue);
		}
		if (paramMap.get("MEASURES") == null) {
			// 行数据中不存在MEASURES时，按统计字段（优先取别名）补上该键值对
			Map statMap = reportConfig.getStatMap();
			Map fieldAliasMap = reportConfig.getFieldAliasMap();
			Iterator iter = statMap.keySet().iterator();
			while (iter.hasNext()) {
				String statName = iter.next().toString();
				String measures = "";
				if (fieldAliasMap.containsKey(statName)) {
					measures = fieldAliasMap.get(statName).toString();
				} else {
					measures = statName;
				}

				paramMap.put("MEASURES", measures);
			}
		}
		return paramMap;
	}

}
