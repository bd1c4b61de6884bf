<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ include file="/WEB-INF/jspf/esc.jspf" %><%
	// Consoleservlet includes this page with request attribute "osp" naming the sub page;
	// "erst" (an error) and "msst" (a message) are shown above it when set.
	Object erst = request.getAttribute("erst");
	Object msst = request.getAttribute("msst");
	String osp = (String)request.getAttribute("osp");
	if (osp == null)
		osp = "console_main.jsp";
	String subpage = "/" + osp;
%><!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>Galnevan Sync Console</title>
<style>
body { font-family: sans-serif; margin: 1em 2em; }
.error { color: #b00000; font-weight: bold; }
.message { color: #006000; }
fieldset { margin-bottom: 1em; }
</style>
</head>
<body>
<h1>Galnevan Sync Console</h1>
<% if (erst != null) { %>
<p class="error" id="erst"><%= esc(erst.toString()) %></p>
<% } %>
<% if (msst != null) { %>
<p class="message" id="msst"><%= esc(msst.toString()) %></p>
<% } %>
<jsp:include page="<%= subpage %>" />
</body>
</html>
