package com.ixrotor.export;

import java.util.List;
import java.util.Map;

/**
 * 导出对象类型，用于区别统一修改
 */
public abstract class ExporterObject {
	/**
	 * 初始化报表对象
	 */
	public abstract Object initReportObject(Map params) throws Exception ;

	/**
	 * 处理导出事件
	 */
	public abstract boolean doExport(Object reportObj, ExporterClass exporter ,List<ExportListener> listener , Map parmas);
	
}
