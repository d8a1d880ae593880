package com.ixrotor.view.listener;

import com.runqian.report4.view.html.LinkUrlListener;
import com.ixrotor.show.utils.MD5Utils;
import com.ixrotor.show.utils.SecurityUrlUtils;

import javax.servlet.http.HttpServletRequest;

/**
 * Marks the report links with the session they were written for, so that a link handed on to
 * another session can be told apart: links to resources of the link registry and direct report
 * links get the security info (see SecurityUrlUtils); other links are left as they are.
 */
public class LinkForSecListener implements LinkUrlListener {

	/**
	 * The url with the security info of the request's session (the MD5 of the session id); the url
	 * itself when there is no request or url.
	 */
	public String getLinkUrl(HttpServletRequest request, String url) {
		if (request == null || url == null) {
			return url;
		}
		String secInfo = MD5Utils.md5(request.getSession().getId());
		return SecurityUrlUtils.getLinkUrl(request, secInfo, url);
	}
}
