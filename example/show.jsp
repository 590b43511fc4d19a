<%@ page contentType="text/plain" session="false" %>
uri=<%= request.getRequestURI() %>
query=<%= request.getQueryString() %>
id=<%= request.getParameter("id") %>
greeting=<%= request.getParameter("greeting") %>
