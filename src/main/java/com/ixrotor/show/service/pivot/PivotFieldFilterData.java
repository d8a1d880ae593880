/*
 * Builds the value list for a pivot report field's filter. It first loads the report configuration
 * for the request and locates the field's element, searching row dimensions before column
 * dimensions. It then collects the field's distinct values, either by running the dataset SQL
 * after macro and parameter substitution or by computing the dataset. Finally it passes those
 * values and the list of values already in use to the inherited getDataFilterXmlInfo. The request
 * supplies a Base64-encoded pivotId and URL-encoded fieldName and sort parameters, and genDataList
 * reads pivotId and fieldName from it again on its own.
 */
package com.ixrotor.show.service.pivot;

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
import com.ixrotor.show.domain.pivot.PivotReportConfig;
import com.ixrotor.show.utils.XMLUtils;
import com.ixrotor.utils.NGRPathUtils;
import com.ixrotor.utils.NGRStringUtils;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.jdom.Document;
import org.jdom.Element;
import org.json.JSONException;

public class PivotFieldFilterData extends FieldFilterData {
    /**
     * Kept here as well as in the superclass because genDataList and buildSql read parameters
     * directly from it.
     */
    private HttpServletRequest request;

    public PivotFieldFilterData(HttpServletRequest request) {
        this.request = request;
        super.setRequest(request);
    }

    @Override
    public String getFieldDataXml() throws Exception {
        Base64Util.Base64Decode("pivotId", request);
        String fieldName = request.getParameter("fieldName");
        fieldName = URLDecoder.decode(fieldName, "UTF-8");
        String sort = request.getParameter("sort");
        sort = URLDecoder.decode(sort, "UTF-8");

        //从快速报表获取配置信息
        PivotReportConfig pivotConfig = (PivotReportConfig)getReportConfigFromManager(request);
        Document configDoc = pivotConfig.getDoc();

        Element fieldElement = findFieldElement(fieldName, configDoc);

        //生成字段所对应的数据
        List<Object> dataList = genDataList();
        List<String> usedDataList = getUsedDataList(fieldElement);

        String result = getDataFilterXmlInfo(dataList, usedDataList);

        return result;
    }

    /**
     * genDataList still takes the field name from the request's fieldName parameter, not from this
     * argument, so both must name the same field for the values to match the element found.
     */
    public String getFieldDataXml(String reportDefineId, String fieldName) throws Exception {
        PivotReportConfig pivotConfig = (PivotReportConfig)getReportConfigFromManager(request);
        Document configDoc = pivotConfig.getDoc();
        Element fieldElement = findFieldElement(fieldName, configDoc);
        //生成字段所对应的数据
        List<Object> dataList = genDataList();
        List<String> usedDataList = getUsedDataList(fieldElement);
        String result = getDataFilterXmlInfo(dataList, usedDataList);

        return result;
    }

    /**
     * 查找字段所对应的配置项Element
     * @param fieldName 字段名
     * @param configDoc 配置项Document
     * @return Element 字段对应的配置项Element
     * @throws Exception
     */
    private Element findFieldElement(String fieldName, Document configDoc) throws Exception {
        // Row dimensions are searched first, so a field present in both sections resolves to its
        // rowDims element.
        Element fieldElement = findFieldElementInSection(configDoc, "rowDims", fieldName);

        //未找到则在列维度中找
        if (fieldElement == null) {
            // A null result is passed on unchanged to getUsedDataList.
            fieldElement = findFieldElementInSection(configDoc, "colDims", fieldName);

            if (fieldElement == null) {
                Logger.debug("当前字段为从可选列表拖到列表或分组区且未执行应用，认为该字段无已勾选的数据值");
            }

        }

        return fieldElement;
    }

