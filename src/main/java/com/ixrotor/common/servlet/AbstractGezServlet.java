package com.ixrotor.common.servlet;

import com.ixrotor.cache.h2.H2Utils;
import com.ixrotor.schedule.utils.PathUtils;
import com.ixrotor.schedule.utils.RequestUtil;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base of the platform's servlets. At start it hands the web app's context to PathUtils and its
 * temp folder to H2Utils; during each request RequestUtil holds the current request.
 */
public class AbstractGezServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	/**
	 * PathUtils and H2Utils are set up before super.init(config), because that calls the
	 * subclass's init(), which already reads paths and the H2 cache.
	 */
	@Override
	public void init(ServletConfig config) throws ServletException {
		ServletContext context = config.getServletContext();
		PathUtils.init(context);
		Object tempDir = context.getAttribute("javax.servlet.context.tempdir");
		if (tempDir instanceof File) {
			H2Utils.setDbFolder(((File) tempDir).getAbsolutePath());
		}
		super.init(config);
	}

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		RequestUtil.setRequest(req);
		resp.setCharacterEncoding("UTF-8");
		try {
			super.service(req, resp);
		} finally {
			RequestUtil.setRequest(null);
		}
	}
}
