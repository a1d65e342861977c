/*
 * Handles one servlet HTTP request for a federation service: it splits the URL path into an
 * action, a target object, output attributes and a render page, builds an FFRequest from that path
 * plus the POST body or query string, runs it, and writes the resulting FFResponse back. run
 * dispatches on the HTTP method to doPost or doGet. Both first call getRequestHandlerTypes, which
 * fills the fields that getRequest and doOutput later read. POST runs a FederatedProcess. GET runs
 * a FederatedTask for query-like actions, or the schema or service describer for DESC actions. The
 * count stored in cnt chooses between doOutput and noAction, and all state lives in instance
 * fields built for one request and response pair.
 */
package com.lanvebex.enovfederation.services;

import com.lanvebex.enovfederationserver.FFAtt;
import com.lanvebex.enovfederationserver.FFCond;
import com.lanvebex.enovfederationserver.FFData;
import com.lanvebex.enovfederationserver.FFGroup;
import com.lanvebex.enovfederationserver.FFParam;
import com.lanvebex.enovfederationserver.FFRequest;
import com.lanvebex.enovfederationserver.FFResponse;
import com.lanvebex.enovfederationserver.FFValue;
import com.lanvebex.enovfederationserver.XSLTransform;
import com.lanvebex.enovfederationserver.util.ReplicaUtils;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUtils;

import org.xml.sax.SAXException;

/**
 * Runnable so the whole request is handled by one call to run, which turns any escaping exception
 * into a 500 status.
 */
