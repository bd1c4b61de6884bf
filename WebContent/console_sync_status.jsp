<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%
	// sub page of basepage.jsp after cmd=ss (start sync).
	String ss = (String)request.getAttribute("statestringout");
%>
<h2>Sync started</h2>
<p>The sync has started. It runs in the background; the status log shows what it is doing.</p>
<form method="post" action="console.jsp" accept-charset="UTF-8">
<input type="hidden" name="cmd" value="sl">
<% if (ss != null) { %><input type="hidden" name="statestringin" value="<%= io.utils.Utils.htmlescape(ss) %>">
<% } %><input type="submit" value="Show status log">
</form>
<p><a href="console.jsp">Back to the main page</a></p>
