/*
 * Builds the value-filter XML for one field of a fast report: the distinct values the field can
 * take and the values already ticked for it. getFieldDataXml takes the URL-decoded fieldName from
 * the request, loads the report configuration through the inherited getReportConfigFromManager,
 * and looks the field up in selectFields, then groupFields. genDataList collects candidate values,
 * either by running the dataset's SQL after macro and parameter substitution or by computing the
 * dataset and deduplicating a column; getUsedDataList splits the field's dataFilter attribute;
 * both lists go to the inherited getDataFilterXmlInfo.
 */
package com.ixrotor.show.service.fast;

import com.runqian.report4.dataset.DataSet;
import com.runqian.report4.usermodel.CSQLDataSetConfig;
import com.runqian.report4.usermodel.DataSetConfig;
import com.runqian.report4.usermodel.SQLDataSetConfig;
import com.ixrotor.common.log.Logger;
import com.ixrotor.common.util.Base64Util;
import com.ixrotor.flexdesigner.vo.Param;
import com.ixrotor.ngr.data.managers.DataSetTools;
import com.ixrotor.show.DataSourceTools;
import com.ixrotor.show.FieldFilterData;
import com.ixrotor.show.domain.fast.FastReportConfig;
import com.ixrotor.show.utils.XMLUtils;
import com.ixrotor.utils.NGRPathUtils;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.jdom.Document;
import org.jdom.Element;

/**
 * 快速报表通用查询字段数据过滤获取
 *
 */
public class FastFieldFilterData extends FieldFilterData {
	private HttpServletRequest request;

	/**
	 * 构造函数
	 */
	public FastFieldFilterData(HttpServletRequest request) {
		this.request = request;
		super.setRequest(request);
	}

	/**
	 * 获取字段分组xml
	 * 
	 * @throws Exception 程序异常
	 */
	@Override
	public String getFieldDataXml() throws Exception {

	     Base64Util.Base64Decode("FastRID", request);
	     String fieldName = request.getParameter("fieldName");
	     // fieldName is a required parameter; it arrives URL-encoded and is decoded as UTF-8.
	     fieldName = URLDecoder.decode(fieldName,"UTF-8");
		 FastReportConfig fastConfig = (FastReportConfig) getReportConfigFromManager(request);
		 Document configDoc = fastConfig.getDoc();

		Element fieldElement = findFieldElement(fieldName, configDoc);
		List<Object> dataList = genDataList();
		List<String> usedDataList = getUsedDataList(fieldElement, dataList);
		String result = getDataFilterXmlInfo(dataList, usedDataList);
		return result;
	}

	/**
	 * Variant for callers that already hold a decoded field name; the configuration is still
	 * resolved from the stored request.
	 */
	public String getFieldDataXml(String FastRID, String fieldName) throws Exception {

		FastReportConfig fastConfig = (FastReportConfig) getReportConfigFromManager(request);
		Document configDoc = fastConfig.getDoc();
		Element fieldElement = findFieldElement(fieldName, configDoc);
		List<Object> dataList = genDataList();
		List<String> usedDataList = getUsedDataList(fieldElement, dataList);
		String result = getDataFilterXmlInfo(dataList, usedDataList);
		return result;

	}

	/**
	 * 根据字段名获取查找字段
	 * 
	 * @param fieldName 字段名
	 * @param configDoc json
	 * @return 分组字段
	 */
	private Element findFieldElement(String fieldName, Document configDoc) throws Exception {
		// The search order is selectFields then groupFields, so a field present in both resolves
		// to its select entry.
		Element fieldElement = findFieldElementIn(configDoc, "selectFields", fieldName);// 从内容选定中寻找
		if (fieldElement == null) {
			fieldElement = findFieldElementIn(configDoc, "groupFields", fieldName);// 从分组中寻找
			if (fieldElement == null) {
				// A null result is not an error: getUsedDataList then returns an empty list,
				// meaning no value is ticked.
				Logger.debug("当前字段为从可选列表拖到列表或分组区且未执行应用，认为该字段无已勾选的数据值");
			}
		}
		return fieldElement;
	}
	
	/**
	 * 获取内容选定和行列分组字段
	 * 
	 * @param configDoc json
	 * @param elementName 指定标签名称
	 * @param fieldName 字段名称
	 * @return 指定字段节点
	 */
	@SuppressWarnings("unchecked")
	private Element findFieldElementIn(Document configDoc, String elementName, String fieldName) throws Exception {
		if (configDoc != null) {
			// 内容选定
			Element selectElement = configDoc.getRootElement().getChild(elementName);
			return findFieldInChildren(selectElement, fieldName);
		}
		return null;
	}
	
