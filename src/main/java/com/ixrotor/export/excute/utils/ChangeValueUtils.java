/*
 * Replaces each cell's value with its display text from ControlUtils.getCellText, walking rows and
 * columns from 1 up to the report's counts, and returns the same report object it changed.
 */
package com.ixrotor.export.excute.utils;

import com.runqian.report4.control.ControlUtils;
import com.runqian.report4.usermodel.INormalCell;
import com.runqian.report4.usermodel.IReport;

public class ChangeValueUtils {
	/**
	 * 将单元格的值替换为其显示值
	 * @param report IReport
	 * @return IReport
	 */
	public static IReport setDispToRealValue(IReport report){
		for (int i=1;i<=report.getRowCount();i++){
			for (int j=1;j<=report.getColCount();j++){
				INormalCell cell = report.getCell(i, (short)j);
				//导出方式为33的单元格不处理
				if (cell.getToExcelMode() != 33) {
					cell.setValue(ControlUtils.getCellText(report, i, (short) j,
							false));
				}
			}
		}
		return report;
	}
}
