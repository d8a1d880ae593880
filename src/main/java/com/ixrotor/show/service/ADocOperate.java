package com.ixrotor.show.service;

import com.runqian.report4.dataset.ColInfoBase;
import com.runqian.report4.dataset.DataSet;
import com.ixrotor.ngr.data.managers.DataSetTools;
import com.ixrotor.show.utils.XMLUtils;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.jdom.Document;
import org.jdom.Element;

public abstract class ADocOperate {
	/**
	 * 数据集字段信息
	 * @return
	 */
	public abstract String getFieldInfo() throws Exception;
	/**
	 * 快速报表模块 排序信息读取
	 * @return
	 * @throws Exception
	 */
	public abstract String getSortInfo() throws Exception ;
    /**
     * 快速报表模块 排序信息保存
     * @return
     * @throws Exception
     */
	public abstract String setSortInfo() throws Exception;
	/**
	 * 快速报表模块 读取打印设置信息
	 * @return
	 * @throws Exception
	 */
	public abstract String getPrintInfo() throws Exception;
	/**
	 * 快速报表模块 保存打印设置信息
	 * @return
	 * @throws Exception
	 */
	public abstract String setPrintInfo() throws Exception;
	/**
     * 快速报表模块 读取其他配置信息
     * @return
     * @throws Exception
     */
	public abstract String getBasicInfo() throws Exception;
	/**
     * 快速报表模块 保存其他配置信息
     * @return
     * @throws Exception
     */
	public abstract String setBasicInfo() throws Exception;
	/**
	 * 快速报表模块 获取内容选定-过滤条件项和类型信息
	 * @return
	 * @throws Exception
	 */
	public abstract String getFilterInfo() throws Exception;
	/**
	 * 快速报表模块 保存内容选定-过滤条件信息
	 * @throws Exception
	 */
	public abstract void setFilterInfo()throws Exception;
	/**
     * 快速报表模块 修改XML数据到配置文件中
     * @return
     * @throws Exception
     */
	public abstract String updataXML() throws Exception;
    /**
     * 快速报表模块 取消列隐藏设置
     * @return
     * @throws Exception
     */
	public abstract String cancelColHide() throws Exception ;
	/**
     * 快速报表模块 设置列隐藏
     * @return
     * @throws Exception
     */
	public abstract String setColHide() throws Exception;
	/**
     * 快速报表模块 获取配置文件XML字符串
     * @return
     * @throws Exception
     */
	public abstract String configDoc2String() throws Exception ;
	
	/**
	 * 快速报表模块 单个字段信息设置 读取列分组等
	 * @return
	 */
	public abstract String readSingleFieldInfoGroup() throws Exception ;
	/**
	 * 快速报表模块 单个字段信息设置 读取其他详细信息
	 * @return
	 * @throws Exception
	 */
	public abstract String readSingleFieldInfoDetail()  throws Exception;
	/**
	 * 快速报表模块 单个字段信息设置 保存列分组等
	 * @return
	 */
	public abstract String saveSingleFieldInfoGroup() throws Exception ;
	/**
	 * 快速报表模块 单个字段信息设置 保存其他详细信息
	 * @return
	 * @throws Exception
	 */
	public abstract String saveSingleFieldInfoDetail()  throws Exception;
	
	public abstract void updateConfigDoc();
	
	/**
	 * 获取数据集字段信息
	 * @param configDoc
	 * @param request
	 * @return
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public List<ColInfoBase> getDataSetCols(Document configDoc,HttpServletRequest request) throws Exception{
		List<ColInfoBase> result = new ArrayList<ColInfoBase>();
		Element root = configDoc.getRootElement();

		String dataSourceName = root.getAttributeValue("datasource"); //数据源名称
		String dataSetName = root.getAttributeValue("name");//数据集名称
		String dataSetStructure = DataSetTools.getDataSetStructure(dataSourceName, dataSetName);
		if(!"".equals(dataSetStructure)){
			Document  tempDoc = XMLUtils.string2Doc(dataSetStructure);
			Element tempRoot = tempDoc.getRootElement();
			List<Element> fieldStructureList = tempRoot.getChildren("fieldStructure");

			if(fieldStructureList!=null){
				for(int i=0;i<fieldStructureList.size();i++){
					Element fieldStructureElement = fieldStructureList.get(i);
					ColInfoBase base = new ColInfoBase();
					base.setColName(fieldStructureElement.getAttributeValue("field"));
					base.setColTitle(fieldStructureElement.getAttributeValue("alias"));
					base.setDataType(Byte.valueOf(fieldStructureElement.getAttributeValue("dataType")));
					result.add(base);
				}
			}
		}else{
			DataSet ds = null;
			ds = DataSetTools.getDataSet(dataSourceName, dataSetName, request, true,"0","10");
			for(int i=0;i<ds.getColNames().length;i++){
				ColInfoBase cib = ds.getColInfo(i);
				if(cib!=null){
					if(ds.getColType()!=null){
						cib.setDataType(Byte.parseByte(ds.getColType()[i+1]+""));
					}
					result.add(cib);
				}
			}
		}
		return result;
	}
}
