/*
 * Stand-in for the platform's Word export servlet (mapped at /gez_expWordServlet), to which the
 * view servlet's export forwards a Word export in the openxml format: it writes the calculated
 * report of the cache cacheID of the report raq as a .docx attachment through the engine's
 * WordOpenXML. It keeps the session's export status OpenXML_<raq>_Statu: 100 once written, -1 and
 * the message OpenXML_<raq>_Message when the export fails.
 */
package com.runqian.mis2.export;

import com.runqian.report4.cache.CacheManager;
import com.runqian.report4.usermodel.IReport;
import com.runqian.report4.view.oxml.word.WordOpenXML;

import java.io.IOException;
import java.net.URLEncoder;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ExpWordServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String raq = request.getParameter("raq");
		try {
			IReport report = CacheManager.getInstance().getReportCache(raq, request.getParameter("cacheID")).getReport(false);
			response.setContentType("application/vnd.openxmlformats-officedocument.wordprocessingml.document");
			response.setHeader("Content-Disposition", "attachment; filename="
					+ URLEncoder.encode(raq.replaceAll("\\.[^.]*$", "") + ".docx", "UTF-8"));
			WordOpenXML word = new WordOpenXML(response.getOutputStream());
			word.writeHead();
			word.export(report);
			word.writeEnd();
			request.getSession().setAttribute("OpenXML_" + raq + "_Statu", Integer.valueOf(100));
		} catch (IOException | RuntimeException e) {
			request.getSession().setAttribute("OpenXML_" + raq + "_Statu", Integer.valueOf(-1));
			request.getSession().setAttribute("OpenXML_" + raq + "_Message", e.getMessage());
			throw e;
		}
	}
}
