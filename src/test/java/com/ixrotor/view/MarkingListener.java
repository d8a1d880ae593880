package com.ixrotor.view;

import java.util.Map;

import com.ixrotor.view.listener.ViewReportListener;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.IReport;

/** A page's view listener: marks the computed report after calculation and before an export. */
public class MarkingListener extends ViewReportListener {

	@Override
	public IReport AfterCalc(IReport ir, Context ctx, Map<String, Object> params) {
		ir.getCell(1, (short) 2).setValue("Product*");
		return ir;
	}

	@Override
	public IReport BeforeExport(IReport ir, Context ctx, Map<String, Object> params) {
		IReport copy = (IReport) ir.deepClone();
		copy.getCell(1, (short) 3).setValue("Printed");
		return copy;
	}
}
