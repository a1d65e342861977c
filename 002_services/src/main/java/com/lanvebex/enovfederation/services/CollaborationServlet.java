/*
 * Answers read-only HTTP requests for federated data by turning the request URL into a page of
 * XML, HTML or text. parseRequestParams splits the servlet path, path info and query string into
 * underscore-named request attributes, and processReadRequest reads them back to choose a template
 * and a data source. The template is a JSP when the display name has no dot, otherwise an XSL
 * stylesheet. The data is one object file, a query result, one class or all classes, and class and
 * query results are cached in the HTTP session under keys built from the noun and condition. doGet
 * must create the session before processReadRequest runs, because that method only fetches an
 * existing one; POST is refused.
 */
package com.lanvebex.enovfederation.services;

import com.lanvebex.enovfederationserver.FFAtt;
import com.lanvebex.enovfederationserver.FFCond;
import com.lanvebex.enovfederationserver.FFGroup;
import com.lanvebex.enovfederationserver.FFRequest;
import com.lanvebex.enovfederationserver.FFResponse;
import com.lanvebex.enovfederationserver.XSLTransform;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpUtils;

public class CollaborationServlet extends TransformationServlet {
	
	private static final String ID = "$Id: CollaborationServlet.java,v 1.3 2003/01/15 20:43:53 devuser Exp $";
	
	// Default application files
	public static final String DEFAULT_CLASS_XSL = "class.html";	
	public static final String DEFAULT_CLASSES_XSL = "classes.html";
	public static final String DEFAULT_OBJECT_XSL = "object.html";
	public static final String DEFAULT_OBJECTS_XSL = "objects.html";

	// RequestParams: these are passed to the XSLT
	public static final String REQ_ROOT = "_ROOT_";
	/**
	 * Like _ROOT_ above, every request key starts and ends with an underscore, and sendXslData
	 * uses exactly that shape to choose which request attributes become XSL parameters.
	 */
	public static final String REQ_DISP = "_DISP_";
	public static final String REQ_MODE = "_MODE_";
	public static final String REQ_MIME = "_MIME_";
	public static final String REQ_UUID = "_UUID_";	
	public static final String REQ_COND = "_COND_";	
	public static final String REQ_NOUN = "_NOUN_";
	
	// SessionParams
	public static final String SESS_JSP = "_JSP_";
	public static final String SESS_XML = "_XML_";
	public static final String SESS_XSL = "_XSL_";

