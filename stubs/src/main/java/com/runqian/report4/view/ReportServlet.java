/*
 * Stand-in for the reporting engine's servlet (mapped at /reportServlet). It answers the requests
 * the project's pages send it: action 10 serves a script, style or page resource from the class
 * path (file=/com/.../x.js; x4ns.js is x.js), action 8 takes a parameter form back to its result
 * page with the posted values, and the Excel import actions (17 file form, 16 sheet choice) are
 * handed on to the project's own import handlers.
 */
package com.runqian.report4.view;

import com.runqian.report4.cache.CacheManager;
import com.runqian.report4.usermodel.Context;

import com.ixrotor.view.VRSelectExcelFileServlet;
import com.ixrotor.view.VRUploadExcelServlet;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ReportServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	/** Value for document.domain in the pages written; empty: not set. Init-param jsDomain. */
	public static String jsDomain = "";

	/** Folder of the engine's temporary files. */
	public static String tempDir = new File(System.getProperty("java.io.tmpdir"), "reportTemp").getAbsolutePath();

	public void init() throws ServletException {
		ServletMappings.load(getServletContext());
		String domain = getInitParameter("jsDomain");
		if (domain != null) {
			jsDomain = domain.trim();
		}
		Object dir = getServletContext().getAttribute("javax.servlet.context.tempdir");
		if (dir instanceof File) {
			tempDir = new File((File) dir, "reportTemp").getAbsolutePath();
		}
		ReportConfigManagerImpl.getInstance();
		CacheManager.getInstance().setReportHome(getServletContext().getRealPath(Context.getMainDir()));
	}

	/**
	 * The URL prefix of the web app, i.e. its context path.
	 */
	public static String getUrlPrefix(HttpServletRequest request) {
		return request.getContextPath();
	}

	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		service0(req, resp);
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		service0(req, resp);
	}

	private void service0(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String action = req.getParameter("action");
		if ("10".equals(action)) {
			sendResource(req.getParameter("file"), resp);
		} else if ("8".equals(action)) {
			backToResultPage(req, resp);
		} else if ("16".equals(action)) {
			new VRUploadExcelServlet().service(req, resp, getServletConfig(), getServletContext());
		} else if ("17".equals(action)) {
			new VRSelectExcelFileServlet().service(req, resp);
		} else {
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "unknown action");
		}
	}

	/**
	 * Writes a resource of the class path; only scripts, styles, pages and images, and no path
	 * that climbs out with "..".
	 */
	private void sendResource(String file, HttpServletResponse resp) throws IOException {
		String type = file == null ? null : contentType(file);
		if (type == null || file.indexOf("..") >= 0) {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		String path = file.startsWith("/") ? file.substring(1) : file;
		InputStream in = ReportServlet.class.getClassLoader().getResourceAsStream(path);
		if (in == null && path.endsWith("4ns.js")) {
			// a script for browsers other than IE (input4ns.js) is the same text as its plain one here
			in = ReportServlet.class.getClassLoader().getResourceAsStream(path.substring(0, path.length() - 6) + ".js");
		}
		if (in == null) {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		try {
			resp.setContentType(type);
			OutputStream out = resp.getOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			out.flush();
		} finally {
			in.close();
		}
	}

	private static String contentType(String file) {
		String f = file.toLowerCase();
		if (f.endsWith(".js")) {
			return "text/javascript;charset=UTF-8";
		}
		if (f.endsWith(".css")) {
			return "text/css;charset=UTF-8";
		}
		if (f.endsWith(".html") || f.endsWith(".htm")) {
			return "text/html;charset=UTF-8";
		}
		if (f.endsWith(".gif")) {
			return "image/gif";
		}
		if (f.endsWith(".png")) {
			return "image/png";
		}
		if (f.endsWith(".jpg")) {
			return "image/jpeg";
		}
		return null;
	}

	/**
	 * Redirects to the form's resultPage (a page of this server) with the posted values in its
	 * query in place of the values it held, so the report page reads them as request parameters.
	 */
	private void backToResultPage(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String page = req.getParameter("resultPage");
		if (page == null || !page.startsWith("/") || page.startsWith("//")) {
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "no result page");
			return;
		}
		StringBuilder url = new StringBuilder();
		int q = page.indexOf('?');
		url.append(q < 0 ? page : page.substring(0, q));
		char sep = '?';
		if (q >= 0) {
			for (String pair : page.substring(q + 1).split("&")) {
				int eq = pair.indexOf('=');
				String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
				if (pair.length() == 0 || req.getParameter(name) != null) {
					continue;
				}
				url.append(sep).append(pair);
				sep = '&';
			}
		}
		Enumeration names = req.getParameterNames();
		while (names.hasMoreElements()) {
			String name = (String) names.nextElement();
			if ("action".equals(name) || "resultPage".equals(name)) {
				continue;
			}
			url.append(sep).append(URLEncoder.encode(name, "UTF-8")).append('=')
					.append(URLEncoder.encode(req.getParameter(name), "UTF-8"));
			sep = '&';
		}
		resp.sendRedirect(url.toString());
	}
}