    /**
     * 从指定的配置文件内容中查找指定字段
     * @param configDoc 配置文件Document
     * @param elementName 查找节点名称
     * @param fieldName 查找字段
     * @return Element elementName内指定的字段所对应的配置项
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    private Element findFieldElementInSection(Document configDoc, String elementName, String fieldName) throws Exception {
        Element fieldElement = null;
        if (configDoc != null) {
            // The named section must exist under the root, because findFieldElementRecursive calls
            // getChildren on its parent without a null check.
            Element selectElement = configDoc.getRootElement().getChild(elementName);

            fieldElement = findFieldElementRecursive(selectElement, fieldName);
        }
        return fieldElement;
    }

    /**
     * 递归调用在elementName内指定的字段所对应的配置项
     * @param parent 递归调用父节点
     * @param fieldName  查找的字段
     * @return Element elementName内指定的字段所对应的配置项
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    private Element findFieldElementRecursive(Element parent, String fieldName) throws Exception {
        // Depth-first search in document order. Elements with children are treated as groups and
        // searched recursively, and only leaf elements are compared, so the first matching leaf
        // wins.
        List<Element> children = parent.getChildren();

        int len = children.size();
        for (int i = 0; i < len; i++) {
            Element ele = children.get(i);
            List<Element> tempList = ele.getChildren();
            int tempLen = tempList.size();
            if (tempLen != 0) {
                Element found = findFieldElementRecursive(ele, fieldName);
                if (found != null) {
                    return found;
                }
                continue;
            }


            String tempName = "";

            // Leaves for which isTarget(ele, "dataTypeNum") holds are matched on their field
            // attribute, and all other leaves on fieldValue.
            if (isTarget(ele, "dataTypeNum")) {
                tempName = ele.getAttributeValue("field");
                if (fieldName.equals(tempName)) {
                    return ele;
                }
            } else {
                tempName = ele.getAttributeValue("fieldValue");
                if (fieldName.equals(tempName)) {
                    return ele;
                }
            }

        }

        return null;
    }

    /**
     * 获取已经使用的过滤数据项列表
     * @param fieldElement 字段对应的配置项
     * @return List<String> 已经使用的数据项列表
     * @throws Exception
     */
    private List<String> getUsedDataList(Element fieldElement) throws Exception {
        String useData = "";

        List<String> usedataList = new ArrayList<String>();
        if (!"".equals(useData) && useData != null) {
            useData = NGRStringUtils.deleteLastLetter(useData, ",");
            String datas[] = useData.split(",");
            for (int n = 0; n < datas.length; n++) {
                usedataList.add(datas[n]);
            }
        }

        return usedataList;
    }

