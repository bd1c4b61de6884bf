<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<h2>Console shut down</h2>
<p>The console has shut down. You can close this window; start the console again to use it.</p>
