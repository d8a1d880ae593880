/*
 * Renders a report as a single HTML page and saves it to a file under remoteSaveHome. This happens
 * only when remote is yes or true, or when params has no response entry. Otherwise doExport writes
 * nothing and still returns true. The stream given to exportStart is never written here; exportEnd
 * only flushes and closes it. The file's writer charset comes from jspCharset in the loaded report
 * config.
 */
package com.ixrotor.export.excute;

import com.runqian.report4.usermodel.IReport;
import com.runqian.report4.usermodel.PageBuilder;
import com.runqian.report4.view.html.HtmlReport;
import com.ixrotor.common.loadresource.SourceUtil;
import com.ixrotor.common.util.Base64Util;
import com.ixrotor.export.ExporterClass;
import com.ixrotor.showReport.utils.ParamUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Map;

/**
 * 生成html文件并保存到远程保存目录
 *
 */
public class HTMLExporter extends ExporterClass{

	private OutputStream outputStream;

	public HTMLExporter() {
		super();
	}

	@Override
	public boolean doExport(Object report, Map params) {
		try{
			//判断是否远程合成
			if("yes".equals(params.get("remote"))||"true".equals(params.get("remote"))||!params.containsKey("response")){

				Map<String, String> reportConfig = SourceUtil.loadReportConfig();
				String jspCharset = reportConfig.get("jspCharset");
				// 获取到包含文件名的整个路径
				String path = (String)params.get("remoteSaveHome");
				// With an empty saveAsName and a reportName that decodes to dir/sales.raq, the
				// file becomes remoteSaveHome/sales plus the extension EXT_MAP gives for html.
				String fileName = exportFileName(report, params, "html");
				String exportPath = path+File.separator+fileName;
				StringBuffer html = new StringBuffer();
				
				FileOutputStream localFileOutputStream=null;

				// Any charset other than UTF-8, in any letter case, gets the GBK meta tag, while
				// the writer itself uses jspCharset.
				if(jspCharset.equalsIgnoreCase("UTF-8")){
					html.append("<head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" /></head>");
				}else{
					html.append("<head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=GBK\" /></head>");
				} 
				try{
					localFileOutputStream = new FileOutputStream(exportPath);
					OutputStreamWriter localOutputStreamWriter=new OutputStreamWriter(localFileOutputStream,jspCharset);
					// Only page 1 is rendered, from a page builder sized 1.0E9 by 1.0E9.
					PageBuilder localPageBuilder=new PageBuilder((IReport) report,1.0E9F,1.0E9F);

					HtmlReport localHtmlReport = new HtmlReport(localPageBuilder.getPage(1), exportPath, "", 
							null);
					localHtmlReport.setScale(1.0F);
					html.append(localHtmlReport.generateHtml());
					localOutputStreamWriter.write(html.toString());
					localOutputStreamWriter.flush();
				}finally{
					// The finally block closes the file even when rendering throws. The writer was
					// flushed before this point but is not closed itself.
					if(localFileOutputStream!=null){
						localFileOutputStream.close();
					}
				}
			}
			return true;
		}catch(Throwable e){
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public boolean exportEnd(Map params) {
		try {
			// Requires exportStart to have set the stream. A null stream throws an exception that
			// is not caught here, because only IOException is handled.
			outputStream.flush();
			outputStream.close();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public boolean exportStart(Map params, OutputStream os) {
		outputStream = os;
		return true;
	}

	@Override
	public String exportFileName(Object report, Map params,
			String format) {
		//获取报表文件名字
		String reportName =  params.get("reportName") + "";
		String name = params.get("saveAsName") == null ? "" : params.get("saveAsName") + "";

		try {
			name = ParamUtil.autoDecode(name);
		} catch (Exception e) {}

		// A missing reportName is the text null. A failed Base64 decode keeps the raw value.
		if(name == null || "".equals(name.trim())){
			name = reportName;
			try {
				name = Base64Util.Base64Decode(name);
			} catch (Exception e) {}
		}

		//去除路径
		int pos = Math.max(name.lastIndexOf('/'),name.lastIndexOf('\\')) + 1;
		name = name.substring(pos);
		//去除 .raq .rpg
		if(name.toLowerCase().endsWith(".raq") || name.toLowerCase().endsWith(".rpg")) name = name.substring(0,name.length()-4);
		//添加扩展名
		name += "."+EXT_MAP.get(format);

		return name;
	}
}
