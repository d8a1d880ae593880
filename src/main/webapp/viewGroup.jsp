<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/report.tld" prefix="report" %>
<html>
<head><title>Report group</title></head>
<body>
<report:viewGroup name="group1" fileName="${empty param.fileName ? 'demoGroup.rpg' : param.fileName}" params="${param.params}"/>
</body>
</html>