	/**
     * 遍历指定标签节点
     * 
     * @param parent 父节点
     * @param fieldName 字段名称
     * @return 字段节点
     * @throws Exception 程序异常
     */
	@SuppressWarnings("unchecked")
	private Element findFieldInChildren(Element parent, String fieldName) throws Exception {
		List<Element> children = parent.getChildren();
		int len = children.size();
		for (int i = 0; i < len; i++) {
			Element ele = (Element) children.get(i);
			List<Element> tempList = ele.getChildren();
			int tempLen = tempList.size();
			// Containers are searched depth-first and the first match in document order wins; a
			// container with no match lets the scan continue with its siblings.
			if (tempLen != 0) {
				Element found = findFieldInChildren(ele, fieldName);
				if (found != null) {
					return found;
				}
				continue;
			}
			String tempName = "";
			// When isTarget accepts the element's dataType, the field is matched by its title;
			// otherwise it is matched by its name.
			if(isTarget(ele,"dataType")){//自定义运算区域	
				tempName = ele.getAttributeValue("title");
				if(fieldName.equals(tempName)){
					return ele;
				}
			}else{// 非自定义列字段、汇总字段和条件汇总字段
				tempName = ele.getAttributeValue("name");
				if(fieldName.equals(tempName)) {
					return ele;
				}
			}
		}
		return null;
	}
	
	/**
	 * 解析已分组的值
	 * 
	 * @param fieldElement 指定字段节点
	 * @param dataList 所有相关值结合
	 * @return 返回分组数组
	 * @throws Exception 
	 */
	@SuppressWarnings("unchecked")
	private List<String> getUsedDataList(Element fieldElement, List<Object> dataList) throws Exception {
		List<String> dataFilterList = new ArrayList<String>();
		if (fieldElement != null) {
			String dataFilter = fieldElement.getAttributeValue("dataFilter");
			if (dataFilter != null && !"".equals(dataFilter)) {
				// 空值以null补位
				while (dataFilter.contains(",,")) {
					dataFilter = dataFilter.replaceAll(",,", ",null,");
				}
				// Edge commas get a null too, because split drops trailing empty strings: "a,"
				// becomes "a,null" and ",a" becomes "null,a".
				if (dataFilter.endsWith(",")) {
					dataFilter += "null";
				}
				if (dataFilter.startsWith(",")) {
					dataFilter = "null" + dataFilter;
				}
				
				if(dataFilter.equals(",")){
					dataFilter = dataFilter.substring(0, dataFilter.length()-1);
				}
				
				// Each piece, including the text null standing for an empty value, becomes one
				// ticked entry; "a,,b" gives a, null, b.
				String[] datas = dataFilter.split(",");
				for (int n = 0; n < datas.length; n++) {
					// 已设置的勾选数据值
					dataFilterList.add(datas[n]);
				}
			}
		}
		return dataFilterList;
	}
	
