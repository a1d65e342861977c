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
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpUtils;

/**
 * Read-only servlet that maps the servlet path, path info and query to class or object XML. The
 * XML is rendered through a JSP or an XSL stylesheet, or sent as is.
 */
public class CollaborationServlet extends TransformationServlet {
	//
	// Defs Section
	//

	private static final String ID = "$Id: CollaborationServlet.java,v 1.3 2003/01/15 20:43:53 devuser Exp $";

	/** Default display files, used when the request names none. */
	public static final String DEFAULT_CLASS_XSL = "class.html";
	public static final String DEFAULT_CLASSES_XSL = "classes.html";
	public static final String DEFAULT_OBJECT_XSL = "object.html";
	public static final String DEFAULT_OBJECTS_XSL = "objects.html";

    // Servlet Request identifiers.
    public static final String REQ_ROOT = "_ROOT_";
    public static final String REQ_DISP = "_DISP_";
    public static final String REQ_MODE = "_MODE_";
    public static final String REQ_MIME = "_MIME_";
    public static final String REQ_UUID = "_UUID_";
    public static final String REQ_COND = "_COND_";
    public static final String REQ_NOUN = "_NOUN_";

    // Servlet Session identifiers.
    public static final String SESS_JSP = "_JSP_";
    public static final String SESS_XML = "_XML_";
    public static final String SESS_XSL = "_XSL_";

	//
	// Method Section
	//

