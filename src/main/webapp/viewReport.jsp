<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/report.tld" prefix="report" %>
<html>
<head><title>Report</title></head>
<body>
<report:viewReport name="report1" srcType="file" fileName="${param.raq}" params="${param.params}"/>
</body>
</html>
