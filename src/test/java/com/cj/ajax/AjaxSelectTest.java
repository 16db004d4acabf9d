/*
 * Integration tests for the a: select tags: a class-level Jetty serves the example directory
 * together with a temporary directory of JSP pages that each test writes. Most tests write a page
 * with write, fetch it over HTTP through page, and assert on the markup and script the tags render
 * or on the error text the container returns. Two tests load pages in HtmlUnit instead, so the
 * generated script runs and fills slave selects from server responses. All tests share the static
 * server, page directory, base URL and name counter, so start must run before any of them.
 */
package com.cj.ajax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Scanner;

import org.eclipse.jetty.annotations.ServletContainerInitializersStarter;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.util.resource.ResourceCollection;
import org.eclipse.jetty.webapp.WebAppContext;
import org.htmlunit.WebClient;
import org.htmlunit.html.HtmlOption;
import org.htmlunit.html.HtmlPage;
import org.htmlunit.html.HtmlSelect;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Serves the example and pages written by each test from a real Jetty with its Jasper, the
 * library's TLD and script found in the classes directory as a page author's container finds
 * them in the jar.
 */
public class AjaxSelectTest
{
	/**
	 * Started in start and stopped in stop, so one container serves every test in the class.
	 */
	private static Server server;
	/**
	 * Second root of the web context; pages written here by write are reachable under base next to
	 * the example files.
	 */
	private static File pages;
	/**
	 * Root URL of the context with a trailing slash, so a page name can be appended directly.
	 */
	private static String base;
	/**
	 * Never reset, so every page written during the run gets a new name and no test overwrites
	 * another's compiled JSP.
	 */
	private static int count=0;

	@BeforeClass
	public static void start() throws Exception
	{
		pages=Files.createTempDirectory("pages").toFile();
		WebAppContext context=new WebAppContext();
		context.setContextPath("/");
		// Paths in the ResourceCollection are relative to the working directory, so the tests must
		// run from the project root where example lives.
		context.setBaseResource(new ResourceCollection(Resource.newResource(new File("example")), Resource.newResource(pages)));
		// The pattern is matched against classpath entries; the compiled classes directory matches
		// it, so Jetty scans it for TLDs and the urn:com.cj.ajax uri resolves.
		context.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*/classes/.*");
		// Without the Jasper initializer and the starter bean that runs initializers at context
		// start, the context has no JSP support and every request for a .jsp page would fail.
		context.setAttribute("org.eclipse.jetty.containerInitializers", Collections.singletonList(new ContainerInitializer(new JettyJasperInitializer(), null)));
		context.addBean(new ServletContainerInitializersStarter(context), true);
		// Port 0 lets the operating system choose a free port; the real port is read back from the
		// connector once the server has started.
		server=new Server(0);
		server.setHandler(context);
		server.start();
		base="http://localhost:"+((ServerConnector)server.getConnectors()[0]).getLocalPort()+"/";
	}

	@AfterClass
	public static void stop() throws Exception
	{
		server.stop();
	}

	/**
	 * Writes a page that declares the library with prefix a, and returns its name.
	 */
	private static String write(String body) throws Exception
	{
		// Gives p0.jsp, p1.jsp and so on in order of calls across all tests.
		String name="p"+(count++)+".jsp";
		// The directive is prepended, so test bodies use the a: prefix without declaring the
		// library themselves.
		Files.write(new File(pages, name).toPath(), ("<%@ taglib uri=\"urn:com.cj.ajax\" prefix=\"a\" %>"+body).getBytes("UTF-8"));
		return name;
	}

	/**
	 * What the container answers for the page, an error page included.
	 */
	private static String page(String body) throws Exception
	{
		// The first request for a new page makes Jasper translate and compile it, so tag errors
		// surface in this response.
		HttpURLConnection con=(HttpURLConnection)new URL(base+write(body)).openConnection();
		// For a status of 400 or more, getInputStream throws, so the error stream is read instead;
		// mistakesFailWithTheirMessage relies on this to see exception messages.
		InputStream in=(con.getResponseCode()<400?con.getInputStream():con.getErrorStream());
		// The \A delimiter matches only at the start of input, so the whole body comes back as one
		// token.
		return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
	}

