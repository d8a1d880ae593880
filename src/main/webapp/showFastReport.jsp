<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/report.tld" prefix="report" %>
<html>
<head><title>Fast report</title></head>
<body>
<report:showFastPivot reportId="${param.reportId}" filePath="${param.filePath}" reportType="${param.reportType}"/>
</body>
</html>
