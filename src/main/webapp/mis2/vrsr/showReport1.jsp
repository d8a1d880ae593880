<%@ page contentType="text/html; charset=UTF-8" import="com.runqian.mis2.util.DBAccess,com.runqian.mis2.sysmanage.resmanage.persistence.ResDao" %>
<%@ taglib uri="/WEB-INF/report.tld" prefix="report" %><%
// The general report page of a resource (resID): its report file (t_res.res_path) through the view tag.
String path = null;
DBAccess dba = new DBAccess();
try {
	path = new ResDao().getRespath(Integer.parseInt(request.getParameter("resID")), dba);
} finally {
	dba.close();
}
String raq = path == null ? "" : path.substring(path.lastIndexOf('/') + 1);
%><html>
<head><title>Report</title></head>
<body>
<report:viewReport name="report1" srcType="file" fileName="<%= raq %>" params="${param.params}"/>
</body>
</html>