    /**
     * 生成字段原始数据
     * @return List<Object> 原始数据列表
     * @throws Exception
     */
    @SuppressWarnings({"unchecked", "deprecation"})
    @Override
    protected List<Object> genDataList() throws Exception {
        String pivotId = Base64Util.Base64Decode("pivotId", request);
        String fieldName = request.getParameter("fieldName");
        fieldName = URLDecoder.decode(fieldName, "UTF-8");
        String jsonPath = NGRPathUtils.getFastReportRaqFilePath() + pivotId + "_arg.json";

        PivotReportConfig pivotConfig = (PivotReportConfig)getReportConfigFromManager(request);
        Document doc =  pivotConfig.getDoc();

        // The realDataset child holds the dataset definition as XML text. Its root's datasource
        // and name attributes select which dataset configuration is loaded.
        Document datasetDoc = XMLUtils.string2Doc(doc.getRootElement().getChild("realDataset").getText());

        String querys = null;
        if (doc != null) {
            querys = doc.getRootElement().getChildText("querys");//通用查询参数配置

            // An empty querys value becomes null, so buildSql sees the same value whether the
            // element is missing or blank. Otherwise the text is Base64-decoded.
            if (querys == null || "".equals(querys)) {
                querys = null;
            } else {
                querys= Base64Util.Base64Decode(querys);
            }
        }

        String datasourceName = datasetDoc.getRootElement().getAttributeValue("datasource"); //读取数据源名称
        String datasetName = datasetDoc.getRootElement().getAttributeValue("name");
        DataSetConfig dsc = DataSetTools.getDataSetConfig(datasourceName, datasetName);
        List<Object> resultList = new ArrayList<Object>();
        // Datasets configured with SQL are queried directly. A CSQLDataSetConfig first has its
        // condition macros replaced and then its non-condition macros, while a plain SQL dataset
        // only has its non-condition macros replaced.
        if (dsc instanceof SQLDataSetConfig) {
            String sql = ((SQLDataSetConfig)dsc).getSQL();
            if (dsc instanceof CSQLDataSetConfig) {
                sql = replaceConditionMacro(datasourceName, datasetName, sql);
                sql = replaceNonConditionMacro(datasetDoc, sql);
            } else {
                sql = replaceNonConditionMacro(datasetDoc, sql);
            }
            sql = buildSql(datasetDoc, datasourceName, datasetName, sql, querys);

            DataSourceTools dst = null;
            // The data source is closed in finally on both success and failure. Failures are
            // rethrown as a plain Exception that carries only the original message.
            try {
                dst = new DataSourceTools(datasourceName);
                resultList = getDataList(fieldName, sql, dst);
            } catch(Exception e) {
                e.printStackTrace();
                throw new Exception(e.getMessage());
            } finally {
                if (dst != null) {
                    dst.close();
                }
            }
        } else {
            // Non-SQL datasets are computed in full through DataSetTools, and a null result is
            // reported as a calculation failure.
            DataSet ds = DataSetTools.getDataSet(datasourceName, datasetName, request, true, "-1", "-1");
            if (ds == null) {
                throw new Exception("数据集运算失败!");
            }
            int index = indexOfColumn(fieldName, ds);
            if (index == -1) {
                throw new Exception("字段：[" + fieldName + "]不在数据集中!");
            }
            int rowCount = ds.getRowCount();
            // Dataset rows are numbered from 1 to rowCount.
            for(int i = 1; i <= rowCount; i++) {
                Object obj = ds.getRowData(i)[index - 1];
                // contains compares with equals, so repeated values are dropped and the first-seen
                // order is kept.
                if (!resultList.contains(obj)) {
                    resultList.add(obj);
                }
            }
        }

        return resultList;
    }

