<%@ page contentType="text/xml; charset=UTF-8" import="com.ixrotor.show.service.pivot.PivotFieldFilterData" %><%= new PivotFieldFilterData(request).getFieldDataXml() %>
