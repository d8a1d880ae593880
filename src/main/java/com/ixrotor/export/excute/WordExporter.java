/*
 * Exports reports to Word, either in the legacy format (wordFormat "2003") or in the default Open
 * XML format, chosen from params at each export. exportStart picks the writer and, for Open XML,
 * writes the document head straight to the stream. Each doExport appends one report. exportEnd
 * either saves the buffered legacy document into the stream, or writes the Open XML end and then
 * flushes and closes the stream. wordFormat and wordWriter are shared by these three calls, so the
 * calls must come in that order.
 */
package com.ixrotor.export.excute;

import com.runqian.report4.usermodel.IReport;
import com.runqian.report4.view.oxml.word.WordOpenXML;
import com.runqian.report4.view.word.WordReport;
import com.ixrotor.common.util.Base64Util;
import com.ixrotor.export.ExporterClass;
import com.ixrotor.showReport.utils.ParamUtil;

import java.io.OutputStream;
import java.util.Map;

public class WordExporter extends ExporterClass {
	
	private OutputStream outputStream;
	
	/**
	 * Holds a WordReport or a WordOpenXML depending on wordFormat; the casts in the other methods
	 * depend on that pairing.
	 */
	private Object wordWriter;
	
	private String wordFormat = null; //2003|2007
	
	public boolean doExport(Object report,Map params)
	{
		// Any value other than "2003" takes the Open XML path, which matches the default set in
		// exportStart.
		if("2003".equals(wordFormat)){
			((WordReport)wordWriter).export((IReport)report);
		}else{
			try{
				exportOpenXml(report);
			}catch(Throwable t){
				// Any Throwable from the Open XML writer becomes a false result instead of
				// propagating.
				return false;
			}
		}
		
		return true;
	}
	
	private void exportOpenXml(Object report) throws Throwable {
		((com.runqian.report4.view.oxml.word.WordOpenXML)wordWriter).export((IReport)report);
	}
	
	public boolean exportEnd(Map params)
	{
		if("2003".equals(wordFormat)){
			((WordReport)wordWriter).saveTo(outputStream);	
		}else{
			try {
				// The stream is flushed and closed even when writeEnd fails; only after that is
				// the failure reported as false.
				boolean ended = true;
				try{
					writeOpenXmlEnd();
				}catch(Throwable t){ ended = false; };
		        outputStream.flush();
		        outputStream.close();
		        if(!ended){
		        	return false;
		        }
		    } catch (Exception e) {
		        e.printStackTrace();
		        return false;
		    }
		}
		return true;
	}
	
	private void writeOpenXmlEnd() throws Throwable{
		((WordOpenXML)wordWriter).writeEnd();
	}
	
	public String exportFileName(Object report,Map params, String format)
	{
		String reportName = (String)params.get("reportName");
		String name = (String)params.get("saveAsName");
		try{
			name = ParamUtil.autoDecode(name);
		}catch(Exception e){}
		if(name==null || "".equals(name.trim())){
			name = reportName;
			try{
				name = Base64Util.Base64Decode(name);
			}catch(Exception e){}
		}
		
		int pos = Math.max(
				name.lastIndexOf('/'),
				name.lastIndexOf('\\'))+1;
		name = name.substring(pos);
		if(name.toLowerCase().endsWith(".raq") || 
		   name.toLowerCase().endsWith(".rpg")){
			name = name.substring(0, name.length()-4);
		}
		name = name+"."+EXT_MAP.get(format);
		// A missing wordFormat counts as "2007" here, just as in exportStart, so the name agrees
		// with the content. Any format but "2003" gets an x appended; for example, an extension of
		// "doc" would become ".docx".
		if("word".equals(format.toLowerCase())){
			String wordFormat = (String)params.get("wordFormat");
			if(wordFormat==null){
				wordFormat = "2007";
			}
			if(!"2003".equals(wordFormat)){
					name = name + 'x';
				}
		}
		return name;
	}

	@Override
	public boolean exportStart(Map params, OutputStream os) {
		this.outputStream = os;
		this.wordFormat= (String)params.get("wordFormat");
		if(wordFormat==null){
			wordFormat = "2007";
		}
		// The legacy writer builds the document in memory and only writes to the stream in
		// exportEnd, through saveTo.
		if("2003".equals(wordFormat)){
			wordWriter = new WordReport();
		}else{
			try{
				initOpenXml(os);
			}catch(Throwable t){
				return false;
			}
		}
		return true;
	}
	
	private void initOpenXml(OutputStream os) throws Throwable{
		try{
			this.wordWriter = new WordOpenXML(os);
			((WordOpenXML)this.wordWriter).writeHead();
		}catch(Throwable t){
			// Rethrown so that exportStart can turn a failed head write into a false result.
			throw t;
		}
	}

}
