/* Stand-in for the reporting engine's hyperlink listener: rewrites a link URL before it is written. */
package com.runqian.report4.view.html;

import javax.servlet.http.HttpServletRequest;

public interface LinkUrlListener {

	String getLinkUrl(HttpServletRequest request, String url);
}
