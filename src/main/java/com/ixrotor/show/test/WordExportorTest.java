/*
 * Reads a saved report definition from disk and writes it as a Word document through WordOpenXML,
 * which wraps the output stream. writeHead, export and writeEnd are called in that order, head
 * first and end last, around the report body.
 */
package com.ixrotor.show.test;

import com.runqian.report4.model.engine.ExtCellSet;
import com.runqian.report4.usermodel.IReport;
import com.runqian.report4.util.ReportUtils;
import com.runqian.report4.view.oxml.word.WordOpenXML;

import java.io.FileOutputStream;
import java.io.OutputStream;

public class WordExportorTest {
	
	public static void main(String[] args) throws Throwable {
		
		ExtCellSet.setLicenseFileName("test.lic");
		
		IReport report =  ReportUtils.read("D:\\temp\\11309_0~20.raq");

		OutputStream out =  new FileOutputStream("D:\\temp\\11309_0~20.doc");
		
		WordOpenXML wordOpenXml = new WordOpenXML(out);
		wordOpenXml.writeHead();
		wordOpenXml.export(report);
		wordOpenXml.writeEnd();
	}
	
}
