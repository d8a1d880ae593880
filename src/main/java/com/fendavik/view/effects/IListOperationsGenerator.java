package com.fendavik.view.effects;

import java.util.Map;

import org.json.JSONObject;

/**
 * A custom operation on a list report (ViewReportServlet action 42), named by the request
 * parameter actionClass. An implementation has a public no-arg constructor.
 */
public interface IListOperationsGenerator {

	/**
	 * Runs the operation; params holds "request" (the HttpServletRequest). The answer is sent to
	 * the page as is.
	 */
	JSONObject doAction(Map<String, Object> params);
}
