/*
 * Writes report output to a caller-supplied stream in a format picked by name, ignoring case. The
 * constructor binds a Word or Excel writer to the stream; callers then call open, createSheet for
 * each Excel sheet, export for each report, and finally close. Only the Word path writes pages in
 * export, while Excel content is added by createSheet and flushed in close. For text, PDF or CSV
 * nothing is written, yet close still closes the stream.
 */
package com.ixrotor.show.exporter;

import com.runqian.report4.model.engine.ExtCellSet;
import com.runqian.report4.usermodel.IReport;
import com.runqian.report4.usermodel.PageBuilder;
import com.runqian.report4.view.exceloxml.ExcelOxmlReport;
import com.runqian.report4.view.oxml.word.WordOpenXML;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class Exporter {
	
	public static final String FORMAT_TEXT = "text";
	public static final String FORMAT_WORD = "word";
	public static final String FORMAT_EXCEL = "excel";
	public static final String FORMAT_PDF = "pdf";
	public static final String FORMAT_CSV = "csv";
	
	/**
	 * Maps each format name to its file extension; keys are the lowercase constants and HashMap
	 * lookups are case-sensitive, so "WORD" finds nothing.
	 */
	public static Map<String,String> EXT_MAP = null;
	
	static{
		EXT_MAP = new HashMap<String,String>();
		EXT_MAP.put(FORMAT_TEXT, "txt");
		EXT_MAP.put(FORMAT_WORD, "docx");
		EXT_MAP.put(FORMAT_EXCEL, "xlsx");
		EXT_MAP.put(FORMAT_PDF, "pdf");
		EXT_MAP.put(FORMAT_CSV, "csv");
	}

	private WordOpenXML wordWriter = null;
	private ExcelOxmlReport excelReport = null;

	private OutputStream out;
	private String format;
	
	/**
	 * A null format throws NullPointerException here and in every later method, since each calls
	 * equalsIgnoreCase on it.
	 */
	public Exporter(OutputStream out,String format) throws Exception{
		this.out = out;
		this.format = format;
		if(format.equalsIgnoreCase(FORMAT_WORD)){
			wordWriter = new WordOpenXML(out);
		}else if(format.equalsIgnoreCase(FORMAT_EXCEL)){
			excelReport = new ExcelOxmlReport();
			excelReport.setGroupStream(out);
		}
	}
	
	public void open() throws Exception{
		if(format.equalsIgnoreCase(FORMAT_WORD)){
			wordWriter.writeHead();
		}else if(format.equalsIgnoreCase(FORMAT_EXCEL)){
		}		
	}
	
	public void createSheet(IReport rat, String subName){
		if(format.equalsIgnoreCase(FORMAT_EXCEL)){
			excelReport.createGroupSheet(rat, subName);
		}
	}
	
	public void export(IReport rat,
				String subName,boolean firstPage, boolean lastPage) throws Exception{			
		
		if(format.equalsIgnoreCase(FORMAT_WORD)){
			try{
				PageBuilder pb = new PageBuilder(rat);
				int pageCount = pb.getPageCount();
				// Pages are numbered from 1 through pageCount inclusive; with 3 pages, pages 1, 2
				// and 3 are written in order.
				for(int i=1;i<=pageCount;i++){
					IReport page = pb.getPage(i);
					wordWriter.export(page);
				}
			}catch(Throwable e){
				e.printStackTrace();
			}
		}
	}	
	
	public void close() throws Exception{
		try{
			if(format.equalsIgnoreCase(FORMAT_WORD)){
				wordWriter.writeEnd();
			}else if(format.equalsIgnoreCase(FORMAT_EXCEL)){
				excelReport.createGroupShareString();
				excelReport.toGroupWrite();
			}
		}finally{
			if(out!=null){
				out.close();
			}
		}
	}
	
	/**
	 * Only registers a license file with ExtCellSet; it exports nothing.
	 */
	public static void main(String[] args) {
		ExtCellSet.setLicenseFileName("D:\\MEWorkspace\\ShowFastPivot\\WebRoot\\WEB-INF\\Temp.lic");
	}
}
