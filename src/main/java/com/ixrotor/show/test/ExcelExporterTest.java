/*
 * Times how long the report library takes to build and write a large spreadsheet. main creates
 * 20000 rows of 300 identical strings and passes them to createReport in batches. Each resulting
 * report becomes its own sheet in one ExcelOxmlReport exporter, which writes the whole workbook
 * only when saveTo runs. The two printed timings therefore separate building the sheets from
 * writing the file.
 */
package com.ixrotor.show.test;

import com.runqian.report4.model.ReportDefine2;
import com.runqian.report4.model.engine.ExtCellSet;
import com.runqian.report4.usermodel.ExportConfig;
import com.runqian.report4.usermodel.IReport;
import com.runqian.report4.usermodel.PrintSetup;
import com.runqian.report4.view.exceloxml.ExcelOxmlReport;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class ExcelExporterTest {
	
	public static void main(String[] args) throws Throwable {
		ExtCellSet.setLicenseFileName("test.lic");
		
		Object[] rowData = new Object[300];
		
		for (int j = 0; j < rowData.length; j++) {
			rowData[j] = "abcdeabcdeabcdeabcdeabcdeabcdeabcdeabcdeabcdeabcde";
		}
		
		OutputStream out = new FileOutputStream(new File("D://out.xlsx"));
		try {
		ExcelOxmlReport exporter = new ExcelOxmlReport();
		int n = 2000;
		// With n = 2000 rows per batch, k = 20000 / 2000 = 10 batches, exported under the names
		// "report~0" through "report~9".
		int k = 20000 / n;
		long t1 = System.currentTimeMillis();
		for (int c = 0; c < k; c++) {
			Object[][] data = new Object[n][];

			for (int i = 0; i < data.length; i++) {
				data[i] = new Object[rowData.length];
				System.arraycopy(rowData, 0, data[i], 0, rowData.length);
			}
			
			IReport report = createReport(data);
			exporter.export("report~" + c, report);
			// The percentage is computed before the counter advances, so the last line printed
			// reads 90, not 100.
			System.out.println("完成" + c * 100 / k + "%");
		}
		long t2 = System.currentTimeMillis();
		System.out.println("每页" + n + "条,共" + k + "页");
		long t3 = t2 - t1;
		System.out.println("计算用时：" + t3 + "ms");
		
		t1 = System.currentTimeMillis();
		exporter.saveTo(out);
		t2 = System.currentTimeMillis();
		long t4 = t2 - t1;
		
		System.out.println("导出用时：" + t4 + "ms");
		System.out.println("总时间：" + (t3+t4));
		} finally {
			out.close();
		}
	}

	private static IReport createReport(Object[][] data) {
		// Cells are addressed from 1, so data[i][j] lands in row i + 1, column j + 1. data needs
		// at least one row because the column count is taken from data[0].
		ReportDefine2 rd = new ReportDefine2(data.length, data[0].length);
		rd.setUnit((byte) 0);
		rd.setPrintSetup(new PrintSetup());
		rd.setExportConfig(new ExportConfig());

		for (int i = 0; i < data.length; i++) {
			for (int j = 0; j < data[i].length; j++) {
				rd.getCell(i + 1, (short) (j + 1)).setValue(data[i][j].toString());
			}
		}
		
		data = null;
		return rd;
	}
}
