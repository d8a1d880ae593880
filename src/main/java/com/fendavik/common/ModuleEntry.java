package com.fendavik.common;

import com.fendavik.exception.FendavikException;
import com.ixrotor.common.log.GEZLoggerManager;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A module served through the platform's unified entry (ModuleEntryServlet). A subclass either
 * overrides processRawRequest, or overrides processParameterMap and lets the default
 * processRawRequest write its result.
 */
public abstract class ModuleEntry {

	/**
	 * Writes what processParameterMap returns for the request's parameters, as UTF-8 text.
	 */
	public void processRawRequest(HttpServletRequest request, HttpServletResponse response) throws FendavikException {
		String result = processParameterMap(request.getParameterMap());
		try {
			response.setContentType("text/plain;charset=UTF-8");
			PrintWriter out = response.getWriter();
			out.print(result == null ? "" : result);
			out.flush();
		} catch (IOException e) {
			throw new FendavikException(getClass().getName(), GEZLoggerManager.LOGLEVEL_ERROR,
					"writing the response failed", e, "{}");
		}
	}

	/**
	 * Answers a request given its parameters. A subclass that uses the default processRawRequest
	 * must override this.
	 */
	public String processParameterMap(Map<String, String[]> params) throws FendavikException {
		throw new FendavikException(getClass().getName(), GEZLoggerManager.LOGLEVEL_ERROR,
				"processParameterMap is not implemented", null, "{}");
	}
}
