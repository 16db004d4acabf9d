<%@ taglib uri="urn:com.cj.ajax" prefix="ajax" %>
<%
	// The master's source: each map gives the option's label under "name" and its value under "code".
	java.util.List kinds=new java.util.ArrayList();
	String[][] rows={{"Fruit", "fruit"}, {"Vegetable", "vegetable"}};
	for (int i=0; i<rows.length; i++)
	{
		java.util.Map kind=new java.util.HashMap();
		kind.put("name", rows[i][0]);
		kind.put("code", rows[i][1]);
		kinds.add(kind);
	}
	pageContext.setAttribute("kinds", kinds);
%>
<html>
<head>
<title>ajaxselect example</title>
<script type="text/javascript" src="cjAjaxEngine.js"></script>
</head>
<body>
<form>
Kind:
<ajax:select name="kind" id="kind" url="items.jsp" slaveId="item" source="${kinds}" option="name" value="code">
	<ajax:option value="nut">Nut</ajax:option>
	<ajax:selectedValue>vegetable</ajax:selectedValue>
</ajax:select>
Item:
<select name="item" id="item" disabled></select>
</form>
</body>
</html>
