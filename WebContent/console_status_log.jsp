<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="java.util.List" %><%@ include file="/WEB-INF/jspf/esc.jspf" %><%
	// the section that cmd=sl returns alone (not inside basepage.jsp): the lines of "jsl".
	List<?> jsl = (List<?>)request.getAttribute("jsl");
%><!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>Galnevan Sync Status Log</title>
</head>
<body>
<h1>Sync status log</h1>
<pre id="jsl">
<%
	if (jsl == null || jsl.isEmpty()) {
		out.print("(the status log is empty)\n");
	}
	else {
		for (Object line : jsl)
			out.print(esc(line == null ? "" : line.toString()) + "\n");
	}
%></pre>
<p><a href="console.jsp">Back to the main page</a></p>
</body>
</html>