	/**
	 * 获取所有相关值结合
	 * 
	 * @return 所有相关值
	 * @throws Exception 程序异常
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected List<Object> genDataList() throws Exception {
		// The no-argument form reads FastRID and the URL-decoded fieldName from the request and
		// delegates.
		String FastRID = Base64Util.Base64Decode("FastRID", request);
		String fieldName = request.getParameter("fieldName");
		fieldName = URLDecoder.decode(fieldName,"UTF-8");

		return genDataList(FastRID, fieldName);
	}
	
	public List<Object> genDataList(String FastRID,String fieldName) throws Exception {
		String jsonPath = NGRPathUtils.getFastReportRaqFilePath() + FastRID + "_arg.json";

		FastReportConfig fastConfig = (FastReportConfig) getReportConfigFromManager(request);

		List<Object> resultList = genDataList(fastConfig.getDoc(),fieldName);

		return resultList;
	}

	@SuppressWarnings("unchecked")
	public List<Object> genDataList(Document doc, String fieldName)
			throws Exception {

		// Only the first dataset under datasets is used, and the datasets element must exist.
		Element datasetElement = doc.getRootElement().getChild("datasets").getChild("dataset");
		String querys = null;
		if(doc!=null){
			// The querys text is Base64-decoded; when it is absent or empty, null is passed on to
			// replaceParams.
			querys = doc.getRootElement().getChildText("querys");
			if(querys!=null&&!"".equals(querys)){
				querys = Base64Util.Base64Decode(querys);
			}else{
				querys = null;
			}
		}
		String datasourceName = datasetElement.getAttributeValue("datasource");
		String datasetName = datasetElement.getAttributeValue("name");
		Document datasetDoc = XMLUtils.getDatasetDoc(datasourceName,datasetName);
		DataSetConfig dsc = DataSetTools.getDataSetConfig(datasourceName, datasetName);
		List<Object> resultList = new ArrayList<Object>();

		if (dsc instanceof SQLDataSetConfig) {

			String sql = ((SQLDataSetConfig)dsc).getSQL();
			// Condition macros are replaced only for CSQLDataSetConfig; then non-condition macros
			// are replaced, and parameters last, on the resulting text.
			if(dsc instanceof CSQLDataSetConfig)
				sql = replaceConditionMacro(datasourceName, datasetName,sql);	// 替换Sql之条件宏
			sql = replaceNonConditionMacro(datasetDoc,sql); 						// 替换Sql之非条件宏
			sql = replaceParams(datasetDoc, datasourceName, datasetName, sql,querys);

			DataSourceTools dst = null;
			try {
				dst = new DataSourceTools(datasourceName);
				// The connection is closed in finally whether the query succeeds or not; a failure
				// is rethrown as a plain Exception carrying only its message.
				resultList = getDataList(fieldName, sql, dst);
			} catch (Exception e) {
				e.printStackTrace();
				throw new Exception(e.getMessage());
			} finally {
				if (dst != null)
					dst.close();
			}
		} else {

			DataSet ds = DataSetTools.getDataSet(datasourceName, datasetName,request,true,"-1","-1");
			if (ds == null) {
				throw new Exception("数据集运算失败!");
			}

			// A field missing from the computed dataset is reported as an error rather than
			// yielding an empty list.
			int index = findColumnIndex(fieldName, ds);
			if (index == -1) {
				throw new Exception("字段：[" + fieldName + "]不在数据集中!");
			}
			// 行号从1开始遍历，按值去重

			int rowCount = ds.getRowCount();
			for (int i = 1; i <= rowCount; i++) {
				Object obj = ds.getRowData(i)[index - 1];
				// Deduplication uses List.contains, so values are compared with equals and kept in
				// first-seen row order.
				if (!resultList.contains(obj)) {
					resultList.add(obj);
				}
			}
		}
		return resultList;
	}
	
	/**
	 * 查找字段列的索引
	 * 
	 * @param fieldName
	 *            字段
	 * @param ds
	 *            ds结果
	 * @return
	 */
	private int findColumnIndex(String fieldName, DataSet ds) {
		String[] colNames = ds.getColNames();
		int size = colNames.length;
		for (int i = 0; i < size; i++) {
			String tempName = colNames[i];
			// Null column names are skipped; the first exact, case-sensitive match wins.
			if (tempName != null && tempName.equals(fieldName)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * 替换Sql之参数
	 * 
	 * @param sql 执行语句
	 * @param datasetName 数据集名称
	 * @param datasetDoc Doc文档
	 * @return String
	 */
	@SuppressWarnings("unchecked")
	private String replaceParams(Document datasetDoc, String datasourceName, String datasetName, String sql,String querys){
		String tempSql = sql;
		List<Map<Param,Object>> datasetCalcedParamsList = DataSetTools.getDataSetParams(datasourceName, datasetName, true, request);
		List<Param> commonQueryParamList = new ArrayList<Param>();
		try{
			// A failure to parse the common-query content is printed and ignored, leaving the list
			// empty so only the dataset's computed parameter values apply.
			commonQueryParamList =	getParamsValueByCommonqueryContent(querys);
		}catch(Exception e){
			System.out.println("字段过滤解析通用查询配置文件出错!");
			e.printStackTrace();
		}
		tempSql = replaceSqlParams(tempSql, datasetCalcedParamsList,commonQueryParamList);
		return tempSql;
	}

	/**
	 * 替换Sql之参数
	 * 
	 * @param sql 执行语句
	 * @param datasetCalcedParamList 数据集参数列表
	 * @param commonQueryParamsList 通用查询参数列表
	 * @return String
	 */
	@SuppressWarnings("unchecked")
	private String replaceSqlParams(String sql, List<Map<Param,Object>> datasetCalcedParamList,List<Param> commonQueryParamsList) {
		StringBuffer sb = null;
		// Example: "a=? and b=? order by x" splits into "a=", " and b=" and " order by x"; the
		// loop emits "a=V1 and b=V2" and the trailing piece is added after it. The i-th parameter
		// map fills the i-th placeholder, so the list must be in placeholder order and no longer
		// than the pieces.
		String[] arr = sql.split("\\?");// 自Sql语句中解析含"?"的语句
		int len = arr.length;
		
		if (arr == null || len <= 0) {// 为Null或中有无"?"
			sb = new StringBuffer(sql);
		} else {// 存在"?",获取其值
			sb = new StringBuffer();
			int size = datasetCalcedParamList.size();
	
			for (int i = 0; i < size;i++) {
				
				Map<Param,Object> map = datasetCalcedParamList.get(i);
				Set set = map.keySet();
				Iterator iterator = set.iterator();
				// Only the first key of each map is read.
				if(iterator.hasNext()){
					Param param = (Param)iterator.next();
					int dataType = Integer.parseInt(param.getDataType());
					String paramName = param.getParamName();
					String paramValue = (map.get(param)).toString();
					String tempValue = findCommonQueryValue(paramName,commonQueryParamsList);
					// A non-empty common-query value with the same parameter name overrides the
					// dataset's computed value.
					if(tempValue!=null && !"".equals(tempValue)){
						paramValue = tempValue;
					}
					// A null from formatParamValue is appended by StringBuffer as the text null.
					String tempResult = formatParamValue(dataType, paramValue);// 根据参数类型，获取格式化返回值
					sb.append(arr[i]).append(tempResult);
				}
			}
			// When the SQL ends with ?, split drops the trailing empty piece, so the last element
			// of arr was already emitted in the loop and appending it again would duplicate it.
			if (!sql.trim().endsWith("?")){
				sb.append(arr[len - 1]);
			}
		}
		
		return sb.toString();
	}
	
	private static String findCommonQueryValue(String paramName,List<Param> commonQueryParamsList){
		int size = commonQueryParamsList.size();
		for(int i=0;i<size;i++){
			Param param = commonQueryParamsList.get(i);
			String tmpName = param.getParamName();
			// The first parameter with an equal name wins; null means no override.
			if(paramName.equals(tmpName)){
				return param.getValue();
			}
		}
		return null;
	}

	/**
	 * 获取Sql占位符对应的值，按序
	 * 
	 * @param datasetCalcedParamList 参数列表
	 * @param index 位置
	 * @param dataType 参数类型
	 * @return String
	 */
	@SuppressWarnings("unchecked")
	private String getParamValueAt(List<Map<Param,Object>> datasetCalcedParamList, int index, int dataType) {
		// Formats the value of the first key in the map at index; an empty map yields an empty
		// string.
		String rlt = "";
		Map<Param,Object> map = datasetCalcedParamList.get(index);
		Set<Param> set = map.keySet();
		Iterator<Param> iterator = set.iterator();
		if(iterator.hasNext()){
			rlt = formatParamValue(dataType, (map.get(iterator.next())).toString());
		}
		return rlt;
	}

	/**
	 * 格式化参数
	 * 
	 * @param type 类型
	 * @param paramValue 参数值
	 * @return String
	 */
	private String formatParamValue(int type, String paramValue) {
        if (paramValue == null || "".equals(paramValue) || "null"
                .equals(paramValue)) //参数是null 字符串或者空字符串则直接拼成null
            return null;
		String tempResult = "";
		switch (type) {
		// 数值类型，须是有效的数值
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
			// Numeric values are trimmed before isNumber checks them; "  12 " is emitted as 12,
			// and a value isNumber rejects throws IllegalArgumentException, which aborts building
			// the SQL.
			tempResult = paramValue.trim();
			if (!isNumber(tempResult)) {
				throw new IllegalArgumentException("参数值不是有效的数值: " + paramValue);
			}
			break;
		// 数组和数据集类型，逐项格式化后用括号包裹以供 IN() 使用
		case 51:
		case 52:
		case 53:
		case 54:
		case 55:
		case 56:
		case 57:
		case 61:
		case 59:
		case 60:
		case 58:
			tempResult = "(" + formatSeriesValue(paramValue) + ")";
			break;
		default:
			// 单引号转义后再加引号
			tempResult = "'" + paramValue.replace("'", "''") + "'";
			break;
		}
		return tempResult;
	}
}
