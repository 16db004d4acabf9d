<%@ page contentType="text/xml; charset=UTF-8" %><%
	// Answers the master select's request: one child of the root per item of the chosen kind,
	// its text the label and its value attribute the value.
	java.util.Map items=new java.util.HashMap();
	items.put("fruit", new String[] {"Apple", "Pear", "Plum"});
	items.put("vegetable", new String[] {"Bean", "Carrot"});
	items.put("nut", new String[] {"Almond", "Walnut"});
	String[] list=(String[])items.get(request.getParameter("master"));
%><items><%
	for (int i=0; list!=null && i<list.length; i++)
	{
%><item value="<%= list[i].toLowerCase() %>"><%= list[i] %></item><%
	}
%></items>
