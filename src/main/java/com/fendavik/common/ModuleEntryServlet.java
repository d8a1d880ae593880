/*
 * Answers GET and POST alike by resolving the class named in moduleEntryClass, checking that it
 * extends ModuleEntry, building it with its no-arg constructor and handing it the raw request and
 * response. Every refusal or failure goes through fail, which answers plain UTF-8 text with a 400
 * or 500 status. If the entry has already committed the response, that error text is dropped.
 */
package com.fendavik.common;

import com.ixrotor.common.log.GEZLoggerManager;
import com.ixrotor.common.servlet.AbstractGezServlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The platform's unified entry: makes the ModuleEntry subclass named by the request parameter
 * "moduleEntryClass" (no-arg constructor) and calls its processRawRequest. Any other class is
 * refused. Errors answer a short text naming "moduleEntryName" when given.
 */
public class ModuleEntryServlet extends AbstractGezServlet {

	private static final long serialVersionUID = 1L;

	private static final String MODULE = "ModuleEntry";

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		process(request, response);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		process(request, response);
	}

	private void process(HttpServletRequest request, HttpServletResponse response) throws IOException {
		if (request.getCharacterEncoding() == null) {
			request.setCharacterEncoding("UTF-8");
		}
		response.setCharacterEncoding("UTF-8");
		String className = request.getParameter("moduleEntryClass");
		String entryName = request.getParameter("moduleEntryName");
		// An empty or missing moduleEntryName falls back to the class name, so later error texts
		// name the requested class.
		if (entryName == null || entryName.length() == 0) {
			entryName = className;
		}
		if (className == null || className.trim().length() == 0) {
			fail(response, HttpServletResponse.SC_BAD_REQUEST, "moduleEntryClass is missing");
			return;
		}
		Class<?> entryClass;
		try {
			// Not initialized until it is known to be a module entry.
			entryClass = Class.forName(className.trim(), false, ModuleEntryServlet.class.getClassLoader());
		} catch (ClassNotFoundException e) {
			fail(response, HttpServletResponse.SC_BAD_REQUEST, entryName + ": no such class");
			return;
		}
		// Checked before any constructor runs, so a class outside the ModuleEntry hierarchy is
		// never instantiated or initialized.
		if (!ModuleEntry.class.isAssignableFrom(entryClass)) {
			fail(response, HttpServletResponse.SC_BAD_REQUEST, entryName + ": not a module entry");
			return;
		}
		try {
			ModuleEntry entry = (ModuleEntry) entryClass.getDeclaredConstructor().newInstance();
			entry.processRawRequest(request, response);
		} catch (Throwable e) {
			GEZLoggerManager.log(MODULE, GEZLoggerManager.LOGLEVEL_ERROR, entryName + " failed: " + e);
			String reason = e.getMessage() != null ? e.getMessage() : e.toString();
			fail(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, entryName + ": " + reason);
		}
	}

	private void fail(HttpServletResponse response, int status, String message) throws IOException {
		// Once the response is committed, its status and headers can no longer change, so the
		// error is dropped rather than appended to the entry's partial output; reset then clears
		// whatever is still buffered.
		if (response.isCommitted()) {
			return;
		}
		response.reset();
		response.setStatus(status);
		response.setContentType("text/plain;charset=UTF-8");
		try {
			response.getWriter().print(message);
		} catch (IllegalStateException e) {
			// The entry already took the output stream.
			response.getOutputStream().write(message.getBytes("UTF-8"));
		}
	}
}
