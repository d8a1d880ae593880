package com.ixrotor.export.listener;

import com.runqian.report4.usermodel.IReport;
import com.ixrotor.export.ExportListener;

import java.io.OutputStream;
import java.util.Map;

/**
 * 默认导出监听器，各阶段均不做修改
 */
public class AutoListener extends ExportListener {
	
	/**
	 * 导出结束后的动作
	 * @param params Map 
	 */
	@Override
	public void exportEndListener(Map params) {
		return;
	}
	
	/** 修改 outputStream 的动作 */
	@Override
	public OutputStream modifyOutputStream(Object report, OutputStream os, Map params) {
		return os;
	}
	
	/** 修改 pageObject 的动作 */
	@Override
	public IReport modifyPageObject(Object report, Map params) {
		return (IReport)report;
	}
	
	/** 修改 pages 的动作 */
	@Override
	public IReport[] modifyPages(Object report, IReport[] irs, Map params) {
		return irs;
	}

	/** 修改 params 的动作 */
	@Override
	public Map modifyParams(Map params) {
		return params;
	}

	/** 修改 reportObject 的动作 */
	@Override
	public Object modifyReportObject(Object report, Map params) {
		return report;
	}

}
