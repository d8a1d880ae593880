/*
 * Loads a report definition and prepares the query form for showing it, on top of ShowReportGEZ.
 * The report type comes from the request attribute sys_docType, else resType, else -1. loadReport
 * reads the template from the server path when one is set, or else from the group or report name,
 * and then builds the context from it. For a plain IReport that is not an ExtCellSet, loadReport
 * also copies the commonQuery custom property into the form. setArgReport resolves the argument
 * report, deriving "<name>_arg.raq" when none is configured and keeping it only if that file
 * exists under the main directory.
 */
package com.ixrotor.showReport;

import com.runqian.report4.model.engine.ExtCellSet;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.IReport;
import com.ixrotor.schedule.utils.PathUtils;
import com.ixrotor.showReport.domain.QueryForm;
import com.ixrotor.showReport.domain.Report;
import com.ixrotor.showReport.domain.ShowReport;
import com.ixrotor.showReport.domain.ViewReport;
import com.ixrotor.showReport.utils.ShowReportUtils;

import java.io.File;
import java.sql.SQLException;

public class ShowReportV5 extends ShowReportGEZ {

	/**
	 * Backslashes become forward slashes, so "a\b.raq" is returned as "a/b.raq"; null or empty is
	 * returned as is.
	 */
	protected String getServerPath(ViewReport vr) throws SQLException {
		String serverPath = vr.getServerPath();
		if (serverPath != null && !"".equals(serverPath))// 统一路径分隔符
			serverPath = serverPath.replace("\\", "/");
		return serverPath;

	}

	@Override
	public void setArgReport(ViewReport vr, QueryForm queryForm) {
		// This parse runs outside the try block, so a non-numeric sys_docType or resType throws
		// NumberFormatException to the caller.
		int reportType = Integer.parseInt(getParameterFromRequest(attrs, "sys_docType", getParameterFromRequest(
				attrs, "resType", "-1")));
		String arg = "";
		String rtnArg = "";
		// 动态获取查询条件参数
		try {
			// The base name for a derived argument file falls back from the group name, to the
			// report name, to the server path.
			String rdName = vr.getReportGroupName();
			if (rdName == null || "".equals(rdName))
				rdName = vr.getReportName();
			if (rdName == null || "".equals(rdName))
				rdName = vr.getServerPath();
			// getArgFile gets the report type, the report name and the form's current argument
			// report, and its result replaces that value before the emptiness check below.
			queryForm.setArgReport(ShowReportUtils.getArgFile(reportType, vr.getReportName(), queryForm
					.getArgReport()));

			arg = queryForm.getArgReport();
			rtnArg = arg;
			// A name is derived only when nothing is configured, e.g. rdName "sales/a.raq" gives
			// "sales/a_arg.raq"; if the result contains the main directory string, only the part
			// after it is kept.
			if (arg == null || "".equals(arg)) {
				if (reportType == 12 || reportType == 13
						|| reportType == 14 || reportType == 15
						|| reportType == 17 || reportType == 18
						|| reportType == 10009) {
					String[] temp = rdName.split("\\.raq");
					arg = temp[0] + "_arg.raq";
					if (arg.contains(Context.getMainDir())) {
						temp = arg.split(Context.getMainDir());
						if (temp.length > 1)
							arg = temp[1];
					}

				} else if (reportType == 32
						|| reportType == 64
						|| reportType == 10010) {
					// These types split the group name itself, not rdName, on ".rpg", so "g.rpg"
					// gives "g_arg.raq"; a null group name throws and is caught below.
					String[] temp = vr.getReportGroupName().split("\\.rpg");
					arg = temp[0] + "_arg.raq";
				} else {
					String[] temp = vr.getReportName().split("\\.raq");
					arg = temp[0] + "_arg.raq";
				}
				// The derived name is stored only if the file exists at app real path + main dir +
				// separator + arg, so a missing file leaves the form's value empty.
				if (new File(PathUtils.getAppRealPath() + Context.getMainDir() + File.separator + arg).exists()) {
					queryForm.setArgReport(arg);
				}
			}
		} catch (Exception e1) {
			// Any failure is printed and leaves the form with whatever was set before it.
			e1.printStackTrace();
		}
	}

	/**
	 * reportType is not read here; a non-empty server path takes priority over both names.
	 */
	protected Object getReportDefine(ViewReport vr, int reportType) throws Exception {
		Object rd = null;
		String rdName = vr.getReportGroupName();
		if (rdName == null || "".equals(rdName))
			rdName = vr.getReportName();
		if (vr.getServerPath() != null && !"".equals(vr.getServerPath()))// 有服务器路径时读取服务器上的模板
			rd = ShowReportUtils.getReportInputStream(vr.getServerPath());
		else
			rd = ShowReportUtils.getReportInputStream(rdName);
		return rd;
	}

	@Override
	public Report loadReport(QueryForm queryForm, ViewReport viewReport) throws Exception {

		viewReport.setUsemodel("alone");
		Report report = new Report();
		int reportType = Integer.parseInt(getParameterFromRequest(attrs, "sys_docType", getParameterFromRequest(
				attrs, "resType", "-1")));
		report.setReportDefine(getReportDefine(viewReport, reportType));
		// The context is built after the definition because getContext receives it.
		report.setContext(getContext(viewReport, reportType, queryForm, report.getReportDefine()));

		Object reportObject = report.getReportDefine();
		if (reportObject instanceof IReport && !(reportObject instanceof ExtCellSet)) {
			IReport ireport = (IReport) reportObject;
			if (ireport != null && ireport.getCustomProperties() != null) {
				String commonQuery = (String) ireport.getCustomProperties().get("commonQuery");
				if (commonQuery != null && !"".equals(commonQuery.toString())) {
					queryForm.setCommQry(commonQuery);
					queryForm.setShowQuickQuery(this.isShowQuickQuery(commonQuery));
					// hasCommQry defaults to "yes", so the flag is set unless the request passes a
					// different value.
					String hasCommQry = getParameterFromRequest(attrs, "hasCommQry", "yes");
					if ("yes".equals(hasCommQry)) {
						queryForm.setHasCommQry(true);
					}
				}
			}
		}

		return report;
	}

	@Override
	public QueryForm loadQueryForm(ViewReport viewReport) throws Exception {
		return super.loadQueryForm(viewReport);
	}

	@Override
	public ShowReport setShowReportAttribute(ViewReport vr, QueryForm queryForm, Report report) throws Exception {

		return super.setShowReportAttribute(vr, queryForm, report);
	}

}
