package com.ixrotor.schedule.utils;

import com.ixrotor.utils.NGRPathUtils;

import java.io.File;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * Folders and URLs of the web application. init(ServletContext), called by the servlet base class
 * at start-up, records the real folder of the web root and the context path.
 * Folders carry no trailing separator: callers append "/mis2/...".
 */
public class PathUtils {

	private static String realRoot;
	private static String contextPath = "";

	/**
	 * Records the web root's real folder and the context path of ctx.
	 */
	public static synchronized void init(ServletContext ctx) {
		String root = ctx.getRealPath("/");
		if (root != null) {
			realRoot = new File(root).getAbsolutePath();
		}
		contextPath = ctx.getContextPath() == null ? "" : ctx.getContextPath();
	}

	/**
	 * Real folder of the web root with native separators (null before init).
	 */
	public static String getAppRealPath() {
		return realRoot;
	}

	/**
	 * The same folder with '/' separators, the form that callers look for in normalized paths.
	 */
	public static String getAppPhyPath() {
		return realRoot == null ? null : realRoot.replace('\\', '/');
	}

	/**
	 * Context path of the web application ("" at the server root).
	 */
	public static String getAppName() {
		return contextPath;
	}

	/**
	 * Real file path of a web path ("/mis2/x.xml" or "mis2/x.xml"); "" gives the web root.
	 */
	public static String getGezRealPath(ServletContext ctx, String path) {
		if (realRoot == null && ctx != null) {
			init(ctx);
		}
		String p = path == null ? "" : path.replace('\\', '/');
		if (p.length() > 0 && !p.startsWith("/")) {
			p = "/" + p;
		}
		return (realRoot == null ? "" : realRoot) + p.replace('/', File.separatorChar);
	}

	/**
	 * As getGezRealPath(ServletContext, String); request may be null.
	 */
	public static String getGezRealPath(HttpServletRequest request, String path) {
		return getGezRealPath(request == null ? null : request.getServletContext(), path);
	}

	/**
	 * URL of a web path relative to the server: context path + path.
	 */
	public static String getRelativeUrl(HttpServletRequest request, String path) {
		return contextPathOf(request) + path;
	}

	/**
	 * URL of a path under the pages' folder (/mis2): "/Charts/a.swf" gives "/ctx/mis2/Charts/a.swf".
	 */
	public static String getRelativeJspUrl(HttpServletRequest request, String path) {
		return contextPathOf(request) + jspRoot() + path;
	}

	/**
	 * Full URL (scheme, host, port) of a web path.
	 */
	public static String getAbsoluteUrl(HttpServletRequest request, String path) {
		return serverUrl(request) + getRelativeUrl(request, path);
	}

	/**
	 * Full URL of a path under the pages' folder.
	 */
	public static String getAbsoluteJspUrl(HttpServletRequest request, String path) {
		return serverUrl(request) + getRelativeJspUrl(request, path);
	}

	private static String contextPathOf(HttpServletRequest request) {
		return request == null ? contextPath : request.getContextPath();
	}

	private static String jspRoot() {
		String root = NGRPathUtils.getPathRoot();
		return root.endsWith("/") ? root.substring(0, root.length() - 1) : root;
	}

	private static String serverUrl(HttpServletRequest request) {
		String scheme = request.getScheme();
		int port = request.getServerPort();
		boolean defaultPort = ("http".equals(scheme) && port == 80) || ("https".equals(scheme) && port == 443);
		return scheme + "://" + request.getServerName() + (defaultPort ? "" : ":" + port);
	}
}