	/**
	 * doGet
	 *
	 *		Respond to client REQUESTs
	 *
	 * @param request - servlet request
	 * @param response - servlet response
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // The session is created here so the later getSession(false) finds one. The cache lookups
        // in getClass and getObjects use it before their try blocks.
        request.getSession();

        // A malformed query string makes parseQueryString throw IllegalArgumentException, which is
        // answered with 400.
        try {
            parseRequestParams(request);
        } catch (IllegalArgumentException iae) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid query string.");
            return;
        }
		processReadRequest(request, response);
	}

	/**
	 * doPost
	 *
	 *		Rejects client POSTs, since updates are not enabled.
	 *
	 * @param request - servlet request
	 * @param response - servlet response
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Every POST is refused with 405.
		response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "Updates are not yet enabled. Please check back soon.");
	}

	/**
	 * parseRequestParams
	 *
	 *		Search HttpServletRequest object, and store application request
	 *    parameters.  Parse path and query string sent by client
	 *    webserver.
     *
	 *		Note: "Xml" requests are considered to be "hash mark" appellations
     *			that uniquely identify to instance of an active object.
	 *
	 * @param request
	 */
	private void parseRequestParams(HttpServletRequest request) throws UnsupportedEncodingException {
        String path = request.getPathInfo();
        String cond = request.getQueryString();
        String mode = request.getServletPath();

        // Log the incoming request attributes and paths.
        Enumeration atts = request.getAttributeNames();
        while (atts.hasMoreElements()) {
            System.err.println("atts[" + atts.nextElement() + "]");
        }
        System.err.println("info = " + path);
        System.err.println("cond = " + cond);
        System.err.println("path = " + mode);

        // Set/convert working parameters...
        String disp = null;
        String type = null;
        String form = null;
        String noun = null;
        String uuid = null;

        // Fill in the request context root.
        request.setAttribute(REQ_ROOT, request.getContextPath());
        if (DEBUG) System.out.println("REQ_ROOT = " + request.getAttribute(REQ_ROOT));

        // Fill in the view mode from the first servlet path segment.
        while ((mode.length() > 0) && (mode.charAt(0) == '/')) {
            mode = mode.substring(1);
        }
        int slot = mode.indexOf("/");
        // slot > 0 keeps only the first segment, and an empty servlet path falls back to "view".
        if (slot > 0) {
            type = mode.substring(0, slot);
            request.setAttribute(REQ_MODE, type);
        } else if (mode.length() > 0) {
            type = mode;
            request.setAttribute(REQ_MODE, type);
        } else {
            type = "view";
            request.setAttribute(REQ_MODE, type);
        }
        if (DEBUG) System.out.println("REQ_MODE = " + request.getAttribute(REQ_MODE));

        // Fill in path reference appellation information.
        path = (path == null ? "" : path);
        while ((path.length() > 0) && (path.charAt(0) == '/')) {
            path = path.substring(1);
        }

        // Find out if client sent in appellation or query.
        int virg = path.lastIndexOf("/");
        if (virg > 0) {
            disp = path.substring(virg+1);
            type = path.substring(0, virg);
        } else {
            disp = path;
            type = "";
        }
        // hash > 0, so a leading "#" is not split off and stays part of disp.
        int hash = disp.lastIndexOf("#");
        if (hash > 0) {
            uuid = disp.substring(hash+1);
            disp = disp.substring(0, hash);
        }

        // Collect noun qualified appellation path (uuid, class, none).
        if (type.length() > 0) {
            virg = type.lastIndexOf("/");
            if (virg > 0) {
                noun = type.substring(virg+1);
                form = type.substring(0, virg);
            } else if (type.length() > 0) {
                noun = type;
                form = "";
            }
        } else if ((uuid != null) || (cond != null)) {
            noun = disp;
            disp = null;
        }

        // Rebuild the query string, leaving out empty values.
        if (cond != null) {
            StringBuffer buffer = new StringBuffer();
            Hashtable hash2 = HttpUtils.parseQueryString(cond);
            Enumeration keys = hash2.keys();
            while (keys.hasMoreElements()) {
                String name = (String) keys.nextElement();
                String[] list = (String[]) hash2.get(name);
                for (int index = 0; index < list.length; index++) {
                    if ((list[index] != null) && (list[index].length() > 0)) {
                        if (buffer.length() > 0) {
                            buffer.append("&");
                        }
                        buffer.append(URLEncoder.encode(name, "ISO-8859-1"));
                        buffer.append("=");
                        buffer.append(URLEncoder.encode(list[index], "ISO-8859-1"));
                    }
                }
            }
            cond = buffer.toString();
        }

        // Fill in unique id, if request is XML related. (ObjectID)
        if ((uuid != null) && (uuid.length() > 0)) {
            request.setAttribute(REQ_UUID, uuid);
        }

        // Fill in query condition, if request is XML related. (searchable)
        if ((cond != null) && (cond.length() > 0)) {
            request.setAttribute(REQ_COND, cond);
        }

        // Fill in class, if request is XML related.
        if ((noun != null) && (noun.length() > 0)) {
            request.setAttribute(REQ_NOUN, noun);
        }

        if (DEBUG) System.out.println("REQ_UUID = " + request.getAttribute(REQ_UUID));
        if (DEBUG) System.out.println("REQ_COND = " + request.getAttribute(REQ_COND));
        if (DEBUG) System.out.println("REQ_NOUN = " + request.getAttribute(REQ_NOUN));

        // Look for any specialized requested file.
        if ((disp == null) || (disp.length() == 0)) {
            if ((uuid != null) && (uuid.length() > 0)) {
                disp = DEFAULT_OBJECT_XSL;
            } else if ((cond != null) && (cond.length() > 0)) {
                disp = DEFAULT_OBJECTS_XSL;
            } else if ((noun != null) && (noun.length() > 0)) {
                disp = DEFAULT_CLASS_XSL;
            } else {
                disp = DEFAULT_CLASSES_XSL;
            }
        }
        request.setAttribute(REQ_DISP, disp);
        if (DEBUG) System.out.println("REQ_DISP = " + request.getAttribute(REQ_DISP));

        // Determine content type of request.
        String mime = getServletContext().getMimeType(disp);
        if ((mime == null) || mime.equals("www/unknown")) {
            if (disp.endsWith(".txt") || disp.endsWith(".text")) {
                mime = "text/plain";
            } else if (disp.endsWith(".htm") || disp.endsWith(".html")) {
                mime = "text/html";
            } else if (disp.endsWith(".jsp")) {
                mime = "text/jsp";
            } else if (disp.endsWith(".xml")) {
                mime = "text/xml";
            } else {
                mime = "text/plain";
            }
        }
        request.setAttribute(REQ_MIME, mime);
        if (DEBUG) System.out.println("REQ_MIME = " + request.getAttribute(REQ_MIME));
    }