	/**
	 * The labels of the select's options, one space between them.
	 */
	private static String labels(HtmlPage page, String id)
	{
		StringBuffer sb=new StringBuffer();
		// The separator is skipped while the buffer is empty, so three options give "Apple Pear
		// Plum" with no leading space.
		for (HtmlOption option : ((HtmlSelect)page.getHtmlElementById(id)).getOptions())
			sb.append(sb.length()==0?"":" ").append(option.getText());
		return sb.toString();
	}

	@Test
	public void selectRendersScriptAndAttributes() throws Exception
	{
		// Covers the attribute mapping: className becomes class, multiple="true" becomes
		// multiple="multiple", and disabled is written bare. Because the select is multiple,
		// onChange calls the fill function once for each selected option and then runs the
		// author's handler.
		String out=page("<a:select name=\"kind\" id=\"k\" style=\"width:9em\" className=\"c\" size=\"3\" multiple=\"true\" disabled=\"true\" url=\"items.jsp\" slaveId=\"s\" onChange=\"done()\"/>");
		assertTrue(out, out.contains("function jxslctlcj2006_0_handler(txt,xmlDoc){"));
		assertTrue(out, out.contains("function jxslctlcj2006_0_fill(val){jxslctlcj2006_0_var=document.getElementById('s');uri='items.jsp';"));
		assertTrue(out, out.contains("<select name=\"kind\" id=\"k\" style=\"width:9em\" class=\"c\" multiple=\"multiple\" size=\"3\" disabled onChange=\""
			+"for (var i=0; i< this.options.length; i++){if (this.options[i].selected==true)jxslctlcj2006_0_fill(this.options[i].value);}done()\">"));
	}

	@Test
	public void eachSelectGetsItsOwnFunctionsAndStartsFromDefaults() throws Exception
	{
		// The first select is multiple with selectedIndex 1. The second is single with no index,
		// so it must render size="1", the single-value onChange and no selected option, which
		// shows no state carried over from the first select.
		String out=page("<a:select name=\"a\" url=\"u\" multiple=\"true\"><a:option>one</a:option><a:selectedIndex>1</a:selectedIndex></a:select>"
			+"<a:select name=\"a\" url=\"u\" multiple=\"false\"><a:option>two</a:option></a:select>");
		assertTrue(out, out.contains("<option selected>one</option>\n</select>"));
		assertTrue(out, out.contains("function jxslctlcj2006_1_fill(val)"));
		assertTrue(out, out.contains("<select name=\"a\" size=\"1\" onChange=\"jxslctlcj2006_1_fill(this.options[this.selectedIndex].value);\">\n<option>two</option>\n</select>"));
	}

	@Test
	public void everySourceKindGivesOptions() throws Exception
	{
		// An array, a Collection, an Enumeration, an Iterator and a Set; each must give options in
		// iteration order, b before a, without sorting.
		String[] sources={"new String[] {\"b\", \"a\"}", "new java.util.Vector(java.util.Arrays.asList(\"b\", \"a\"))",
			"new java.util.Vector(java.util.Arrays.asList(\"b\", \"a\")).elements()", "java.util.Arrays.asList(\"b\", \"a\").iterator()",
			"new java.util.LinkedHashSet(java.util.Arrays.asList(\"b\", \"a\"))"};
		for (int i=0; i<sources.length; i++)
		{
			String out=page("<a:select name=\"s\" url=\"u\" source='<%= "+sources[i]+" %>'/>");
			assertTrue(sources[i]+out, out.contains(">\n<option>b</option>\n<option>a</option>\n</select>"));
		}
	}

	@Test
	public void propertiesComeFromMapKeysOrGettersAndAreEscaped() throws Exception
	{
		// A Map element is read by key and a File by its getName and getPath getters. Labels and
		// values are HTML-escaped, so <, &, ' and " become entities.
		String out=page("<% java.util.Map m=new java.util.HashMap(); m.put(\"label\", \"a<b & 'c'\"); m.put(\"code\", \"\\\"x\\\"\"); %>"
			+"<a:select name=\"m\" url=\"u\" source='<%= new Object[] {m} %>' option=\"label\" value=\"code\"/>"
			+"<a:select name=\"f\" url=\"u\" source='<%= new java.io.File[] {new java.io.File(\"d/e\")} %>' option=\"name\" value=\"path\"/>");
		assertTrue(out, out.contains("<option value=\"&quot;x&quot;\">a&lt;b &amp; &#39;c&#39;</option>"));
		assertTrue(out, out.contains("<option value=\"d/e\">e</option>"));
	}

