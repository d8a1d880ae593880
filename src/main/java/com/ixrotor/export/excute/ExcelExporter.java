/*
 * Builds one Excel workbook from one or more reports. exportStart chooses the 2003 or the 2007
 * writer from excelFormat and stores it together with the stream. Each doExport call applies
 * per-cell formats and adds the report as a sheet, and exportEnd writes the workbook and closes
 * the stream. excelFormat must hold the same value in all three calls, because each one casts the
 * shared writer by it. exportFileName appends an x to the extension for the 2007 format.
 */
package com.ixrotor.export.excute;

import com.runqian.report4.usermodel.IByteMap;
import com.runqian.report4.usermodel.INormalCell;
import com.runqian.report4.usermodel.IReport;
import com.runqian.report4.view.excel.ExcelReport;
import com.runqian.report4.view.exceloxml.ExcelOxmlReport;
import com.ixrotor.common.log.GEZLoggerManager;
import com.ixrotor.export.ExporterClass;
import com.ixrotor.showReport.utils.ParamUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ExcelExporter extends ExporterClass {

	private OutputStream outputStream;
	private Object excelReport;

	@Override
	public boolean doExport(Object report, Map params) {
		// Sheets default to sheet plus the index parameter, so index 2 gives sheet2. Group exports
		// instead look the index up in the sheetNames map, which yields null when the index is
		// absent.
		String sheetName = "sheet"+params.get("index");
		if ("group".equals(params.get("object"))) {
			Map<Integer,String> sheetNames = (Map)params.get("sheetNames");
			sheetName = sheetNames.get(params.get("index"));
		}
		IReport rpt = null;
		try {
			// 导出2003版本格式文件
			String excelFormat = params.get("excelFormat")+"";
			rpt = (IReport) report;
			// Formats are set on the report's own cells before the sheet is written.
			rpt = applyExcelFormats(rpt);
			if ("2003".equals(excelFormat)) {
				((ExcelReport)excelReport).export(sheetName, rpt);
			}
			// 导出2007版本格式文件
			else {
				// For big exports, isOneSheet must be present, or toString throws and the method
				// returns false. When it is true, the two boolean arguments mark the first report
				// (index 0) and the last (index irCount-1). With irCount 3, index 0 passes
				// true,false and index 2 passes false,true.
				if("big".equals(params.get("object"))){
					boolean isOneSheet=Boolean.parseBoolean(params.get("isOneSheet").toString());						
					if(isOneSheet){
						int irCount=Integer.parseInt(params.get("irCount").toString());						//报表的数量
						int irIndex=Integer.parseInt(params.get("index").toString());						//当前报表的索引
						((ExcelOxmlReport)excelReport).createGroupSheet(rpt, "report"+irIndex, (irIndex==0), (irIndex == irCount-1));
					}
					else{
						((ExcelOxmlReport)excelReport).createGroupSheet(rpt, sheetName);
					}
				}else{
					((ExcelOxmlReport)excelReport).createGroupSheet(rpt, sheetName);
				}
			}

			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * 按单元格自定义属性中的excelDispFormat设置单元格格式
	 * @param rpt
	 * @throws JSONException
	 */
	private IReport applyExcelFormats(IReport rpt) throws JSONException{
		// Walks every cell. Where custom property key 123 holds JSON whose effectDetail contains
		// excelDispFormat, the text after the first colon becomes the cell format. A missing
		// effectDetail raises JSONException, which makes doExport return false.
		for(int row =1;row <= rpt.getRowCount(); row++){
			for(short col = 1; col <= rpt.getColCount();col++){
				INormalCell cell = rpt.getCell(row ,col);
			    IByteMap customMap = cell.getCustomPropertiesMap();
			    if (null != customMap) {
			    	if (customMap.containsKey((byte)123)){
			    		String typeConfig = (String)customMap.get((byte)123); 
			    		if (null != typeConfig && "" !=  typeConfig &&  typeConfig.length()>0){
		 					JSONObject jsb =  new JSONObject(typeConfig);
		 					String effectDetail = (String)jsb.get("effectDetail");
		 					if(effectDetail.contains("excelDispFormat")){
		 						// The limit of 2 keeps later colons, so excelDispFormat:hh:mm
		 						// gives the format hh:mm.
		 						String[] format = effectDetail.split(":", 2);
		 						cell.setFormat(format[1]);
		 					} 
		 				}
			    	}
			    }
			}
		}
		return rpt;
	}

	@Override
	public boolean exportEnd(Map params) {
		String excelFormat = params.get("excelFormat")+"";

		// The 2003 writer saves to the stored stream. The 2007 writer writes through the stream
		// that exportStart passed to setGroupStream.
		if ("2003".equals(excelFormat)) {
			((ExcelReport)excelReport).saveTo(outputStream);
		}
		// 导出2007版本格式文件
		else {
			((ExcelOxmlReport)excelReport).createGroupShareString();
			((ExcelOxmlReport)excelReport).toGroupWrite();
		}
		try {
			outputStream.close();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public String exportFileName(Object report,Map params,String format) {
		String reportName = (String)params.get("reportName");
		String name =(String)params.get("saveAsName");
		try {
			name = ParamUtil.autoDecode(name);
		} catch (Exception e) {}

		// Unlike the saveAsName step, this fallback decode is not wrapped in a try.
		if(name == null || "".equals(name.trim())) name = ParamUtil.autoDecode(reportName);
		//去除路径
		int pos = Math.max(name.lastIndexOf('/'),name.lastIndexOf('\\')) + 1;
		name = name.substring(pos);
		//去除 .raq .rpg
		if(name.toLowerCase().endsWith(".raq") || name.toLowerCase().endsWith(".rpg")) name = name.substring(0,name.length()-4);
		//添加扩展名
		name += "."+EXT_MAP.get(format);
		// For the excel type, any excelFormat other than 2003, including a missing one, gets x
		// appended to the mapped extension.
		if ("excel".equals(format.toLowerCase())) {
			String excelFormat = (String)params.get("excelFormat");
			if(!"2003".equals(excelFormat)){
				name += "x";
			}
		}
		return name;
	}

	@Override
	public boolean exportStart(Map params, OutputStream os) {
		outputStream = os;

		// A missing excelFormat becomes the text null, which selects the 2007 writer.
		String excelFormat = params.get("excelFormat")+"";
		boolean isNeedFormula = "1".equals(params.get("isNeedFormula"));
		if (("1".equals(params.get("excelPageStyle")))&&(isNeedFormula==true)) {
			GEZLoggerManager.logEnterMethod("SR", GEZLoggerManager.LOGLEVEL_WARNING,
			"分页导出excel时，不支持导出公式", new Object[0]);
			isNeedFormula = false;
		}
		int dispRatio = 100;
		// The ratio stays at 100 when dispRatio is absent or empty. A non-numeric value throws
		// NumberFormatException out of this method.
		if (params.containsKey("dispRatio") && !"".equals(params.get("dispRatio"))) {
			dispRatio = Integer.parseInt(params.get("dispRatio")+"");
		}

		// 导出2003版本格式文件
		if ("2003".equals(excelFormat)) {
			excelReport = new ExcelReport();
			((ExcelReport)excelReport).setDispRatio(dispRatio);
			// 设置是否从模板取公式
			((ExcelReport)excelReport).setFomulaExported(isNeedFormula);
		}
		// 导出2007版本格式文件
		else {
			try {
				// Only the 2007 branch guards construction. A failure there prints the error and
				// returns false.
				excelReport = new ExcelOxmlReport();
				((ExcelOxmlReport)excelReport).setDispRatio(dispRatio);
				((ExcelOxmlReport)excelReport).setFomulaExported(isNeedFormula);
				((ExcelOxmlReport)excelReport).setGroupStream(os);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}

}
