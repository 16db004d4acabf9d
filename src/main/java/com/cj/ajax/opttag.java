/*
 * Turns its trimmed body into one option of the enclosing seltag, using this tag's value and
 * selected attributes. It has to be nested inside a seltag or the page fails.
 */
package com.cj.ajax;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class opttag extends BodyTagSupport
{
	private String value=null;	
	private boolean selected=false;
	
	public opttag()
	{
	}
	
	public void setValue(String val)
	{
		value=val;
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

	public int doAfterBody() throws JspException
	{
		seltag tg=(seltag)findAncestorWithClass(this, seltag.class);
		if (tg==null)
			throw new JspException ("Could not find ancestor select");
		
		BodyContent b=getBodyContent();
		
		// An empty or missing body still adds an option, with empty text.
		tg.addOption((b==null?"":b.getString().trim()),value, selected);
		
		if (b!=null)
			b.clearBody();
		
		return SKIP_BODY;
	}
	
	/**
	 * Resetting the attributes to their defaults means a reused instance does not carry over the
	 * previous value or selected flag.
	 */
	public void release()
	{
		value=null;
		selected=false;
	}
}
