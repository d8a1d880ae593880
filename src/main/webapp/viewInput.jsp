<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/report.tld" prefix="report" %>
<html>
<head><title>Input report</title></head>
<body>
<report:viewInput name="report1" srcType="file" fileName="${param.raq}" params="${param.params}"/>
</body>
</html>
