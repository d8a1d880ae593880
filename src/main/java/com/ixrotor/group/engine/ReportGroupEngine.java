package com.ixrotor.group.engine;

import com.runqian.report4.cache.CacheManager;
import com.runqian.report4.cache.ReportEntry;
import com.runqian.report4.usermodel.Context;
import com.runqian.report4.usermodel.IReport;
import com.runqian.report4.usermodel.ReportGroup;
import com.runqian.report4.usermodel.SubReportConfig;
import com.runqian.report4.util.ReportUtils;
import com.ixrotor.group.domain.newGroupSheetLoader;
import com.ixrotor.schedule.utils.PathUtils;
import com.ixrotor.showReport.utils.ShowReportUtils;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.servlet.http.HttpSession;

/**
 * Engine of a cross-domain report group: a group with at least one sheet whose report lies
 * on another server (an http address). The sheets' definitions are read on the server
 * first (get), so that they can be prepared before calc puts each one into the report cache.
 * A definition once read is attached to its sheet's config (type 3), so later reads of the
 * group use it instead of the address.
 */
public class ReportGroupEngine {

	/** Sheet url types: relative to the main dir, local file, http address, definition in the config */
	private static final byte URL_RELATIVE = 0;
	private static final byte URL_FILE = 1;
	private static final byte URL_HTTP = 2;
	private static final byte URL_DEFINE = 3;

	private final ReportGroup group;
	private final String srcType;
	private final String beanName;
	private final HttpSession session;
	private final Context context;
	private final IReport[] defines;
	private final boolean crossDomain;
	private GroupEngine validityEngine;

	public ReportGroupEngine(ReportGroup group, Context context) {
		this(group, null, null, null, context);
	}

	/**
	 * @param srcType "file" when relative sheets are files of the web application
	 * @param beanName prefix of the cache entry names, may be null
	 * @param session the session, to map relative sheets to files; may be null
	 */
	public ReportGroupEngine(ReportGroup group, String srcType, String beanName, HttpSession session,
			Context context) {
		this.group = group;
		this.srcType = srcType;
		this.beanName = beanName;
		this.session = session;
		this.context = context;
		this.defines = new IReport[group.getItemCount()];
		boolean cross = false;
		for (int i = 0; i < defines.length; i++) {
			if (getConfig(i).getURLType() == URL_HTTP) {
				cross = true;
			}
		}
		this.crossDomain = cross;
	}

	public boolean isCrossDomainGroup() {
		return crossDomain;
	}

	public int count() {
		return group.getItemCount();
	}

	public String getHtmlId(int index) {
		return group.getItem(index).getHtmlId();
	}

	/**
	 * The definition of a sheet, read on first use.
	 */
	public Object get(int index) throws Exception {
		if (defines[index] == null) {
			SubReportConfig config = getConfig(index);
			defines[index] = readDefine(config);
			config.setSubReportDefine(defines[index]);
			config.setURLType(URL_DEFINE);
		}
		return defines[index];
	}

	/**
	 * Puts each sheet's definition into the report cache under a new name.
	 * @return one entry per sheet, in the group's order
	 */
	public List<ReportEntry> calc() throws Exception {
		CacheManager cm = CacheManager.getInstance();
		String prefix = (beanName == null ? "group_item" : beanName) + "_" + System.currentTimeMillis()
				+ new Random().nextInt(100) + "_";
		List<ReportEntry> entries = new ArrayList<ReportEntry>();
		for (int i = 0; i < count(); i++) {
			IReport define = (IReport) get(i);
			String entryName = prefix + i;
			if (cm.hasReportEntry(entryName)) {
				cm.deleteReportEntry(entryName);
			}
			entries.add(cm.getReportEntry(entryName, new newGroupSheetLoader(define)));
		}
		return entries;
	}

	/**
	 * The group's validity rules, with the references to the sheets' cells replaced by values.
	 */
	public List getValidityList() throws Exception {
		if (!hasRules()) {
			return group.getValidityList();
		}
		return getValidityEngine().getValidityList();
	}

	/**
	 * The group's auto-calc rules, with the references to the sheets' cells replaced by values.
	 */
	public List getAutoCalcList() throws Exception {
		if (!hasRules()) {
			return group.getAutoCalcList();
		}
		return getValidityEngine().getAutoCalcList();
	}

	private boolean hasRules() {
		List validity = group.getValidityList();
		List autoCalc = group.getAutoCalcList();
		return (validity != null && validity.size() > 0) || (autoCalc != null && autoCalc.size() > 0);
	}

	// the sheets are computed by a GroupEngine over the definitions read here
	private GroupEngine getValidityEngine() throws Exception {
		if (validityEngine == null) {
			for (int i = 0; i < count(); i++) {
				get(i);
			}
			try {
				GroupEngine engine = new GroupEngine(group, context, 1L);
				engine.calcAll();
				validityEngine = engine;
			} catch (Exception e) {
				throw e;
			} catch (Throwable t) {
				throw new Exception(t);
			}
		}
		return validityEngine;
	}

	private SubReportConfig getConfig(int index) {
		return group.getReportMetaData().getSubReportConfig(group.getItem(index).getName());
	}

	private IReport readDefine(SubReportConfig config) throws Exception {
		String url = config.getURL();
		switch (config.getURLType()) {
		case URL_RELATIVE:
			String path = Context.getMainDir() + "/" + url;
			if ("file".equals(srcType) && session != null) {
				return ReportUtils.read(PathUtils.getGezRealPath(session.getServletContext(), path));
			}
			return (IReport) ShowReportUtils.getReportDefineWithPath(path, 18);
		case URL_FILE:
			return ReportUtils.read(url);
		case URL_HTTP:
			InputStream in = new URL(url).openStream();
			try {
				return ReportUtils.read(in);
			} finally {
				in.close();
			}
		default:
			return (IReport) config.getSubReportDefine();
		}
	}
}
