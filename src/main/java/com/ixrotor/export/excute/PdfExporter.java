/*
 * Streams reports into a single PDF. exportStart creates the PDF writer on the given stream and
 * sets its mode from pdfExportStyle. Each doExport call adds one report, and exportEnd saves the
 * document. The writer field is shared, so exportStart must succeed before the other two methods.
 */
package com.ixrotor.export.excute;

import com.runqian.report4.usermodel.IReport;
import com.runqian.report4.view.pdf.PdfReport;
import com.ixrotor.common.util.Base64Util;
import com.ixrotor.export.ExporterClass;
import com.ixrotor.showReport.utils.ParamUtil;

import java.io.OutputStream;
import java.util.Map;

public class PdfExporter extends ExporterClass{

	private OutputStream outputStream;
	
	private Object pdfReport;
	
	public PdfExporter(){
		super();
	}

	public boolean doExport(Object report, Map params) {
		try {
			((PdfReport)pdfReport).export((IReport)report);
			return true;
		} catch (Throwable e) {
			e.printStackTrace();
			return false;
		}
	}

	public boolean exportEnd(Map params) {
		((PdfReport)pdfReport).save();
		return true;
	}

	public String exportFileName(Object report,Map params,String format) {
		String reportName = params.get("reportName") + "";
		String name = params.get("saveAsName") == null ? "" : params.get("saveAsName") + "";
		
		try {
			name = ParamUtil.autoDecode(name);
		} catch (Exception e) {}
		
		// A blank saveAsName falls back to the Base64-decoded reportName, or to the raw value when
		// decoding fails.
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

	public boolean exportStart(Map params, OutputStream os) {
		outputStream = os;
		
		try {
			// If construction fails, the error is printed and this method returns false.
			pdfReport = new PdfReport(os);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
		// Only the first comma-separated item is read. graph in any case passes false to
		// setAnamorphic; anything else, including the default text, passes true. For example,
		// graph,1 gives false.
		String[] styles = new String[]{"text","0"};
		if((params).containsKey("pdfExportStyle")){
			styles = ((String)(params).get("pdfExportStyle")).split(",");
		}
		
		boolean graphicOut = "graph".equalsIgnoreCase(styles[0])?false:true;
		((PdfReport)pdfReport).setAnamorphic(graphicOut);
		return true;
	}
}