    //判断数据集列中是否存在指定字段,返回所在列下标,不存在返回-1
    private int indexOfColumn(String fieldName, DataSet ds) {
        // Returns the zero-based position of the first column whose name equals fieldName. Null
        // column names are skipped, and -1 means the column was not found.
        String colNames[] = ds.getColNames();
        int size = colNames.length;
        for (int i = 0; i < size; i++) {
            String tempName = colNames[i];
            if (tempName != null && tempName.equals(fieldName)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 创建最终可执行的Sql语句
     * @param datasetDoc 数据集配置Document
     * @param datasourceName 数据源名称
     * @param datasetName 数据集名称
     * @param sql 经过可选条件宏和非可选条件宏处理过的Sql语句
     * @param querys 通用查询配置信息
     */
    private String buildSql(Document datasetDoc, String datasourceName, String datasetName, String sql, String querys){

        String tempSql = sql;
        List<Map<Param, Object>> datasetCalcedParamsList = DataSetTools.getDataSetParams(datasourceName, datasetName, true, request);

        //获得通用查询参数
        List<Param> commonQueryParamList = new ArrayList<Param>();
        // If the common query JSON cannot be parsed, the error is printed and the empty list is
        // kept, so the SQL is still built from the dataset's calculated values alone.
        try {
            commonQueryParamList = getParamsValueByCommonqueryContent(querys);
        } catch (JSONException e) {
            System.out.println("字段过滤解析通用查询配置文件出错!");
            e.printStackTrace();
        }

        tempSql = replaceQueryPlaceholders(tempSql, datasetCalcedParamsList, commonQueryParamList);

        return tempSql;
    }

    /**
     * 替换数据展现Sql语句中的占位符
     * @param sql 含占位符的Sql语句
     * @param datasetCalcedParamList 数据集计算参数列表
     * @param commonQueryParamsList  通用查询参数列表
     * @return 实际可执行的Sql语句
     */
    private String replaceQueryPlaceholders(String sql, List<Map<Param, Object>> datasetCalcedParamList, List<Param> commonQueryParamsList) {
        StringBuffer sb = null;
        // Splitting on '?' yields the text between placeholders, and segment i is followed by the
        // value of parameter i. For "a=? order by x" with one parameter, arr is ["a=", " order by
        // x"], which gives "a=v1" before the tail is appended. The order of datasetCalcedParamList
        // must therefore match the order of the placeholders.
        String[] arr = sql.split("\\?");
        int len = arr.length;
        if (arr != null && len > 0) {
            sb = new StringBuffer();
            int size = datasetCalcedParamList.size();
            for (int i = 0; i < size; i++) {
                Map<Param, Object> map = datasetCalcedParamList.get(i);
                Set set = map.keySet();
                Iterator iterator = set.iterator();
                // Each map is read for its first Param key only, and that key's value supplies the
                // placeholder.
                if (iterator.hasNext()) {
                    Param param = (Param) iterator.next();
                    // The parameter's data type is stored as text, so a non-numeric value throws
                    // NumberFormatException here.
                    int dataType = Integer.parseInt(param.getDataType());
                    String paramName = param.getParamName();
                    String paramValue = map.get(param).toString();

                    //先以通用查询参数值为准
                    String tempValue = findCommonQueryValue(paramName, commonQueryParamsList);
                    if (tempValue != null && !"".equals(tempValue)) {
                        paramValue = tempValue;
                    }
                    String tempResult = formatParamValue(dataType, paramValue);
                    // formatParamValue returns null for empty values, and StringBuffer.append
                    // writes a null String as the text "null".
                    sb.append(arr[i]).append(tempResult);
                }
            }

            // String.split drops trailing empty strings, so for "a=? and b=?" arr is ["a=", " and
            // b="] and the loop has already appended every segment. The tail is appended only when
            // text follows the last placeholder.
            if (!sql.trim().endsWith("?")) {
                sb.append(arr[len - 1]);
            }

        } else {
            sb = new StringBuffer(sql);
        }
        return sb.toString();
    }

    //查找指定名称的参数值
    private static String findCommonQueryValue(String paramName, List<Param> commonQueryParamsList) {
        // Returns the value of the first parameter whose name matches, or null when none matches.
        int size = commonQueryParamsList.size();
        for (int i = 0; i < size; i++) {
            Param param = commonQueryParamsList.get(i);
            String tmpName = param.getParamName();
            if (paramName.equals(tmpName)) {
                return param.getValue();
            }
        }
        return null;
    }

    //获取数据集计算参数列表指定位置的参数值
    private String getParamValueAt(List<Map<Param, Object>> datasetCalcedParamList, int index, int dataType) {
        String rlt = "";

        Map<Param, Object> map = datasetCalcedParamList.get(index);
        Set<Param> set = map.keySet();
        Iterator<Param> iterator = set.iterator();
        if (iterator.hasNext()) {
            rlt = formatParamValue(dataType, map.get(iterator.next()).toString());
        }

        return rlt;
    }

    /**
     * 按参数数据类型格式化参数值，值为空时返回null
     */
    private String formatParamValue(int type, String paramValue) {
        // Null, empty and the literal text "null" all count as no value.
        if (paramValue == null || "".equals(paramValue) || "null".equals(paramValue)) {
            return null;
        }

        String tempResult = "";
        // Types 1 to 7 are numeric. The trimmed value must pass isNumber, otherwise
        // IllegalArgumentException is thrown, and it is emitted without quotes.
        if (type == 1 || type == 2 || type == 3 || type == 4 || type == 5 || type == 6 || type == 7) {
            String numValue = paramValue.trim();
            if (!isNumber(numValue)) {
                throw new IllegalArgumentException("参数值不是有效的数值: " + paramValue);
            }
            tempResult = numValue;
        } else if (type == 51 || type == 52 || type == 53 || type == 54 || type == 55 || type == 56 || type == 57  || type == 61 || type == 59|| type == 60 || type == 58) {
            // These types are emitted as a parenthesised list built by formatSeriesValue.
            tempResult = "(" + formatSeriesValue(paramValue) + ")";
        } else {
            //字符串字面量中的单引号需转义
            tempResult = "'" + paramValue.replace("'", "''") + "'";
        }

        return tempResult;
    }



}
