package com.ixrotor.show.service.fast;

import com.runqian.report4.dataset.ColInfoBase;
import com.ixrotor.show.service.ADocOperate;
import com.ixrotor.show.utils.ParamUtils;
import com.ixrotor.show.utils.XMLUtils;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads and edits the fields and settings of a fast report definition (the document FastReportConfig
 * reads) for the report's settings dialogs. The set operations take their input from the request
 * parameter data (JSON, plain or in Base64); the single-field operations name the field in the
 * request parameter fieldName. A field is a field element of selectFields (also inside folders) or
 * of groupFields, found by its name (a target field, of negative dataType, also by its title).
 * Set operations answer "1".
 */
public class FastDocOperate extends ADocOperate {

	private static final String ASC = "升序";
	private static final String DESC = "降序";

	/** The pageConfig attributes of the print layout, all numbers. */
	private static final String[] PAGE_ATTRIBUTES = { "style", "paper", "paperWidth", "paperHeight", "orientation",
			"zoomModel", "PT", "PB", "PL", "PR", "rowNum" };

	/** Field attributes the field group dialog reads and writes (besides the grouping itself). */
	private static final String[] GROUP_ATTRIBUTES = { "order", "statExp" };

	private final Document doc;
	private final HttpServletRequest request;

	public FastDocOperate(Document doc, HttpServletRequest request) {
		this.doc = doc;
		this.request = request;
	}

