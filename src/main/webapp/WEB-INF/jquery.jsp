<%-- jQuery for the pages, from the webjar org.webjars:jquery (pom.xml), at the paths the tags name (web.xml). --%>
<jsp:forward page="/webjars/jquery/3.7.1/jquery.min.js"/>