public class TransformRequest
   implements Runnable {

private static final String ID = "$Id: TransformRequest.java,v 1.25 2003/09/04 14:45:53 devuser Exp $";

HttpServlet xformServlet = null;

HttpServletRequest httpRequest = null;
HttpServletResponse httpResponse = null;

FFRequest xformRequest = null;
FFResponse xformResponse = null;
/**
 * Messages pushed by logError, in the order the errors occurred.
 */
Stack xformErrors = null;

/**
 * Trace text shown to the client by htmlOutput, plainOutput, noAction and the JSP error page. It
 * collects the escaped path parts from getRequestHandlerTypes and the request/response textareas
 * from doTask or doProc.
 */
StringBuffer buffer = new StringBuffer();
/**
 * Raw body bytes, set by doService and by doTask/doProc for data groups. doOutput sends them only
 * when no XSLT code was loaded.
 */
byte[] binary = null;
/**
 * Stays -1 until a handler runs; any negative value sends the request to noAction instead of
 * doOutput.
 */
int cnt = -1;
boolean DEBUG = false;
boolean VERBOSE = false;

String actionType = "";
String objectType = "";
/**
 * Null unless the action is DESC; only then does getRequest pass it to setOutputClass.
 */
String outputType = null;

/**
 * MIME type of the reply; "text/jsp" is an internal marker that makes doOutput include a JSP page.
 */
String renderType = "text/plain";
String renderPage = null;
/**
 * XSLT source loaded for the render page, or null when none was found.
 */
String renderCode = null;

/**
 * Path segments between the object type and the last segment, each becoming an output attribute in
 * getRequest.
 */
Vector requestAtts = new Vector();

public TransformRequest(HttpServlet servlet, HttpServletRequest request, HttpServletResponse response) {
   this.xformErrors = new Stack();
   this.xformServlet = servlet;
   this.httpRequest = request;
   this.httpResponse = response;
}

protected void setDebug(boolean enable)
   {
   this.DEBUG = enable;
   }

protected void setVerbose(boolean enable)
   {
   this.VERBOSE = enable;
   }

public void run() {
   try {

      if ( httpRequest.getMethod().equals("POST") )
         doPost(httpRequest, httpResponse);
      else
         doGet(httpRequest, httpResponse);

      }
   catch (Exception e)
   {
   // The stack trace goes to stderr and the message goes into xformErrors before the 500 status is
   // sent with the message as its text.
   e.printStackTrace(System.err);
   logError(e.getMessage());
   try {
      httpResponse.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
      }
   catch (IOException ex) {
      System.err.println(ex.getMessage());
      }
   }
}

public void doPost (HttpServletRequest request, HttpServletResponse response)
   throws ServletException, IOException {

   // These defaults are overwritten by getRequestHandlerTypes, which sets renderType from the
   // page's MIME type and sets renderCode only for pages with an extension whose XSL loads.
   this.renderType = "text/xml";
   this.renderCode = null;

   getRequestHandlerTypes(request);

   try {
      getRequest(request, response);
      if ( DEBUG ) {
         System.out.println(">>> FF request >>>");
         System.out.println(this.xformRequest.toText());
         System.out.println("<<< FF request <<<");
         }
      // doProc returns the group size, or 0 when the outcome carries binary data, so a binary
      // result is still sent.
      this.cnt = doProc();
      }
   catch (Exception e) {
      // A failure while building or running the request yields an HTML page with the escaped
      // exception text instead of an error status; the return skips output.
      response.setContentType("text/html");
      PrintWriter out = response.getWriter();
      String title = "ERROR in TransformRequest!!!";
      out.println("<HTML><HEAD><TITLE>");
      out.println(title);
      out.println("</TITLE></HEAD><BODY bgcolor=\"#FFFFFF\">");
      out.println("<H1>" + title + "</H1>");
      out.println("<H2>Exception occured:</H2>");
      out.println("<PRE>");
      e.printStackTrace(System.err);
      out.println(escapeHtml(e.toString()));
      out.println("</PRE>");
      out.println("</BODY></HTML>");
      out.close();
      return;
      }

   // Zero counts as success, so an empty group or a binary result still reaches doOutput.
   if (this.cnt >= 0)
      doOutput(request, response);
   else
      noAction(request, response);
      
   }

public void doGet (HttpServletRequest request, HttpServletResponse response)
   throws ServletException, IOException {

   this.renderType = "text/xml";
   this.renderCode = null;

   getRequestHandlerTypes(request);

   try {
      getRequest(request, response);

      // Actions are matched by upper-cased prefix, so "queryParts" counts as QUERY. An action
      // matching neither this list nor DESC leaves cnt at -1 and ends in noAction.
      if ( actionType.toUpperCase().startsWith("QUERY") ||
           actionType.toUpperCase().startsWith("DOWNLOAD") ||
           actionType.toUpperCase().startsWith("FOLLOW") ||
           actionType.toUpperCase().startsWith("EXPAND") ) {
         if ( DEBUG ) {
            System.out.println(">>> FF request >>>");
            System.out.println(this.xformRequest.toText());
            System.out.println("<<< FF request <<<");
            }
         this.cnt = doTask();
         }
      else
      if ( actionType.toUpperCase().startsWith("DESC") ) {
//         set machine address here
         int ipos = this.renderPage.indexOf(".");
         String prefix = ( ipos < 0 ) ?
            this.renderPage :
            this.renderPage.substring(0, ipos);
         StringBuffer url = HttpUtils.getRequestURL(request);
         String path = request.getPathInfo();
         if ( path != null )
            url.setLength(url.length() - path.length());
         xformRequest.addInputParam(new FFParam("url_root", new String(url)));

         if ( DEBUG ) {
            System.out.println(">>> FF describe >>>");
            System.out.println(this.xformRequest.toText());
            System.out.println("<<< FF describe <<<");
            }
         // An object type other than SCHEMA or SERVICE leaves cnt at -1.
         if ( this.objectType.equalsIgnoreCase("SCHEMA") )
            this.cnt = doSchema(xformRequest);
         else
         if ( this.objectType.equalsIgnoreCase("SERVICE") )
            this.cnt = doService(xformRequest);
         }
      }
   catch (Exception e) {
      response.setContentType("text/html");
      PrintWriter out = response.getWriter();
      String title = "ERROR in TransformRequest!!!";
      out.println("<HTML><HEAD><TITLE>");
      out.println(title);
      out.println("</TITLE></HEAD><BODY bgcolor=\"#FFFFFF\">");
      out.println("<H1>" + title + "</H1>");
      out.println("<H2>Exception occured:</H2>");
      out.println("<PRE>");
      e.printStackTrace(System.err);
      out.println(escapeHtml(e.toString()));
      out.println("</PRE>");
      out.println("</BODY></HTML>");
      out.close();
      return;
      }

   if ( DEBUG ) {
      System.out.println(">>> FF response >>>");
      System.out.println(this.xformResponse.toText());
      System.out.println("<<< FF response <<<");
      }
   if (this.cnt >= 0)
      doOutput(request, response);
   else
      noAction(request, response);
      
   }

/**
 * Splits the path into segments. For "/QUERY/Part/name/list.html", actionType is QUERY, objectType
 * is Part, requestAtts is [name] and the page is list.html. A trailing slash leaves the page
 * empty.
 */
private void getRequestHandlerTypes(HttpServletRequest request)
   {

   String pathTrans = request.getPathTranslated();
   String pathInfo = request.getPathInfo();
   String servletPath = request.getServletPath();
   String queryString = request.getQueryString();
   String rcPage = "";
   String path;

   // Without path info, the servlet path is parsed instead.
   path = (pathInfo == null) ? servletPath : pathInfo;

   buffer.append("PathTrans   = '" + escapeHtml(pathTrans) + "'\n");
   buffer.append("ServletPath = '" + escapeHtml(servletPath) + "'\n");
   buffer.append("QueryString = '" + escapeHtml(queryString) + "'\n");
   buffer.append("PathInfo    = '" + escapeHtml(path) + "'\n");

//
// remove hostname, if present
//
   if ( path.startsWith("//") ) {
      // A path "//h/QUERY/Part" becomes "/QUERY/Part", while "//h" alone becomes empty, leaving
      // actionType and objectType as "".
      int ix = path.indexOf("/", 2);
      if (ix > 0)
         path = path.substring(ix);
      else
         path = "";
      }
//
// prepend leading slash, it may be missing
//
   else
   if ( ! path.startsWith("/") )
      path = "/" + path;
//
// remove leading slash, extract actionType
//
   if ( path.startsWith("/") ) {
      // The search starts at index 1 so the leading slash itself is not found; no further slash
      // means the rest is the whole segment.
      int ix = path.indexOf("/", 1);
      if (ix > 0) {
         actionType = path.substring(1, ix);
         path = path.substring(ix);
         }
      else
         {
         actionType = path.substring(1);
         path = "";
         }
      }
//
// remove leading slash, extract objectType
//
   if ( path.startsWith("/") ) {
      int ix = path.indexOf("/", 1);
      if (ix > 0) {
         objectType = path.substring(1, ix);
         path = path.substring(ix);
         }
      else
         {
         objectType = path.substring(1);
         path = "";
         }
      }
//
// repeat the following if there are multiple output attributes
//
   while ( path.startsWith("/") ) {
      // Every segment followed by another slash is an output attribute; the final segment becomes
      // the render page.
      int ix = path.indexOf("/", 1);
      if (ix > 0) {
         requestAtts.addElement(path.substring(1, ix));
         path = path.substring(ix);
         }
      else
         {
         rcPage = path.substring(1);
         path = "";
         }
      }
//
// reinitialize the default resource for describes, depending on the target object
//
   if ( actionType.toUpperCase().startsWith("DESC") ) {
      // "/DESC/SCHEMA/Part" gives outputType "Part" and page "Part.xsd". An empty segment or one
      // containing a dot is replaced by "Schema.xsd" with an empty outputType.
      if ( objectType.equalsIgnoreCase("SCHEMA") ) {
         if ( (rcPage.length() > 0) && (rcPage.indexOf(".") < 0) ) {
            outputType = rcPage;
            rcPage = outputType + ".xsd";
            }
         else
            {
            outputType = "";
            rcPage = "Schema.xsd";
            }
         }
      else
      if ( objectType.equalsIgnoreCase("SERVICE") ) {
         // Same rule for services: "/DESC/SERVICE/Fed" gives outputType "Fed" and page "Fed.wsdl";
         // otherwise the page is "Service.wsdl".
         if ( (rcPage.length() > 0) && (rcPage.indexOf(".") < 0) ) {
            outputType = rcPage;
            rcPage = outputType + ".wsdl";
            }
         else
            {
            outputType = "";
            rcPage = "Service.wsdl";
            }
         }
      }
//
// append ".JSP" to filename if no extension
//
   if ( rcPage.length() > 0 ) {
      int ix = rcPage.indexOf(".");
      if (ix < 0) {
         // Extensionless pages become JSPs, which the MIME fallback below marks as "text/jsp" when
         // the container knows no type.
         rcPage = rcPage + ".jsp";
         }
      else
         {
//
// try to load corresponding XSL file, otherwise load default
//
         String ext = rcPage.substring(ix);
         try {
            String codeFile = rcPage + ".xsl";
            this.renderCode = XSLTransform.loadXSLCode(codeFile);
            if ( this.renderCode == null ) {
               codeFile = "default" + ext + ".xsl";
               this.renderCode = XSLTransform.loadXSLCode(codeFile);
               }
            }
         catch (IOException e) {
            // A read failure only logs, leaving renderCode null so another output form is used.
            System.err.println("Cannot find XSLT file: " + rcPage);
            }
         }
      }
   this.renderPage = rcPage;
   ServletContext context = xformServlet.getServletContext();
   this.renderType = context.getMimeType(rcPage);
   // Used when the container gives no type. Text, HTML and JSP endings get their own types;
   // XML-like and all other endings get "text/xml".
   if ( (this.renderType == null) || this.renderType.equals("www/unknown") ) {
      if ( rcPage.endsWith(".txt") || rcPage.endsWith(".text") )
         this.renderType = "text/plain";
      else
      if ( rcPage.endsWith(".htm") || rcPage.endsWith(".html") )
         this.renderType = "text/html";
      else
      if ( rcPage.endsWith(".jsp") )
         this.renderType = "text/jsp";
      else
      if ( rcPage.endsWith(".xml") || rcPage.endsWith(".xsd") || rcPage.endsWith(".wsdl") )
         this.renderType = "text/xml";
      else
         this.renderType = "text/xml";
      }

   if ( DEBUG ) {
      System.out.println("action = " + this.actionType);
      System.out.println("target = " + this.objectType);
      System.out.println("out class = " + this.outputType);
      System.out.println("mime type = " + this.renderType);
      System.out.println("render page = " + this.renderPage);
      }
   }

private void getRequest(HttpServletRequest request, HttpServletResponse response)
   throws IOException, IllegalArgumentException
   {
   // outputType is applied only when set, which happens only for DESC actions.
   this.xformRequest = new FFRequest(this.actionType, this.objectType);
   if ( this.outputType != null )
      this.xformRequest.setOutputClass(this.outputType);

   for ( int i=0; i<this.requestAtts.size(); i++ )
      this.xformRequest.addOutputAtt(new FFAtt(this.requestAtts.elementAt(i).toString()));
//
// parse the request for extra params
//
   if ( request.getMethod().equals("POST") ) {
//
// parse POST data into the FFRequest
//
      ServletInputStream in = request.getInputStream();
      // An invalid body makes parsePostData throw IllegalArgumentException, which doGet and doPost
      // turn into their HTML error page.
      int content_length = request.getContentLength();
      Hashtable table = HttpUtils.parsePostData(content_length, in);
      Enumeration keys = table.keys();
      while( keys.hasMoreElements() ) {
         String param_name = (String)keys.nextElement();
         String[] param_values = (String[])table.get(param_name);
         for( int i = 0; i < param_values.length; i++ ) {
            // Each value of a repeated name becomes its own input attribute; the Hashtable gives
            // no fixed name order.
            this.xformRequest.addInputAtt(new FFAtt(param_name, param_values[i]));
            }
         } 
      }
   else {
//
// parse QUERY_STRING into the FFRequest
//
      String queryString = request.getQueryString();
      if ( queryString != null ) {
         Hashtable table = HttpUtils.parseQueryString(queryString);
         // Query parameters become one ALL condition. A name with several values adds an ANY
         // sub-condition. For example, "?name=ab*&type=A&type=B" gives ALL[name LK "ab*", ANY[type
         // EQ A, type EQ B]].
         FFCond c0 = new FFCond("ALL");
         Enumeration keys = table.keys();
         while( keys.hasMoreElements() ) {
            String param_name = (String)keys.nextElement();
            String[] param_values = (String[])table.get(param_name);
            FFCond c1 = null;
            // c2 is where this name's attributes go: the top condition, or the new ANY node when
            // there are several values.
            FFCond c2 = c0;
            if ( param_values.length > 1 ) {
               c1 = new FFCond("ANY");
               c2 = c0.addCondition(c1);
               }
            for( int i = 0; i < param_values.length; i++ ) {
               boolean pattern = false;
               // Null and empty values add no attribute, though a multi-valued name still leaves
               // its ANY node in the tree.
               if ( param_values[i] == null )
                  continue;
               if ( param_values[i].length() <= 0 )
                  continue;
               // A value containing "*" or "?" is compared with LK instead of EQ.
               if ( param_values[i].indexOf("*") >= 0 )
                  pattern = true;
               if ( param_values[i].indexOf("?") >= 0 )
                  pattern = true;
               c2.addAtt(new FFAtt(param_name, param_values[i], "STR", pattern ? "LK" : "EQ"));
               }
            } 
         // The condition is set whenever a query string exists, even if every value was skipped.
         this.xformRequest.setCondition(c0);
         }
      }
   }

private int doSchema(FFRequest request)
   throws IOException, SAXException
   {
   int retv = 0;

   String className = request.getOutputClass();

//-- need to do condition analysis here

   SchemaMapper smap = new SchemaMapper();
   FFGroup group = smap.getGlobalObjects(className);
   // -1 means no global objects for the class and leads to noAction; an empty group still returns
   // 0.
   if ( group == null )
      return -1;

   this.xformResponse = new FFResponse();
   this.xformResponse.setGroup(group);
   retv = group.getSize();

   return retv;
   }

private int doService(FFRequest request)
   throws IOException, SAXException
   {
   int retv = 0;

   String fedName = request.getOutputClass();

   FederatedProcess process = new FederatedProcess(request);
   String descriptor = process.getDescriptor(fedName);
   // The count is the descriptor's character length, while the bytes come from the platform
   // default charset, so the two can differ for non-ASCII text.
   retv = descriptor.length();
   // With binary set, doOutput sends these bytes, unless a "*.wsdl.xsl" or "default.wsdl.xsl"
   // stylesheet was loaded, since XSLT comes first there.
   this.binary = descriptor.getBytes();

   this.xformResponse = new FFResponse();
   FFGroup group = new FFGroup(FFGroup.Type_Data, fedName + ".wsdl");
   group.setStatusCode(0);
   group.setData(new FFValue(descriptor));
   group.setMeta("Size", retv + "");
   this.xformResponse.setGroup(group);

   return retv;
   }

/**
 * Runs the request through a FederatedTask, wrapping the escaped request and response text in an
 * HTML form table inside the trace buffer.
 */
private int doTask()
   throws IOException
   {
   int retv = 0;

   FederatedTask task = new FederatedTask();

   this.buffer.append("<form>\n");
   this.buffer.append("<table>\n");
   this.buffer.append("<tr>\n");
   this.buffer.append("<td>\n");
   this.buffer.append("Request:<p>\n");
   this.buffer.append("<textarea rows=20 cols=50>");
   this.buffer.append(escapeHtml(this.xformRequest.toText()));
   this.buffer.append("</textarea>\n");
   this.buffer.append("</td>\n");

   this.xformResponse = task.execute(this.xformRequest);

   this.buffer.append("<td>\n");
   this.buffer.append("Response:<p>\n");
   this.buffer.append("<textarea rows=20 cols=50>");
   this.buffer.append(escapeHtml(this.xformResponse.toText()));
   this.buffer.append("</textarea>\n");
   this.buffer.append("</td>\n");

   this.buffer.append("</tr>\n");
   this.buffer.append("</table>\n");
   this.buffer.append("</form>\n");
   this.buffer.append("<hr>\n");

// binary data in the outcome takes precedence over the object count
   FFGroup group = this.xformResponse.getGroup();
   // A data group with non-null bytes returns 0 so its bytes are sent. A data group without bytes
   // keeps its size as the count.
   retv = group.getSize();
   String type = group.getType();
   if ( type.equals(FFGroup.Type_Data) ) {
      FFData data = group.getData();
      if ( data != null ) {
         this.binary = data.getData();
         if ( this.binary != null )
            retv = 0;
         }
      }

   return retv;
   }

/**
 * Mirrors doTask but uses a FederatedProcess: setProcess must come before run, and getOutcome is
 * read only after run returns.
 */
private int doProc()
   throws IOException {
   int retv = 0;

   FederatedProcess process = new FederatedProcess();

   this.buffer.append("<form>\n");
   this.buffer.append("<table>\n");
   this.buffer.append("<tr>\n");
   this.buffer.append("<td>\n");
   this.buffer.append("Request:<p>\n");
   this.buffer.append("<textarea rows=20 cols=50>");
   this.buffer.append(escapeHtml(this.xformRequest.toText()));
   this.buffer.append("</textarea>\n");
   this.buffer.append("</td>\n");

   process.setProcess(this.xformRequest);
   process.run();
   this.xformResponse = process.getOutcome();

   this.buffer.append("<td>\n");
   this.buffer.append("Response:<p>\n");
   this.buffer.append("<textarea rows=20 cols=50>");
   this.buffer.append(escapeHtml(this.xformResponse.toText()));
   this.buffer.append("</textarea>\n");
   this.buffer.append("</td>\n");

   this.buffer.append("</tr>\n");
   this.buffer.append("</table>\n");
   this.buffer.append("</form>\n");
   this.buffer.append("<hr>\n");

// binary data in the outcome takes precedence over the object count
   FFGroup group = this.xformResponse.getGroup();
   retv = group.getSize();
   String type = group.getType();
   if ( type.equals(FFGroup.Type_Data) ) {
      FFData data = group.getData();
      if ( data != null ) {
         this.binary = data.getData();
         if ( this.binary != null )
            retv = 0;
         }
      }

   return retv;
   }

/**
 * Replies in one of two ways: a JSP include when renderType is "text/jsp" and a page is set, or a
 * direct write through a UTF-8 writer for every other case.
 */
private void doOutput (HttpServletRequest request, HttpServletResponse response)
   throws ServletException, IOException {

   if ( this.renderType.equals("text/jsp") && (this.renderPage != null) ) {
      response.setContentType("text/html");
      PrintWriter out = response.getWriter();

      try {
         // actionType is the first segment of the include URL, so WEB-INF or META-INF as the
         // action gets a 404 before any dispatch.
         if ( isProtectedFolder(this.actionType) ) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
            }
         String typePart = "";
         if ( this.objectType.length() > 0 )
            typePart = "/" + this.objectType;
         String pathPart = "/" + this.actionType + typePart;
         // For action QUERY, object Part and page list.jsp, the included URL is
         // "/QUERY/Part/list.jsp".
         String page_url = pathPart + "/" + this.renderPage;
         ServletContext context = xformServlet.getServletContext();
         RequestDispatcher rd = context.getRequestDispatcher(page_url);
         // The JSP receives the outcome as a document re-parsed from the rich XML, under the
         // request attribute FFOutcome.
         request.setAttribute("FFOutcome", new FFResponse(new StringReader(this.xformResponse.toRichXML())).getDocument());
         out.println("<!-- Start of include( " + escapeHtml(this.renderPage) + " ) -->");
         rd.include(request, response);
         out.println("<!--  End of include( " + escapeHtml(this.renderPage) + " )  -->");
         }
      catch (Exception e) {
         e.printStackTrace(System.err);
         out.println("<html>");
         out.println("<body>");
         if ( this.buffer.length() > 0 )
            out.println("<pre>" + this.buffer + "</pre>");
         out.println("<pre>");
         out.println(escapeHtml(e.toString()));
         out.println("</pre>");
         out.println("</body>");
         out.println("</html>");
         }
      out.close();
      }
   else
      {
      OutputStream out = response.getOutputStream();
      OutputStreamWriter wrt = new OutputStreamWriter(new BufferedOutputStream(out), "UTF-8");
      PrintWriter pw = new PrintWriter(wrt);
      response.setContentType(this.renderType);

      // Priority is XSLT code, then binary bytes, then HTML, XML or plain text by renderType.
      if ( this.renderCode != null )
         xsltOutput(pw);
      else
      if ( this.binary != null )
         out.write(this.binary);
      else
      if ( this.renderType.equals("text/html") )
         htmlOutput(pw);
      else
      if ( this.renderType.equals("text/xml") )
         xmlOutput(pw);
      else
         plainOutput(pw);

      // Closing the writer flushes the buffered UTF-8 output before the stream is closed.
      pw.close();
      out.close();
      }
   }

