/* Stand-in for the reporting engine's servlet mappings: the URL at which a servlet class is mapped in the web app. */
package com.runqian.report4.view;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;
import javax.servlet.ServletRegistration;

public class ServletMappings {

	/** The engine servlet's URL when the web app has not been read yet. */
	private static final String DEFAULT_REPORT_SERVLET = "/reportServlet";

	private static final Map<String, String> MAPPINGS = new ConcurrentHashMap<String, String>();

	/**
	 * The first URL pattern of the servlet of that class, without a trailing "/*"; ReportServlet
	 * answers /reportServlet until the web app's registrations have been read.
	 */
	public static String getMapping(String className) {
		String url = MAPPINGS.get(className);
		if (url == null && ReportServlet.class.getName().equals(className)) {
			url = DEFAULT_REPORT_SERVLET;
		}
		return url;
	}

	/**
	 * Reads the servlet registrations of the web app (called when ReportServlet starts).
	 */
	static void load(ServletContext ctx) {
		Map<String, ? extends ServletRegistration> regs = ctx.getServletRegistrations();
		for (ServletRegistration reg : regs.values()) {
			Collection<String> urls = reg.getMappings();
			if (reg.getClassName() == null || urls == null || urls.isEmpty()) {
				continue;
			}
			String url = urls.iterator().next();
			if (url.endsWith("/*")) {
				url = url.substring(0, url.length() - 2);
			}
			MAPPINGS.put(reg.getClassName(), url);
		}
	}
}
