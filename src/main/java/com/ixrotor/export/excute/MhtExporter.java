package com.ixrotor.export.excute;

import com.runqian.report4.usermodel.IReport;
import com.runqian.report4.usermodel.PageBuilder;
import com.runqian.report4.view.html.HtmlReport;
import com.ixrotor.common.loadresource.SourceUtil;
import com.ixrotor.common.log.Logger;
import com.ixrotor.common.util.Base64Util;
import com.ixrotor.export.ExporterClass;
import com.ixrotor.export.excute.mht.Html2Mht;
import com.ixrotor.export.excute.mht.Html2MhtUtils;
import com.ixrotor.showReport.utils.ParamUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Map;

public class MhtExporter extends ExporterClass{

	private OutputStream outputStream;

	public MhtExporter() {
		super();
	}

	@Override
	public boolean doExport(Object report, Map params) {
		try{
			if("yes".equals(params.get("remote"))||"true".equals(params.get("remote"))||!params.containsKey("response")){

				Map<String, String> reportConfig = SourceUtil.loadReportConfig();
				String jspCharset = reportConfig.get("jspCharset");
				// 获取到包含文件名的整个路径
				String path = (String)params.get("remoteSaveHome");
				String fileName = exportFileName(report, params, "mht");
				String exportPath = path+File.separator+fileName;
				// A trailing .mht becomes .html, so /out/r.mht gives /out/r.html. A name without
				// that ending leaves both paths equal.
				String htmlUrl = exportPath.replaceAll("\\.mht$", ".html");				// 中间文件
				StringBuffer html = new StringBuffer();
				
				FileOutputStream localFileOutputStream=null;

				if (jspCharset.equalsIgnoreCase("UTF-8")) {
					html.append("<head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" /></head>");
				} else {
					html.append("<head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=GBK\" /></head>");
				} 
				try{
					localFileOutputStream = new FileOutputStream(htmlUrl);
					OutputStreamWriter localOutputStreamWriter=new OutputStreamWriter(localFileOutputStream,jspCharset);
					PageBuilder localPageBuilder=new PageBuilder((IReport) report,1.0E9F,1.0E9F);

					HtmlReport localHtmlReport = new HtmlReport(localPageBuilder.getPage(1), htmlUrl, "", 
							null);
					localHtmlReport.setScale(1.0F);
					html.append(localHtmlReport.generateHtml());
					localOutputStreamWriter.write(html.toString());
					localOutputStreamWriter.flush();
				}finally{
					if(localFileOutputStream!=null){
						localFileOutputStream.close();
					}
				}
				// The intermediate HTML file is left on disk after the MHT is built.
				String strUrl = "file://"+htmlUrl;						// 根据中间文件生成mht
				String webContent = Html2MhtUtils.getHtmlText(strUrl, jspCharset);
				// Null content only logs a warning, and MHT generation still proceeds with it.
				if(webContent == null)
					Logger.warn("推送内容为空！");
				Html2Mht h2t = new Html2Mht(webContent, strUrl, jspCharset, exportPath);
				h2t.generateMHT();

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
	public String exportFileName(Object report, Map params, String format) {
		//获取报表文件名字
		String reportName =  params.get("reportName") + "";
		String name = params.get("saveAsName") == null ? "" : params.get("saveAsName") + "";

		try {
			name = ParamUtil.autoDecode(name);
		} catch (Exception e) {}

		// A blank saveAsName falls back to reportName, which is Base64-decoded. A failed decode
		// keeps the raw value, and a missing reportName is the text null.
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
