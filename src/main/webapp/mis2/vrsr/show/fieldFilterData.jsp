<%@ page contentType="text/xml; charset=UTF-8" import="com.ixrotor.show.service.fast.FastFieldFilterData" %><%= new FastFieldFilterData(request).getFieldDataXml() %>
