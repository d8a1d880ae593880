/*
 * Writes an IReport to an output stream in one of five formats, chosen by a format string given at
 * construction. export can first calculate the report and append a merged full-width row of a
 * given height. It then dispatches to a private writer: text, DOC, Excel, Excel 2007 and PDF go to
 * the report library's utilities, while CSV is built cell by cell here. getExtendName maps a
 * format to a file extension, and for Excel it reads a config XML under the application path.
 * export reuses that same answer to pick between the xls and xlsx writers, so the extension and
 * the written content agree.
 */
package com.ixrotor.show.report;

import com.runqian.report4.usermodel.Area;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.Engine;
import com.runqian.report4.usermodel.INormalCell;
import com.runqian.report4.usermodel.IReport;
import com.runqian.report4.usermodel.IRowCell;
import com.runqian.report4.util.ReportParser;
import com.runqian.report4.util.ReportUtils;
import com.runqian.report4.view.excel.ExcelReport;
import com.runqian.report4.view.text.TextCell;
import com.ixrotor.schedule.utils.PathUtils;
import com.ixrotor.show.utils.ParamUtils;
import com.ixrotor.show.utils.XMLUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;

/**
 * 报表导出处理类，按指定格式将报表导出到输出流。
 *
 */
public class ReportExporter{
	private String fileName = "";
	private String format 	= null;

	public static final String FORMAT_TEXT  = "text";
	public static final String FORMAT_WORD  = "word";
	public static final String FORMAT_EXCEL = "excel";
	public static final String FORMAT_PDF   = "pdf";
	public static final String FORMAT_CSV = "csv";

	/**
	 * Keyed by the lowercase format constants and looked up case-sensitively, so "EXCEL" finds no
	 * entry here even though getExtendName treats it as Excel.
	 */
	public static Map<String, String> EXT_MAP = null;
	static{
	    EXT_MAP = new HashMap<String, String> ();
	    EXT_MAP.put(FORMAT_TEXT , "txt");
	    EXT_MAP.put(FORMAT_WORD , "doc");
	    EXT_MAP.put(FORMAT_EXCEL, "xls");
	    EXT_MAP.put(FORMAT_PDF  , "pdf");
	    EXT_MAP.put(FORMAT_CSV  , "csv");
	}
	
	//待导出的报表源
	private IReport report = null;
	
	public ReportExporter(String format, IReport report, String fileName){
 		this.format   = format;
 		this.report   = report;
 		this.fileName = fileName;
	}
	
