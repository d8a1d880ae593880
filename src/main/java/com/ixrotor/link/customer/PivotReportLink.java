/*
 * Supplies a pivot report's link target: getLinkUrl ignores the request and returns one fixed JSP
 * path.
 */
package com.ixrotor.link.customer;

import javax.servlet.http.HttpServletRequest;

/**
 * 
 *  自編客戶類 (本範例為交叉表報表JSP連結客戶類)
 *                                 
 */
public class PivotReportLink {
	public String getLinkUrl(HttpServletRequest request){
		return "/mis2/testLink.jsp"; // 指定連結testLink.jsp頁面
	}	
}
