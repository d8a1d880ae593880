/*
 * Writes a report as delimited plain text to a stream supplied by the caller, and builds the
 * download file name. The caller is expected to call exportStart first, which stores the stream.
 * Then doExport encodes the whole report text in GBK and writes it, and exportEnd flushes and
 * closes the stream.
 */
package com.ixrotor.export.excute;

import com.runqian.report4.usermodel.IReport;
import com.runqian.report4.view.text.TextFile;
import com.ixrotor.common.util.Base64Util;
import com.ixrotor.export.ExporterClass;
import com.ixrotor.export.excute.utils.ChangeValueUtils;
import com.ixrotor.showReport.utils.ParamUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.Map;

public class TextExporter extends ExporterClass {
	
	/**
	 * Set by exportStart and shared by doExport and exportEnd; it stays null until exportStart
	 * runs.
	 */
	private OutputStream outputStream;
	
	public boolean doExport(Object report,Map params)
	{
		// This runs before TextFile is built, so the text comes from the report that this call
		// returns.
		report = ChangeValueUtils.setDispToRealValue((IReport)report);
		
		String  textDataSeparator = (String)params.get("textDataSeparator"); 
		if(textDataSeparator==null){
			textDataSeparator="\t";
		}
		String textDataLineBreak =(String)  params.get("textDataLineBreak");
		if(textDataLineBreak==null){
			textDataLineBreak="\r\n";
		}
		TextFile tf = new TextFile((IReport)report,textDataSeparator,textDataLineBreak);
		try{
			// The writer is only flushed, not closed, because closing it would also close the
			// shared stream before exportEnd.
			OutputStreamWriter osw = new java.io.OutputStreamWriter(outputStream,"GBK");
			osw.write(tf.toString());
			osw.flush();
			return true;
		}catch(UnsupportedEncodingException e){
			e.printStackTrace();
		}catch(IOException e){
			e.printStackTrace();
		}
		return false;
	}
	
	public boolean exportEnd(Map params)
	{
		try{
			outputStream.flush();
			outputStream.close();
			return true;
		}catch(IOException e){
			e.printStackTrace();
			return false;
		}
	}
	
	public String exportFileName(Object report,Map params, String exportType)
	{
		// Concatenating with "" turns a missing reportName into the text "null" rather than a null
		// reference.
		String reportName = params.get("reportName")+"";
		String name = params.get("saveAsName")==null ? "" : params.get("saveAsName")+"";
		try{
			name = ParamUtil.autoDecode(name);
		}catch(Exception e){}
		if(name==null || "".equals(name.trim())){
			name = reportName;
			try{
				name = Base64Util.Base64Decode(name);
			}catch(Exception e){}
		}
		
		// Keeps only the part after the last slash or backslash. With neither present, lastIndexOf
		// gives -1 and pos is 0, so the whole name is kept. Example: "rpt/sales.raq" gives pos 4
		// and "sales.raq", which becomes "sales" after the suffix check.
		int pos = Math.max(
				name.lastIndexOf('/'),
				name.lastIndexOf('\\'))+1;
		name = name.substring(pos);
		if(name.toLowerCase().endsWith(".raq") || 
		   name.toLowerCase().endsWith(".rpg")){
			name = name.substring(0, name.length()-4);
		}
		name = name+"."+EXT_MAP.get(exportType);
		return name;
	}

	@Override
	public boolean exportStart(Map params, OutputStream os) {
		this.outputStream = os;
		return true;
	}

}
