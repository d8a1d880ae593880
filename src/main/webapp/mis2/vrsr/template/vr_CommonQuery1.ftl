<#-- Static page of a complex report with a common query area (ComplexShowPageGenerator): as
     vr_CommonQuery.ftl, with the query area above the report (hidden when isShowBtn is false). -->
<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/report.tld" prefix="report" %>
<html>
<head>
<title>${saveName!resID!""}</title>
<link rel="stylesheet" type="text/css" href="<%= request.getContextPath() %>/mis2/style/s1/style.css?v=${css_style}">
<#list getCustomscssFilesList as css>
<link rel="stylesheet" type="text/css" href="<%= request.getContextPath() %>${css}?v=${cacheVersion}">
</#list>
<script type="text/javascript" src="<%= request.getContextPath() %>/mis2/vrsr/js/vr_show_noframe.js?v=${js_vr_show_noframe}"></script>
<#list getCustomsjsFilesList as js>
<script type="text/javascript" src="<%= request.getContextPath() %>${js}?v=${cacheVersion}"></script>
</#list>
</head>
<body>
<div id="report1_commonQuery"<#if !isShowBtn> style="display:none"</#if>></div>
<report:viewReport name="report1" srcType="file" fileName="${(res_server_path!"")?keep_after_last("/")}" params="${r"${param.params}"}"/>
</body>
</html>