	/**
	 * The Excel branch rereads the config file on every call. The first config element named
	 * excelFormat decides: text "2003" gives xls, and any other text, including an absent one,
	 * gives xlsx. Other formats come straight from EXT_MAP and yield null when unknown.
	 */
	public static String getExtendName(String format){
	    if(FORMAT_EXCEL.equalsIgnoreCase(format)){
	        String rlt = null ;
	        String filepath = PathUtils.getAppPhyPath();
	        Document doc = XMLUtils.getDoc(filepath+"/mis2/vrsr/config/showReportStyleConfig.xml");
	        /*
	         * 配置结构：<root><config><name>excelFormat</name><text>2003</text></config>...</root>
	         * text 为 2003 时导出 xls，否则导出 xlsx
	         */
	        Element root = doc.getRootElement();
	        List<Element> child=root.getChildren("config");
	        for(int i=0;i<child.size();i++){
	            Element chiledElement=child.get(i);
	            String name=chiledElement.getChildText("name");
	            if("excelFormat".equalsIgnoreCase(name)){
	                String fmt = chiledElement.getChildText("text");
	                if("2003".equals(fmt)) {
	                    rlt = "xls";
	                }else rlt = "xlsx";
	                return rlt;
	            }
	            
	        }
	        // Reached only when no config element is named excelFormat, since a match returns from
	        // inside the loop; the fallback is the map entry for format, which is xls for "excel"
	        // itself.
	        if(ParamUtils.isEmpty(rlt)) rlt = EXT_MAP.get(format);
	        return rlt;
	    }
        return EXT_MAP.get(format);
    }
	/**
	 * 根据导出格式的不同，将报表以特定格式写入输出流。
	 * 格式为 text/word/excel/pdf/csv 之一。
	 * 
	 * @param out
	 * @param exportWidthGraph  是否扩展（true/false），若扩展，则在报表的最后添加一个长度为height的图形空行，作为图形的存储区域。
	 * @param height 图形行长度值,若exportWidthGraph为false,则可以为任意值
	 * @throws IOException
	 */
	public void export(OutputStream out, boolean exportWidthGraph, float height) throws IOException{
		// A null stream returns without writing anything or touching the report.
		if (out == null) return;
		// addGraphRow changes this exporter's report before any writer runs; its failures are only
		// printed, so the export goes on without stopping.
		if (exportWidthGraph) {
			try {
				addGraphRow(report, fileName, height);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Format names are compared case-sensitively here, unlike in getExtendName. Any failure
		// is printed; an IOException, including an unsupported format, is rethrown to the
		// caller.
		try {
			/* 如果请求渲染的格式是text，进行text渲染。 */
			if (FORMAT_TEXT.equals(format))
				exportToText(out);
			else if (FORMAT_WORD.equals(format))
				exportToWord(out);
			else if (FORMAT_EXCEL.equals(format)){
			    // Uses the same config lookup as getExtendName, so a file named with .xls gets the
			    // older Excel writer and anything else gets the 2007 writer.
			    String ext = getExtendName(format);
			    if(ext.equalsIgnoreCase("xls")){
			        exportToExcel(out);
			    }else  exportToExcel2007(out);
			}
			else if (FORMAT_PDF.equals(format))
				exportPdf(out);
			else if(FORMAT_CSV.equals(format)){
				exportCsv(report,out);
			}
			else
				throw new IOException("不支持的导出格式！");
		} catch(Exception e){
			e.printStackTrace(); 
			if (e instanceof IOException)
				throw (IOException) e;
		}
		// Runs after a successful write and also after a non-IO exception, which was printed and
		// swallowed above; it is skipped only when an IOException propagates.
		out.flush();
	}

	private void exportToText(OutputStream out) throws IOException {
		try {
			// Cells are separated by two spaces and lines end with CRLF.
			ReportUtils.exportToText(out, report,"  ",true , "\r\n");
		} catch (Exception e) {
			e.printStackTrace();
			if (e instanceof IOException)
				throw (IOException) e;
		}
	}
	
	/**
	 * 导出CSV格式文件(自行实现)
	 */ 
	private void exportCsv(IReport rpt,OutputStream out) throws IOException {
		
		try {
			int rowNum = rpt.getRowCount();
			short colNum = rpt.getColCount();
			ReportParser rp = new ReportParser(rpt);
			/* 首先new一个StringBuffer来存放要写入的csv数据*/
			StringBuffer sb = new StringBuffer();
			int cols[] = new int[rp.getColCount()];
			for (short i = 1;i <= rp.getColCount(); i++) {
				int j = (int) Math.round(rp.getColWidth(i) / TextCell.PPC);
				if (j % 2 == 1) {
					j++;
				}
				cols[i - 1] = j;
			}
			/* 遍历整个报表 */
			for (int row = 1;row <= rowNum; row++) {
				// Hidden rows and columns are skipped entirely and produce no field of their own.
				if (rp.isRowVisible(row)) {
					for (short col = 1;col <= colNum; col++) {
						if (rp.isColVisible(col)) {
							Object value;
							// A cell covered by a merge but not its first cell repeats the
							// top-left value on the merge's later rows and is blank on its first
							// row. For a merge over rows 2-3 and columns 1-2, cell (2,2) is empty
							// and cell (3,2) repeats the value of (2,1).
							if (rp.isMerged(row,col) && !rp.isMergedFirstCell(row,col,false)) {
								Area ma = rp.getMergedArea(row, col);
								if (row != ma.getBeginRow()) {
									value = rp.getCell(ma.getBeginRow(),
											ma.getBeginCol()).getValue();
								} else {
									value = "";
								}
							} else {
								value = rp.getCell(row, col).getValue();
							}
							String temp;
							if (value == null) {
								temp = "";
							} else {
								temp = value.toString();
							}
							/* 含逗号或引号的值用引号包裹，内部引号加倍转义 */
							if (temp.contains(",") || temp.contains("\"")) {
								temp = temp.replaceAll("\"", "\"\"");
								temp = "\"" + temp + "\"";
							}
							sb.append(temp);
							if (col < colNum) {
								// csv 的分割符
								sb.append(",");
							}
						}
					}
				}
				// Each visible row ends with CRLF except the report's last row, so no trailing
				// line break is written when that row is visible.
				if (rp.isRowVisible(row) && row < rowNum) {
					sb.append("\r\n");// 换行
				}
			}
			// 使用 OutputStreamWriter 按 GBK 编码写出，以支持中文
			OutputStreamWriter osw = new OutputStreamWriter(out, "GBK");
			osw.write(sb.toString());
			osw.flush();
		} catch (Exception e) {
			e.printStackTrace();
			if (e instanceof IOException)
				throw (IOException)e;
		}
	}
	private void exportToWord(OutputStream out) throws IOException {
		// Catches Throwable, so even errors raised by the library are printed and swallowed; only
		// an IOException reaches the caller.
		try {
			ReportUtils.exportToDOC(out, report);
		} catch (Throwable e) {
			e.printStackTrace();
			if (e instanceof IOException)
				throw (IOException) e;
		}
	}
	//xlsx
	private  void exportToExcel2007(OutputStream out) throws IOException{
	    try{
            ReportUtils.exportToExcel2007(out,report,false);
        }catch(Throwable e){
            e.printStackTrace();
            if(e instanceof IOException)
                throw (IOException) e;
        }
	}
	
	private void exportToExcel(OutputStream out) throws IOException {
		try {
			ExcelReport er = new ExcelReport();
			// export must fill the workbook from the report before saveTo writes it to the stream.
			er.export(report);
			er.saveTo(out);
		} catch (Throwable e) {
			e.printStackTrace();
			if (e instanceof IOException)
				throw (IOException) e;
		}
	}
	
	/**
	 * 报表导出pdf代码
	 * @param out
	 * @throws IOException
	 */
	private void exportPdf(OutputStream out) throws IOException{
		try {
			ReportUtils.exportToPDF( out,report,true, false);
		} catch (Throwable e) {
			e.printStackTrace();
			if (e instanceof IOException)
				throw (IOException) e;
		}
	}
	
	/**
	 * 计算报表后在末尾增加一行作为图形区域，直接作用于原report
	 * @param report	需要增加图形行的report
	 * @param fileName
	 * @param height	增加的行的高度
	 * @throws Exception
	 */
	private void addGraphRow(IReport report ,String fileName,float height) throws Exception{
		// Calculates the report with a new Context before the row is added, then appends one row
		// whose first cell spans every column, so the added area covers the full width.
		Engine engine = new Engine(report,new Context());
		engine.calc();
		report.addRow();
		// The unit is set before the row height is assigned, so the height is read in the same
		// unit ToReport.buildCells sets.
		report.setUnit((byte) 0); 	
		IRowCell grapRow = report.getRowCell(report.getRowCount());
		grapRow.setRowHeight(height);
		
		// The new row is the last one, so getRowCount gives its index; the merged area runs from
		// column 1 to getColCount.
		INormalCell graphCell = (INormalCell)report.getCell(report.getRowCount(),(short)1);
		graphCell.setMergedArea(new Area(report.getRowCount(), (short)1, report.getRowCount(), report.getColCount()));
		graphCell.setCellType((byte) -63);
	}
	
}
