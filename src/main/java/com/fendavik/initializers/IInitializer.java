package com.fendavik.initializers;

import com.fendavik.exception.FendavikException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;

/**
 * A task run by InitializerServlet: init once at start, execute at a fixed period, destory at
 * shutdown.
 */
public interface IInitializer {

	void init(ServletContext servletContext) throws ServletException;

	void execute() throws FendavikException;

	void destory() throws FendavikException;
}
