<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/report.tld" prefix="report" %>
<%
	// srcType=defineBean: the page hands the tag a definition it holds in the request
	if ("defineBean".equals(request.getParameter("srcType"))) {
		request.setAttribute("ordersBean", com.runqian.report4.util.ReportUtils.read(application.getRealPath("/reportFiles/groupArea.raq")));
	}
%>
<html>
<head><title>Report</title></head>
<body>
<report:viewHtml name="report1" srcType="${param.srcType}" reportFileName="groupArea.raq" beanName="ordersBean" params="${param.params}"/>
</body>
</html>
