/*
 * Abstract callbacks that let an export reshape each stage: the loaded report, the page array,
 * each page, the output stream and the parameter map. In the shown exporters, listeners run in
 * list order, and each one receives the previous listener's result.
 */
package com.ixrotor.export;

import com.runqian.report4.usermodel.IReport;

import java.io.OutputStream;
import java.util.Map;

public abstract class ExportListener {

	/**
	 *初始化报表后执行
	 *要求返回对象:如果不需要修改，请直接保持原始的reportObject返回即可
	 * */
	public abstract Object modifyReportObject(Object reportObject,Map params);
	/**
	 * 初始化页对象执行后逻辑
	 * */
	public abstract IReport modifyPageObject(Object irObject,Map params);
	
	/**
	 * 生成待导出的页对象执行后逻辑
	 * 第二个参数作为导出的页对象
	 * 要求返回对象：導出的ir数组
	 * */
	public abstract IReport[] modifyPages(Object reportObject,IReport[] irObject,Map params);
	/**
	 * 导出输出流参数
	 * */
	public abstract OutputStream modifyOutputStream(Object reportObject,OutputStream irObject,Map params);
	/**
	 * 修改参数
	 * */
	public abstract Map modifyParams(Map params);
	/**
	 * 导出完成后处理事件
	 * */
	public abstract void exportEndListener(Map params);
}