	/**
	 * processReadRequest
	 *
	 *		Picks a JSP or XSL stylesheet, retrieves the requested XML
	 *    and sends the result to the client.
	 */
	private void processReadRequest(HttpServletRequest req, HttpServletResponse rsp) throws IOException {
        HttpSession ses = req.getSession(false);

        // Get XSL references and other attributes...
        String disp = (String) req.getAttribute(REQ_DISP);
        String mime = (String) req.getAttribute(REQ_MIME);
        String mode = (String) req.getAttribute(REQ_MODE);

        String uuid = (String) req.getAttribute(REQ_UUID);
        String cond = (String) req.getAttribute(REQ_COND);
        String noun = (String) req.getAttribute(REQ_NOUN);

        // Choose a JSP page or read in the stylesheet...
        int extn = disp.indexOf(".");               // internal dot
        String jsp = null;
        String xsl = null;
        String txt = null;
        if (extn < 0) {
            jsp = disp + ".jsp";
            if (DEBUG) System.out.println("SESS_JSP = " + jsp);
        } else if (extn > 0) {
            String path = "/";
            String name = "";
            String extz = ".txt";
            txt = disp.substring(0, extn);
            // extz keeps the leading dot, so the last fallback is "default.html.xsl".
            extz = disp.substring(extn);

            // Find associated XSL stylesheet...
            try {
                xsl = XSLTransform.loadXSLCode(mode + path + noun + path + disp + ".xsl");
                if (xsl == null) {
                    xsl = XSLTransform.loadXSLCode(mode + path + disp + ".xsl");
                }
                if (xsl == null) {
                    xsl = XSLTransform.loadXSLCode(mode + path + "default" + extz + ".xsl");
                }
                if (xsl == null) {
                    System.err.println("Missing stylesheet: " + mode + path + disp + ".xsl");
                }
            } catch (java.io.IOException ioe) {
                System.err.println("Cannot find XSLT file: " + mode + path + disp + ".xsl");
            }
        }

        // Retrieve and Convert "Hashmark" (unique objects) requests into XML.
        String xml = null;
        if ((uuid != null) && (uuid.length() > 0)) {
            xml = myActiveObject(ses, noun, uuid);      // noun[uuid].xml
        } else if ((cond != null) && (cond.length() > 0)) {
            xml = myActiveObjects(ses, noun, cond);     // noun[&key=val&...]
        } else if ((noun != null) && (noun.length() > 0)) {
            xml = myActiveClass(ses, noun);             // noun
        } else {
            xml = myActiveClasses(ses);                 // nothing
        }

        // Send the XML through a JSP page, an XSL stylesheet, or as is.
        if ((xml != null) && (jsp != null) && (jsp.length() > 0)) {
            sendJspData(req, rsp, xml, noun, jsp);
        } else if ((xml != null) && (xsl != null) && (xsl.length() > 0)) {
            sendXslData(req, rsp, xml, xsl, mime);
        } else if ((xml != null) && (xml.length() > 0)) {
            sendXmlData(rsp, xml);
        } else {
            rsp.sendError(HttpServletResponse.SC_NOT_FOUND, "Information not found: " +
                req.getServletPath() + req.getPathInfo());
        }
    }

	/**
	 * myActiveObject
	 *
	 * @param ses - client session
	 * @param noun - class name
	 * @param uuid - object id
	 * @return String active object XML
	 */
    private String myActiveObject(HttpSession ses, String noun, String uuid) {
        // The file name is built from noun and id, for example "Bolt[42].xml".
        return testXML(noun + "[" + uuid + "].xml");
    }

	/**
	 * myActiveObjects
	 *
	 * @param ses - client session
	 * @param noun - class name
	 * @param cond - query condition
	 * @return String active objects XML
	 */
    private String myActiveObjects(HttpSession ses, String noun, String cond) {
        return getObjects(ses, noun, cond);
    }

	/**
	 * myActiveClass
	 *
	 * @param ses - client session
	 * @param noun - class name
	 * @return String active class XML
	 */
    private String myActiveClass(HttpSession ses, String noun) {
        return getClass(ses, noun);
    }

	/**
	 * myActiveClasses
	 *
	 * @param ses - client session
	 * @return String active classes XML
	 */
    private String myActiveClasses(HttpSession ses) {
        return getClasses(ses);
    }

    /* --- TEST XML ------------------------------------------ */