    public void doGet(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
		// Creates the session now because processReadRequest calls getSession(false) and the
		// caching methods call session.getAttribute without a null check.
		request.getSession();
		try {
			// HttpUtils.parseQueryString throws IllegalArgumentException on a malformed query
			// string, which is reported as 400 before any data is loaded.
			parseRequestParams(request);
		} catch (IllegalArgumentException iae) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid query string.");
			return;
		}
		processReadRequest(request, response);
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
        response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "Updates are not yet enabled. Please check back soon.");
    }
	
	/**
        @param request HTTPServletRequest
        parses the servlet path, path info and query string into the request attributes
        (mode, noun, uuid, condition, display page and mime type)
     */
	private void parseRequestParams(HttpServletRequest request) throws UnsupportedEncodingException {
		
		String noun = null;	
		String disp = null;
		String path = null;
		String uuid = null;		
		String mime = null;
        String info = request.getPathInfo();
        String cond = request.getQueryString();
        String slash = "/";
        String emptyStr = "";

        path = request.getServletPath();		
        // These dumps go to stderr on every request, independent of DEBUG.
        Enumeration e = request.getAttributeNames();
        while (e.hasMoreElements()) {
            System.err.println("atts["+e.nextElement()+"]");
        }
        System.err.println("info = "+info);
        System.err.println("cond = "+cond);
        System.err.println("path = "+path);

       // The context path travels to stylesheets as the _ROOT_ XSL parameter, like every other
       // underscore key.
       request.setAttribute(REQ_ROOT, request.getContextPath());
		if (DEBUG) {
			System.out.println("REQ_ROOT = " + request.getAttribute(REQ_ROOT));
		}

		// -- requested page
		int slsh;
		// Mode is the first servlet-path segment after leading slashes: "/view/x" gives "view",
		// "/browse" gives "browse", and an empty path falls back to "view".
		while (path.length() > 0 && path.charAt(0) == '/') { path = path.substring(1); }
		if ((slsh = path.indexOf("/")) > 0) {
			request.setAttribute(REQ_MODE, path.substring(0, slsh));
		}
		else if (path.length() > 0) {
			request.setAttribute(REQ_MODE, path);
		}
		else {
			request.setAttribute(REQ_MODE, "view");
		}
		if (DEBUG) {
			System.out.println("REQ_MODE = " + request.getAttribute(REQ_MODE));
		}
	
		if (info == null) {
			info = emptyStr;
		}
        // Path info is read right to left: the last segment is the display page, a "#" suffix on
        // it is the uuid, and the segment before it is the noun. For "/Part/object.html#42", disp
        // becomes "object.html#42" and path becomes "Part", then the uuid is "42", disp is
        // "object.html" and the noun is "Part".
        while (info.length() > 0 && info.charAt(0) == '/') { info = info.substring(1); }
        int pos = info.lastIndexOf("/");
        if (pos > 0) {
			disp = info.substring(pos + 1);
			path = info.substring(0, pos);
        }
        else {
			disp = info;
			path = emptyStr;
        }
        if ((pos = disp.lastIndexOf("#")) > 0) {
			uuid = disp.substring(pos + 1);
			disp = disp.substring(0, pos);
        }
        // Only the last remaining segment becomes the noun; for "A/B/page" the noun is "B" and "A"
        // is not used afterwards.
        if (path.length() > 0) {
			if ((pos = path.lastIndexOf(slash)) > 0) {
				noun = path.substring(pos + 1);
				path = path.substring(0, pos);
			}
			else if (path.length() > 0) {
				noun = path;
				path = emptyStr;
			}
        }
        else if (uuid != null || cond != null) {
			noun = disp;
			disp = null;
			path = emptyStr;
        }

		// -- rebuild the query string without empty values
		if (cond != null) {
			// Rebuilds the query string with empty values dropped and every key and value
			// re-encoded as ISO-8859-1. Pairs come out in Hashtable enumeration order, not the
			// original order, and if every value was empty cond ends up "" and _COND_ is not set.
			StringBuffer buf = new StringBuffer();
			Hashtable qsp = HttpUtils.parseQueryString(cond);
			Enumeration keys  = qsp.keys();
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				String[] val = (String[]) qsp.get(key);
				for (int k = 0; k < val.length; k++) {
					if (val[k] == null || val[k].length() <= 0) {
						continue;
					}
					if (buf.length() > 0) {
						buf.append("&");
					}
					buf.append(URLEncoder.encode(key, "ISO-8859-1"));
					buf.append("=");
					buf.append(URLEncoder.encode(val[k], "ISO-8859-1"));
				}
			}
			cond = buf.toString();
		}

		if (uuid != null && uuid.length() > 0) {
			request.setAttribute(REQ_UUID, uuid);
		}
        if (cond != null && cond.length() > 0) {
			request.setAttribute(REQ_COND, cond);
		}
        if (noun != null && noun.length() > 0) {
			request.setAttribute(REQ_NOUN, noun);
		}
		if (DEBUG) {
			System.out.println("REQ_UUID = " + request.getAttribute(REQ_UUID));
			System.out.println("REQ_COND = " + request.getAttribute(REQ_COND));
			System.out.println("REQ_NOUN = " + request.getAttribute(REQ_NOUN));
    	}

        // -- Handle popular default page requests
		if (disp == null || disp.length() == 0) {
			if (uuid != null && uuid.length() > 0)
				disp = DEFAULT_OBJECT_XSL;
			else if (cond != null && cond.length() > 0)
				disp = DEFAULT_OBJECTS_XSL;
			else if (noun != null && noun.length() > 0)
				disp = DEFAULT_CLASS_XSL;
			else
				disp = DEFAULT_CLASSES_XSL;
		}
		
        request.setAttribute(REQ_DISP, disp);
        if (DEBUG) {
			System.out.println("REQ_DISP = " + request.getAttribute(REQ_DISP));
		}

		ServletContext scon = this.getServletContext();
		// The container's MIME mapping wins unless it is null or "www/unknown"; otherwise the
		// suffix decides, and an unrecognised suffix yields text/plain.
		String emime = scon.getMimeType(disp);
		if (emime != null && !emime.equals("www/unknown") ) {
			mime = emime;
			request.setAttribute(REQ_MIME, mime);
		}
		else if (disp.endsWith(".txt") || disp.endsWith(".text")) {
			request.setAttribute(REQ_MIME, mime = "text/plain");
		}
		else if (disp.endsWith(".htm") || disp.endsWith(".html")) {
			request.setAttribute(REQ_MIME, mime = "text/html");
		}
		else if (disp.endsWith(".jsp")) {
			request.setAttribute(REQ_MIME, mime = "text/jsp");
		}
		else if (disp.endsWith(".xml")) {
			request.setAttribute(REQ_MIME, mime = "text/xml");
		}
		else {
			request.setAttribute(REQ_MIME, mime = "text/plain");
		}
		if (DEBUG) {
			System.out.println("REQ_MIME = " + request.getAttribute(REQ_MIME));
		}
	}

	/**
        @param request HTTPServletRequest
        @param response HTTPServletResponse
        @exception IOException 

        Loads the requested data and sends it through a JSP, an XSL stylesheet or as plain XML.
     */	   
	private void processReadRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {

		HttpSession session = request.getSession(false);
		String disp = (String) request.getAttribute(REQ_DISP);
		String mime = (String) request.getAttribute(REQ_MIME);
		String mode = (String) request.getAttribute(REQ_MODE);
		String uuid = (String) request.getAttribute(REQ_UUID);
		String cond = (String) request.getAttribute(REQ_COND);
		String noun = (String) request.getAttribute(REQ_NOUN);
			

        // -- get the template (JSP or XSL)
        int pos;
        String xml = null;
        String jsp = null;
        String xsl = null;
        String slash = "/";
        String dotXSL = ".xsl";

		// With no dot, "report" becomes the JSP name "report.jsp". A dot at index 0, as in
		// ".html", sets neither jsp nor xsl, so the data can only be sent as raw XML.
		if ((pos = disp.indexOf(".")) < 0) {
			jsp  = disp + ".jsp";
			if (DEBUG) {
				System.out.println("SESS_JSP = " + jsp);
			}
		}
		else if (pos > 0) {
			String exts = disp.substring(pos);
			try {
				// The stylesheet is searched in three places, from most to least specific. For
				// mode "view", noun "Part" and disp "class.html" these are
				// "view/Part/class.html.xsl", "view/class.html.xsl" and "view/default.html.xsl".
				xsl = XSLTransform.loadXSLCode(mode + slash + noun + slash + disp + dotXSL);
				if (xsl == null) {
					xsl = XSLTransform.loadXSLCode(mode + slash + disp + dotXSL);
				}
				if (xsl == null) {
					xsl = XSLTransform.loadXSLCode(mode + slash + "default" + exts + dotXSL);
				}
				if (xsl == null) {
					System.err.println("Missing stylesheet: " + mode + slash + disp + dotXSL);
				}
			} catch (IOException ioe) {
				System.err.println("Cannot find XSLT file: " + mode + slash + disp + dotXSL);
			}
		}

        // Exactly one data source is used, in the same priority order as the default page choice.
        if (uuid != null && uuid.length() > 0) {
			xml = myActiveObject(session, noun, uuid);
        }
        else if (cond != null && cond.length() > 0) {
			xml = myActiveObjects(session, noun, cond);
        }
        else if (noun != null && noun.length() > 0) {
			xml = myActiveClass(session, noun);
        }
        else {
			xml = myActiveClasses(session);
        }
		
        // -- display the template
		if (xml != null && jsp != null && jsp.length() > 0) {
			sendJspData(request, response, xml, noun, jsp);
		}
		
		else if (xml != null && xsl != null && xsl.length() > 0) {
			sendXslData(request, response, xml, xsl, mime);
		}

        else if (xml != null && xml.length() > 0) {
			sendXmlData(response, xml);
        }
        else {
            response.sendError(response.SC_NOT_FOUND, "Information not found: "+
				request.getServletPath() + request.getPathInfo());
		}
    }
	
	/**
	 * Reads a file named "noun[uuid].xml" relative to the working directory; the session is not
	 * consulted for single objects.
	 */
	private String myActiveObject(HttpSession session, String noun, String uuid) {
		
		return testXML(noun + "[" + uuid + "].xml");
	}
	
	private String myActiveObjects(HttpSession session, String noun, String cond) {
		
		return getObjects(session, noun, cond);
	}
	
	private String myActiveClass(HttpSession session, String noun) {
		
		return getClass(session, noun);
	}
	
	private String myActiveClasses(HttpSession session) {
		
		return getClasses(session);
	}
	
    /**
     * Any failure, including a path outside the working directory, is logged and returns null,
     * which processReadRequest turns into a 404.
     */
    private String testXML(String path) {
		String result = null;
		try {
			File f = new File(path);
			if (!isInsideBase(new File("").getAbsoluteFile(), f)) {
				throw new IOException("Invalid object path: " + path);
			}
			FFGroup ffg = new FFGroup(f);
			FFResponse ffr = new FFResponse();
			ffr.setGroup(ffg);
			result = ffr.toRichXML();
		} catch (Exception ex) {
			System.err.println(ex.getMessage());
		}
		return result;
    }	

    /**
     * Both paths are canonicalised before comparing. The separator is appended so that a base
     * "/srv/app" does not accept "/srv/app2/x" as inside it.
     */
    private static boolean isInsideBase(File base, File f) throws IOException {
		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		String target = f.getAbsoluteFile().getCanonicalPath();
		return target.startsWith(basePath);
    }

    private String getClasses(HttpSession session) {
		// All classes are requested with an empty name, so they are cached under the key
		// "Class[]".
		return getClass(session, "");
    }

    /**
     * Cached under "Class[nom]". An error is converted into an FFResponse XML document and
     * returned but not stored, so the next request tries again.
     */
    private String getClass(HttpSession session, String nom) {

		String xpath = "Class[" + nom + "]";
		Object cls = session.getAttribute(xpath);
		String data = null;

		System.err.println("xpath: "+xpath+"\tcls: "+cls);
		if (cls != null) {
			return cls.toString();
		}

		try {
			FFGroup ffg = new SchemaMapper().getGlobalObjects(nom);
			FFResponse ffr = new FFResponse();
			ffr.setGroup(ffg);
			data = ffr.toRichXML();
			if (data != null) {
				session.setAttribute(xpath, data);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			data = new FFResponse(ex).toRichXML();
		}
		return data;
    }	

    /**
     * Cached under "nom[cond]", where cond is the rebuilt query string from parseRequestParams. A
     * failure returns error XML without caching it.
     */
    private String getObjects(HttpSession session, String nom, String cond) {

		String xpath = nom + "[" + cond + "]";
		Object obj = session.getAttribute(xpath);
		String data = null;

		System.err.println("xpath: "+xpath+"\tobj: "+obj);
		if (obj != null) {
			return obj.toString();
		}

		try {
			// Builds an ALL condition with one attribute per non-empty value. A key that repeats
			// gets its own nested ANY group. For "type=A&type=B*&state=open" the result is
			// ALL(ANY(type EQ A, type LK B*), state EQ open).
			FFRequest ffq = new FFRequest("Query", nom);
			FFCond fcd = new FFCond("ALL");
			Hashtable param = HttpUtils.parseQueryString(cond);
			Enumeration keys = param.keys();
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				String[] val = (String[]) param.get(key);
				FFCond tmp = null;
				if (val.length > 1) {
					tmp = fcd.addCondition(new FFCond("ANY"));
				}
				else {
					tmp = fcd;
				}
				for (int i = 0; i < val.length; i++) {
					if (val[i] == null || val[i].length() <= 0) {
						continue;
					}
					// wildcard values use a LIKE comparison
					boolean wildcard = val[i].indexOf("*") >= 0 || val[i].indexOf("?") >= 0;
					tmp.addAtt(new FFAtt(key, val[i], "STR", wildcard ? "LK" : "EQ"));
				}
			}
			ffq.setCondition(fcd);
			System.out.println(ffq.toText());
			// The assembled query goes to FederatedTask, and its response is serialised to XML and
			// stored in the session.
			FederatedTask task = new FederatedTask();
			FFResponse ffr = task.execute(ffq);
			data = ffr.toRichXML();
			if (data != null) {
				session.setAttribute(xpath, data);
			}
			return data;
		} catch (Exception ex) {
			ex.printStackTrace();
			data = new FFResponse(ex).toRichXML();
		}
		return data;
    }

	private void sendJspData(HttpServletRequest request,
				   HttpServletResponse response,
				   String xml,
				   String noun,
				   String jsp) throws IOException {
        // The content type is set before getWriter so it applies to the included JSP output as
        // well.
        response.setContentType("text/html");
        PrintWriter out = response.getWriter();
        try {
		String slash = "/";
		// A noun naming a protected folder gets a 404 before any JSP is resolved.
		if (TransformRequest.isProtectedFolder(noun)) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		// The JSP is looked up beside the noun: "/Part/report.jsp", or "/report.jsp" with no noun.
		noun = (noun == null || noun.length() <= 0 ? "" : slash + noun);
		jsp  = noun + slash + jsp; // Assuming it is in the directory!
		if (DEBUG) {
			System.out.println("include = "+jsp);
		}
	        RequestDispatcher rd  = getServletContext().getRequestDispatcher(jsp);
			// The JSP receives the data through the request attribute "XML". That name lacks
			// underscores, so it never becomes an XSL parameter.
			request.setAttribute("XML",xml);
	        out.println("<!-- Start of include( " + TransformRequest.escapeHtml(jsp) + " ) -->");
	        rd.include(request, response);
	        out.println("<!--  End of include( " + TransformRequest.escapeHtml(jsp) + " )  -->");
		} catch (Exception ex) {
			ex.printStackTrace(System.err);
			out.println("<html>");
			out.println("<body>");
			out.println("<pre>");
			out.println(TransformRequest.escapeHtml(ex.toString()));
			out.println("</pre>");
			out.println("</body>");
			out.println("</html>");
		}
		out.close();
    }

	private void sendXslData(HttpServletRequest request,
				   HttpServletResponse response,
				   String xml,
				   String xsl,
				   String mime) throws IOException {
		String data = "";
		try {
			XSLTransform xform = new XSLTransform();
			// Every request attribute named "_..._" is passed as a string XSL parameter, so
			// _MODE_, _NOUN_, _ROOT_ and the rest are visible to the stylesheet.
			Enumeration e = request.getAttributeNames();
			while (e.hasMoreElements()) {
				String n = (String) e.nextElement();
				Object o = request.getAttribute(n);
				if (n.startsWith("_") && n.endsWith("_")) {
					xform.setXSLParam(n, o.toString());
				}
			}
			xform.setXSLInput(xsl);
			xform.setXMLInput(xml);
			data = xform.doXSLT();
		} catch (Exception ex) {
			response.sendError(response.SC_INTERNAL_SERVER_ERROR, ex.getMessage());
			return;
		}
		if (DEBUG) {
			System.out.println(">>> XSL output >>>");
			System.out.println(data);
			System.out.println("<<< XSL output <<<");
		}
        // The output uses the MIME type chosen in parseRequestParams from the display page name.
        response.setContentType(mime);
        PrintWriter out = response.getWriter();
		out.print(data);
		out.close();
    }

	private void sendXmlData(HttpServletResponse response,
				   String data) throws IOException {
		if (DEBUG) {
			System.out.println(">>> XML output >>>");
			System.out.println(data);
			System.out.println("<<< XML output <<<");
		}
        // Always text/xml, whatever MIME type the display name produced.
        response.setContentType("text/xml");
        PrintWriter out = response.getWriter();
		out.print(data);
		out.close();
    }

	private static String ident() {
		// Returns the ID constant for the command-line banner.
		return ID;
	}

	/** This specifies the Application's command-line 
	 *	execution.													
	 *	    */
	public static void main(String[] arg) {
		// Runs the servlet's init and destroy outside a container after printing the identifier;
		// no request is processed.
		System.out.println(ident());
		CollaborationServlet test = new CollaborationServlet(); 
		System.out.println("Test servlet created.");
		try {
			System.out.println("calling init() on servlet.");
			test.init();
			System.out.println("calling destroy() on servlet.");
			test.destroy();
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}
}