private void xsltOutput(PrintWriter out) {
   String outbuf = "";

   try {
      // The response group is converted to replica XML and transformed with the stylesheet loaded
      // for the render page.
      String replica = ReplicaUtils.convertFFGroup2Replica(this.xformResponse.getGroup());
      if ( this.VERBOSE ) {
         System.out.println(">>> XML outcome >>>");
         System.out.println(replica);
         System.out.println("<<< XML outcome <<<");
         }
      outbuf = XSLTransform.doXSLT(replica, new StringReader(this.renderCode));
      }
   catch (Exception e) {
      // On failure the error text itself becomes the reply body.
      outbuf = "Error building Replica:" + e.toString() + "\n" + e.getMessage();
      e.printStackTrace(System.err);
      }
   out.println(outbuf);
   if ( this.DEBUG ) {
      System.out.println(">>> XSL output >>>");
      System.out.println(outbuf);
      System.out.println("<<< XSL output <<<");
      }
   }

private void htmlOutput(PrintWriter out) {
   out.println("<html>");
   out.println("<body>");

   // The trace buffer comes first, then a heading naming the escaped action and object.
   out.println("<pre>" + this.buffer + "</pre>");
   out.println("   <H1>Executed " + escapeHtml(this.actionType));
   out.println(" for " + escapeHtml(this.objectType));
   out.println(":</H1><BR>");

   XSLTransform xsl = new XSLTransform();

   try {
      // Passes "10" as the end_row stylesheet parameter. A count of exactly 1 picks the detail
      // stylesheet; any other count picks the group stylesheet.
      xsl.setXSLParam("end_row", "10");
      xsl.setXMLInput(this.xformResponse.toXML());
      if ( this.cnt == 1 )
         xsl.getXSLCode("detail.html.xsl");
      else
         xsl.getXSLCode("group.html.xsl");
      out.print(xsl.doXSLT());
      }
   catch (Exception e) {
      System.err.println("Error rendering HTML:");
      e.printStackTrace(System.err);
      // The exception message is printed unescaped into the page.
      out.println(e.getMessage());
      }

   out.println("</body>");
   out.println("</html>");
   }