	/**
	 * testXML (file based)
	 *
	 * @param path - XML file path
	 * @return String active object XML
	 */
    private String testXML(String path) {
        String xml = null;
        try {
            // Only files whose canonical path lies inside the working directory are read;
            // otherwise the IOException is caught and null comes back, which ends in a 404. The
            // separator in the prefix stops a sibling such as "/srv/app2" matching a base of
            // "/srv/app".
            File base = new File("").getCanonicalFile();
            File file = new File(path);
            if (!file.getCanonicalPath().startsWith(base.getPath() + File.separator)) {
                throw new IOException("Invalid XML file path: " + path);
            }
            FFGroup group = new FFGroup(file);
            FFResponse rsp = new FFResponse();
            rsp.setGroup(group);
            xml = rsp.toRichXML();
        } catch (Exception e) {
            System.err.println(e.getMessage());
        }
        return xml;
    }

    /* --- WORKING XML -------------------------------------- */

	/**
	 * getClasses
	 *
	 * @param session - client session
	 * @return String active classes XML
	 */
    private String getClasses(HttpSession session) {
        // An empty class name asks the mapper for every class.
        return getClass(session, "");
    }

	/**
	 * getClass
	 *
	 * @param session - client session, used as cache
	 * @param clsname - class name
	 * @return String active class XML
	 */
    private String getClass(HttpSession session, String clsname) {
        Object cls = null;
        // Results are cached per session under this key. An empty class name gives "Class[]", the
        // all-classes entry.
        String xpath = "Class[" + clsname + "]";
        String xml = null;

        cls = session.getAttribute(xpath);
        System.err.println("xpath: " + xpath + "\tcls: " + cls);
        if (cls != null) return cls.toString();

        try {
            SchemaMapper mapper = new SchemaMapper();
            FFGroup grp = mapper.getGlobalObjects(clsname);
            FFResponse rsp = new FFResponse();
            rsp.setGroup(grp);
            xml = rsp.toRichXML();

            // Only real results are cached; error XML from the catch branch is rebuilt on every
            // request.
            if (xml != null) {
                session.setAttribute(xpath, xml);
            }
        } catch (Exception e) {
            e.printStackTrace();
            xml = new FFResponse(e).toRichXML();
        }

        return xml;
    }

	/**
	 * getObjects
	 *
	 * @param session - client session, used as cache
	 * @param clsname - class name
	 * @param querystr - query condition
	 * @return String active search objects XML
	 */
    private String getObjects(HttpSession session, String clsname, String querystr) {
        Object obj = null;
        // The key is noun plus the rebuilt query. The same parameters in the same order share one
        // cache entry.
        String xpath = clsname + "[" + querystr + "]";
        String xml = null;

        obj = session.getAttribute(xpath);
        System.err.println("xpath: " + xpath + "\tobj: " + obj);
        if (obj != null) return obj.toString();

        try {
            // The query becomes a condition tree with ALL at the top. A key with several values
            // gets a nested ANY, and a single value is added straight to ALL. For example,
            // "color=red&color=blue&size=9" becomes ALL(size EQ 9, ANY(color EQ red, color EQ
            // blue)).
            FFRequest req = new FFRequest("Query", clsname);    // clsname, attr=val, ...
            FFCond cond1 = new FFCond("ALL");                   // intersection
            FFCond cond2 = null;

            Hashtable hash = HttpUtils.parseQueryString(querystr);
            Enumeration keys = hash.keys();
            while (keys.hasMoreElements()) {
                String k = (String) keys.nextElement();
                String[] v = (String[]) hash.get(k);

                cond2 = null;
                if (v.length > 1) {
                    cond2 = cond1.addCondition(new FFCond("ANY"));  // union
                } else {
                    cond2 = cond1;
                }

                for (int i = 0; i < v.length; i++) {
                    if ((v[i] != null) && (v[i].length() > 0)) {
                        // A value holding "*" or "?" is matched with LK instead of EQ.
                        boolean wildcard = (v[i].indexOf("*") >= 0) || (v[i].indexOf("?") >= 0);
                        cond2.addAtt(new FFAtt(k, v[i], "STR", wildcard ? "LK" : "EQ"));
                    }
                }
            }
            req.setCondition(cond1);
            System.out.println(req.toText());

            FederatedTask task = new FederatedTask();
            FFResponse rsp = task.execute(req);
            xml = rsp.toRichXML();

            if (xml != null) {
                session.setAttribute(xpath, xml);
            }
        } catch (Exception e) {
            e.printStackTrace();
            xml = new FFResponse(e).toRichXML();
        }

        return xml;
    }