	/**
	 * The columns of the report's data set and where the report uses them:
	 * {"fields":[{"name","title","dataType","use":"select"|"group"|""}...],"selectFields":[names],
	 * "groupFields":[names]}. The columns come from the data set's description (getDataSetCols),
	 * titled as the report titles them (its field, else its field titles: fieldTitleMap); when the description cannot
	 * be read, from those field titles.
	 */
	public String getFieldInfo() throws Exception {
		Element root = doc.getRootElement();
		List<String> selectNames = names(selectFields());
		List<String> groupNames = names(root.getChild("groupFields").getChildren("field"));
		JSONArray fields = new JSONArray();
		List<ColInfoBase> cols = null;
		Element dataset = getDataSet();
		if (dataset != null) {
			try {
				cols = getDataSetCols(new Document((Element) dataset.clone()), request);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		Element titles = root.getChild("fieldTitleMap");
		if (cols != null) {
			for (ColInfoBase col : cols) {
				// the report's title of a column wins over the data set's
				String title = col.getColTitle();
				for (Element entry : children(titles, null)) {
					if (col.getColName().equals(entry.getAttributeValue("field")) && entry.getAttributeValue("title") != null) {
						title = entry.getAttributeValue("title");
					}
				}
				Element field = findField(col.getColName());
				if (field != null && field.getAttributeValue("title") != null) {
					title = field.getAttributeValue("title");
				}
				fields.put(fieldInfo(col.getColName(), title, String.valueOf(col.getDataType()), selectNames, groupNames));
			}
		} else {
			for (Element entry : children(titles, null)) {
				fields.put(fieldInfo(entry.getAttributeValue("field"), entry.getAttributeValue("title"),
						entry.getAttributeValue("dataType"), selectNames, groupNames));
			}
		}
		JSONObject result = new JSONObject();
		result.put("fields", fields);
		result.put("selectFields", new JSONArray(selectNames));
		result.put("groupFields", new JSONArray(groupNames));
		return result.toString();
	}

	/**
	 * Sets the report's fields from data {"selectFields":[...],"groupFields":[...]}, each item a name
	 * or {"name","title","dataType"}, in report order. A field the report has keeps its settings;
	 * a new one gets the title and data type given (else those of the field titles, else its name
	 * and text) and an entry in the field titles. Folders of select fields are given up.
	 */
	public void updateConfigDoc() {
		try {
			JSONObject data = new JSONObject(getData());
			Element root = doc.getRootElement();
			List<Element> existing = new ArrayList<Element>(selectFields());
			existing.addAll(root.getChild("groupFields").getChildren("field"));
			List<Element> selects = buildFields(data.optJSONArray("selectFields"), existing);
			List<Element> groups = buildFields(data.optJSONArray("groupFields"), existing);
			root.getChild("selectFields").setContent(selects);
			root.getChild("groupFields").setContent(groups);
		} catch (JSONException e) {
			throw new IllegalArgumentException("field data: " + e.getMessage());
		}
	}

	/**
	 * The sort of each field: {"selectFields":[{"name","data":"升序"|"降序"|""}],"groupFields":[...]}.
	 */
	public String getSortInfo() throws Exception {
		JSONObject result = new JSONObject();
		result.put("selectFields", sortInfo(selectFields()));
		result.put("groupFields", sortInfo(doc.getRootElement().getChild("groupFields").getChildren("field")));
		return result.toString();
	}

	/**
	 * Sets the sorts from data {"selectFields":[{"name","data"}],"groupFields":[{"name","data"}]}
	 * (groupFields may also be one object); data "升序" or "asc" sorts up, "降序" or "desc" down,
	 * anything else not at all. The sorted fields, group fields first, become the sort priority
	 * (sortPriorityStr).
	 */
	public String setSortInfo() throws Exception {
		JSONObject data = new JSONObject(getData());
		List<String> priority = new ArrayList<String>();
		setSorts(data.opt("groupFields"), priority);
		setSorts(data.opt("selectFields"), priority);
		StringBuilder sb = new StringBuilder();
		for (String name : priority) {
			sb.append(sb.length() == 0 ? "" : ",").append(name);
		}
		child(doc.getRootElement(), "sortPriorityStr").setText(sb.toString());
		return "1";
	}

	/**
	 * The print layout: the pageConfig attributes {"style","paper","paperWidth","paperHeight",
	 * "orientation","zoomModel","PT","PB","PL","PR","rowNum"} (as the definition holds them).
	 */
	public String getPrintInfo() throws Exception {
		Element pageConfig = child(doc.getRootElement(), "pageConfig");
		JSONObject result = new JSONObject();
		for (String name : PAGE_ATTRIBUTES) {
			String value = pageConfig.getAttributeValue(name);
			if (value != null) {
				result.put(name, value);
			}
		}
		return result.toString();
	}

	/**
	 * Sets the print layout from data, an object with any of the keys of getPrintInfo; each value
	 * must be a number.
	 */
	public String setPrintInfo() throws Exception {
		JSONObject data = new JSONObject(getData());
		Element pageConfig = child(doc.getRootElement(), "pageConfig");
		for (String name : PAGE_ATTRIBUTES) {
			if (data.has(name)) {
				String value = data.getString(name).trim();
				Double.parseDouble(value);
				pageConfig.setAttribute(name, value);
			}
		}
		return "1";
	}

	/**
	 * The basic settings {"pagingMode":int,"pagingRows":int,"printRepeatTitle":bool,
	 * "printSetPrintPaper":bool,"paperType":String,"noPageSeparator":bool}, kept as the attributes of
	 * the element basicInfo; pagingRows is the page's row count and paperType the paper of the print
	 * layout. Unset ones are 0 and false.
	 */
	public String getBasicInfo() throws Exception {
		Element root = doc.getRootElement();
		Element basic = root.getChild("basicInfo");
		Element pageConfig = root.getChild("pageConfig");
		JSONObject result = new JSONObject();
		result.put("pagingMode", toInt(basic == null ? null : basic.getAttributeValue("pagingMode")));
		result.put("pagingRows", toInt(pageConfig == null ? null : pageConfig.getAttributeValue("rowNum")));
		result.put("printRepeatTitle", basic != null && "true".equals(basic.getAttributeValue("printRepeatTitle")));
		result.put("printSetPrintPaper", basic != null && "true".equals(basic.getAttributeValue("printSetPrintPaper")));
		String paper = pageConfig == null ? null : pageConfig.getAttributeValue("paper");
		result.put("paperType", paper == null ? "" : paper);
		result.put("noPageSeparator", basic != null && "true".equals(basic.getAttributeValue("noPageSeparator")));
		return result.toString();
	}

	/**
	 * Sets the basic settings from data, an object with any of the keys of getBasicInfo.
	 */
	public String setBasicInfo() throws Exception {
		JSONObject data = new JSONObject(getData());
		Element root = doc.getRootElement();
		Element basic = child(root, "basicInfo");
		Element pageConfig = child(root, "pageConfig");
		if (data.has("pagingMode")) {
			basic.setAttribute("pagingMode", String.valueOf(data.getInt("pagingMode")));
		}
		if (data.has("pagingRows")) {
			pageConfig.setAttribute("rowNum", String.valueOf(data.getInt("pagingRows")));
		}
		String[] flags = { "printRepeatTitle", "printSetPrintPaper", "noPageSeparator" };
		for (String flag : flags) {
			if (data.has(flag)) {
				basic.setAttribute(flag, String.valueOf(data.getBoolean(flag)));
			}
		}
		if (data.has("paperType")) {
			String paper = data.getString("paperType").trim();
			Short.parseShort(paper);
			pageConfig.setAttribute("paper", paper);
		}
		return "1";
	}

	/**
	 * The filter of each field: [{"name","title","dataType","inVisible":bool,"data":"v1,v2"}...],
	 * select fields first; data is the list of values the field is limited to ("" for none).
	 */
	public String getFilterInfo() throws Exception {
		List<Element> fields = new ArrayList<Element>(selectFields());
		fields.addAll(doc.getRootElement().getChild("groupFields").getChildren("field"));
		JSONArray result = new JSONArray();
		for (Element field : fields) {
			JSONObject item = new JSONObject();
			item.put("name", fieldName(field));
			item.put("title", field.getAttributeValue("title"));
			item.put("dataType", field.getAttributeValue("dataType"));
			item.put("inVisible", "true".equals(field.getAttributeValue("inVisible")));
			String filter = field.getAttributeValue("dataFilter");
			item.put("data", filter == null ? "" : filter);
			result.put(item);
		}
		return result.toString();
	}

	/**
	 * Sets the filters from data, a list as setFilterInfo(JSONArray) takes.
	 */
	public void setFilterInfo() throws Exception {
		setFilterInfo(new JSONArray(getData()));
	}

	/**
	 * Sets filters: each item {"name","inVisible":"true"|"false","data":"v1,v2"} sets whether the
	 * field is left out of the field bar (when inVisible is given) and the values it is limited to
	 * ("" for none). Items naming no field of the report are skipped.
	 */
	public void setFilterInfo(JSONArray filters) throws JSONException {
		if (doc == null) {
			return;
		}
		for (int i = 0; i < filters.length(); i++) {
			JSONObject item = filters.getJSONObject(i);
			Element field = findField(item.getString("name"));
			if (field == null) {
				continue;
			}
			if (item.has("inVisible")) {
				field.setAttribute("inVisible", String.valueOf("true".equals(item.getString("inVisible"))));
			}
			if (item.has("data")) {
				String values = item.getString("data");
				if (values.length() == 0) {
					field.removeAttribute("dataFilter");
				} else {
					field.setAttribute("dataFilter", values);
				}
			}
		}
	}

	/**
	 * Replaces the report's data set with data, the XML of a dataset element; the main data source
	 * and data set names follow it.
	 */
	public String updataXML() throws Exception {
		Document datasetDoc = XMLUtils.string2Doc(getData());
		if (datasetDoc == null || !"dataset".equals(datasetDoc.getRootElement().getName())) {
			throw new Exception("data is not the XML of a data set");
		}
		Element dataset = (Element) datasetDoc.getRootElement().detach();
		Element root = doc.getRootElement();
		Element datasets = root.getChild("datasets");
		if (datasets != null) {
			datasets.removeChildren("dataset");
			datasets.addContent(dataset);
		} else {
			int index = root.indexOf(root.getChild("dataset"));
			root.removeChild("dataset");
			if (index >= 0) {
				root.addContent(index, dataset);
			} else {
				root.addContent(dataset);
			}
		}
		if (dataset.getAttributeValue("datasource") != null) {
			child(root, "mainDataSourceName").setText(dataset.getAttributeValue("datasource"));
		}
		if (dataset.getAttributeValue("name") != null) {
			child(root, "mainDatasetName").setText(dataset.getAttributeValue("name"));
		}
		return "1";
	}

	/**
	 * Shows again the hidden column named by fieldName, or every hidden column when none is named;
	 * answers the names of the columns still hidden, as a JSON list.
	 */
	public String cancelColHide() throws Exception {
		String name = getFieldName(false);
		for (Element field : selectFields()) {
			if (name == null || name.equals(fieldName(field)) || name.equals(field.getAttributeValue("name"))) {
				field.removeAttribute("colHide");
			}
		}
		return hiddenColumns();
	}

	/**
	 * Hides the column named by fieldName; answers the names of the hidden columns, as a JSON list.
	 */
	public String setColHide() throws Exception {
		Element field = getField();
		field.setAttribute("colHide", "true");
		return hiddenColumns();
	}

	/**
	 * The definition as XML text.
	 */
	public String configDoc2String() throws Exception {
		return new XMLOutputter().outputString(doc);
	}

	/**
	 * The grouping of the field named by fieldName: {"name","group":bool (a group field),"order",
	 * "statExp"}.
	 */
	public String readSingleFieldInfoGroup() throws Exception {
		Element field = getField();
		JSONObject result = new JSONObject();
		result.put("name", fieldName(field));
		result.put("group", "groupFields".equals(field.getParentElement().getName()));
		for (String name : GROUP_ATTRIBUTES) {
			String value = field.getAttributeValue(name);
			result.put(name, value == null ? "" : value);
		}
		return result.toString();
	}

	/**
	 * Sets the grouping of the field named by fieldName from data, an object with any of the keys of
	 * readSingleFieldInfoGroup: group moves the field to the end of the group fields (true) or of
	 * the select fields (false).
	 */
	public String saveSingleFieldInfoGroup() throws Exception {
		Element field = getField();
		JSONObject data = new JSONObject(getData());
		for (String name : GROUP_ATTRIBUTES) {
			if (data.has(name)) {
				setOrRemove(field, name, data.getString(name));
			}
		}
		if (data.has("group")) {
			boolean group = data.getBoolean("group");
			boolean isGroup = "groupFields".equals(field.getParentElement().getName());
			if (group != isGroup) {
				field.detach();
				doc.getRootElement().getChild(group ? "groupFields" : "selectFields").addContent(field);
			}
		}
		return "1";
	}

	/**
	 * The settings of the field named by fieldName: its attributes, {"name","title","dataType",
	 * "width","dispFormat",...}.
	 */
	public String readSingleFieldInfoDetail() throws Exception {
		Element field = getField();
		JSONObject result = new JSONObject();
		for (Attribute attribute : (List<Attribute>) field.getAttributes()) {
			result.put(attribute.getName(), attribute.getValue());
		}
		return result.toString();
	}

	/**
	 * Sets settings of the field named by fieldName from data, an object of attribute values (as
	 * readSingleFieldInfoDetail answers); "" removes an attribute. The name is kept.
	 */
	public String saveSingleFieldInfoDetail() throws Exception {
		Element field = getField();
		JSONObject data = new JSONObject(getData());
		String[] keys = JSONObject.getNames(data);
		for (int i = 0; keys != null && i < keys.length; i++) {
			if (!"name".equals(keys[i])) {
				setOrRemove(field, keys[i], data.isNull(keys[i]) ? "" : data.getString(keys[i]));
			}
		}
		return "1";
	}

	/**
	 * The request parameter data.
	 */
	private String getData() throws JSONException {
		String data = ParamUtils.getParameter(request, "data", true);
		if (data == null || data.trim().length() == 0) {
			throw new JSONException("no data given");
		}
		return data;
	}

	/**
	 * The request parameter fieldName; null when not given and not required.
	 */
	private String getFieldName(boolean required) throws Exception {
		String name = ParamUtils.getParameter(request, "fieldName", true);
		if (name == null || name.trim().length() == 0) {
			if (required) {
				throw new Exception("no fieldName given");
			}
			return null;
		}
		return name.trim();
	}

	/**
	 * The field named by fieldName.
	 */
	private Element getField() throws Exception {
		String name = getFieldName(true);
		Element field = findField(name);
		if (field == null) {
			throw new Exception("no field " + name + " in the report");
		}
		return field;
	}

	private Element findField(String name) {
		List<Element> fields = new ArrayList<Element>(selectFields());
		fields.addAll(doc.getRootElement().getChild("groupFields").getChildren("field"));
		for (Element field : fields) {
			if (name.equals(fieldName(field))) {
				return field;
			}
		}
		for (Element field : fields) {
			if (name.equals(field.getAttributeValue("name"))) {
				return field;
			}
		}
		return null;
	}

	/**
	 * The name a field is known by: a target field (negative dataType) by its title.
	 */
	private String fieldName(Element field) {
		String dataType = field.getAttributeValue("dataType");
		try {
			if (dataType != null && Integer.parseInt(dataType.trim()) < 0) {
				return field.getAttributeValue("title");
			}
		} catch (NumberFormatException e) {
			// not a target field
		}
		return field.getAttributeValue("name");
	}

	/**
	 * The select fields, those in folders included, in report order.
	 */
	private List<Element> selectFields() {
		List<Element> result = new ArrayList<Element>();
		collectFields(doc.getRootElement().getChild("selectFields"), result);
		return result;
	}

	private void collectFields(Element node, List<Element> result) {
		for (Element child : children(node, null)) {
			if ("field".equalsIgnoreCase(child.getName())) {
				result.add(child);
			} else if ("folder".equalsIgnoreCase(child.getName())) {
				collectFields(child, result);
			}
		}
	}

	private List<String> names(List<Element> fields) {
		List<String> result = new ArrayList<String>();
		for (Element field : fields) {
			result.add(fieldName(field));
		}
		return result;
	}

	private JSONObject fieldInfo(String name, String title, String dataType, List<String> selectNames,
			List<String> groupNames) throws JSONException {
		JSONObject info = new JSONObject();
		info.put("name", name);
		info.put("title", title == null || title.length() == 0 ? name : title);
		info.put("dataType", dataType);
		info.put("use", selectNames.contains(name) ? "select" : (groupNames.contains(name) ? "group" : ""));
		return info;
	}

	/**
	 * The field elements of a list of names or {"name","title","dataType"}: the existing element of
	 * that name (moved), else a new one.
	 */
	private List<Element> buildFields(JSONArray items, List<Element> existing) throws JSONException {
		List<Element> result = new ArrayList<Element>();
		for (int i = 0; items != null && i < items.length(); i++) {
			JSONObject item = items.optJSONObject(i);
			String name = item == null ? items.getString(i) : item.getString("name");
			Element field = null;
			for (Element e : existing) {
				if (name.equals(fieldName(e)) || name.equals(e.getAttributeValue("name"))) {
					field = e;
					break;
				}
			}
			if (field != null) {
				field.detach();
			} else {
				Element entry = titleEntry(name);
				String title = item == null ? null : item.optString("title", null);
				String dataType = item == null ? null : item.optString("dataType", null);
				if (title == null) {
					title = entry.getAttributeValue("title") != null ? entry.getAttributeValue("title") : name;
				}
				if (dataType == null) {
					dataType = entry.getAttributeValue("dataType") != null ? entry.getAttributeValue("dataType") : "11";
				}
				field = new Element("field");
				field.setAttribute("name", name);
				field.setAttribute("title", title);
				field.setAttribute("dataType", dataType);
				if (entry.getAttributeValue("title") == null) {
					entry.setAttribute("title", title);
				}
				if (entry.getAttributeValue("dataType") == null) {
					entry.setAttribute("dataType", dataType);
				}
			}
			result.add(field);
		}
		return result;
	}

	/**
	 * The field title entry of a field, made when missing.
	 */
	private Element titleEntry(String name) {
		Element titles = child(doc.getRootElement(), "fieldTitleMap");
		for (Element entry : children(titles, null)) {
			if (name.equals(entry.getAttributeValue("field"))) {
				return entry;
			}
		}
		Element entry = new Element("fieldTitleEntry");
		entry.setAttribute("field", name);
		titles.addContent(entry);
		return entry;
	}

	private JSONArray sortInfo(List<Element> fields) throws JSONException {
		JSONArray result = new JSONArray();
		for (Element field : fields) {
			String order = field.getAttributeValue("order");
			JSONObject item = new JSONObject();
			item.put("name", fieldName(field));
			item.put("data", "asc".equalsIgnoreCase(order) ? ASC : ("desc".equalsIgnoreCase(order) ? DESC : ""));
			result.put(item);
		}
		return result;
	}

	/**
	 * Sets the order of the fields of a sort list (a list of {"name","data"} or one such object).
	 */
	private void setSorts(Object sorts, List<String> priority) throws JSONException {
		List<JSONObject> items = new ArrayList<JSONObject>();
		if (sorts instanceof JSONArray) {
			JSONArray array = (JSONArray) sorts;
			for (int i = 0; i < array.length(); i++) {
				items.add(array.getJSONObject(i));
			}
		} else if (sorts instanceof JSONObject) {
			items.add((JSONObject) sorts);
		}
		for (JSONObject item : items) {
			Element field = findField(item.getString("name"));
			if (field == null) {
				continue;
			}
			String data = item.optString("data");
			String order = "no";
			if (ASC.equals(data) || "asc".equalsIgnoreCase(data)) {
				order = "asc";
			} else if (DESC.equals(data) || "desc".equalsIgnoreCase(data)) {
				order = "desc";
			}
			field.setAttribute("order", order);
			if (!"no".equals(order)) {
				priority.add(field.getAttributeValue("name"));
			}
		}
	}

	private String hiddenColumns() {
		JSONArray result = new JSONArray();
		for (Element field : selectFields()) {
			if ("true".equals(field.getAttributeValue("colHide"))) {
				result.put(fieldName(field));
			}
		}
		return result.toString();
	}

	/**
	 * The report's data set element: the one under datasets, else the one under the root.
	 */
	private Element getDataSet() {
		Element root = doc.getRootElement();
		Element datasets = root.getChild("datasets");
		Element dataset = datasets == null ? null : datasets.getChild("dataset");
		return dataset != null ? dataset : root.getChild("dataset");
	}

	private static void setOrRemove(Element element, String name, String value) {
		if (value == null || value.length() == 0) {
			element.removeAttribute(name);
		} else {
			element.setAttribute(name, value);
		}
	}

	/**
	 * The child of that name, made when missing.
	 */
	private static Element child(Element parent, String name) {
		Element child = parent.getChild(name);
		if (child == null) {
			child = new Element(name);
			parent.addContent(child);
		}
		return child;
	}

	private static List<Element> children(Element parent, String name) {
		if (parent == null) {
			return new ArrayList<Element>();
		}
		return name == null ? parent.getChildren() : parent.getChildren(name);
	}

	private static int toInt(String value) {
		try {
			return value == null ? 0 : Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
