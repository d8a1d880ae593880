/*
 * Stand-in for the platform's sign-in (mapped at /signIn): it checks no password and signs the
 * session in as the user named by the parameter userId, holding a UserInfo with no macro values
 * as "sys_UserInfo". It answers the user id, or 400 when userId is missing.
 */
package com.runqian.mis2.access;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SignInServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String userId = request.getParameter("userId");
		if (userId == null || userId.trim().length() == 0) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "userId is missing");
			return;
		}
		request.getSession().setAttribute("sys_UserInfo", new UserInfo(userId.trim(), null));
		response.setContentType("text/plain; charset=UTF-8");
		response.getWriter().write(userId.trim());
	}
}