private void xmlOutput(PrintWriter out) {
   String outbuf = "";
   try {
      outbuf = this.xformResponse.toRichXML();
      out.print(outbuf);
      }
   catch (Exception e) {
      System.err.println("Error rendering XML:");
      e.printStackTrace(System.err);
      }
   if ( this.DEBUG ) {
      System.out.println(">>> XML outcome >>>");
      System.out.println(outbuf);
      System.out.println("<<< XML outcome <<<");
      }
   }
   
private void plainOutput(PrintWriter out) {
   // Sends the raw trace buffer as the whole reply.
   out.println(this.buffer);
   }
   
private void noAction (HttpServletRequest request, HttpServletResponse response)
   throws IOException {

   response.setContentType("text/html");
   PrintWriter out = response.getWriter();
   out.println("<html>");
   out.println("<body>");

   out.println("<pre>" + this.buffer + "</pre>");
   // The "Invalid request" text appears only when both action and object were parsed; otherwise
   // just the trace is shown.
   if ( (this.actionType.length() > 0) && (this.objectType.length() > 0) ) {
      out.println("   <H1>Invalid request!</H1><BR>");
      out.println("No output from <b>" + escapeHtml(this.actionType));
      out.println("</b>-<b>" + escapeHtml(this.objectType) + "</b>.<BR>");
      }

   out.println("</body>");
   out.println("</html>");
   out.close();
   }

