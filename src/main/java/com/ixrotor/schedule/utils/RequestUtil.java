package com.ixrotor.schedule.utils;

import javax.servlet.http.HttpServletRequest;

/**
 * The request that the current thread serves. The servlet base class sets it when a request
 * comes in and clears it (null) when the request is done.
 */
public class RequestUtil {

	private static final ThreadLocal<HttpServletRequest> CURRENT = new ThreadLocal<HttpServletRequest>();

	/**
	 * Sets the current thread's request; null clears it.
	 */
	public static void setRequest(HttpServletRequest request) {
		if (request == null) {
			CURRENT.remove();
		} else {
			CURRENT.set(request);
		}
	}

	/**
	 * The current thread's request, or null outside a request.
	 */
	public static HttpServletRequest getRequest() {
		return CURRENT.get();
	}
}
