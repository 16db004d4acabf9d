/*
 * Reads the trimmed body as an integer and stores it on the enclosing seltag as the selected
 * index. seltag marks that option when it renders. A non-numeric body, or a missing enclosing
 * seltag, fails the page.
 */
package com.cj.ajax;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class SelectedIndexTag extends BodyTagSupport
{
	public void release()
	{
	}
	
	public int doAfterBody() throws JspException
	{		
		seltag tg=(seltag)findAncestorWithClass(this, seltag.class);
		if (tg==null)
			throw new JspException ("Could not find ancestor select");		
	
		BodyContent b=getBodyContent();
		
		String val=(b==null?"":b.getString().trim());
		int ind=0;
		
		try
		{
			ind=Integer.parseInt(val);
		}
		catch (Exception e)
		{
			throw new JspException ("Invalid index for selected tag");
		}
		
		tg.setSelectedInd(ind);
		
		// Clearing the body keeps the number itself out of the page output.
		if (b!=null)
			b.clearBody();
		
		return SKIP_BODY;
	}
}