	@Test
	public void nestedOptionsFollowTheSource() throws Exception
	{
		// Options from source come first, then nested options in order; the nested body " n " is
		// trimmed to "n".
		String out=page("<a:select name=\"n\" url=\"u\" source='<%= new String[] {\"s\"} %>'><a:option value=\"v\" selected=\"true\"> n </a:option><a:option>m</a:option></a:select>");
		assertTrue(out, out.contains(">\n<option>s</option>\n<option value=\"v\" selected>n</option>\n<option>m</option>\n</select>"));
	}

	@Test
	public void selectedIndexCountsFromOneAndSelectedValueMarksEveryMatch() throws Exception
	{
		String two="<a:option value=\"1\">a</a:option><a:option value=\"2\">b</a:option>";
		// selectedIndex counts from one, so 2 marks the second option, b.
		String out=page("<a:select name=\"i\" url=\"u\">"+two+"<a:selectedIndex>2</a:selectedIndex></a:select>");
		assertTrue(out, out.contains("<option value=\"1\">a</option>\n<option value=\"2\" selected>b</option>"));
		// Indexes 0 and 3 fall outside the two options, and the select then renders with nothing
		// selected rather than failing.
		for (String ind : new String[] {"0", "3"})
		{
			out=page("<a:select name=\"i\" url=\"u\">"+two+"<a:selectedIndex>"+ind+"</a:selectedIndex></a:select>");
			assertTrue(out, out.contains("<option value=\"1\">a</option>\n<option value=\"2\">b</option>\n</select>"));
		}
		// The body " 1 " is trimmed, and every option whose value is 1 is marked, here a and c.
		out=page("<a:select name=\"v\" url=\"u\">"+two+"<a:option value=\"1\">c</a:option><a:selectedValue> 1 </a:selectedValue></a:select>");
		assertTrue(out, out.contains("<option value=\"1\" selected>a</option>\n<option value=\"2\">b</option>\n<option value=\"1\" selected>c</option>"));
	}

	@Test
	public void orderSortsByLabel() throws Exception
	{
		String out=page("<a:select name=\"o\" url=\"u\" order=\"asc\" source='<%= new String[] {\"b\", \"c\", \"a\"} %>'/>");
		assertTrue(out, out.contains("<option>a</option>\n<option>b</option>\n<option>c</option>"));
		// With order="down" the labels come out descending, c b a.
		out=page("<a:select name=\"o\" url=\"u\" order=\"down\" source='<%= new String[] {\"b\", \"c\", \"a\"} %>'/>");
		assertTrue(out, out.contains("<option>c</option>\n<option>b</option>\n<option>a</option>"));
	}

	@Test
	public void mistakesFailWithTheirMessage() throws Exception
	{
		// Each pair is a page body and the text its error response must contain: a missing or
		// doubled url, a child tag outside a select, a non-numeric index, and a property that has
		// no getter on String.
		String[][] cases={
			{"<a:select name=\"x\"/>", "ajaxselect: you have to provide either url or urlFunction"},
			{"<a:select name=\"x\" url=\"u\" urlFunction=\"f\"/>", "ajaxselect: you have to provide either url or urlFunction"},
			{"<a:option>x</a:option>", "Could not find ancestor select"},
			{"<a:selectedIndex>1</a:selectedIndex>", "Could not find ancestor select"},
			{"<a:selectedValue>1</a:selectedValue>", "Could not find ancestor select"},
			{"<a:select name=\"x\" url=\"u\"><a:selectedIndex>two</a:selectedIndex></a:select>", "Invalid index for selected tag"},
			{"<a:select name=\"x\" url=\"u\" source='<%= new String[] {\"s\"} %>' option=\"colour\"/>", "Could not get option java.lang.NoSuchMethodException"},
			{"<a:select name=\"x\" url=\"u\" source='<%= new String[] {\"s\"} %>' value=\"colour\"/>", "Could not get value java.lang.NoSuchMethodException"}};
		for (int i=0; i<cases.length; i++)
		{
			String out=page(cases[i][0]);
			assertTrue(out, out.contains(cases[i][1]));
		}
	}

