<%@ page contentType="text/html; charset=UTF-8" import="com.fendavik.view.cache.ShowPageCacheManager,java.util.HashMap,java.util.Map" %><%
// The report of a resource (resID): its static page when its t_res.SYS_BACK2 asks for one
// ("fastShowPage":"yes"; written from the template on first use), else the general report page.
// action=delete drops the resource's static page, action=deleteAll every static page.
ShowPageCacheManager pages = ShowPageCacheManager.getInstance();
String resID = request.getParameter("resID");
String action = request.getParameter("action");
if ("delete".equals(action) || "deleteAll".equals(action)) {
	if ("delete".equals(action)) {
		pages.deleteShowPage(resID);
	} else {
		pages.deleteALLShowPage();
	}
	out.print("deleted");
	return;
}
if (pages.isNeedShowPage(resID) && !pages.isShowPageExist(resID)) {
	Map<String, Object> params = new HashMap<String, Object>();
	for (Map.Entry<String, String[]> e : request.getParameterMap().entrySet()) {
		params.put(e.getKey(), e.getValue()[0]);
	}
	pages.cacheShowReportPage(resID, params);
}
%><jsp:forward page="<%= pages.getShowPagePathByResID(resID) %>"/>