	/**
	 * sendJspData
	 *
	 *		Sends information to the client in the form of a JSP page action.  They
     *		map to individual portable component units.
	 */
	private void sendJspData(HttpServletRequest req, HttpServletResponse rsp, String xml, String noun, String jsp) throws IOException {
		// The content type is set before getWriter is called. JSP output is always sent as
		// text/html, whatever REQ_MIME says.
		rsp.setContentType("text/html");
		PrintWriter writer = rsp.getWriter();

		try {
            // A protected noun is answered with 404 before anything is included.
            if (TransformRequest.isProtectedFolder(noun)) {
                rsp.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            // Example: noun "Bolt" and jsp "object.jsp" include "/Bolt/object.jsp"; with no noun
            // the include is "/object.jsp".
            String path = (noun != null) && (noun.length() > 0) ? "/" + noun : "";
            String inst = path + "/" + jsp;

			if (DEBUG) System.out.println("include = " + inst);
			RequestDispatcher dispatcher = getServletContext().getRequestDispatcher(inst);
			// The included JSP reads the XML from the "XML" request attribute.
			req.setAttribute("XML", xml);

			writer.println("<!-- Start of include( " + TransformRequest.escapeHtml(inst) + " ) -->");
			dispatcher.include(req, rsp);
			writer.println("<!--  End of include( " + TransformRequest.escapeHtml(inst) + " )  -->");
		} catch (Exception e) {
			e.printStackTrace(System.err);

			writer.println("<html>");
			writer.println("<body>");
			writer.println("<pre>");
			writer.println(TransformRequest.escapeHtml(e.toString()));
			writer.println("</pre>");
			writer.println("</body>");
			writer.println("</html>");
		}
		writer.close();
	}

	/**
	 * sendXslData
	 *
	 *		Sends information to the client in the form of an XSLT transformation
	 */
	private void sendXslData(HttpServletRequest req, HttpServletResponse rsp, String xml, String xsl,
			String type) throws IOException {
		String out = "";
		try {
			XSLTransform xslTrans = new XSLTransform();

            // Look through request attributes for any parameters...
            Enumeration atts = req.getAttributeNames();
            while (atts.hasMoreElements()) {
                String key = (String) atts.nextElement();
                Object val = req.getAttribute(key);

                // Only attributes named like "_NAME_", such as the REQ_* values set during
                // parsing, become stylesheet parameters.
                if (key.startsWith("_") && key.endsWith("_")) {
                    xslTrans.setXSLParam(key, val.toString());
                }
            }

			// Set XML and XSL for all types of data
			xslTrans.setXSLInput(xsl);
			xslTrans.setXMLInput(xml);
			out = xslTrans.doXSLT();
		} catch (Exception e) {
			// The writer has not been taken yet, so a transform failure can still be sent as a
			// 500.
			rsp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
			return;
		}
		if (DEBUG) {
			System.out.println(">>> XSL output >>>");
			System.out.println(out);
			System.out.println("<<< XSL output <<<");
		}

		// The content type comes from REQ_MIME, which is worked out from the display file name.
		rsp.setContentType(type);
		PrintWriter writer = rsp.getWriter();
		writer.print(out);
		writer.close();
	}

	/**
	 * sendXmlData
	 *
	 *		Sends information to the client as plain XML
	 */
	private void sendXmlData(HttpServletResponse rsp, String xml) throws IOException {
		if (DEBUG) {
			System.out.println(">>> XML output >>>");
			System.out.println(xml);
			System.out.println("<<< XML output <<<");
		}

		rsp.setContentType("text/xml");
		PrintWriter writer = rsp.getWriter();
		writer.print(xml);
		writer.close();
	}

    //
    // Test Section
    //

    private static String ident() { return ID; }

    /*--------------------------------------------- __main__ */
    /**
     * Command line interface for testing member functions.
     *
     *    executes:  "java CollaborationServlet"
     */
    public static void main(String argv[]) {
        System.out.println(ident());

        CollaborationServlet ds = new CollaborationServlet();
        System.out.println("Test servlet created.");

        try {
            System.out.println("calling init() on servlet.");
            // Runs only init and destroy outside a container, with no request handling.
            ds.init();

            System.out.println("calling destroy() on servlet.");
            ds.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