	@Test
	public void exampleFillsTheSlaveOnChange() throws Exception
	{
		// Requesting base serves the example's default page, which holds master select kind and
		// slave select item.
		WebClient client=new WebClient();
		HtmlPage page=client.getPage(base);
		HtmlSelect master=page.getHtmlElementById("kind");
		HtmlSelect slave=page.getHtmlElementById("item");
		assertEquals("vegetable", master.getSelectedOptions().get(0).getValueAttribute());
		assertTrue(slave.isDisabled());
		master.setSelectedAttribute("fruit", true);
		// The fill request runs asynchronously, so the test waits up to ten seconds for background
		// script before reading the slave.
		client.waitForBackgroundJavaScript(10000);
		assertFalse(slave.isDisabled());
		assertEquals("Apple Pear Plum", labels(page, "item"));
		assertEquals("plum", slave.getOption(2).getValueAttribute());
		client.close();
	}

	@Test
	public void engineCallsTheActionsAndBuildsTheUrl() throws Exception
	{
		String kinds="<a:option value=\"fruit\">f</a:option><a:option value=\"nut\">n</a:option>";
		// The selects cover a failing url (none.jsp gives 404), a url that already has a query
		// string, a urlFunction, and a multiple select with one option preselected; the log
		// variable records the callback order.
		String name=write("<script type=\"text/javascript\" src=\"cjAjaxEngine.js\"></script><script type=\"text/javascript\">"
			+"var log='';function before(){log+='b';}function after(){log+='a;';}function failed(s,t){log+=s+' '+t+';';}function itemsUrl(){return 'items.jsp';}</script>"
			+"<a:select name=\"e\" id=\"e\" url=\"none.jsp\" slaveId=\"s\" error=\"failed\" beforeAction=\"before\" afterAction=\"after\">"+kinds+"</a:select>"
			+"<a:select name=\"q\" id=\"q\" url=\"items.jsp?x=1\" slaveId=\"s\">"+kinds+"</a:select>"
			+"<a:select name=\"f\" id=\"f\" urlFunction=\"itemsUrl\" slaveId=\"t\">"+kinds+"</a:select>"
			+"<a:select name=\"m\" id=\"m\" url=\"items.jsp\" slaveId=\"u\" multiple=\"true\" afterAction=\"after\">"+kinds+"<a:selectedIndex>1</a:selectedIndex></a:select>"
			+"<select id=\"s\"></select><select id=\"t\"></select><select id=\"u\"></select>");
		WebClient client=new WebClient();
		HtmlPage page=client.getPage(base+name);
		((HtmlSelect)page.getHtmlElementById("e")).setSelectedAttribute("nut", true);
		client.waitForBackgroundJavaScript(10000);
		// The error callback receives the status and its text between the before and after
		// actions.
		assertEquals("b404 Not Found;a;", page.executeJavaScript("log").getJavaScriptResult());
		((HtmlSelect)page.getHtmlElementById("q")).setSelectedAttribute("nut", true);
		((HtmlSelect)page.getHtmlElementById("f")).setSelectedAttribute("nut", true);
		client.waitForBackgroundJavaScript(10000);
		// A query already present in the url and a url supplied by urlFunction must both fill
		// their slaves with the nut items.
		assertEquals("Almond Walnut", labels(page, "s"));
		assertEquals("Almond Walnut", labels(page, "t"));
		((HtmlSelect)page.getHtmlElementById("m")).setSelectedAttribute("nut", true);
		client.waitForBackgroundJavaScript(10000);
		// Selecting nut while fruit is preselected leaves two options selected, so the onChange
		// loop fills twice and after adds two more "a;" entries.
		assertEquals("b404 Not Found;a;a;a;", page.executeJavaScript("log").getJavaScriptResult());
		client.close();
	}
}
