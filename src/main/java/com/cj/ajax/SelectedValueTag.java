/*
 * Passes the trimmed body text to the enclosing seltag as the selected value; at its end tag
 * seltag marks every option whose value equals that text.
 */
package com.cj.ajax;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class SelectedValueTag extends BodyTagSupport
{
	public void release()
	{
		super.release();
	}
	
	public int doAfterBody() throws JspException
	{
		seltag tg=(seltag)findAncestorWithClass(this, seltag.class);
		if (tg==null)
			throw new JspException ("Could not find ancestor select");		
		BodyContent b=getBodyContent();
		String item=(b==null?"":b.getString().trim());
		tg.setSelectedVal(item);
		// Clearing the body stops the value text from being written into the page.
		if (b!=null)
			b.clearBody();
		
		return SKIP_BODY;
	}
}
