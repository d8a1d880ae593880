package com.ixrotor.commonquery;

import com.runqian.report4.dataset.DataSet;
import com.ixrotor.ngr.data.managers.DataSetTools;
import com.ixrotor.show.utils.XMLUtils;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.jdom.Element;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Default common queries of the report center's data sets.
 */
public class CommonQueryTools {

	/** One filter of a query, as the query editor writes it (no condition set). */
	private static final String FILTER = "{\"width\":300,\"condition\":\"0\",\"height\":30,\"row\":-1,\"logic\":0,"
			+ "\"rightBrace\":0,\"leftBrace\":0,\"editorArg\":null,\"editor\":\"\",\"quickQuery\":\"0\","
			+ "\"col\":-1,\"similarFields\":\"\",\"compare\":0,\"editorConfig\":\"\",\"required\":\"0\",\"editorConfigArg\":\"\"}";

	/**
	 * The default query of a data set, as JSON text: a group named after the data set with a filter
	 * per column (from the data set's column description, else from computing it for the request
	 * with at most one record), a group "参数" with a filter per parameter holding its default value, the
	 * macros at their default values, no conditions and no args. A data set that cannot be read
	 * gives a query without groups.
	 */
	public static String getQueryJson(String dataSourceName, String dataSetName, HttpServletRequest request) {
		try {
			JSONObject query = new JSONObject();
			JSONArray groups = new JSONArray();
			JSONArray macros = new JSONArray();
			query.put("groups", groups);
			query.put("macros", macros);
			query.put("sql", new JSONArray());
			query.put("args", "");
			Element root;
			try {
				root = XMLUtils.getDatasetDoc(dataSourceName, dataSetName).getRootElement();
			} catch (Exception e) {
				e.printStackTrace();
				return query.toString();
			}

			JSONObject fieldGroup = new JSONObject();
			fieldGroup.put("name", dataSetName);
			fieldGroup.put("title", dataSetName);
			fieldGroup.put("dataSource", dataSourceName);
			JSONArray fieldFilters = new JSONArray();
			try {
				addFieldFilters(fieldFilters, dataSourceName, dataSetName, request);
			} catch (Exception e) {
				e.printStackTrace();
			}
			fieldGroup.put("filters", fieldFilters);
			groups.put(fieldGroup);

			Element params = root.getChild("parameters");
			if (params != null && !params.getChildren("parameter").isEmpty()) {
				JSONObject paramGroup = new JSONObject();
				paramGroup.put("name", "参数");
				paramGroup.put("title", "参数");
				JSONArray paramFilters = new JSONArray();
				for (Element param : (List<Element>) params.getChildren("parameter")) {
					String name = param.getTextTrim().replace("@", "");
					String desc = param.getAttributeValue("desc");
					JSONObject filter = newFilter(name, desc == null || desc.length() == 0 ? name : desc,
							param.getAttributeValue("type"));
					String value = param.getAttributeValue("defaultValue");
					if (value != null) {
						filter.put("editorArg", value);
						filter.put("condition", "1");
					}
					paramFilters.put(filter);
				}
				paramGroup.put("filters", paramFilters);
				groups.put(paramGroup);
			}

			Element macroList = root.getChild("macros");
			if (macroList != null) {
				for (Element macroElement : (List<Element>) macroList.getChildren("macro")) {
					JSONObject macro = new JSONObject();
					macro.put("name", macroElement.getTextTrim());
					macro.put("value", macroElement.getAttributeValue("defaultValue"));
					macros.put(macro);
				}
			}
			return query.toString();
		} catch (JSONException e) {
			// only keys and values of the JSON kinds are put above
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A filter per column of the data set.
	 */
	private static void addFieldFilters(JSONArray filters, String dataSourceName, String dataSetName,
			HttpServletRequest request) throws Exception {
		String structure = DataSetTools.getDataSetStructure(dataSourceName, dataSetName);
		if (structure.length() > 0) {
			Element root = XMLUtils.string2Doc(structure).getRootElement();
			for (Element field : (List<Element>) root.getChildren("fieldStructure")) {
				String name = field.getAttributeValue("field");
				String alias = field.getAttributeValue("alias");
				filters.put(newFilter(name, alias == null || alias.length() == 0 ? name : alias,
						field.getAttributeValue("dataType")));
			}
			return;
		}
		DataSet ds = DataSetTools.getDataSet(dataSourceName, dataSetName, request, false, "0", "0");
		// column numbers count from 1
		String[] names = ds.getColNames();
		int[] types = ds.getColType();
		for (int c = 1; c < names.length; c++) {
			filters.put(newFilter(names[c], names[c], String.valueOf(types[c])));
		}
	}

	private static JSONObject newFilter(String name, String title, String dataType) throws JSONException {
		JSONObject filter = new JSONObject(FILTER);
		filter.put("name", name);
		filter.put("title", title);
		int type = 0;
		if (dataType != null && dataType.trim().length() > 0) {
			type = Integer.parseInt(dataType.trim());
		}
		filter.put("dataType", type);
		return filter;
	}
}
