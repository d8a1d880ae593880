/*
 * Exports a report group one page per group item. loadReport resolves the group. doExport collects
 * one slot per item, lets listeners rework that array, then walks the items, filling empty slots
 * by computing the item with a GroupEngine built on the request's session and parameter macros.
 * Each page passes through modifyPageObject and then the format exporter, with "index" set in
 * params. The first failing page aborts the export.
 */
package com.ixrotor.export.domain;

import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.IReport;
import com.runqian.report4.usermodel.ReportGroup;
import com.runqian.report4.util.ReportUtils;
import com.runqian.report4.util.ReportUtils2;
import com.runqian.report4.view.GroupEngine;
import com.runqian.report4.view.ReportConfigManagerImpl;
import com.runqian.report4.view.ReportServlet;
import com.ixrotor.common.util.Base64Util;
import com.ixrotor.export.ExportListener;
import com.ixrotor.export.ExportUtils;
import com.ixrotor.export.ExporterClass;
import com.ixrotor.export.ExporterObject;
import com.ixrotor.export.excute.utils.ExportTestPageUtils;
import com.ixrotor.schedule.utils.PathUtils;
import com.ixrotor.showReport.utils.ShowReportUtils;
import com.ixrotor.view.ReportEngine;

import java.io.File;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class BigObject extends ExporterObject {

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ixrotor.export.ExporterObject#initReportObject(java.util.Map)
	 */
	@Override
	public Object initReportObject(Map params) throws Exception {
		return loadReport(params);
	}
	@Override
	public boolean doExport(Object report, ExporterClass exporter ,List<ExportListener> listeners , Map params) {
		// collectPages returns an array of group-item length whose slots stay null unless a
		// listener fills them; exportPages computes those null items later.
		IReport[] irs = collectPages(report, null, params,listeners);
		// pageCount only decides whether output is forced onto one sheet; the page loop runs over
		// the group items instead.
		int pageCount = 0;
		if (irs != null && irs.length>0){
			pageCount = irs.length;
		}else if (params.containsKey("maxPageNum")) {
			try{
				pageCount = Integer.parseInt(params.get("maxPageNum").toString());
			}catch (Exception e) {
			}
		}
		params.put("irCount", irs.length);
		try {
			exportPages(params, listeners, exporter, irs, report, pageCount);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	/**
	 * 导出多个页
	 * @param params
	 * @param listeners
	 * @param exporter
	 * @param irs
	 * @param pageCount
	 * @throws Exception
	 */
	private static void exportPages(Map<String, Object> params,
			List<ExportListener> listeners, ExporterClass exporter, IReport[] irs,Object report, int pageCount )
			throws Exception {
		// For Excel, exportExcelOneSheet "yes" sets isOneSheet true and any other value sets it
		// false; other formats leave isOneSheet untouched here.
		if (params.get("format").equals(ExporterClass.FORMAT_EXCEL)) {
			if ("yes".equals(params.get("exportExcelOneSheet").toString())) {
				params.put("isOneSheet", true);
			} else {
				params.put("isOneSheet", false);
			}
		}
			String reportName = Base64Util.Base64Decode(params.get("reportName")+"");
			//需要自行进行导出逻辑处理。
			if (pageCount == 1) 
				params.put("isOneSheet", true);
			
			//旧报表对象
			ReportGroup group = (ReportGroup)report;
			GroupEngine engine=null;
			try {
				HttpServletRequest request = (HttpServletRequest)params.get("request");
				Context ctx = new Context();
				ctx.setHttpSession(request.getSession());
				String reportParamsId = params.get("reportParamsId").toString();
				// Parameters and macros stored under reportParamsId go into the context before the
				// engine is built, so computed items see them.
				ReportUtils2.putParamMacro2Context(group,reportParamsId,ctx,request);
				engine=new GroupEngine(group, ctx, -1L);
				// irs is indexed by group item, so it must still hold at least getItemCount slots
				// after the listeners ran.
				for (int i = 0; i < group.getItemCount(); i++) {//每一个界面
					IReport ir =null;
					ir = irs[i];
					if (ir == null) {
						ir = engine.getReport(i, true);
					}
					// Set before the listeners see the page, so each item is exported as one
					// unpaged piece.
					ir.getExportConfig().setFullyPaged(false);
					// 导出rat文件，用于测试调试
					if ("yes".equals(params.get("needExportRat"))) {
						ExportTestPageUtils.exportRat(ir, reportName+"_"+i);
					}
					for (ExportListener el : listeners) {
						ir = el.modifyPageObject(ir, params);
					}
					params.put("index", i);
					
					if (!exporter.doExport(ir, params)) {
						throw new Exception("导出第" + (i + 1) + "页失败");
					}
				}
			} catch (Throwable e) {
					e.printStackTrace();
					throw new Exception(e);
			}
	}

	/**
	 * 收集所有页
	 * @param report
	 * @param irs
	 * @param params
	 * @param listeners 
	 */
	private static IReport[] collectPages(Object report, IReport[] irs,
			Map<String, Object> params, List<ExportListener> listeners) {
		ReportGroup group = (ReportGroup)report;
		irs = new IReport[group.getItemCount()];
		
		//需要自行进行导出逻辑处理。
		try {
			for (int i = 0; i < group.getItemCount(); i++) {
				IReport ir = null;
				irs[i]=ir;
			}
		} catch (Throwable e) {
				e.printStackTrace();
		}
		
		for (ExportListener el : listeners) {
			irs = el.modifyPages(report, irs, params);
		}
		return irs;
	}

	/**
	 * 加载报表对象
	 * 
	 *  @param params <br>
	 *            1）reportType <br>
	 *            2）reportName
	 */
	private static Object loadReport(Map<String, Object> params) throws Exception {
		// Without reportType the default is 1; a non-numeric value throws NumberFormatException
		// out of initReportObject.
		int reportType = 1;
		if (params.containsKey("reportType"))
			reportType = Integer.parseInt((String) params.get("reportType"));
		String reportName = Base64Util.Base64Decode((String) params.get("reportName"));
		// Collapses doubled slashes in the decoded name, so "a//b.raq" becomes "a/b.raq".
		reportName = reportName.replaceAll("//", "/");
		Object report = null;
		if (reportType == ExportUtils.CACHE) { // 缓存对象
			//调试使用，直接读取raq文件
			if("test".equals(params.get("requestType"))){
				String reportPath = params.get("raq")+"";
				IReport test = ReportUtils.read(reportPath);
				report = test;
			}else{
				ReportEngine en = new ReportEngine(reportName,
						(String) params.get("cacheId"));
				report = checkFCGraph(en.getPage(null, 0, null));
			}
		} else if (reportType == ExportUtils.RP || reportType == ExportUtils.AP) {
			// srcType为file时从文件读取报表组
			String srcType ="";
			if(params.containsKey("srcType")) srcType = (String)params.get("srcType");
			// The file branch reads the group only when a request is present, and returns it at
			// once without calling readTempGroup.
			if("file".equals(srcType)){
				HttpServletRequest request = null;
				if(params.containsKey("request")){
					request = (HttpServletRequest)params.get("request");
				}
				//需要获取到实际的路径
				String path = Context.getMainDir();
				if(!reportName.startsWith("/"))path = path+"/";
				path = joinPath(path,reportName);
				path = PathUtils.getGezRealPath(request, path);
				if(request != null)report = ReportUtils.readReportGroup(path); 
			}
			if(report != null)
				return report; 
			if (reportType == ExportUtils.RP)
				report = ShowReportUtils.getReportDefineWithPath(Context.getMainDir() + reportName,18);
			else
				report = ShowReportUtils.getReportDefineWithPath(reportName,18);
		}else if (reportType == ExportUtils.OTHER) {
			report = null;
		}
		// Apart from that early return, the object returned is always the group read from the temp
		// directory, whatever the branches above produced.
		report =readTempGroup(report, params);
		return report;
	}

	private static Object readTempGroup(Object report, Map<String, Object> params) throws Exception {
		ReportConfigManagerImpl.getInstance();
		String tempDir = ReportServlet.tempDir;
		String groupFileName = params.get("groupFileName").toString();
		// resolveInDir throws for a groupFileName that would lead outside tempDir.
		String savePath = resolveInDir(tempDir, groupFileName);
		Object groupObj = ReportUtils.readReportGroup(savePath);
		return  groupObj;
	}

	/**
	 * 拼接目录与文件名，文件必须位于该目录之内
	 */
	private static String resolveInDir(String dir, String fileName) throws Exception {
		String joined = dir + File.separator + fileName;
		// Canonical paths resolve "..", so with dir "/tmp/r" the name "../x.rpg" gives
		// "/tmp/x.rpg". That lacks the prefix "/tmp/r/", so the method throws. The added trailing
		// separator stops "/tmp/rx" from passing as inside "/tmp/r".
		String basePath = new File(dir + File.separator).getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		String targetPath = new File(joined).getCanonicalPath();
		if (!targetPath.startsWith(basePath)) {
			throw new Exception("无效的文件名: " + fileName);
		}
		// Returns the joined path as built, not the canonical targetPath.
		return joined;
	}

	/**
	 * 检查报表中的Flash图表，出错时只打印异常
	 * 
	 * @param report
	 */
	private static IReport checkFCGraph(IReport report) {
		try {
			// The result is ignored. The report is returned unchanged even when the check throws.
			ReportEngine.hasFCGraph(report);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return report;
	}
	/**
	 * Appends each segment of fileName to path with a "/", blanking any segment that equals some
	 * segment of path. With path "/app/", the name "x/a.raq" gives "/app//x/a.raq", and
	 * "app/a.raq" gives "/app///a.raq".
	 */
	private static String joinPath(String path, String fileName) {
    	String[] pathParts = path.split("/");
    	String[] nameParts =  fileName.split("/");
    	for(int i = 0;i < nameParts.length;i++){
    		for(String str1 : pathParts){
    			if(str1.equals(nameParts[i]))
    				nameParts[i] = "";
    		}
    		path = path+"/"+nameParts[i];
    	}    	
    	return path;
    }	
}
