<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
	import="java.util.List,java.util.Properties,io.utils.Utils,io.utils.direntry,net.galnevan.sync.shareitem" %><%@ include file="/WEB-INF/jspf/esc.jspf" %><%!
	// the hidden fields every form carries: the command and, when there is one, the state string.
	static String hidden(String cmd, String statestring) {
		String h = "<input type=\"hidden\" name=\"cmd\" value=\"" + esc(cmd) + "\">\n";
		if (statestring != null)
			h += "<input type=\"hidden\" name=\"statestringin\" value=\"" + esc(statestring) + "\">\n";
		return h;
	}

	// a folder name without leading or trailing slashes, to compare "a/" with "a" or "/a/".
	static String bare(String s) {
		if (s == null)
			return "";
		s = s.trim();
		while (s.startsWith("/"))
			s = s.substring(1);
		while (s.endsWith("/"))
			s = s.substring(0, s.length() - 1);
		return s;
	}

	// the options of a folder select: the folders under the base path, with selected marked.
	// A selected folder that is not among them (a deeper folder) is listed first, so the
	// form sends it back unchanged instead of the first folder of the list.
	static String options(List<?> folders, String selected) {
		StringBuilder sb = new StringBuilder();
		boolean found = false;
		if (folders != null)
			for (Object o : folders)
				if (selected != null && bare(String.valueOf(o)).equals(bare(selected)))
					found = true;
		if (selected != null && !found && bare(selected).length() > 0)
			sb.append("<option value=\"").append(esc(selected)).append("\" selected>").append(esc(selected)).append("</option>\n");
		if (folders != null) {
			for (Object o : folders) {
				String f = String.valueOf(o);
				boolean sel = found && bare(f).equals(bare(selected));
				sb.append("<option value=\"").append(esc(f)).append("\"").append(sel ? " selected" : "").append(">").append(esc(f)).append("</option>\n");
			}
		}
		return sb.toString();
	}
%><%
	// sub page of basepage.jsp, from the request attributes MainFunctions.loadmainpage sets.
	Properties jcfg = (Properties)request.getAttribute("jcfg");
	String bp = (String)request.getAttribute("bp");
	if (bp == null && jcfg != null)
		bp = jcfg.getProperty("galnevan-sync-share-directory");
	List<?> bpdl = (List<?>)request.getAttribute("bpdl");
	List<?> sil = (List<?>)request.getAttribute("sil");
	boolean anf = "true".equals(request.getAttribute("anf"));
	boolean ddb = "true".equals(request.getAttribute("ddb"));
	String ss = (String)request.getAttribute("statestringout");
%>
<h2>Base path</h2>
<form method="post" action="console.jsp" accept-charset="UTF-8">
<%= hidden("cubp", ss) %><label>Folder that holds the share folders: <input type="text" name="tbp" size="60" value="<%= esc(bp) %>"></label>
<input type="submit" value="Update base path">
</form>

<h2>Folders under the base path</h2>
<% if (bpdl == null || bpdl.isEmpty()) { %>
<p>There are no folders under the base path yet.</p>
<% } else { %>
<ul id="bpdl">
<% for (Object f : bpdl) { %><li><%= esc(String.valueOf(f)) %></li>
<% } %></ul>
<% } %>
<form method="post" action="console.jsp" accept-charset="UTF-8">
<%= hidden("ccsd", ss) %><label>New share folder: <input type="text" name="tcsd" size="40"></label>
<input type="submit" value="Create folder">
</form>

<h2>Share groups</h2>
<% if (sil == null || sil.isEmpty()) { %>
<p>There are no share groups yet.</p>
<% } else { %>
<form method="post" action="console.jsp" accept-charset="UTF-8">
<%= hidden("cusios", ss) %><%
	for (Object o : sil) {
		shareitem si = (shareitem)o;
		String g = si.groupname == null ? "" : si.groupname;
		String eg = Utils.htmlescape(g);
%><fieldset>
<legend>Group <%= esc(g) %></legend>
<p><label>Folder: <select name="<%= esc("sdl-" + eg) %>">
<%= options(bpdl, si.sharedirectory) %></select></label>
<% if (si.groupmaxstorage != null && si.groupmaxstorage.length() > 0) { %> Max storage: <%= esc(si.groupmaxstorage) %><% } %></p>
<% if (si.direntrylist == null || si.direntrylist.isEmpty()) { %>
<p>No folders found for this group.</p>
<% } else { %>
<table>
<tr><th>Folder</th><th>Sync in</th><th>Sync out</th></tr>
<%
		for (direntry de : si.direntrylist) {
			String erp = Utils.htmlescape(de.relativepath == null ? "" : de.relativepath);
%><tr><td><%= esc(de.relativepath) %></td>
<td><input type="checkbox" name="<%= esc("si-" + eg + "-" + erp) %>" value="true"<%= de.syncin ? " checked" : "" %>></td>
<td><input type="checkbox" name="<%= esc("so-" + eg + "-" + erp) %>" value="true"<%= de.syncout ? " checked" : "" %>></td></tr>
<%		} %></table>
<% } %></fieldset>
<% } %><input type="submit" value="Save group settings">
</form>
<h3>Delete a group</h3>
<% for (Object o : sil) { shareitem si = (shareitem)o; %><form method="post" action="console.jsp" accept-charset="UTF-8">
<%= hidden("delgrp", ss) %><input type="hidden" name="dat1" value="<%= esc(si.groupname) %>">
<input type="submit" value="Delete group <%= esc(si.groupname) %>">
</form>
<% } %>
<% } %>

<h2>New share group</h2>
<form method="post" action="console.jsp" accept-charset="UTF-8">
<%= hidden("cgrp", ss) %><p><label>Group name: <input type="text" name="tcgrname"></label></p>
<p><label>Group password: <input type="password" name="tcgrpw"></label></p>
<p><label>Folder: <select name="sdl">
<%= options(bpdl, null) %></select></label></p>
<p><label>Max storage: <input type="text" name="tcgrpms" value="5" size="6"></label></p>
<input type="submit" value="Create group">
</form>

<h2>Settings</h2>
<form method="post" action="console.jsp" accept-charset="UTF-8">
<%= hidden("cuanf", ss) %><label><input type="checkbox" name="tanf" value="true"<%= anf ? " checked" : "" %>> Accept new folders</label>
<input type="submit" value="Save">
</form>
<form method="post" action="console.jsp" accept-charset="UTF-8">
<%= hidden("ud", ss) %><label><input type="checkbox" name="dbg" value="true"<%= ddb ? " checked" : "" %>> Debugging</label>
<input type="submit" value="Save">
</form>

<h2>Sync</h2>
<form method="post" action="console.jsp" accept-charset="UTF-8">
<%= hidden("ss", ss) %><input type="submit" value="Start sync">
</form>
<form method="post" action="console.jsp" accept-charset="UTF-8">
<%= hidden("sl", ss) %><input type="submit" value="Status log">
</form>
<form method="post" action="console.jsp" accept-charset="UTF-8">
<%= hidden("exc", ss) %><input type="submit" value="Exit console">
</form>
