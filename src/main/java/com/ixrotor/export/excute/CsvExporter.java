/*
 * Writes a report as comma-separated text. exportStart keeps the stream, doExport builds the whole
 * text from the visible cells and writes it in GBK, and exportEnd flushes and closes that stream.
 * The stream field is the only shared state, so exportStart must run before doExport.
 * exportFileName builds the download name from saveAsName or reportName, removes any path and any
 * .raq or .rpg suffix, and adds the extension that EXT_MAP gives for the export type.
 */
package com.ixrotor.export.excute;

import com.runqian.report4.usermodel.Area;
import com.runqian.report4.usermodel.IReport;
import com.runqian.report4.util.ReportParser;
import com.runqian.report4.view.text.TextCell;
import com.ixrotor.common.util.Base64Util;
import com.ixrotor.export.ExporterClass;
import com.ixrotor.export.excute.utils.ChangeValueUtils;
import com.ixrotor.showReport.utils.ParamUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Map;

/**
 * 导出csv文件。
 */
public class CsvExporter extends ExporterClass {

	private OutputStream outputStream;

	@Override
	public boolean doExport(Object report, Map params) {
		try {
			report = ChangeValueUtils.setDispToRealValue((IReport)report);	//设置显示值为自定义扩展格式中设置的值。
			int rowNum = ((IReport)report).getRowCount();
			short colNum = ((IReport)report).getColCount();
		    ReportParser rp = new ReportParser((IReport)report);
		    StringBuffer sb = new StringBuffer();

		    int cols[]=new int[rp.getColCount()];

		    for(short i=1;i<=rp.getColCount();i++){
		    	int j = Math.round(rp.getColWidth(i) / TextCell.PPC);
		    	if (j%2==1) j++;
		    	cols[i-1]=j;
		    }
		    // Hidden rows get no line break, because it is appended inside the visibility
		    // check. Hidden columns add nothing.
		    for(int row=1;row<=rowNum;row++){
		      if(rp.isRowVisible(row)) {
		          for(short col=1;col<=colNum;col++){
		        	  if(rp.isColVisible(col)) {
							Object value;
							// A merged cell that is not the area's first cell shows the top-left
							// value only on rows below the area's first row. On the first row it
							// stays empty. For example, in an area spanning rows 2-3 and columns
							// 1-2, cell (2,2) is empty, while (3,1) and (3,2) both repeat the
							// value of (2,1).
							if (rp.isMerged(row, col) && !rp.isMergedFirstCell(row, col, false)) {
								Area ma = rp.getMergedArea(row, col);
								if (row!=ma.getBeginRow()) value = rp.getCell(ma.getBeginRow(), ma.getBeginCol()).getValue();
								else value = "";
							} else {
								value = rp.getCell(row, col).getValue();
							}
							String temp;
							if (value==null)
								temp = "";
							else {
								temp = value.toString();
								// A value whose text contains the report library's package name is
								// written as the word null instead of that text.
								if (temp.indexOf("com.runqian.report4")!=-1){
									temp = "null";
								}
							}
							// Only a comma or a double quote triggers quoting. Quotes are doubled
							// and the field is wrapped, so a"b,c becomes "a""b,c".
							if(temp.contains(",")||temp.contains("\"")){
								temp = temp.replaceAll("\"", "\"\"");
								temp = "\"" + temp + "\"";
							}
							sb.append(temp);

							// The separator depends on colNum, not on visibility, so when the last
							// column is hidden each line ends with a comma.
							if (col<colNum) sb.append(",");
		        	  }
		            }
		          sb.append("\r\n");
		      }
		    }
			// The writer is only flushed, not closed, so the stored stream stays open for
			// exportEnd.
			OutputStreamWriter osw = new OutputStreamWriter(outputStream, "GBK");
			osw.write(sb.toString());
			osw.flush();
		    return true;
		} catch (Exception e) {
			e.printStackTrace();
			if (e instanceof java.io.IOException) {
				try
				{
					throw (IOException) e;
				}
				catch (IOException ex) {
					ex.printStackTrace();
				}
			}
			// Every exception prints its stack trace and ends with false.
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
		// A missing reportName becomes the text "null" here. If saveAsName is blank, the name comes from
		// Base64-decoding reportName, and a failed decode keeps the raw value.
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
		// pos is one past the last / or \, or 0 when neither occurs. So a/b\r.raq becomes r.raq,
		// and the suffix check then trims it to r.
		name = name.substring(pos);
		//去除 .raq .rpg
		if(name.toLowerCase().endsWith(".raq") || name.toLowerCase().endsWith(".rpg")) name = name.substring(0,name.length()-4);
		//添加扩展名
		name += "."+EXT_MAP.get(exportType);

		return name;
	}
}
