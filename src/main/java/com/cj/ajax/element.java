/*
 * Holds one option's text, value and selected flag, and renders them as an HTML option element.
 * seltag keeps these in a Vector, sorts them through compareTo and calls render on each.
 */
package com.cj.ajax;

public class element implements Comparable
{
	private String option=null;	
	private String value=null;
	private boolean selected=false;
	
	/**
	 * Orders by option text only, so an ascending sort puts 'apple' before 'pear'.
	 */
	public int compareTo (Object anotherObject)
	{
		element ele=(element)anotherObject;
		return getOption().compareTo(ele.getOption());
	}
	
	public void setOption(String option)
	{
		this.option=option;
	}
	
	public String getOption()
	{
		return option;
	}
	
	public void setValue(String value)
	{
		this.value=value;
	}
	
	public String getValue()
	{
		return value;
	}
	
	public void setSelected(boolean selected)
	{
		this.selected=selected;
	}
	
	public boolean getSelected()
	{
		return selected;
	}
	
	public String render()
	{
		// Text and value go in unchanged, so any escaping has to happen before they are set; a
		// null value leaves out the value attribute.
		StringBuffer sb=new StringBuffer("<option");
		if (value!=null)
			sb.append(" value=\"" + value+ "\"");
		if (selected)
			sb.append(" selected");
		
		sb.append(">");	
		
		sb.append(option);	
		
		sb.append("</option>");
		
		return sb.toString();
	}
}
