<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<h2>An error happened</h2>
<p>An error happened while the console handled the request (see the message above, and the log for details).</p>
<p><a href="console.jsp">Back to the main page</a></p>