private static String ident()
   {
   return ID;
   }

// the web application's folders that no client may reach, not even through an include
static boolean isProtectedFolder(String name)
   {
   // The match ignores case, so "web-inf" is refused as well.
   return "WEB-INF".equalsIgnoreCase(name) || "META-INF".equalsIgnoreCase(name);
   }

static String escapeHtml(String text)
   {
   // Null stays null, so callers may print "null".
   if ( text == null )
      return null;
   // Escapes the five HTML-special characters. For example, "a<b & 'c'" becomes "a&lt;b &amp;
   // &#39;c&#39;".
   StringBuffer sb = new StringBuffer(text.length());
   for ( int i = 0; i < text.length(); i++ ) {
      char c = text.charAt(i);
      switch ( c ) {
         case '<': sb.append("&lt;"); break;
         case '>': sb.append("&gt;"); break;
         case '&': sb.append("&amp;"); break;
         case '"': sb.append("&quot;"); break;
         case '\'': sb.append("&#39;"); break;
         default: sb.append(c);
         }
      }
   return sb.toString();
   }

private void logError(String text)
   {
   System.err.println(text);
   // Messages are kept in xformErrors as well as printed, so they stay available after the call.
   this.xformErrors.push(text);
   }

public static void main(String args[])
   {
   // Prints the identification string held in ID.
   System.out.println(ident());
   }

}
