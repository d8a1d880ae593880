/* Stand-in for the reporting engine's web helpers: cache entries of a request, request params into a context, paging settings. */
package com.runqian.report4.util;

import com.runqian.report4.cache.CacheManager;
import com.runqian.report4.cache.ReportEntry;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.IReport;
import com.runqian.report4.usermodel.Macro;
import com.runqian.report4.usermodel.MacroMetaData;
import com.runqian.report4.usermodel.PagerInfo;
import com.runqian.report4.usermodel.Param;
import com.runqian.report4.usermodel.ParamMetaData;
import com.runqian.report4.usermodel.PrintSetup;
import com.runqian.report4.usermodel.ReportGroup;
import com.runqian.report4.usermodel.Types;
import com.runqian.report4.view.ParamsPool;

import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class ReportUtils2 {

	/**
	 * The cache entry named fileName, made when there is none: with srcType "file" from the report
	 * file fileName under the report folder (Context.getMainDir()) of the web application, otherwise
	 * from the definition held under fileName in the request's attributes, or else in the session
	 * (ctx's, or the request's).
	 */
	public static ReportEntry getReportEntry(String fileName, String srcType, HttpServletRequest req, Context ctx)
			throws Exception {
		CacheManager cm = CacheManager.getInstance();
		ReportEntry entry = cm.getReportEntry(fileName);
		if (entry != null) {
			return entry;
		}
		IReport define;
		if ("file".equals(srcType)) {
			String path = fileName.startsWith("/") ? fileName : "/" + fileName;
			define = ReportUtils.read(req.getSession().getServletContext().getRealPath(Context.getMainDir() + path));
		} else {
			Object o = req.getAttribute(fileName);
			if (o == null) {
				HttpSession session = ctx != null && ctx.getHttpSession() != null ? ctx.getHttpSession() : req.getSession();
				o = session.getAttribute(fileName);
			}
			if (!(o instanceof IReport)) {
				throw new Exception("no report definition named " + fileName);
			}
			define = (IReport) o;
		}
		return cm.cacheReportDefine(fileName, define);
	}

	/**
	 * Puts into ctx the values of the report's params (type 0, converted to their data types) and
	 * macros (type 0) found in the param pool entry paramsId.
	 */
	public static void putParamMacro2Context(IReport report, String paramsId, Context ctx, HttpServletRequest req) {
		put(ParamsPool.get(paramsId), report.getParamMetaData(), report.getMacroMetaData(), ctx);
	}

	/**
	 * Puts into ctx the values of the group's params (type 0, converted to their data types) and
	 * macros (type 0) found in the param pool entry paramsId.
	 */
	public static void putParamMacro2Context(ReportGroup group, String paramsId, Context ctx, HttpServletRequest req) {
		put(ParamsPool.get(paramsId), group.getParamMetaData(), group.getMacroMetaData(), ctx);
	}

	private static void put(Hashtable table, ParamMetaData pmd, MacroMetaData mmd, Context ctx) {
		if (table == null) {
			return;
		}
		if (pmd != null) {
			for (int i = 0; i < pmd.getParamCount(); i++) {
				Param p = pmd.getParam(i);
				Object v = table.get(p.getParamName());
				if (p.getParamType() == 0 && v != null) {
					Object value = v;
					try {
						value = Types.getProperData(p.getDataType(), v.toString());
					} catch (Exception e) {
						// kept as given
					}
					ctx.setParamValue(p.getParamName(), value);
				}
			}
		}
		if (mmd != null) {
			for (int i = 0; i < mmd.getMacroCount(); i++) {
				Macro m = mmd.getMacro(i);
				Object v = table.get(m.getMacroName());
				if (m.getType() == 0 && v != null) {
					ctx.setMacroValue(m.getMacroName(), v.toString());
				}
			}
		}
	}

	/**
	 * Paging settings of the report's print setup for a page area of width x height pixels (both
	 * below 0: the whole report on one page; 0: the print setup's paper) holding at most columns
	 * columns (0: as many as fit).
	 */
	public static PagerInfo getPagerInfo(IReport report, int width, int height, int columns) {
		PrintSetup ps = report.getPrintSetup();
		PagerInfo pi = new PagerInfo(ps == null ? new PrintSetup() : ps);
		if (width < 0 && height < 0) {
			pi.setPaperSize(1.0E9F, 1.0E9F);
		} else {
			float w = width > 0 ? width * 25.4f / 72f + pi.getLeftMargin() + pi.getRightMargin() : pi.getPaperWidth();
			float h = height > 0 ? height * 25.4f / 72f + pi.getTopMargin() + pi.getBottomMargin() : pi.getPaperHeight();
			pi.setPaperSize(w, h);
		}
		pi.setColNumPerPage(columns > 0 ? columns : 0);
		return pi;
	}
}
