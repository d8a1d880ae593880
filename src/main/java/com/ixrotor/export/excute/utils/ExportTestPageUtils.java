/*
 * Writes report objects as .rat files into a fixed directory under the application root, creating
 * that directory first if it does not exist. One overload writes a single report and the other
 * writes an array with numbered file names. Both log success at the end even when a write failed,
 * because write exceptions are caught and only printed.
 */
package com.ixrotor.export.excute.utils;

import com.runqian.report4.usermodel.IReport;
import com.runqian.report4.util.ReportUtils;
import com.ixrotor.common.log.GEZLoggerManager;
import com.ixrotor.schedule.utils.PathUtils;

import java.io.File;

/**
 * 导出报表定义对象
 */
public class ExportTestPageUtils {
	
	/** 导出路径 */
	private static String exportDir = "/mis2/vrsr/error/export/";

	/**
	 * 导出rat报表对象
	 * @param ir IReport
	 * @param reportName String
	 */
	public static void exportRat(IReport ir,String reportName){

		// For reportName "sales" this gives <appRoot>/mis2/vrsr/error/export/sales, and ".rat" is
		// added when the file is written.
		String path = PathUtils.getAppRealPath()+exportDir + reportName;
		//构造文件目录
		File file = new File(PathUtils.getAppRealPath()+exportDir);
		if(!file.exists()){
			//文件夹不存在就创建
			file.mkdirs();
		}

		try {
			//写入文件
			ReportUtils.write(path+".rat", ir);

		} catch (Exception e) {
			e.printStackTrace();
		}
		// Runs even after a failed write, since the exception was already caught above.
		GEZLoggerManager.log("SR",GEZLoggerManager.LOGLEVEL_INFO,"导出RAT报表对象成功");


	}
	/**
	 * 导出多个rat报表对象
	 * @param irs IReport[]
	 * @param reportName String
	 */
	public static void exportRat(IReport[] irs,String reportName){
		// Numbering starts at 1, so files come out as name_1.rat, name_2.rat and so on.
		int index =1;
		String path = PathUtils.getAppRealPath()+exportDir + reportName;
		//构造文件目录
		File file = new File(PathUtils.getAppRealPath()+exportDir);
		if(!file.exists()){
			//文件夹不存在就创建
			file.mkdirs();
		}
		for (IReport ir : irs) {
			try {
				//写入文件
				//将每个报表循环写入到文件中，文件名的后缀采用 _index 形式，如： name_1.rat ， 1,2,3 以此类推
				ReportUtils.write(path +"_"+ index + ".rat", ir);
				// The counter only advances after a successful write, so if the second report
				// fails, the third one is written as name_2.rat.
				index++;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		GEZLoggerManager.log("SR",GEZLoggerManager.LOGLEVEL_INFO,"导出RAT报表对象成功");


	}

}
