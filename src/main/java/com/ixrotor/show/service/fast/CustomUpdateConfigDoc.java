/*
 * Upgrades an XML report configuration in place by comparing the fields it uses with the fields it
 * offers. A recursive walk over a named section of the root sorts each leaf's name into one of two
 * sets by the sign of its dataType, and it clones the first leaf found directly under selectFields
 * as a template. Afterwards, each fieldTitleMap or targetEntryMap entry missing from its matching
 * set becomes a hidden copy of that template appended to selectFields, and its field is added to
 * sortPriorityStr. Collection must run before appending, because the template and both sets come
 * from it.
 */
package com.ixrotor.show.service.fast;

import com.ixrotor.show.service.IUpdateConfigDoc;

import java.util.List;
import java.util.Set;

import org.jdom.Document;
import org.jdom.Element;

/**
 * 升级可视化配置报表的arg json配置文件
 *
 */
public class CustomUpdateConfigDoc implements IUpdateConfigDoc {
	
	/**
	 * 内容选定标签名称
	 */
	private static final String SELECT_FIELDS = "selectFields";
	
	/**
	 * 行列分组标签名称
	 */
	private static final String GROUP_FIELDS = "groupFields";
	
	/**
	 * 字段信息列表标签名称
	 */
	private static final String FIELD_TITLE_MAP = "fieldTitleMap";
	
	/**
	 * 目标项信息列表标签名称
	 */
	private static final String TARGET_ENTRY_MAP = "targetEntryMap";
	
	/**
	 * 排序优先级标签名称
	 */
	private static final String SORT_PRIORITY_STR = "sortPriorityStr";
	
	/**
	 * 列隐藏属性名称
	 */
	private static final String COL_HIDE = "colHide";
	private Document doc;
	private Element selectFieldTemplate;
	/**
	 * Both name sets must be non-null before collectFields runs, since it adds to them without
	 * creating them.
	 */
	private Set<String> fieldTitleNames;
	private Set<String> targetEntryNames;
	
	/**
	 * 构造函数
	 * 
	 * @param doc XML配置报表xml文档
	 */
	public CustomUpdateConfigDoc(Document doc) {
		this.doc = doc;
	}
	
	@Override
	public void changeAllFieldsToSelectField() throws Exception {
	}
	
	/**
	 * 扫描每一个节点
	 * 
	 * @param elementName 指定节点名称
	 * @throws Exception 程序异常
	 */
	private void scanSection(String elementName) throws Exception {
		// The section must exist: getChild returns null when it does not, and collectFields reads
		// its name at once.
		Element selectElement = doc.getRootElement().getChild(elementName);
		collectFields(selectElement);
	}
	
	/**
	 * 收集节点所有字段
	 * 
	 * @param parent 节点
	 * @throws Exception 程序异常
	 */
	@SuppressWarnings("unchecked")
	private void collectFields(Element parent) throws Exception {
		// This is the immediate parent's name, so in a recursive call nested leaves see their
		// group's name, and only leaves directly under selectFields can become the template.
		String elementName = parent.getName();
		List<Element> children = parent.getChildren();
		int len = children.size();
		for (int i = 0; i < len; i++) {
			Element ele = (Element) children.get(i);
			List<Element> tempList = ele.getChildren();
			int tempLen = tempList.size();
			if (tempLen != 0) {
				collectFields(ele);
				continue;
			}
			
			captureTemplate(elementName, ele);
			String tempName = ele.getAttributeValue("name");
			if (isNegativeType(ele)) {
				targetEntryNames.add(tempName);
			} else {
				fieldTitleNames.add(tempName);
			}
		}
	}
	
	/**
	 * 截取节点内容
	 * 
	 * @param elementName 指定节点名称
	 * @param ele 节点内容
	 * @throws Exception 程序异常
	 */
	private void captureTemplate(String elementName, Element ele) throws Exception {
		// Only the first qualifying leaf is cloned; later leaves keep the existing template.
		if (SELECT_FIELDS.equals(elementName) && selectFieldTemplate == null) {
			selectFieldTemplate = (Element) ele.clone();
		}
	}
	
	/**
	 * 是否自定义列扩展类型
	 * 
	 * @param fieldElement 字段节点内容
	 * @return true为是, false为否
	 */
	private boolean isNegativeType(Element fieldElement) {
		String dataTypeStr = fieldElement.getAttributeValue("dataType");
		int dataTypeInt = 0;
		// A missing or empty dataType counts as 0, so it is not negative; a non-numeric value
		// throws NumberFormatException. Example: "-2" gives true, "3" gives false.
		if (dataTypeStr != null && !"".equals(dataTypeStr)) {
			dataTypeInt = Integer.parseInt(dataTypeStr);
		}

		if (dataTypeInt < 0) { // 自定义列扩展类型为负数
			return true;
		}
		return false;
	}
	
	/**
	 * 添加未使用的字段
	 */
	private void appendUnusedFields() {
		appendMissingFields(FIELD_TITLE_MAP, fieldTitleNames);
		appendMissingFields(TARGET_ENTRY_MAP, targetEntryNames);
	}
	
	/**
	 * 收集遗漏的字段
	 * 
	 * @param from 数据源节点名称
	 * @param usedSet 已采用的字段结合
	 */
	@SuppressWarnings("unchecked")
	private void appendMissingFields(String from, Set<String> usedSet) {
		Element selectFieldsElement = doc.getRootElement().getChild(SELECT_FIELDS);
		Element sortPriorityStrElement = doc.getRootElement().getChild(SORT_PRIORITY_STR);
		StringBuffer sortPriorityStr = new StringBuffer(sortPriorityStrElement.getText());
		
		List<Element> fieldTitleList = doc.getRootElement().getChild(from).getChildren();
		int size = fieldTitleList.size();
		for (int i = 0; i < size; i++) {
			Element tempElement = (Element) fieldTitleList.get(i);
			String tempName = tempElement.getAttributeValue("field");

			// The map's field attribute is compared with names collected from the leaves' name
			// attribute, so only entries not already present as a select field are added.
			if (usedSet.contains(tempName)) {
				continue;
			}
			
			tempElement = (Element) tempElement.clone();
			Element newSelectField = (Element) selectFieldTemplate.clone();
			if (FIELD_TITLE_MAP.equals(from)) {
				newSelectField.setAttribute("name", tempElement.getAttributeValue("field"));
				newSelectField.setAttribute("title", tempElement.getAttributeValue("title"));
				newSelectField.setAttribute("dataType", tempElement.getAttributeValue("dataType"));
			} else {//targetEntryMap
				// Target entries use their exp for both name and value, and their field as the
				// title.
				newSelectField.setAttribute("name", tempElement.getAttributeValue("exp"));
				newSelectField.setAttribute("value", tempElement.getAttributeValue("exp"));
				newSelectField.setAttribute("title", tempElement.getAttributeValue("field"));
				newSelectField.setAttribute("dataType", tempElement.getAttributeValue("dataType"));
			}
			newSelectField.setAttribute(COL_HIDE, "true");
			selectFieldsElement.addContent(newSelectField);

			// Example: sort text "a,b" plus unused field c becomes "a,b,c"; an empty original text
			// yields a leading comma, as in ",c".
			sortPriorityStr.append(",").append(tempElement.getAttributeValue("field"));
		}
		sortPriorityStrElement.setText(sortPriorityStr.toString());
	}
	
}
