/*
 * Renders an HTML select whose change event asks a URL for XML and refills another select, found
 * by slaveId, with the returned items. Options come from two places: a source object expanded in
 * doStartTag, and nested option tags added while the body runs. Nested index and value tags record
 * a selection, which doEndTag applies before any sorting. doEndTag then writes a script block plus
 * the select markup, and dropData resets every field so the instance can be reused.
 */
package com.cj.ajax;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class seltag extends BodyTagSupport
{
	/**
	 * Serves both as the page-scope attribute key for the counter and as the prefix of the
	 * generated script names.
	 */
	private static final String AJAX_SELECT="jxslctlcj2006";
	
	/**
	 * Options in insertion order: source items first, then nested option tags. Stays null until
	 * the first add.
	 */
	private Vector options=null;
	
	private String name=null;
	
	private int size=1;
	private boolean disabled=false;
	
	private String url=null;
	private String urlFunction=null;	
	
	private boolean multiple=false;
	
	/**
	 * Query parameter name that carries the chosen value; dropData restores this default.
	 */
	private String parameterName="master";
	private String slaveId=null;
	
	private String error=null;
	
	private String className=null;
	private String style=null;
	private String id=null;
	
	private String option=null;
	
	private String value=null;
	
	private Collection collection=null;
	private Iterator iterator=null;
	private Enumeration enm=null;
	private Object[] array=null;
	
	/**
	 * Stored as text so that null can mean no index was given, distinct from any number.
	 */
	private String selectedInd=null;
	private String selectedVal=null;
	
	private String order=null;
	
	private String onChange=null;
	private String beforeAction=null;
	private String afterAction=null;
	
	public void setMultiple(boolean multiple)
	{
		this.multiple=multiple;
	}
	
	public boolean getMultiple()
	{
		return multiple;
	}
	
	public void setOrder(String order)
	{
		this.order=order;
	}
	
	public String getOrder()
	{
		return order;
	}
	
	public void setBeforeAction(String beforeAction)
	{
		this.beforeAction=beforeAction;
	}
	
	public String getBeforeAction()
	{
		return beforeAction;
	}
	
	public void setAfterAction(String afterAction)
	{
		this.afterAction=afterAction;
	}
	
	public String getAfterAction()
	{
		return afterAction;
	}
	
	public void setName(String name)
	{
		this.name=name;
	}
	
	public String getName()
	{
		return name;
	}
	
	public int getSize()
	{
		return size;
	}
	public void setSize(int size)
	{
		this.size=size;
	}
	
	public void setUrl(String url)
	{
		this.url=url;
	}
	
	public String getUrl()
	{
		return url;
	}
	
	public void setUrlFunction(String val)
	{
		this.urlFunction=val;
	}
	
	public String getUrlFunction()
	{
		return urlFunction;
	}
	
	public void setError(String err)
	{
	    this.error=err;
	}
	
	public String getError()
	{
	    return error;
	}
	
	public void setSlaveId(String slaveId)
	{
		this.slaveId=slaveId;
	}
	
	public String getSlaveId()
	{
		return slaveId;
	}
	
	public void setParameterName(String parameterName)
	{
		this.parameterName=parameterName;
	}
	
	public String getParameterName()
	{
		return parameterName;
	}
	
	public void setStyle(String style)
	{
		this.style=style;
	}
	
	public String getStyle()
	{
		return style;
	}
	
	public void setClassName(String className)
	{
		this.className=className;
	}
	
	public String getClassName()
	{
		return className;
	}
	
	public void setDisabled(boolean disabled)
	{
		this.disabled=disabled;
	}
	
	public boolean getDisabled()
	{
		return disabled;
	}
	
	public void setId(String id)
	{
		this.id=id;
	}
	
	public String getId()
	{
		return id;
	}

	/**
	 * A Vector is read through its Enumeration and any other Collection through a new iterator;
	 * objects of other types are ignored. doStartTag reads array first, then enumeration, then
	 * iterator, and uses only one of them.
	 */
	public void setSource(Object obj)
	{
		if (obj instanceof Vector)
			enm=((Vector)obj).elements();
		else if (obj instanceof Enumeration)
			enm=(Enumeration)obj;
		else if (obj instanceof Iterator)
			iterator=(Iterator)obj;
		else if (obj instanceof Collection)
		{
			collection=(Collection)obj;
			iterator=collection.iterator();
		}
		else if (obj instanceof Object[])
			array=(Object[])obj;
	}
	
	public void setOnChange(String onChange)
	{
		this.onChange=onChange;
	}
	
	public String getOnChange()
	{
		return onChange;
	}
	
	/**
	 * A null value leaves the element without a value attribute, so setSelectedValue can never
	 * match it.
	 */
	public void addOption(String opt, String val, boolean selected)
	{
		element el = new element();
		el.setOption(opt);
		if (val!=null)
			el.setValue(val);
		el.setSelected(selected);
		if (options==null)
			options=new Vector();
		options.addElement(el);		
	}
	
	public void setSelectedInd(int ind)
	{
		selectedInd=""+ind;
	}	
	/**
	 * Returns -1 when no index was set.
	 */
	public int getSelectedInd()
	{
		if (selectedInd==null)
			return -1;
		return Integer.parseInt(selectedInd);
	}
	/**
	 * The index is 1-based: 1 marks the first option, while 0 or anything past the end marks
	 * nothing. Selection only adds, so earlier marks stay.
	 */
	public void setSelectedIndex(int ind)
	{
		if (options==null)
			return;
		if ((ind>0)&(ind<=options.size()))
		{
			element ele=(element)options.elementAt(ind-1);
			ele.setSelected(true);
		}
	}
	
	public void setSelectedVal(String val)
	{
		selectedVal=val;
	}
	public String getSelectedVal()
	{
		return selectedVal;
	}
	/**
	 * Marks every option whose value equals val, so duplicates are all selected; options without a
	 * value are skipped.
	 */
	public void setSelectedValue(String val)
	{
		if (options==null) return;		
		element ele;			
		for(int i=0; i<options.size();i++)
		{
			ele=(element)options.elementAt(i);
			if (val.equals(ele.getValue()))
				ele.setSelected(true);
		}
	}
	
	public void setOption(String opt)
	{
		option=opt;
	}
	
	public String getOption()
	{
		return option;
	}
	
	public void setValue(String val)
	{
		value=val;
	}
	
	public String getValue()
	{
		return value;
	}
	
	/**
	 * Expands the source before the body is evaluated, so its items come ahead of nested option
	 * tags. option and value name the properties used for the text and the value. Each source
	 * reference is cleared after one pass, so it is read only once.
	 */
	public int doStartTag() throws JspException
	{
		if (array!=null)
		{
			for(int i=0;i<array.length;i++)			
				createOption(array[i],option,value);
			
			array=null;
		}
		else if (enm!=null)
		{
			while(enm.hasMoreElements())			
				createOption(enm.nextElement(),option,value);
			
			enm=null;
		}
		else if (iterator!=null)
		{
			while(iterator.hasNext())			
				createOption(iterator.next(),option,value);
			
			iterator=null;
		}
		
		// The buffered body is never written out, so only the options it adds reach the page.
		return EVAL_BODY_BUFFERED;
	}
	
	public int doEndTag() throws JspException
	{
		StringBuffer sb=new StringBuffer("");
		
		// Exactly one of url and urlFunction has to be set; both or neither fail.
		if (url==null &urlFunction==null)
			throw new JspException ("ajaxselect: you have to provide either url or urlFunction");

		if ((url!=null) && (urlFunction!=null))
			throw new JspException ("ajaxselect: you have to provide either url or urlFunction");
		
		// Selection is applied here, before sorting, so the index counts positions in insertion
		// order.
		if (selectedInd!=null)
			setSelectedIndex(Integer.parseInt(selectedInd));
		
		if (selectedVal!=null)
			setSelectedValue(selectedVal);
		
		// per-page counter keeps the generated script names unique
		Integer iCounter=(Integer)pageContext.getAttribute(AJAX_SELECT, PageContext.PAGE_SCOPE);
		
		if (iCounter==null)
		{
			// The first select on a page gets suffix 0 and the next gets 1, giving names such as
			// jxslctlcj2006_0.
			iCounter=new Integer(0);
		}
		
		pageContext.setAttribute(AJAX_SELECT, new Integer(iCounter.intValue()+1), PageContext.PAGE_SCOPE);
		
		String varName=AJAX_SELECT+"_"+iCounter.intValue();
		
		sb.append("\n<script language=\"JavaScript\" type=\"text/javascript\">\n");
		
		sb.append("var ");
		sb.append(varName);
		sb.append("_var;");	    
		
		// The handler empties the target select, then adds one option per XML child that has
		// content. Each option uses the child's first node text and its value attribute. A null
		// root leaves the target empty. Children without content are skipped, so k tracks the next
		// free slot.
		sb.append("function ");
		sb.append(varName);
		sb.append("_handler(txt,xmlDoc){");
		sb.append("root = xmlDoc.documentElement;");		
		sb.append(varName);
		sb.append("_var.options.length=0;");
		sb.append("if (root != null) {");
		sb.append(varName);
		sb.append("_var.disabled=false;");		
		sb.append("items=root.childNodes;k=0;");
		sb.append("for (var i=0; i<items.length; i++) {");
		sb.append("if (items[i].childNodes.length>0){");			
		sb.append(varName);		
		sb.append("_var.options[k] = new Option(items[i].childNodes[0].nodeValue, items[i].getAttribute('value'));");
		sb.append("k++;}}");
		sb.append(varName);		
		sb.append("_var.focus(); }");
		sb.append("}\n");
		// The fill function looks up the target by slaveId on each call and builds the request
		// URI. With url 'list.jsp', the default parameter name and value 5, it gives
		// 'list.jsp?master=5'; with 'list.jsp?a=1' it gives 'list.jsp?a=1&master=5'.
		sb.append("function ");
		sb.append(varName);
		sb.append("_fill(val){");
		sb.append(varName);
		sb.append("_var=document.getElementById('" + slaveId+"');");
		sb.append("uri=");

		// url is inserted as a quoted string literal. urlFunction is called as a script function
		// with no arguments, so the URL is worked out at change time.
		if (url!=null)
			sb.append("'"+url+"'");
		else
		{
			sb.append(urlFunction);
			sb.append("()");
		}
		
		sb.append(";");
		sb.append("if (uri.indexOf('?')<0) uri+='?';");
		sb.append("else uri+='&';");		
		sb.append("uri+='");
		sb.append(parameterName);
		sb.append("';");
		sb.append("uri+='=';");
		sb.append("uri+=escape(val);");
		// error, beforeAction and afterAction are written as raw script expressions, and any left
		// unset is passed as null.
		sb.append("cjAjaxEngine(uri,"+varName+"_handler,");
		if (error==null)
			sb.append("null");
		else
			sb.append(error);
		
		if (beforeAction==null)
			sb.append(",null");
		else
			sb.append("," + beforeAction);
		
		if (afterAction==null)
			sb.append(",null");
		else
			sb.append("," + afterAction);
		
		sb.append(");");
		sb.append("}\n");
		
		sb.append("</script>\n");
		
		sb.append("<select");
		sb.append(" name=\"");
		sb.append(name);
		sb.append("\"");
		
		if (id!=null)
		{
			sb.append(" id=\"");
			sb.append(id);
			sb.append("\"");
		}
		
		if (style!=null)
		{
			sb.append(" style=\"");
			sb.append(style);
			sb.append("\"");
		}
		
		if (className!=null)
		{
			sb.append(" class=\"");
			sb.append(className);
			sb.append("\"");
		}
		
		if (multiple)
			sb.append(" multiple=\"multiple\"");
		
		sb.append(" size=\"");
		sb.append(""+size);
		sb.append("\"");
		
		if (disabled)
			sb.append(" disabled");
		
		sb.append(" onChange=\"");
		// With multiple selection, every selected option triggers its own request, and each one
		// refills the same target.
		if (multiple)
		{
			sb.append("for (var i=0; i< this.options.length; i++)");
			sb.append("{");
			sb.append("if (this.options[i].selected==true)");
			
			sb.append(varName);
			sb.append("_fill(");
			sb.append("this.options[i].value");
			sb.append(");");
			
			sb.append("}");
		}
		else
		{
			sb.append(varName);
			sb.append("_fill(");
			sb.append("this.options[this.selectedIndex].value");
			sb.append(");");
		}
		
		// Custom onChange script runs after the fill call or calls, inside the same attribute.
		if (onChange!=null)
		{
			sb.append(onChange);
		}
		sb.append("\"");
		
		sb.append(">\n");	
		
		if (options!=null)
		{
			// Sorting is by option text: "ASC" in any letter case sorts ascending, and any other
			// non-null order sorts descending.
			if (order!=null)
			{
				if ("ASC".equalsIgnoreCase(order))
					Collections.sort(options);
				else
				{
					Comparator comp= Collections.reverseOrder();
					Collections.sort(options, comp);
				}
			}
			for(int i=0; i<options.size();i++)
			{					
				element ele=(element)options.elementAt(i);
				sb.append(ele.render());
				sb.append("\n");
			}
		}
		
		sb.append("</select>\n");		
		
		try
		{
			pageContext.getOut().write(sb.toString());
		}
		catch (Exception e)
		{
			throw new JspException("Could not write data " + e.toString());
		}		
			
		// Resetting after the write means the next use of a pooled instance starts from the field
		// defaults.
		dropData();
		
		return EVAL_PAGE;
	}
	public void release()
	{
		super.release();
		dropData();
	}
	/**
	 * These values have to match the field initializers, because reuse relies on them.
	 */
	private void dropData()
	{
		options=null;
		name=null;
		size=1;
		disabled=false;
		url=null;
		urlFunction=null;
		multiple=false;
		parameterName="master";
		slaveId=null;
		error=null;
		className=null;
		style=null;
		id=null;
		option=null;
		value=null;
		collection=null;
		iterator=null;
		enm=null;
		array=null;
		selectedInd=null;
		selectedVal=null;
		order=null;
		onChange=null;
		beforeAction=null;
		afterAction=null;
	}

	/**
	 * Map sources are read by key; other objects are read by calling a public no-argument getter.
	 * A null result becomes an empty string, and any other result goes through string
	 * concatenation.
	 */
	private String getProperty (Object obj, String propName) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException
	{
		Object result=null;
		if (obj instanceof Map)
		{
			result=((Map)obj).get(propName);
		}
		else if (obj instanceof Hashtable)
		{
			result=((Hashtable)obj).get(propName);
		}		
		else
		{
			Class cls=obj.getClass();
			Method mtd=cls.getMethod(getMethodName(propName));
			result=mtd.invoke(obj);
		}
		
		if (result==null)
			return "";
		else
			return "" + result;
	}
	
	/**
	 * For example, 'name' gives 'getName'.
	 */
	private String getMethodName(String val)
	{
		String s1 = val.substring(0,1);
		return "get" + s1.toUpperCase() + val.substring(1);
	}

	/**
	 * Without an option property, the object's string form becomes the text; without a value
	 * property, the option gets no value attribute. Lookup failures become JspExceptions, and both
	 * strings are escaped before the option is added unselected.
	 */
	private void createOption(Object obj, String option, String value) throws JspException
	{
		String opt=""+obj;
		String val=null;
		
		if (option!=null)
		{
			try
			{
				opt= getProperty(obj, option);
			}
			catch(Exception e)
			{
				throw new JspException("Could not get option " + e.toString());
			}
		}
		
		if (value!=null)
		{
			try
			{
				val= getProperty(obj, value);
			}		
			catch(Exception e)
			{
				throw new JspException("Could not get value " + e.toString());
			}
		}
		
		addOption(escapeHtml(opt),(val==null?null:escapeHtml(val)),false);
	}

	/**
	 * Covers the characters that matter in both element text and double- or single-quoted
	 * attributes, so a<b becomes a&lt;b.
	 */
	private static String escapeHtml(String s)
	{
		StringBuffer sb=new StringBuffer(s.length());
		for(int i=0;i<s.length();i++)
		{
			char c=s.charAt(i);
			switch(c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
