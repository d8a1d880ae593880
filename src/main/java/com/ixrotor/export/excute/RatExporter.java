/*
 * Writes each report to the stored stream in the report library's own format through
 * ReportUtils.write. exportStart stores the stream, and exportEnd flushes and closes it.
 * exportFileName follows the same naming rules as the other exporters.
 */
package com.ixrotor.export.excute;

import com.runqian.report4.usermodel.IReport;
import com.runqian.report4.util.ReportUtils;
import com.ixrotor.common.util.Base64Util;
import com.ixrotor.export.ExporterClass;
import com.ixrotor.showReport.utils.ParamUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Map;

/**
 * 导出rat文件。
 */
public class RatExporter extends ExporterClass {

	private OutputStream outputStream;

	@Override
	public boolean doExport(Object report, Map params) {
		try {
			new OutputStreamWriter(outputStream,"GBK");
			// The report goes straight onto the raw stream.
			ReportUtils.write(outputStream, (IReport) report);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public boolean exportEnd(Map params) {
		try {
			// A stream that exportStart never set still counts as success.
			if (outputStream != null) {
				outputStream.flush();
				outputStream.close();
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public boolean exportStart(Map params, OutputStream os) {
		outputStream = os;
		return true;
	}

	public String exportFileName(Object report,Map params,String exportType) {
		// A missing reportName becomes the text "null" here. If saveAsName is blank, reportName is
		// Base64-decoded, and a failed decode keeps the raw value.
		String reportName = params.get("reportName") + "";
		String name = params.get("saveAsName") == null ? "" : params.get("saveAsName") + "";
		
		try {
			name = ParamUtil.autoDecode(name);
		} catch (Exception e) {}
		
		if(name == null || "".equals(name.trim())){
			name = reportName;
			try {
				name = Base64Util.Base64Decode(name);
			} catch (Exception e) {}
		}
		//去除路径
		int pos = Math.max(name.lastIndexOf('/'),name.lastIndexOf('\\')) + 1;
		// pos is one past the last / or \, or 0 when neither occurs, so x\y.rpg becomes y.rpg
		// before the suffix is trimmed.
		name = name.substring(pos);
		//去除 .raq .rpg
		if(name.toLowerCase().endsWith(".raq") || name.toLowerCase().endsWith(".rpg")) name = name.substring(0,name.length()-4);
		//添加扩展名
		name += "."+EXT_MAP.get(exportType);

		return name;
	}
}
