/*
 * Resolves, for one request, the report definition and the calculation context, and can build a
 * context holding every dataset the report declares. Both are loaded lazily and then kept in
 * fields. Loading the context calls getReportDefine, so the report field is filled before static
 * parameters and macros are applied, and before getContextWithDataSet reads the dataset metadata.
 */
package com.ixrotor.view;

import com.runqian.report4.cache.CacheManager;
import com.runqian.report4.cache.ReportEntry;
import com.runqian.report4.dataset.DataSet;
import com.runqian.report4.dataset.IDataSetFactory;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.DataSetConfig;
import com.runqian.report4.usermodel.DataSetMetaData;
import com.runqian.report4.usermodel.IReport;
import com.runqian.report4.view.ParamsPool;
import com.ixrotor.common.util.Base64Util;

import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class ReportHelper {

	private HttpServletRequest request;
	private IReport report = null;
	private Context context = null;

	public ReportHelper(HttpServletRequest request) {
		this.request = request;
	}

	public IReport getReportDefine() {
		if (report == null) {
			report = loadReport(request);
		}
		return report;
	}

	public Context getContext() {
		if (context == null) {
			context = loadContext(request);
		}
		return context;
	}

	/**
	 * Builds a new Context from the one held in the field and sets the datasets on that new
	 * object, which is returned. Each config's factory builds one dataset, stored under the
	 * config's name.
	 */
	public Context getContextWithDataSet() {

		Context ctx = new Context(getContext());

		DataSetMetaData meta = report.getDataSetMetaData();

		// create all dataset from context and report
		for (int i = 0; i < meta.getDataSetConfigCount(); i++) {
			DataSetConfig dsc = meta.getDataSetConfig(i);
			DataSet ds = createDataSet(dsc, ctx);
			ctx.setDataSet(dsc.getName(), ds);
		}
		return ctx;
	}

	private IReport loadReport(HttpServletRequest request) {
		IReport report = null;
		// The reportName parameter is Base64-decoded and looked up in the report cache; with no
		// decoded name or no cache entry, the result is null.
		String reportName = Base64Util.Base64Decode(request.getParameter("reportName"));
		if (reportName != null) {
			CacheManager cacheMgr = CacheManager.getInstance();
			ReportEntry entry = cacheMgr.getReportEntry(reportName);
			if (entry != null) {
				report = entry.getReportDefine();
			}
		}
		return report;
	}

	private Context loadContext(HttpServletRequest request) {

		Context context = null;
		HttpSession session = request.getSession();

		// take the context name
		String contextName = request.getParameter("contextName");

		if (contextName != null) {
			// A session attribute named by contextName is reused when present; otherwise a new
			// Context is created. In both cases the session is set and the request's report
			// parameters are applied.
			context = (Context) session.getAttribute(contextName);
		}

		if (context == null) {
			context = new Context();
		}

		// set all necessary for context
		context.setHttpSession(session);
		applyReportParams(context, request, getReportDefine());

		return context;
	}

	// apply the reportparams to context object.
	private void applyReportParams(Context context, HttpServletRequest request, IReport report) {

		String reportParamsId = request.getParameter("reportParamsId");
		// Static parameters and macros come from the pooled table named by reportParamsId; without
		// that id the context is left as it is.
		if (reportParamsId != null) {
			Hashtable table = ParamsPool.get(reportParamsId);
			ContextHelper.putStaticParams(context, report.getStaticParamMetaData(), table);
			ContextHelper.putStaticMacros(context, report.getStaticMacroMetaData(), table);
		}
	}

	private DataSet createDataSet(DataSetConfig config, Context context) {
		DataSet ds = null;
		try {
			String fac = config.getFactoryClass();
			// The factory class named in the config is instantiated by reflection; any failure is
			// rethrown as a RuntimeException that names the dataset.
			IDataSetFactory dsf = (IDataSetFactory) Class.forName(fac).newInstance();
			ds = dsf.createDataSet(context, config, true);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException("Failed to create dataset " + config.getName(), e);
		}
		return ds;
	}

}
