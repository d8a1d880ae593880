/*
 * Loads the export configuration once at init, then routes each GET or POST by its action
 * parameter. The actions are Flash building, batch Flash printing, cached batch JSON, Flash file
 * cleanup, or, by default, a report export whose progress is kept in the session through
 * ReportExporter. Action "1" only builds the show-report object for the request and writes nothing
 * back. Every branch returns after its own work, and text results go out through the response
 * writer.
 */
package com.ixrotor.export.servlet;

import com.raq.common.Logger;
import com.ixrotor.common.log.GEZLoggerManager;
import com.ixrotor.common.servlet.AbstractGezServlet;
import com.ixrotor.common.util.Base64Util;
import com.ixrotor.export.ExportUtils;
import com.ixrotor.export.config.ExportConfig;
import com.ixrotor.export.excute.FlashPrinter;
import com.ixrotor.schedule.utils.PathUtils;
import com.ixrotor.showReport.IShowReport;
import com.ixrotor.showReport.domain.Report;
import com.ixrotor.showReport.domain.ShowReport;
import com.ixrotor.showReport.utils.ShowReportUtils;
import com.ixrotor.utils.NGRPathUtils;
import com.ixrotor.view.ExportStatu;
import com.ixrotor.view.ReportExporter;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 处理导出请求，初始化时加载导出配置文件exportConfig.xml
 */
public class ExportServlet extends AbstractGezServlet {
	private static final long serialVersionUID = 1780206622077499283L;

	@Override
	public void init() {
		Logger.info("初始化导出配置信息...");
		// 获取导出配置文件的路径
		String configFile = null;
		// The config path comes from the servlet init parameter, then the context init parameter,
		// then the built-in default; an exception from the first lookup is ignored so the next
		// source is tried.
		try {
			configFile = this.getInitParameter("configFile");
		} catch (Exception e) {
		}
		if (configFile == null) {
			configFile = this.getServletContext().getInitParameter("configFile");
		}
		if (configFile == null) {
			configFile = "/mis2/vrsr/config/exportConfig.xml";
		}
		// The chosen path is turned into a real file path before ExportConfig reads it.
		configFile = PathUtils.getGezRealPath(this.getServletContext(),configFile);
		// 初始化导出配置信息
		ExportConfig.init(configFile);
		Logger.info("导出配置信息初始化完成!");

	}

	/** 动作参数 */
	public static String EXPORT_SR = "0";
	/** 动作参数 */
	public static String EXPORT_OTHER = "1";
	
	
	
	/**
	 * doGet
	 */
	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// GET requests go through the same action dispatch as POST.
		this.doPost(req, resp);
	}
	/**
	 * doPost
	 */
	public void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		//获取动作参数
		String action = req.getParameter("action");
		// A null action fails every named branch, including the null-safe equals checks below, and
		// so falls through to the default export.
		if(action != null&&"1".equals(action)){
			GEZLoggerManager.logEnterMethod("SR",GEZLoggerManager.LOGLEVEL_DEBUG,"进入方法newIShowReport(HttpServletRequest request)");
			ShowReport sr = null;
			Report report = null;
			try {
				//根据参数创建相应的IShowReport对象
				IShowReport iShowReport = ShowReportUtils.newIShowReport(req);
				//创建报表显示对象
				sr = iShowReport.createShowReport(req);
				report = sr.getReport();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The created report is not written to the response; the request ends with an empty
			// body.
			return;
		}else if(action != null&&"buildFlashWithSize".equals(action)){
			//生成SWF文件
			PrintWriter out = resp.getWriter();
			// Only the exact string "true" selects the batch variant; a missing or other value
			// builds a single Flash.
			if ("true".equals(req.getParameter("isBatch"))) {
				out.print(FlashPrinter.buildFlashWithSizeForBatch(req));
			} else {
				out.print(FlashPrinter.buildFlashWithSize(req));
			}
			out.flush();
			out.close();
			return;
		}else if ("flashBatchPrint".equals(action)) {
			//批量Flash打印，将结果输出到响应中
			String exportType = req.getParameter("format");
			String objectType = req.getParameter("object");
			String result = ExportUtils.batchflashPrint(req, exportType, objectType,resp);
			// Only a non-null result is written to the response body.
			if(result != null){
				PrintWriter out = resp.getWriter();
				out.print(result);
				out.flush();
				out.close();
			}
			return;
			
		}else if("getBatchJsonWithCache".equals(action)){
			String result = ExportUtils.getBatchJsonWithCache(req, resp);
			if(result != null){
				PrintWriter out = resp.getWriter();
				// The JSON text is Base64-encoded before it is written out.
				out.print(Base64Util.Base64Encode(result));
			}
			return;
		}else if("delFlashRabish".equals(action)){
			String rabishFileUrl = req.getParameter("rabishFile");
			// The SWF directory is resolved against the request and suffixed with the flash
			// subfolder before cleanup.
			String swfRealPath = PathUtils.getGezRealPath(req, NGRPathUtils.getSWFPath()) + "/gezFlashPrint/flash";
			FlashPrinter.delFlashRabish(rabishFileUrl, swfRealPath);
			return;
		}else{
			//获取导出格式类型
			String exportType = req.getParameter("format");
			//获取导出对象类型
			String objectType = req.getParameter("object");
			// The report name arrives Base64-encoded; the decoded name is the key under which the
			// export status is stored in the session.
			String reportName = Base64Util.Base64Decode(req.getParameter("reportName"));
			String cacheId = req.getParameter("cacheId");
			GEZLoggerManager.log("SR",GEZLoggerManager.LOGLEVEL_INFO,"开始进行导出:"+objectType+"，导出格式："+exportType);
			ReportExporter re = new ReportExporter(reportName, cacheId, exportType);
			// Status 1 is stored before the export and 100 after it; if export throws, the status
			// stays at 1.
			re.setExportStatu(req.getSession(), reportName, new ExportStatu(1, "正在导出"));
			String result = ExportUtils.export(req, exportType, objectType,resp);
			if(result != null){
				PrintWriter out = resp.getWriter();
				out.print(result);
				out.flush();
				out.close();
			}
			re.setExportStatu(req.getSession(), reportName, new ExportStatu(100, "完成导出"));
			return;
		}
		
	}

}
